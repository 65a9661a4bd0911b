/*
 * Runs a sign-up form whose widgets write into the shared profile as the user types. On submit it
 * starts a chain of asynchronous server calls, each begun only from the previous call's success
 * callback; any failure ends the chain with a snackbar. Picker screens report back through
 * onCountrySelected and setBirthTime, and both then call updateView to redraw from the profile.
 * The suppressListeners flag is set in onCreateView and cleared in onResume. The isStartup flag is
 * read and cleared by both the gender switch handler and the keyboard listener.
 */
package hamburg.appbase.datingmessenger.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import hamburg.appbase.datingmessenger.DatingMessengerApplication;
import hamburg.appbase.datingmessenger.R;
import hamburg.appbase.datingmessenger.activities.MainActivity;
import hamburg.appbase.datingmessenger.model.AppConfig;
import hamburg.appbase.datingmessenger.model.SimpleDataItem;
import hamburg.appbase.datingmessenger.model.Store;
import hamburg.appbase.datingmessenger.model.UserProfile;
import hamburg.appbase.datingmessenger.pickers.DatePickerFragment;
import hamburg.appbase.datingmessenger.pickers.ListPickerFragment;
import hamburg.appbase.datingmessenger.views.CustomFontSwitch;
import hamburg.appbase.lib.androidutilities.CustomFontButton;
import hamburg.appbase.lib.androidutilities.CustomFontEditText;
import hamburg.appbase.lib.androidutilities.CustomFontTextView;
import hamburg.appbase.lib.androidutilities.DialogConfig;
import hamburg.appbase.lib.androidutilities.EmailValidator;
import hamburg.appbase.lib.androidutilities.LoadingStateListener;
import hamburg.appbase.lib.upload.MediaUploader;
import hamburg.appbase.lib.picturetools.PictureView;
import hamburg.appbase.lib.sync.JsonWrapper;
import hamburg.appbase.lib.sync.ListPath;
import hamburg.appbase.lib.sync.RequestOptions;
import hamburg.appbase.lib.sync.ResultHandler;

import java.util.ArrayList;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registration form. Edits go straight into the shared Store.instance.profile, so other code
 * reading that profile sees the values while the user is still typing. Submitting runs register,
 * login, picture upload, profile update and picture link, in that order.
 */
public class RegisterFragment extends MediaPickerFragment implements View.OnClickListener, CustomFontSwitch.OnChangeListener {

    /**
     * Serves as a tap target for the picture picker and as the validation marker for the picture:
     * its text turns the signal colour when no picture is set.
     */
    private CustomFontTextView tutorialView;
    private CustomFontSwitch genderSwitch;
    private CustomFontButton countryButton;
    private CustomFontButton ageButton;
    private PictureView pictureView;
    private CustomFontEditText cityField;
    private CustomFontEditText emailField;
    private CustomFontEditText passwordField;
    private CustomFontEditText confirmPasswordField;
    private CustomFontEditText firstNameField;
    private CustomFontEditText lastNameField;
    private ConstraintLayout rootLayout;
    /**
     * Passed to ListPickerFragment when the country picker opens, and checked again in
     * onCountrySelected so that only results from that picker change the country.
     */
    private final int countryRequestCode = 465;
    /**
     * This is the shared profile object, not a copy.
     */
    private UserProfile userData = Store.instance.profile;
    /**
     * Set to true on every onCreateView. onSelectionChanged and the keyboard listener both treat a
     * true value as a first call and set it back to false.
     */
    boolean isStartup = true;
    /**
     * Filled by loadData in server order, and countryNames is built from it in the same loop. A
     * picker index into countryNames therefore selects the matching entry here. Both lists are
     * appended to and never replaced.
     */
    private ArrayList<SimpleDataItem> countries = new ArrayList<>();
    private ArrayList<String> countryNames = new ArrayList<>();
    /**
     * Makes every text watcher except the password one return at once. This stops text set by code
     * during view setup from marking fields red or overwriting the profile.
     */
    private boolean suppressListeners = false;
    /**
     * Gender ids used for the switch. validateForm accepts only 4 and 6, and onSelectionChanged
     * writes only these two.
     */
    private final int maleCode = 4;
    private final int femaleCode = 6;
    /**
     * Holds the picked picture apart from the profile. It is written to the saved state under
     * "uri" and restored in onCreate, so it can be shown again when avatarUri is null.
     */
    private Uri pictureUri = null;

    /**
     * The argument only decides which view must exist; a null falls back to getView, and with no
     * view the method does nothing. Each text widget is overwritten only when its profile value is
     * non-empty. Blank profile values therefore leave the widget's current text, such as the "Age"
     * or "Country" label, in place.
     */
    private void updateView(View v) {
        if (v == null) v = getView();
        if (v == null) return;
        // Resets the picture to the placeholder first, so the placeholder stays if the profile is
        // null and the method returns early.
        pictureView.loadResource(R.drawable.ic_placeholder_user_dark_circle);

        logEvent("updateView");
        if (userData == null) return;
        if(userData.gender != null) {
            // The switch moves only for a known id. Id 4 calls setIsStartSelected(true) and id 6
            // calls setIsStartSelected(false). Any other id leaves the switch where it was.
            if (userData.gender.id == maleCode || userData.gender.id == femaleCode) {
                logEvent("update gender switch", userData.gender.id == maleCode);
                genderSwitch.setIsStartSelected(userData.gender.id == maleCode);
            }
        }

        if(userData.country != null) {
            if (!userData.country.name.isEmpty()) {
                countryButton.setText(userData.country.name);
            }
        }
        // getBirthdayText is called once for the empty check and again for the text itself.
        if (!userData.getBirthdayText().isEmpty()) {
            ageButton.setText(userData.getBirthdayText());
        }
        if (!userData.city.isEmpty()) {
            cityField.setText(userData.city);
        }
        if (!userData.firstName.isEmpty()) {
            firstNameField.setText(userData.firstName);
        }
        if (!userData.lastName.isEmpty()) {
            lastNameField.setText(userData.lastName);
        }
        // The profile's avatar wins. pictureUri is the fallback, for example after a restore from
        // saved state where only pictureUri came back.
        if (userData.avatarUri != null) {
            pictureView.loadUri(userData.avatarUri, R.drawable.ic_placeholder_user_dark_circle);
        } else pictureView.loadUri(pictureUri, R.drawable.ic_placeholder_user_dark_circle);
    }

    /**
     * Tags every log entry with the runtime class name, so subclasses log under their own names.
     */
    private void logEvent(Object ... msg){
        AppConfig.logEvent(getClass().getSimpleName(), msg);
    }

    /**
     * Sends the whole profile as JSON to "updateUserById" for the new id. On success it passes the
     * same id and the upload ticket on to updateUserPicture.
     */
    private void updateUserById(int userId,String ticketId){
        Store.instance.server.query(new ListPath("updateUserById", userId),userData.toJson()).done(new DoneCallback<Object>() {
            @Override
            public void onDone(Object result) {
                updateUserPicture(userId,ticketId);
            }
                }).
                fail(new FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception e) {
                        // A failure that arrives after the fragment has left its activity is
                        // dropped, because the snackbar needs a MainActivity.
                        if (getActivity() == null) return;
                        e.printStackTrace();
                        ((MainActivity)getActivity()).showShortSnackbar(getString(R.string.main_error));
                    }
                });
    }

    /**
     * The arguments bundle is empty; the fragment takes all of its state from
     * Store.instance.profile.
     */
    public static RegisterFragment newInstance() {
        RegisterFragment fragment = new RegisterFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Last step of the chain. The id goes to the server under the key "ticketId", and only success
     * shows the done message and logs the user in. A JSONException from put means no request is
     * sent at all.
     */
    private void updateUserPicture(int userId, String ticketId) {
        JSONObject data = new JSONObject();
        try {
            data.put("ticketId", ticketId);
            Store.instance.server.query(new ListPath("updateUserPicture"), data).
                    done(new DoneCallback<Object>() {
                        @Override
                        public void onDone(Object result) {
                            // Once the fragment is detached, neither the done snackbar nor
                            // onLoggedIn runs, so the login hand-off is skipped.
                            if (getActivity() == null) return;
                            ((MainActivity) getActivity()).showShortSnackbar(getString(R.string.register_done));
                            ((MainActivity) getActivity()).onLoggedIn(userId);

                            logEvent("reg done", "profile updated");
                        }
                    })
                    .
                            fail(new FailCallback<Exception>() {
                                @Override
                                public void onFail(Exception e) {
                                    if (getActivity() == null) return;
                                    e.printStackTrace();
                                    ((MainActivity) getActivity()).showShortSnackbar(getString(R.string.main_error));
                                }
                            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Casts getActivity without a null check, so it must run while attached to a MainActivity. It
     * is called from onCreateView.
     */
    private void showTitle() {
        ((MainActivity) getActivity()).
                applyToolbarConfig(this, new DialogConfig().
                        setTitle(
                                getString(R.string.register)));
    }

    /**
     * Register is sent first with the email and password. Login with the same
     * credentials is only called from the register success handler, and login's result is cast to
     * int and used as the new user id.
     */
    private void registerUser() {
        Store.instance.authManager.getDefaultProvider().register(userData.email,userData.password, null).
                done(new DoneCallback<Object>() {
                    @Override
                    public void onDone(Object result) {
                        // Email and password are read from the profile when register succeeds, not
                        // when registerUser was called. Any edits made in between are what get
                        // sent to login.
                        Store.instance.authManager.getDefaultProvider().loginWithCredentials(userData.email,userData.password,null).done(new DoneCallback<Object>() {
                            @Override
                            public void onDone(final Object result) {
                                // The cast unboxes the result as an Integer. A result of any other
                                // type throws ClassCastException here, and then the chain does not
                                // go on to the upload.
                                uploadProfilePicture((int)result);
                            }
                        }).
                                fail(new FailCallback<Exception>() {
                                    @Override
                                    public void onFail(Exception e) {
                                        if (getActivity() == null) return;
                                        e.printStackTrace();
                                        // Each message is matched by substring, and the first
                                        // match wins. For example, a message containing
                                        // "authIdentifier not confirmed" shows not_confirmed_yet.
                                        // A message matching none of the three texts shows
                                        // login_failed_pw_mail.
                                        if(e.getMessage().contains("authIdentifier not found"))
                                        {
                                            ((MainActivity) getActivity()).showShortSnackbar(
                                                    getString(R.string.user_not_found));
                                        }
                                        else if(e.getMessage().contains("authIdentifier not confirmed"))
                                        {
                                            ((MainActivity) getActivity()).showShortSnackbar(
                                                    getString(R.string.not_confirmed_yet));
                                        }
                                        else if(e.getMessage().contains("error | error user exitsts "))
                                        {
                                            ((MainActivity) getActivity()).showShortSnackbar(
                                                    getString(R.string.user_exist));
                                        }
                                        else
                                        {
                                            ((MainActivity) getActivity()).showShortSnackbar(
                                                    getResources().getString(R.string.login_failed_pw_mail));
                                        }
                                    }
                                });

                    }
                }).
                fail(new FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception e) {
                        if (getActivity() == null) return;
                        e.printStackTrace();
                        // Only the "user exists" text gets its own message on a register failure.
                        // Every other failure shows the generic error.
                        if(e.getMessage().contains("error | error user exitsts "))
                        {
                            ((MainActivity) getActivity()).showShortSnackbar(
                                    getString(R.string.user_exist));
                        }
                        else ((MainActivity) getActivity()).showShortSnackbar(
                                getString(R.string.main_error));

                    }
                });
    }

    /**
     * Uploads the picture at the profile's avatarUri, with a file name taken from that same Uri.
     * The upload's result is a ticket id, which is handed to updateUserById. validateForm refuses
     * to pass without an avatarUri, so the chain never starts without one.
     */
    private void uploadProfilePicture(final int userId) {
        Store.instance.mediaUploader.
                uploadImage(DatingMessengerApplication.instance.getApplicationContext(),userData.avatarUri, Store.instance.server.id, 1000,
                        MediaUploader.getFileName(userData.avatarUri,DatingMessengerApplication.instance.getApplicationContext())).
                then(new DoneCallback<String>() {
                    @Override
                    public void onDone(String ticketId) {
                        updateUserById(userId,ticketId);
                    }
                }).fail(new FailCallback<Exception>() {
            @Override
            public void onFail(Exception e) {
                if (getActivity() == null) return;
                e.printStackTrace();
                ((MainActivity) getActivity()).showShortSnackbar(getString(R.string.main_error));
            }
        });
    }

    /**
     * Checks every field with no early return, so all invalid fields are marked in one pass. It
     * returns false if any check failed. The picture and gender are read from the profile; all
     * other values are read from the widgets.
     */
    private boolean validateForm() {
        boolean isValid = true;
        if (userData.avatarUri != null) {
            tutorialView.setTextColor(getResources().getColor(R.color.white));
        } else {
            tutorialView.setTextColor(getResources().getColor(R.color.color_signal));
            isValid = false;
        }

        if (!firstNameField.getText().toString().isEmpty()) {
            firstNameField.setBackground(getResources().getDrawable(R.drawable.rounded_corner_border));
        } else {
            firstNameField.setBackground(getResources().getDrawable(R.drawable.rounded_corner_border_error));
            isValid = false;
        }

        if (!lastNameField.getText().toString().isEmpty()) {
            lastNameField.setBackground(getResources().getDrawable(R.drawable.rounded_corner_border));
        } else {
            lastNameField.setBackground(getResources().getDrawable(R.drawable.rounded_corner_border_error));
            isValid = false;
        }

        if (emailField.getText().toString().isEmpty()) {
            emailField.setBackground(getResources().getDrawable(R.drawable.rounded_corner_border_error));
            isValid = false;
        } else if (EmailValidator.isValid(emailField.getText().toString())) {
            emailField.setBackground(getResources().getDrawable(R.drawable.rounded_corner_border));
        } else {
            ((MainActivity) getActivity()).showShortSnackbar(getString(R.string.wrong_email_message));
            isValid = false;
        }

        if (passwordField.getText().toString().isEmpty()) {
            passwordField.setBackground(getResources().getDrawable(R.drawable.rounded_corner_border_error));
            isValid = false;
        } else if (passwordField.getText().toString().length() >= 8) {
            passwordField.setBackground(getResources().getDrawable(R.drawable.rounded_corner_border));
        } else {
            ((MainActivity) getActivity()).showShortSnackbar(getString(R.string.password_length));
            isValid = false;
        }

        // The two passwords are compared after trimming, so "secret12 " and "secret12" count as a
        // match. An empty confirmation always fails.
        if (!confirmPasswordField.getText().toString().trim().equals(passwordField.getText().toString().trim()) || confirmPasswordField.getText().toString().isEmpty()) {
            confirmPasswordField.setBackground(getResources().getDrawable(R.drawable.rounded_corner_border_error));
            isValid = false;
        } else {
            confirmPasswordField.setBackground(getResources().getDrawable(R.drawable.rounded_corner_border));
        }

        // A button still showing its label string counts as unset. setBirthTime and
        // onCountrySelected replace that label through updateView.
        if (ageButton.getText().toString().equals(getString(R.string.age)) || ageButton.getText().toString().isEmpty()) {
            ageButton.setBackground(getResources().getDrawable(R.drawable.rounded_corner_border_error));
            isValid = false;
        } else {
            ageButton.setBackground(getResources().getDrawable(R.drawable.rounded_corner_border));
        }


        if (countryButton.getText().toString().equals(getString(R.string.country)) || countryButton.getText().toString().isEmpty()) {
            countryButton.setBackground(getResources().getDrawable(R.drawable.rounded_corner_border_error));
            isValid = false;
        } else {
            countryButton.setBackground(getResources().getDrawable(R.drawable.rounded_corner_border));
        }

        // City fails when empty or equal to the label string, the same test its text watcher uses.
        if (cityField.getText().toString().isEmpty() || cityField.getText().toString().equals(getString(R.string.city))) {
            cityField.setBackground(getResources().getDrawable(R.drawable.rounded_corner_border_error));
            isValid = false;
        } else {
            cityField.setBackground(getResources().getDrawable(R.drawable.rounded_corner_border));
        }

        // Has no visual marker. onCreate presets id 4, so the default passes unless the gender is
        // later replaced with another id.
        if (userData.gender.id != femaleCode && userData.gender.id != maleCode) isValid = false;

        return isValid;
    }

    /**
     * index is an index into countries. The picker gets countryNames, which loadData builds in the
     * same order, so the indices match. Results with any other request code are ignored, and the
     * view is still refreshed.
     */
    public void onCountrySelected(int index, int requestCode) {
        logEvent("select country");
        if (requestCode == countryRequestCode) {
            // The index must lie within countries. The stored item keeps the server's name, which
            // updateView then shows on the country button.
            userData.country = countries.get(index);
        }
        updateView(null);
    }

    @Override
    public void deliverResults(int requestId, String... result) {
    }

    /**
     * Stores the raw millisecond value. updateView then puts getBirthdayText on ageButton, and the
     * button's text watcher updates its border.
     */
    public void setBirthTime(long millis) {
        userData.birthday = millis;
        updateView(null);
    }


    @Override
    public void onSelectionChanged(boolean isLeft) {
        logEvent("on change", isLeft,"starup",isStartup);
        // the first call after the view is created only initialises the switch
        if (isStartup) {
            isStartup = false;
            return;
        }

        // Each change builds a new item that replaces the profile's gender, rather than editing
        // it. For example, isLeft true gives name "MALE" and id 4.
        SimpleDataItem gender = new SimpleDataItem();
        logEvent("on change", isLeft, isLeft ? "MALE" : "FEMALE");
        gender.name = isLeft ? "MALE" : "FEMALE";
        gender.id = isLeft ? maleCode : femaleCode;
        userData.gender = gender;
    }

    /**
     * Needs at least one Uri, and only the first is used. Nothing is uploaded here. The Uri is
     * stored in the profile and in pictureUri and shown, and the upload happens later in
     * uploadProfilePicture.
     */
    @Override
    public boolean startUpload(int requestId, Uri... files) {
        userData.avatarUri = files[0];
        pictureUri = files[0];
        pictureView.loadUri(userData.avatarUri);
        logEvent("Load picture", userData.avatarUri);
        return false;
    }

    /**
     * Requests the "allCountrys" list with _id and name and without authentication, since the user
     * has no account yet. On error the stack trace is printed and both lists stay as they are, so
     * the picker may have nothing to show.
     */
    @Override
    protected void loadData() {
        loadPaths(new ResultHandler() {
            @Override
            public void onSuccess(JsonWrapper result) {
                try {
                    countries.addAll(result.getModelList(countries, SimpleDataItem.class, "allCountrys"));
                    // Rebuilds the name list from the whole countries list in order, which keeps
                    // the indices of the two lists aligned.
                    for (SimpleDataItem i : countries) {
                        countryNames.add(i.name);
                    }
                    updateView(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
            }
        }, RequestOptions.create().setAuth(false), new ListPath("allCountrys", ListPath.listOf("_id","name")));
    }

    @Override
    public void onClick(View v) {
        final MainActivity ctx = (MainActivity) getActivity();
        if (ctx == null) return;
        switch (v.getId()) {
            case R.id.country:
                logEvent("countries", countryNames);
                // The picker gets the names, this fragment and code 465; onCountrySelected
                // receives the chosen index together with that code.
                ctx.showFullscreenFragment(ListPickerFragment.newInstance(countryNames, RegisterFragment.this, countryRequestCode), true, false, 10);
                break;
            case R.id.tut:
            case R.id.profileImage:
                // open the picker for the profile picture
                pickImage(808);
                break;
            case R.id.age:
                // Opens the date picker as a fullscreen fragment, passing this fragment to
                // DatePickerFragment.newInstance.
                ctx.showFullscreenFragment(DatePickerFragment.newInstance(this), true, false, 10);
                break;
            case R.id.apply:
                // Copies email and password from the fields before validating, so the request uses
                // the typed values even if no watcher has stored them. This email is not trimmed,
                // whereas the email watcher trims.
                userData.email = emailField.getText().toString();
                userData.password = passwordField.getText().toString();
                if (validateForm()) {
                    registerUser();
                }
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logEvent("onCreate");
        // Writes id 4 straight into the shared profile's gender, so that object must already
        // exist. It is also why the switch starts on its start side.
        userData.gender.id = maleCode;
        if (savedInstanceState != null) {
            // Brings back the picture chosen before a configuration change or process restore; a
            // missing or empty "uri" leaves pictureUri null.
            String uriStr = savedInstanceState.getString("uri", "");
            if (!uriStr.isEmpty()) pictureUri = Uri.parse(uriStr);
        }
        // Runs once per fragment creation, before the view exists. updateView's own null checks
        // cover a result that arrives before the view is built.
        loadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Reset here because a view can be rebuilt on the same fragment instance, and the switch
        // needs its first call swallowed again.
        isStartup = true;
        View v = inflater.inflate(R.layout.fragment_register, container, false);
        genderSwitch = v.findViewById(R.id.gender);
        countryButton = v.findViewById(R.id.country);
        cityField = v.findViewById(R.id.city);
        emailField = v.findViewById(R.id.mail);
        passwordField = v.findViewById(R.id.password1);
        confirmPasswordField = v.findViewById(R.id.password2);
        ageButton = v.findViewById(R.id.age);
        firstNameField = v.findViewById(R.id.firstname);
        lastNameField = v.findViewById(R.id.lastname);
        rootLayout = v.findViewById(R.id.constraintLayout);
        // The form starts at 85% width and 90% height of its size and grows to full size over 350
        // ms after a 50 ms delay.
        rootLayout.setScaleX(.85f);
        rootLayout.setScaleY(.9f);
        rootLayout.animate().scaleX(1).scaleY(1).setStartDelay(50).setDuration(350);


        pictureView = v.findViewById(R.id.profileImage);
        tutorialView = v.findViewById(R.id.tut);

        v.findViewById(R.id.apply).setOnClickListener(this);
        tutorialView.setAnimatedClickListener(this,R.anim.buttonanimation);
        pictureView.setAnimatedClickListener(this,R.anim.buttonanimation);
        // Registered before updateView sets the switch from the profile, so that change also
        // reaches onSelectionChanged.
        genderSwitch.setOnChangeListener(this);

        countryButton.setAnimatedClickListener(this,R.anim.buttonanimation);
        cityField.setOnClickListener(this);
        ageButton.setAnimatedClickListener(this,R.anim.buttonanimation);

        // validation in the text watchers stays off until onResume
        suppressListeners = true;
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Stores the password before the suppress check, so the profile follows the field
                // even during view setup.
                userData.password = passwordField.getText().toString();
                if (suppressListeners) return;
                if (passwordField.getText().toString().isEmpty() || passwordField.getText().toString().length() < 8) {
                    passwordField.setBackground(getResources().getDrawable(R.drawable.rounded_corner_border_error));
                } else {
                    passwordField.setBackground(getResources().getDrawable(R.drawable.rounded_corner_border));
                }

                // While typing, the confirmation is marked red only when it is non-empty and
                // differs after trimming. An empty confirmation is not flagged here, unlike in
                // validateForm.
                if (!confirmPasswordField.getText().toString().trim().equals(passwordField.getText().toString().trim()) && !confirmPasswordField.getText().toString().trim().isEmpty()) {
                    confirmPasswordField.setBackground(getResources().getDrawable(R.drawable.rounded_corner_border_error));
                } else {
                    confirmPasswordField.setBackground(getResources().getDrawable(R.drawable.rounded_corner_border));
                }
            }
        });

        confirmPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (suppressListeners) return;

                // Shows the length snackbar again on every edit of the confirmation while the
                // password is shorter than 8 characters.
                if (passwordField.getText().toString().length() < 8) {
                    ((MainActivity) getActivity()).showShortSnackbar(getString(R.string.password_length));
                }
                if (!confirmPasswordField.getText().toString().trim().equals(passwordField.getText().toString().trim()) && !confirmPasswordField.getText().toString().trim().isEmpty()) {
                    confirmPasswordField.setBackground(getResources().getDrawable(R.drawable.rounded_corner_border_error));
                } else {
                    // The profile password is refreshed only when the confirmation matches or is
                    // empty.
                    userData.password = passwordField.getText().toString();

                    confirmPasswordField.setBackground(getResources().getDrawable(R.drawable.rounded_corner_border));
                }
            }
        });
        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (suppressListeners) return;

                // The profile gets the trimmed email, while validity is checked on the untrimmed
                // text.
                userData.email = emailField.getText().toString().trim();
                if (emailField.getText().toString().isEmpty() || !EmailValidator.isValid(emailField.getText().toString())) {
                    emailField.setBackground(getResources().getDrawable(R.drawable.rounded_corner_border_error));
                } else {
                    emailField.setBackground(getResources().getDrawable(R.drawable.rounded_corner_border));
                }
            }
        });

        cityField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (suppressListeners) return;
                // Stores the trimmed city, while the emptiness and label checks use the untrimmed
                // text.
                userData.city = cityField.getText().toString().trim();
                if (cityField.getText().toString().isEmpty() || cityField.getText().toString().equals(getString(R.string.city))) {
                    cityField.setBackground(getResources().getDrawable(R.drawable.rounded_corner_border_error));
                } else {
                    cityField.setBackground(getResources().getDrawable(R.drawable.rounded_corner_border));
                }
            }
        });
        cityField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Done key hides the soft keyboard and consumes the event. Any other action
                // returns false, so default handling goes on.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    ((InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });
        firstNameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (suppressListeners) return;
                userData.firstName = firstNameField.getText().toString();
                if (firstNameField.getText().toString().isEmpty()) {
                    firstNameField.setBackground(getResources().getDrawable(R.drawable.rounded_corner_border_error));
                } else {
                    firstNameField.setBackground(getResources().getDrawable(R.drawable.rounded_corner_border));
                }
            }
        });
        lastNameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (suppressListeners) return;
                userData.lastName = lastNameField.getText().toString();
                if (lastNameField.getText().toString().isEmpty()) {
                    lastNameField.setBackground(getResources().getDrawable(R.drawable.rounded_corner_border_error));
                } else {
                    lastNameField.setBackground(getResources().getDrawable(R.drawable.rounded_corner_border));
                }
            }
        });
        ageButton.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (suppressListeners) return;
                // Checks only for the label text. An empty button text is not flagged here,
                // although validateForm rejects it.
                if (ageButton.getText().toString().equals(getString(R.string.age))) {
                    ageButton.setBackground(getResources().getDrawable(R.drawable.rounded_corner_border_error));
                } else {
                    ageButton.setBackground(getResources().getDrawable(R.drawable.rounded_corner_border));
                }
            }
        });
        countryButton.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (suppressListeners) return;
                if (countryButton.getText().toString().equals(getString(R.string.country))) {
                    countryButton.setBackground(getResources().getDrawable(R.drawable.rounded_corner_border_error));
                } else {
                    countryButton.setBackground(getResources().getDrawable(R.drawable.rounded_corner_border));
                }
            }
        });
        // Consumes the startup call itself, clearing isStartup, so the gender preset from onCreate
        // stays in the profile.
        onSelectionChanged(true);
        // The view is passed in directly because getView is still null inside onCreateView.
        updateView(v);
        showTitle();
        // keep the form above the soft keyboard
        ((MainActivity) getActivity()).addKeyboardListener(new LoadingStateListener() {
            @Override
            public void onStateChanged(boolean isOpening, int size) {
                // On the first callback, or when the keyboard closes, the bottom padding goes back
                // to 16. When the keyboard opens, the padding equals the reported size, so a size
                // of 300 gives a bottom padding of 300.
                if (!isOpening || isStartup) {
                    rootLayout.setPadding(0, 0, 0, 16);
                    isStartup = false;
                } else {
                    if (getActivity() == null) return;
                    rootLayout.setPadding(0, 0, 0, size);
                }
            }
        });
        return v;

    }

    @Override
    public void onResume() {
        super.onResume();
        // From here on, text watchers validate and write to the profile. Text set during
        // onCreateView and updateView before this point is ignored by them.
        suppressListeners = false;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Only the picture Uri is saved, because the other form values already live in the shared
        // profile.
        if (pictureUri != null) outState.putString("uri", pictureUri.toString());
        super.onSaveInstanceState(outState);
    }
}
