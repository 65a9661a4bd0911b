/*
 * Collects an email address twice and, if both entries match and pass EmailValidator, sends a
 * "pwreset" query to the server with authentication switched off in the request options. On
 * success the hosting MainActivity shows an info snackbar and goes back. On failure the error goes
 * to MainActivity.handleError. onCreateView must run before onClick, because it binds the two
 * input fields that onClick reads.
 */
package hamburg.appbase.datingmessenger.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import hamburg.appbase.datingmessenger.R;
import hamburg.appbase.datingmessenger.activities.MainActivity;
import hamburg.appbase.datingmessenger.model.AppConfig;
import hamburg.appbase.datingmessenger.model.Store;
import hamburg.appbase.lib.androidutilities.CustomFontButton;
import hamburg.appbase.lib.androidutilities.CustomFontEditText;
import hamburg.appbase.lib.androidutilities.EmailValidator;
import hamburg.appbase.lib.sync.ListPath;
import hamburg.appbase.lib.sync.RequestOptions;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class PasswordResetFragment extends Fragment implements View.OnClickListener {

    /**
     * Both fields are assigned in onCreateView and read only in onClick.
     */
    private CustomFontEditText emailField;
    private CustomFontEditText emailRepeatField;

    public static PasswordResetFragment newInstance() {
        Bundle args = new Bundle();
        PasswordResetFragment fragment = new PasswordResetFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private static void logEvent(Object... args){
        AppConfig.logEvent("PasswordResetFragment", args);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.pw_resetButton) {
            String email = emailField.getText().toString();
            if(email.equals(emailRepeatField.getText().toString()) && EmailValidator.isValid(email)) {
                // The raw email string is the only query argument. The callbacks run later,
                // possibly after the fragment has left its activity.
                Store.instance.server.queryWith(new ListPath("pwreset"), email, RequestOptions.create().setAuth(false)).done(new DoneCallback<Object>() {
                    @Override
                    public void onDone(Object result) {
                        // A detached fragment has no activity to show the result on, so the
                        // callback returns early.
                        if (getActivity() == null) return;
                        logEvent("pw reset done");
                        MainActivity mainActivity = ((MainActivity)getActivity());
                        mainActivity.showShortSnackbar(getString(R.string.password_reset_info));
                        // Going back closes this screen once the reset request has succeeded.
                        mainActivity.onBackPressed();
                    }
                }).fail(new FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception error) {
                        if (getActivity() == null) return;
                        logEvent("pw reset error", error.getMessage());
                        ((MainActivity)getActivity()).handleError(R.string.main_error, error);
                    }
                });
            } else {
                ((MainActivity) getActivity()).showShortSnackbar(getString(EmailValidator.isValid(email) ? R.string.wrong_email_message_eq : R.string.wrong_email_message));
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_password_reset, container, false);
        ((CustomFontButton) root.findViewById(R.id.pw_resetButton)).setAnimatedClickListener(this, R.anim.buttonanimation);

        // These lookups must happen before any click, since onClick dereferences both fields.
        emailField = root.findViewById(R.id.mail);
        emailRepeatField = root.findViewById(R.id.emailRepeat);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
