/*
 * Shows the current user's profile in an editable form and writes changes back to the server.
 * onCreate calls loadData, which sends two independent requests, one for the user's fields and one
 * for the profile image sizes. Each success stores its result in user or profileJson and calls
 * refresh. refresh fills the views and animates the layout from the initial constraints to the
 * edit layout. The toolbar's save button sends the city and name updates and then pops to the root
 * right away. Picture edits go through the picker methods of the base class and return in
 * deliverResults, which sends the upload ticket id.
 */
package hamburg.appbase.datingmessenger.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.transition.ChangeBounds;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateOvershootInterpolator;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import hamburg.appbase.datingmessenger.R;
import hamburg.appbase.datingmessenger.activities.MainActivity;
import hamburg.appbase.datingmessenger.model.AppConfig;
import hamburg.appbase.datingmessenger.model.Store;
import hamburg.appbase.datingmessenger.model.User;
import hamburg.appbase.datingmessenger.pickers.BirthdayFragment;
import hamburg.appbase.datingmessenger.pickers.CountryFragment;
import hamburg.appbase.datingmessenger.pickers.GenderFragment;
import hamburg.appbase.lib.androidutilities.CustomFontEditText;
import hamburg.appbase.lib.androidutilities.CustomFontTextView;
import hamburg.appbase.lib.androidutilities.DialogConfig;
import hamburg.appbase.lib.picturetools.PictureView;
import hamburg.appbase.lib.sync.JsonWrapper;
import hamburg.appbase.lib.sync.ListPath;
import hamburg.appbase.lib.sync.ResultHandler;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that shows the profile's data and allows the user to edit it
 */
public class ProfileEditFragment extends MediaPickerFragment implements View.OnClickListener {
    /**
     * container is the root ConstraintLayout. initialConstraints come from the separate init
     * layout and editConstraints from the inflated edit layout, and animateToEditLayout moves
     * container from the first to the second.
     */
    private ConstraintLayout container;
    private ConstraintSet initialConstraints;
    private ConstraintSet editConstraints;

    private CustomFontTextView genderLabel;
    private CustomFontTextView countryLabel;
    private CustomFontTextView birthdayLabel;
    private CustomFontTextView editPictureButton;

    private CustomFontTextView genderValue;
    private CustomFontTextView countryValue;
    private CustomFontTextView birthdayValue;

    private CustomFontEditText lastNameInput;
    private CustomFontEditText firstNameInput;
    private CustomFontEditText cityInput;

    private PictureView profilePicture;

    /**
     * user is set by the first loadData request and profileJson by the second, and refresh fills
     * the form only once user is non-null. A null profileJson makes the edit button pick a picture
     * directly and shows the add-picture text.
     */
    private User user;
    private JSONObject profileJson;

    /**
     * Uppercases only the first character and keeps the rest, e.g. "hamburg" gives "Hamburg" and
     * "nEW" gives "NEW". The length check keeps substring(0,1) from throwing on an empty string,
     * which is returned unchanged.
     */
    private String capitalize(String str) {
          return str.length() > 0 ?  str.substring(0,1).toUpperCase() + str.substring(1) : str;
    }

    private void log (Object ...args) {
        AppConfig.logEvent(getClass().getSimpleName(), args);
    }

    /**
     * Lowercases the name, strips every digit, then uppercases the first letter, e.g. "mARk2"
     * becomes "Mark". A name made only of digits gives an empty string.
     */
    private String formatName (String str) {
        String nameClean = str.toLowerCase().replaceAll("[0-9]","");
        nameClean = capitalize(nameClean);
        return nameClean;
    }

    /**
     * Returns a new fragment with empty arguments.
     */
    public static ProfileEditFragment newInstance () {
        Bundle args = new Bundle();

        ProfileEditFragment frag = new ProfileEditFragment();
        frag.setArguments(args);

        return frag;
    }

    private void animateToEditLayout () {
        // beginDelayedTransition must run before applyTo so the transition records the old bounds
        // and animates the constraint change. The anticipate-overshoot curve with tension 1.0 runs
        // for 240 ms after a 240 ms delay, ending about 480 ms after the call.
        Transition transition = new ChangeBounds();
        transition.setInterpolator(new AnticipateOvershootInterpolator(1.0f));
        transition.setDuration(240);
        transition.setStartDelay(240);

        // The picture and the edit button still move with the layout, but their own child views
        // are left out of the bounds animation.
        transition.excludeChildren(profilePicture, true);
        transition.excludeChildren(editPictureButton, true);

        TransitionManager.beginDelayedTransition(container, transition);
        editConstraints.applyTo(container);
    }

    private void saveCity () {
        // Sends the city with its first letter uppercased on every save, whether or not it
        // changed, and an empty input is sent as an empty string. A JSONException while building
        // the query is only printed, and the request is still sent.
        JSONObject cityQuery = new JSONObject();

        try {
            cityQuery.put("city", capitalize(cityInput.getText().toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Store.instance.server.query(new ListPath("updateUserById"), cityQuery).done(
                new DoneCallback<Object>() {
                    @Override
                    public void onDone (Object result) {
                        // Save pops back to the root right after sending, so the reply may arrive
                        // when the fragment is detached, and then nothing is shown.
                        if (getActivity() == null) return;
                        ((MainActivity) getActivity()).showShortSnackbar(getString(R.string.changes_saved));
                    }
                }
            ).fail(new FailCallback<Exception>() {
            @Override
            public void onFail (Exception result) {
                if (getActivity() == null) return;
                ((MainActivity) getActivity()).handleError(R.string.main_error, result);
                result.printStackTrace();
            }
        });
    }


    private void saveName() {
        // Both names must be non-empty, also once their digits are stripped. Otherwise the dialog
        // is shown and no request is sent.
        if (!firstNameInput.getText().toString().isEmpty() && !lastNameInput.getText().toString().isEmpty() && !formatName(firstNameInput.getText().toString()).isEmpty() && !formatName(lastNameInput.getText().toString()).isEmpty()) {
            String firstName = formatName(firstNameInput.getText().toString());
            String lastName = formatName(lastNameInput.getText().toString());


            // The comparison happens after formatting, so typing "mark" when the stored first name
            // is "Mark" sends nothing.
            if (firstName.equals(user.firstname) && lastName.equals(user.lastname)) {
                //nothing to do, user name hasnt changed
            }else{

                JSONObject nameQuery = new JSONObject();

                try {
                    nameQuery.put("firstname", firstName);
                    nameQuery.put("lastname", lastName);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Store.instance.server.query(new ListPath("updateUserByIdName"), nameQuery).done(
                        new DoneCallback<Object>() {
                            @Override
                            public void onDone(Object result) {
                                if (getActivity() == null) return;
                                ((MainActivity) getActivity()).showShortSnackbar(getString(R.string.changed_name));
                            }
                        }
                ).fail(new FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception result) {
                        if (getActivity() == null) return;
                        ((MainActivity) getActivity()).handleError(R.string.main_error, result);
                        result.printStackTrace();
                    }
                });
            }
        }else{
            // The dialog cannot be cancelled by tapping outside it, and its OK button has no
            // listener, so it only closes. The save handler still pops the back stack right after
            // saveName returns, whichever branch ran.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.name_dialog))
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, null);
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * The toolbar's text button runs saveCity, then saveName, then pops to the root without
     * waiting for either request. Their callbacks therefore check getActivity before touching the
     * UI.
     */
    private void showToolbar () {
        ((MainActivity) getActivity()).applyToolbarConfig(this, new DialogConfig()
                .setTitle(getString(R.string.profile))
                .setTextButtonText(getString(R.string.save))
                .setActionListener(new View.OnClickListener() {
                    @Override
                    public void onClick (View view) {
                        saveCity();
                        saveName();
                        ((MainActivity)getActivity()).popBackstackToRoot();
                    }
                }));
    }

    @Override
    public void deliverResults (int action, String ...images) {
        log("picture", "onUpload");
        try {
            JSONObject query = new JSONObject();
            query.put("ticketId", images[0]);

            if (action == 23) {
                Store.instance.server.query(new ListPath("updateUserPicture"), query)
                        .fail(new FailCallback<Exception>() {
                            @Override
                            public void onFail(Exception result) {
                                if (getActivity() == null) return;
                                ((MainActivity) getActivity()).handleError(R.string.main_error, result);
                                result.printStackTrace();
                            }
                        });
            } else {
                Store.instance.server.query(new ListPath("updateProfileBackgroundPicture"), query)
                        .fail(new FailCallback<Exception>() {
                            @Override
                            public void onFail(Exception result) {
                                if (getActivity() == null) return;
                                ((MainActivity) getActivity()).handleError(R.string.main_error, result);
                                result.printStackTrace();
                            }
                        });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the form from user and profileJson and then animates into the edit layout, falling
     * back to getView() when no root is passed. The picture is first reset by loading an empty
     * JSON object with the placeholder drawable, and this happens even when the method then
     * returns early because the view or the user is not there yet.
     */
    public void refresh (View root) {
        if (root == null) {
            root = getView();
        }

        profilePicture.loadFromJson(new JSONObject(), R.drawable.ic_placeholder_user_dark_circle);
        if (root == null || user == null) {
            return;
        }

        log("updateView");

        // Gender and country are optional, and a missing one leaves the label's previous text in
        // place.
        if (user.gender != null) {
            genderValue.setText(Store.instance.getGenderName(user.gender.id));
        }

        if (user.country != null) {
            countryValue.setText(user.country.name);
        }

        birthdayValue.setText(user.formatBirthday());
        cityInput.setText(user.city);

        profilePicture.loadFromJson(profileJson, R.drawable.ic_placeholder_user_dark_circle);

        // The add-picture text is set only when there is no image, and nothing in refresh sets it
        // back once an image exists.
        if (profileJson == null) {
            editPictureButton.setText(getString(R.string.add_profile_pic));
        }


        firstNameInput.setText(user.firstname);
        lastNameInput.setText(user.lastname);

        log("updateview", profileJson);

        // Each call reruns the layout transition and releases the enter transition postponed in
        // onCreateView. Both load callbacks call refresh, so this can happen twice.
        animateToEditLayout();
        startPostponedEnterTransition();
    }

    @Override
    public boolean startUpload (int action, Uri ...images) {
        log("picture", "onUri");
        return true;
    }

    @Override
    protected void loadData () {
        // While userId is -1 the fragment only switches to its loading state and sends no request.
        if (Store.instance.userId == -1) {
            setLoading(true);
            return;
        }

        // The two loadPaths calls are independent, and either may finish first. Each success calls
        // refresh, which returns early until user has been set.
        loadPaths(new ResultHandler() {
            @Override
            public void onSuccess (JsonWrapper json) {
                // Builds the User model stored under usersById for the current id from the
                // combined result of the six paths below. The nested gender and country entries
                // are the ones refresh shows.
                user = json.getModel(User.class, "usersById", Store.instance.userId);
                refresh(null);
            }

            @Override
            public void onError (Exception e) {
                // Unlike the image request, a failure here is shown to the user through the
                // activity.
                e.printStackTrace();
                ((MainActivity) getActivity()).handleError(R.string.main_error, e);
            }
        },
                // Load data
                new ListPath("usersById", Store.instance.userId, ListPath.listOf(
                        "_id", "firstname", "city", "lastname","birthday")),
                new ListPath("usersById", Store.instance.userId, "gender", ListPath.listOf(
                        "_id", "name")),
                new ListPath("usersById", Store.instance.userId, "school", ListPath.listOf(
                        "_id","name")),
                new ListPath("usersById", Store.instance.userId, "job", ListPath.listOf(
                        "_id","name")),
                new ListPath("usersById", Store.instance.userId, "country", ListPath.listOf(
                        "_id","name")),
                new ListPath("usersById", Store.instance.userId, "relationship", ListPath.listOf(
                        "_id","name"))
        );

        // Load Profile Image
        loadPaths(new ResultHandler() {
            @Override
            public void onSuccess (JsonWrapper json) {
                User tmpUser = json.getModel(
                        User.class,
                        "usersById", Store.instance.userId
                );

                // A missing model sets profileJson to null, which refresh and onClick treat as
                // having no picture.
                if (tmpUser != null) {
                    profileJson = tmpUser.getProfileImage();
                } else {
                    profileJson = null;
                }

                log("new IMG");

                refresh(null);
            }

            @Override
            public void onError (Exception e) {
                e.printStackTrace();
            }
        },
                new ListPath(
                        "usersById", Store.instance.userId,
                        "profileImage",
                        "size",
                        ListPath.listOf("small", "tiny", "middle")));
    }

    @Override
    public void onClick (View v) {
        // The three labels open their picker fragments. The edit button picks a picture at once
        // when none is loaded, and otherwise asks whether to edit or delete the existing one.
        switch (v.getId()) {
            case R.id.gender:
                ((MainActivity) getActivity()).showFragment(GenderFragment.newInstance(), 10);
                break;
            case R.id.country:
                ((MainActivity) getActivity()).showFragment(CountryFragment.newInstance(), 10);
                break;
            case R.id.birthday:
                ((MainActivity) getActivity()).showFragment(BirthdayFragment.newInstance(), 10);
                break;
            case R.id.edit:
                if (profileJson == null) {
                    pickImage(23);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.edit_picture_title)
                            .setMessage(R.string.edit_picture_dialog)
                            .setPositiveButton(R.string.edit, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Edit picks a new image for action 23 and crops it to
                                    // the ratio "1:1".
                                    pickImageWithRatio(23, "1:1");
                                }
                            }).setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                JSONObject query = new JSONObject();
                                // Delete sends ticketId -1 to updateUserPicture, and only a
                                // failure is reported. profileJson keeps its old value, since only
                                // the loadData callbacks assign it.
                                query.put("ticketId", -1);
                                Store.instance.server.query(new ListPath("updateUserPicture"), query)
                                        .fail(new FailCallback<Exception>() {
                                            @Override
                                            public void onFail(Exception result) {
                                                if (getActivity() == null) return;
                                                ((MainActivity) getActivity()).handleError(R.string.main_error, result);
                                                result.printStackTrace();
                                            }
                                        });
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                break;
        }
    }

    @Override
    public void onCreate (@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // loadData runs here, before onCreateView has created any of the views that refresh fills.
        setListenedEvents(Store.Event.USER_ID_CHANGED);
        loadData();
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The enter transition waits until refresh calls startPostponedEnterTransition, so the
        // screen appears only after the form has been filled.
        postponeEnterTransition();

        View rootView = inflater.inflate(R.layout.fragment_profile_edit, container, false);

        editPictureButton = rootView.findViewById(R.id.edit);
        profilePicture = rootView.findViewById(R.id.profileImage);

        genderLabel = rootView.findViewById(R.id.gender);
        countryLabel = rootView.findViewById(R.id.country);
        birthdayLabel = rootView.findViewById(R.id.birthday);

        genderValue = rootView.findViewById(R.id.value_gender);
        countryValue = rootView.findViewById(R.id.value_country);
        birthdayValue = rootView.findViewById(R.id.value_birthday);

        firstNameInput = rootView.findViewById(R.id.firstname);
        lastNameInput = rootView.findViewById(R.id.lastname);
        cityInput = rootView.findViewById(R.id.city);

        genderLabel.setOnClickListener(this);
        countryLabel.setOnClickListener(this);
        birthdayLabel.setOnClickListener(this);
        editPictureButton.setOnClickListener(this);

        this.container = rootView.findViewById(R.id.container);

        // initialConstraints come from the separate init layout file, and applying them below
        // makes the form start in that state until the first complete refresh animates away from
        // it.
        initialConstraints = new ConstraintSet();
        editConstraints = new ConstraintSet();
        initialConstraints.clone(getContext(), R.layout.fragment_profile_edit_init);
        // editConstraints must be cloned before initialConstraints are applied. Otherwise it would
        // capture the initial state instead of the inflated edit layout that animateToEditLayout() animates to.
        editConstraints.clone(this.container);
        initialConstraints.applyTo(this.container);

        // Fills the views at once in case user was loaded before the view existed. Otherwise it
        // returns early, and the load callbacks refresh later.
        refresh(rootView);

        return rootView;
    }

    @Override
    public void onResume () {
        super.onResume();
        // The toolbar config, including the save listener, is applied again every time the
        // fragment resumes.
        showToolbar();
    }
}
