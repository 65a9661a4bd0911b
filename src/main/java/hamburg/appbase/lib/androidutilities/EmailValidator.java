package hamburg.appbase.lib.androidutilities;

import android.util.Patterns;

// the email check of the login, register and password reset forms
public class EmailValidator {

    public static boolean isValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
