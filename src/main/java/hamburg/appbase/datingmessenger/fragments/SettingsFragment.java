/*
 * Shows the current user's settings as five checkboxes and sends every toggle to the server as a
 * single-key updateUserSetting request. It also handles logout, the blocked-users list and the
 * legal and privacy pages. onCreate starts loadData, which fetches the five setting flags into the
 * settings field. refreshCheckboxes copies them onto the checkboxes without firing their
 * listeners, so loaded values are not sent back. Data can arrive before or after the view exists,
 * so refreshCheckboxes is called from both the load callback and onCreateView and returns early
 * when either piece is missing. Each checkbox is registered with its view id, which onChecked maps
 * to the server key.
 */
package hamburg.appbase.datingmessenger.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import hamburg.appbase.datingmessenger.R;
import hamburg.appbase.datingmessenger.activities.MainActivity;
import hamburg.appbase.datingmessenger.model.AppConfig;
import hamburg.appbase.datingmessenger.model.Setting;
import hamburg.appbase.datingmessenger.model.Store;
import hamburg.appbase.datingmessenger.views.CustomSwitch;
import hamburg.appbase.datingmessenger.views.HeadlinedCheckbox;
import hamburg.appbase.lib.androidutilities.CustomFontButton;
import hamburg.appbase.lib.androidutilities.DialogConfig;
import hamburg.appbase.lib.androidutilities.VisibilityListener;
import hamburg.appbase.lib.sync.JsonWrapper;
import hamburg.appbase.lib.sync.ListPath;
import hamburg.appbase.lib.sync.ResultHandler;

import org.jdeferred.FailCallback;
import org.json.JSONObject;

public class SettingsFragment extends BaseGalleryFragment implements View.OnClickListener, CustomSwitch.OnCheckListener, VisibilityListener {


    private CustomFontButton logoutButton;
    private TextView versionText;
    private HeadlinedCheckbox soundsCheckbox, readingStatusCheckbox, onlineStatusCheckbox, notificationsCheckbox, muteCheckbox;
    private FrameLayout blockedUsersLayout;
    /**
     * Stays null until the first successful load, and also when the server returns no setting
     * model; refreshCheckboxes then leaves the checkboxes untouched.
     */
    private Setting settings = null;
    private int pendingCount = 0;

    // Required empty public constructor
    public SettingsFragment() {
    }

    public static SettingsFragment newInstance() {
        Bundle args = new Bundle();
        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Needs both a view and loaded settings; whichever of onCreateView and the load callback
     * happens second actually updates the checkboxes.
     */
    private void refreshCheckboxes(View v) {
        if (v == null)
            v = getView();
        if (v == null)
            return;
        if (settings == null)
            return;
        // The no-listener setter stops onChecked from firing, so showing server values does not
        // send them straight back as updates.
        soundsCheckbox.setCheckedNoListener(settings.soundSignals);
        readingStatusCheckbox.setCheckedNoListener(settings.readConfirmation);
        onlineStatusCheckbox.setCheckedNoListener(settings.onlineStatusVisible);
        notificationsCheckbox.setCheckedNoListener(settings.notifications);
        muteCheckbox.setCheckedNoListener(settings.silenceNotifications);

    }


    /**
     * Builds a one-key JSON object, for example {"soundSignals": false} after switching sounds
     * off. The try block covers JSONObject.put, which can throw. Request failures come later
     * through the fail callback, and the local settings object is not updated either way.
     */
    private void sendSetting(String settingName, Object value) {

        logEvent("sendSettingsUpdate", settingName, value);
        try {
            JSONObject obj = new JSONObject();
            obj.put(settingName, value);
            Store.instance.server.query(new ListPath("updateUserSetting"), obj)
                    .fail(new FailCallback<Exception>() {
                        @Override
                        public void onFail(Exception err) {
                            ((MainActivity) getActivity()).handleError(R.string.main_error, err);
                            err.printStackTrace();
                        }
                    });


        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    private void logEvent(Object... data) {
        AppConfig.logEvent(getClass().getSimpleName(), data);
    }

    private void setupToolbar() {
        ((MainActivity) getActivity()).applyToolbarConfig(SettingsFragment.this, new DialogConfig().setTitle(getString(R.string.settings)));
    }

    /**
     * sender is the view id given to setOnCheckListener in onCreateView; an id not listed returns
     * without sending anything.
     */
    @Override
    public void onChecked(boolean isChecked, int sender) {
        HeadlinedCheckbox cb = null;
        String key = null;

        switch (sender) {
            case R.id.checkboxSounds:
                cb = soundsCheckbox;
                key = "soundSignals";
                break;
            case R.id.readingStatus:
                cb = readingStatusCheckbox;
                key = "readConfirmation";
                break;
            case R.id.onlineStatus:
                cb = onlineStatusCheckbox;
                key = "onlineStatusVisible";
                break;
            case R.id.notifications:
                cb = notificationsCheckbox;
                key = "notifications";
                break;
            case R.id.mute:
                cb = muteCheckbox;
                key = "silenceNotifications";
                break;
            default:
                return;
        }


        // The value sent is read from the checkbox itself rather than taken from the isChecked
        // parameter.
        sendSetting(key, cb.isChecked());

    }

    @Override
    protected void loadData() {

        // With no user id yet, the fragment shows its loading state and sends no request.
        if (Store.instance.userId == -1) {
            setLoading(true);
            return;
        }

        loadPaths(new ResultHandler() {
                    @Override
                    public void onSuccess(JsonWrapper data) {
                        // getModel may return null, in which case refreshCheckboxes returns
                        // without changing anything.
                        settings = data.getModel(Setting.class, new Object[]{"usersById", Store.instance.userId, "setting"});
                        refreshCheckboxes(null);
                    }

                    @Override
                    public void onError(Exception e) {
                        e.printStackTrace();
                        ((MainActivity) getActivity()).handleError(R.string.main_error, e);
                    }
                },
                new ListPath[]{new ListPath("usersById", Store.instance.userId, "setting",
                        ListPath.listOf("soundSignals", "readConfirmation", "onlineStatusVisible", "notifications", "silenceNotifications"))});

    }

    @Override
    public void onShow() {
        setupToolbar();


    }

    @Override
    public void onHide() {

    }

    @Override
    public void onClick(View v) {

        // The version views also route here but match no case, so clicking them does nothing.
        switch (v.getId()) {
            case R.id.logout:
                // Logout goes through a confirmation dialog; cancelling just dismisses it.
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.logout)
                        .setMessage(R.string.logout_dialog)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The push token is unregistered before the store logs out
                                // and the application closes.
                                Store.instance.pushHandler.unregisterToken();
                                // Runs after the push token is unregistered and before
                                // closeApplication.
                                Store.instance.logout();
                                ((MainActivity) getActivity()).closeApplication();

                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
                break;
            case R.id.blocked_users:
                ((MainActivity) getActivity()).showFragment(BlockedContactsFragment.newInstance(), 10);
                break;
            case R.id.impressum:
                ((MainActivity) getActivity()).showFragment(LegalInfoFragment.newInstance(false), 10, new View[]{v.findViewById(R.id.impressum)});
                break;
            case R.id.privacy:
                ((MainActivity) getActivity()).showFragment(PrivacyFragment.newInstance(false), 10, new View[]{v.findViewById(R.id.privacy)});
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListenedEvents(new Store.Event[]{Store.Event.USER_ID_CHANGED});
        loadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_settings, container, false);

        versionText = v.findViewById(R.id.versionnr);
        // The version label is built from literal values put in place of the XX and BB markers,
        // not read from package information.
        versionText.setText(getString(R.string.version_nr).replace("XX", "1.4.2").replace("BB", String.valueOf(21)));
        versionText.setOnClickListener(this);
        v.findViewById(R.id.version).setOnClickListener(this);
        blockedUsersLayout = v.findViewById(R.id.blocked_users);
        blockedUsersLayout.setOnClickListener(this);
        logoutButton = v.findViewById(R.id.logout);
        logoutButton.setAnimatedClickListener(this, R.anim.buttonanimation);
        v.findViewById(R.id.impressum).setOnClickListener(this);
        v.findViewById(R.id.privacy).setOnClickListener(this);
        soundsCheckbox = v.findViewById(R.id.checkboxSounds);
        readingStatusCheckbox = v.findViewById(R.id.readingStatus);
        onlineStatusCheckbox = v.findViewById(R.id.onlineStatus);
        notificationsCheckbox = v.findViewById(R.id.notifications);
        muteCheckbox = v.findViewById(R.id.mute);
        // Each checkbox is registered with its own view id, which is the sender value onChecked
        // switches on.
        soundsCheckbox.setOnCheckListener(this, R.id.checkboxSounds);
        readingStatusCheckbox.setOnCheckListener(this, R.id.readingStatus);
        onlineStatusCheckbox.setOnCheckListener(this, R.id.onlineStatus);
        notificationsCheckbox.setOnCheckListener(this, R.id.notifications);
        muteCheckbox.setOnCheckListener(this, R.id.mute);
        // Transition names exist only from Lollipop on. Each name is made unique by putting a
        // different value in place of "xxx" in one shared template.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            v.findViewById(R.id.scrollView).setTransitionName(getResources().getString(R.string.transition_name_unique).replace("xxx", "5"));
            v.findViewById(R.id.impressum).setTransitionName(getResources().getString(R.string.transition_name_unique).replace("xxx", "impressum"));
            blockedUsersLayout.setTransitionName(getResources().getString(R.string.transition_name_unique).replace("xxx", "blockedUser"));
        }
        // The new view is passed because getView() is still null inside onCreateView.
        refreshCheckboxes(v);
        setupToolbar();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
