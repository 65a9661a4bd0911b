package hamburg.appbase.lib.androidutilities;

public class StringUtils {

    public static boolean isValidEmail(String email) {
        return EmailValidator.isValid(email);
    }
}
