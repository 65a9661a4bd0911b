/*
 * Login screen that checks the entered email, submits the credentials to the default auth provider
 * of the shared Store, and reports the outcome through the host MainActivity. onCreateView wires
 * the reset and login buttons, keeps the input views, and registers a keyboard listener that pads
 * the login container above the soft keyboard. The login result arrives asynchronously through
 * done and fail callbacks. Both callbacks check that the fragment is still attached before
 * touching the activity.
 */
package hamburg.appbase.datingmessenger.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import hamburg.appbase.datingmessenger.R;
import hamburg.appbase.datingmessenger.activities.MainActivity;
import hamburg.appbase.datingmessenger.model.Store;
import hamburg.appbase.lib.androidutilities.CustomFontTextView;
import hamburg.appbase.lib.androidutilities.EmailValidator;
import hamburg.appbase.lib.androidutilities.LoadingStateListener;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class LoginFragment extends Fragment implements View.OnClickListener {

    private View loginContainer;
    private TextView mailField;
    private TextView passwordField;
    private CustomFontTextView infoTextView;
    private String registerDialogMailInfo = null;
    /**
     * Starts true so that the first keyboard-show event adds no padding. The keyboard listener
     * clears it on that event.
     */
    private boolean skipKeyboardPadding = true;

    public static LoginFragment newInstance() {
        Bundle bundle = new Bundle();
        LoginFragment fragment = new LoginFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Opens the reset screen, passing the info text view along with the constant 10.
            case R.id.passwordResetButton:
                ((MainActivity) getActivity()).showFullscreenFragment(
                        PasswordResetFragment.newInstance(), true, false, 10, infoTextView);
                break;
            case R.id.loginButton:
                // The password is used exactly as typed. The email is lowercased and trimmed, so
                // surrounding spaces or capital letters do not change the identifier that is sent.
                final String password = passwordField.getText().toString();
                final String email = mailField.getText().toString().toLowerCase().trim();

                // An invalid email stops here with a snackbar, so no login request is made.
                if (!EmailValidator.isValid(email)) {
                    ((MainActivity) getActivity()).showShortSnackbar(getString(R.string.wrong_email_message));
                    return;
                }

                // The first callback treats the result as an Integer for onLoggedIn; the second
                // turns the exception message into a snackbar text.
                Store.instance.authManager.getDefaultProvider().loginWithCredentials(email, password, null)
                        .done(new DoneCallback<Object>() {
                            @Override
                            public void onDone(Object o) {
                                // The callback can run after the fragment has been detached, when
                                // getActivity returns null. Returning early avoids casting null to
                                // MainActivity.
                                if (getActivity() == null) return;
                                ((MainActivity) getActivity()).onLoggedIn((Integer) o);
                            }
                        }).fail(new FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception e) {
                        if (getActivity() == null) return;
                        String message;

                        // The checks run in order and the first matching substring wins. A message
                        // that matches none of the three falls back to the generic error text.
                        if (e.getMessage().contains("authIdentifier not found"))
                            message = getString(R.string.user_not_found);
                        else if (e.getMessage().contains("authIdentifier not confirmed"))
                            message = getString(R.string.not_confirmed_yet);
                        else if(e.getMessage().contains("error | no valid login data"))
                            message = getResources().getString(R.string.login_failed_pw_mail);
                        else
                            message = getResources().getString(R.string.main_error);

                        ((MainActivity) getActivity()).showShortSnackbar(message);
                    }
                });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        view.findViewById(R.id.passwordResetButton).setOnClickListener(this);
        view.findViewById(R.id.loginButton).setOnClickListener(this);
        loginContainer = view.findViewById(R.id.constLogin);
        mailField = view.findViewById(R.id.mail);
        passwordField = view.findViewById(R.id.password1);
        infoTextView = view.findViewById(R.id.customFontTextView);
        ((MainActivity) getActivity()).addKeyboardListener(new LoadingStateListener() {
            @Override
            public void onStateChanged(boolean show, int keyboardHeight) {
                // Example: a first show with height 700 leaves the padding at 0 and clears the
                // flag; a later show sets the bottom padding to 700; a hide resets it to 0. The
                // flag is also cleared when the activity is null.
                if (show) {
                    // initial load does not have padding
                    if (getActivity() == null || LoginFragment.this.skipKeyboardPadding) {
                        LoginFragment.this.skipKeyboardPadding = false;
                        return;
                    }
                    // A bottom padding equal to the keyboard height lifts the container's content
                    // above the keyboard.
                    loginContainer.setPadding(0, 0, 0, keyboardHeight);
                } else {
                    loginContainer.setPadding(0, 0, 0, 0);
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("registerDialogMailInfo", registerDialogMailInfo);
        super.onSaveInstanceState(outState);
    }
}
