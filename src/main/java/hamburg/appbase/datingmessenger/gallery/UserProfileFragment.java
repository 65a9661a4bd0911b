/*
 * Shows a user's profile: a header with picture, name, age with city and country, and a tab pager
 * of that user's pictures, videos, music and contacts. Another user's profile also gets an action
 * menu for chat, contact, report and block. onCreate reads the user id and start page from the
 * arguments and calls loadData, which requests the user's fields and, for someone else's profile,
 * the report reasons. Because loadData first runs from onCreate, before any view exists, both it
 * and onCreateView call setupPager and bindProfile, which fall back to getView() and skip their
 * work without a view. Menu actions and tab selection send requests through Store.instance.server.
 */
package hamburg.appbase.datingmessenger.gallery;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import hamburg.appbase.datingmessenger.R;
import hamburg.appbase.datingmessenger.activities.MainActivity;
import hamburg.appbase.datingmessenger.adapters.SimpleDataAdapter;
import hamburg.appbase.datingmessenger.dialog.DataItemPickerDialog;
import hamburg.appbase.datingmessenger.fragments.BaseGalleryFragment;
import hamburg.appbase.datingmessenger.fragments.ChatFragment;
import hamburg.appbase.datingmessenger.fragments.PictureFragment;
import hamburg.appbase.datingmessenger.fragments.ProfileEditFragment;
import hamburg.appbase.datingmessenger.fragments.SettingsFragment;
import hamburg.appbase.datingmessenger.helper.FadePageTransformer;
import hamburg.appbase.datingmessenger.model.AppConfig;
import hamburg.appbase.datingmessenger.model.SimpleDataItem;
import hamburg.appbase.datingmessenger.model.Store;
import hamburg.appbase.datingmessenger.model.User;
import hamburg.appbase.datingmessenger.adapters2.TabPagerAdapter;
import hamburg.appbase.datingmessenger.views.NonScrollableViewPager;
import hamburg.appbase.datingmessenger.views.TabIconView;
import hamburg.appbase.lib.androidutilities.CustomFontTextView;
import hamburg.appbase.lib.androidutilities.DialogConfig;
import hamburg.appbase.lib.androidutilities.VisibilityListener;
import hamburg.appbase.lib.picturetools.PictureView;
import hamburg.appbase.lib.sync.JsonWrapper;
import hamburg.appbase.lib.sync.ListPath;
import hamburg.appbase.lib.sync.ResultHandler;

import java.util.ArrayList;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONObject;

/**
 * Handles clicks on the header views and the add button, listens to the tab pager's page changes,
 * and refreshes the toolbar through onShow when it becomes visible.
 */
public class UserProfileFragment extends BaseGalleryFragment
        implements View.OnClickListener,
        ViewPager.OnPageChangeListener,
        VisibilityListener {
    /**
     * Null until the first successful load; bindProfile and updateActionBar check it before
     * reading it.
     */
    private User user;
    private CustomFontTextView cityText;
    private CustomFontTextView countryText;
    private CustomFontTextView displayNameText;
    /**
     * A value of -1 is replaced by the logged-in user's id in loadData. Equality with
     * Store.instance.userId decides all own-profile behaviour: the toolbar, the fourth tab icon,
     * the arrow, the add button and editing.
     */
    private int userId;
    private PictureView profileImage;
    private View profileBackground;
    private View arrow;
    private View profileContainer;
    /**
     * Tab index the pager opens on; -1 leaves the pager's current page as it is.
     */
    private int startPage;
    private TabLayout tabLayout;
    private ImageView addButton;
    /**
     * True when the logged-in user has blocked the shown user, as read in loadData. bindProfile
     * then shows the placeholder picture and hides the text fields.
     */
    private Boolean hasBlocked = Boolean.valueOf(false);
    /**
     * Filled only for another user's profile; it keeps its previous content when that request
     * fails.
     */
    private final ArrayList<SimpleDataItem> reportReasons = new ArrayList<>();

    /**
     * Opens on the first tab, page 0.
     */
    public static UserProfileFragment newInstance(int userId) {
        return newInstance(userId, 0);
    }

    /**
     * Stores the id under "userId" and the page under "start"; onCreate reads the page back from
     * "start".
     */
    public static UserProfileFragment newInstance(int userId, int startPage) {
        Bundle bundle = new Bundle();
        bundle.putInt("userId", userId);
        bundle.putInt("start", startPage);
        UserProfileFragment fragment = new UserProfileFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Without a loaded user, the title is the generic profile label. On the logged-in user's own
     * profile, the title stays that label and a settings icon opens SettingsFragment. For anyone
     * else, the title is the user's full name. Assumes the hosting activity is MainActivity.
     */
    private void updateActionBar() {
        MainActivity activity;
        DialogConfig config;
        String title;
        DialogConfig toolbarConfig;
        if (this.user == null) {
            activity = (MainActivity) getActivity();
            config = new DialogConfig();
            title = getString(R.string.nav_profile);
            toolbarConfig = config.setTitle(title);
        } else if (this.userId == Store.instance.userId) {
            activity = (MainActivity) getActivity();
            toolbarConfig = new DialogConfig().setTitle(this.userId == Store.instance.userId ? getString(R.string.nav_profile) : this.user.getFullName())
                    .setActionIconResId(R.drawable.ic_settings).setActionListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MainActivity) UserProfileFragment.this.getActivity()).showFragment(SettingsFragment.newInstance());
                }
            });
        } else {
            activity = (MainActivity) getActivity();
            config = new DialogConfig();
            if (this.userId != Store.instance.userId) {
                title = this.user.getFullName();
            } else {
                title = getString(R.string.nav_profile);
            }
            toolbarConfig = config.setTitle(title);
        }
        activity.applyToolbarConfig(this, toolbarConfig);
    }

    /**
     * Called from onCreateView with the fresh view and from loadData with null, in which case it
     * uses getView(). It returns without change when there is no view yet or userId is still -1.
     */
    private void setupPager(@Nullable View view) {
        if (view == null) {
            view = getView();
        }
        if ((view == null) || (this.userId == -1)) {
            return;
        }
        NonScrollableViewPager pager = view.findViewById(R.id.viewpager);
        // The four titles give four tabs, which the getTabAt(3) call below relies on.
        pager.setAdapter(new TabPagerAdapter(getChildFragmentManager(), new String[] { getString(R.string.picture), getString(R.string.msg_text_video), getString(R.string.music), getString(R.string.contacts) }, this.userId));
        this.tabLayout = ((TabLayout) view.findViewById(R.id.profile_tab_layout));
        // setupWithViewPager creates one tab per adapter page, so the getTabAt calls below only
        // work after this line.
        this.tabLayout.setupWithViewPager(pager);
        TabIconView photoTab = new TabIconView(getContext(), 4).setIcon(R.drawable.selector_tab_photo);
        TabIconView videoTab = new TabIconView(getContext(), 4).setIcon(R.drawable.selector_tab_video);
        TabIconView musicTab = new TabIconView(getContext(), 6).setIcon(R.drawable.selector_tab_music);
        this.tabLayout.getTabAt(0).setCustomView(photoTab);
        this.tabLayout.getTabAt(1).setCustomView(videoTab);
        this.tabLayout.getTabAt(2).setCustomView(musicTab);
        ((View) photoTab.getParent()).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.selector_tab));
        ((View) videoTab.getParent()).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.selector_tab));
        ((View) musicTab.getParent()).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.selector_tab));
        // Only the own profile gets a custom icon on the fourth tab; for others that tab keeps the
        // view built from its page title.
        if (this.userId == Store.instance.userId) {
            TabIconView profileTab = new TabIconView(getContext(), 6).setIcon(R.drawable.selector_tab_profile);
            this.tabLayout.getTabAt(3).setCustomView(profileTab);
            ((View) profileTab.getParent()).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.selector_tab));
        }
        // This runs before this call adds its page listener, so the start page chosen here is not
        // reported through that new listener.
        if (this.startPage != -1) {
            pager.setCurrentItem(this.startPage);
        }
        // Swiping is off, so pages change only through the tab strip or setCurrentItem.
        pager.setPagingEnabled(false);
        pager.addOnPageChangeListener(this);
        // Passing true draws pages in reverse order, as the ViewPager API defines.
        pager.setPageTransformer(true, new FadePageTransformer());
    }

    /**
     * Needs both a view and a loaded user to fill the header. The header views are found in
     * onCreateView, so a null view here means there is nothing to bind yet.
     */
    private void bindProfile(@Nullable View view) {
        if (view == null) {
            view = getView();
        }
        if ((view != null) && (this.user != null)) {
            // The arrow marks the own profile, whose background opens the edit screen.
            this.arrow.setVisibility(this.userId == Store.instance.userId ? View.VISIBLE : View.GONE);
            // Without a profile image, or when the shown user is blocked, the dark placeholder
            // circle is shown.
            if ((this.user.getProfileImage() != null) && (!this.hasBlocked)) {
                this.profileImage.loadFromJson(this.user.getProfileImage());
            } else {
                this.profileImage.loadResource(R.drawable.ic_placeholder_user_dark_circle);
            }
            if ((!this.user.city.isEmpty()) && (!this.hasBlocked)) {
                // contacts_sub_text is formatted with the age and the city in one text view; an
                // empty city hides the whole line.
                this.cityText.setText(getString(R.string.contacts_sub_text, Integer.valueOf(this.user.getAge()), this.user.city));
            } else {
                this.cityText.setVisibility(View.GONE);
            }
            if ((this.user.country != null) && (!this.hasBlocked)) {
                this.countryText.setText(this.user.country.name);
            } else {
                this.countryText.setVisibility(View.GONE);
            }
            if ((!this.user.getFullName().isEmpty()) && (!this.hasBlocked)) {
                this.displayNameText.setText(this.user.getFullName());
            } else {
                this.displayNameText.setVisibility(View.GONE);
            }
            // The add button opens the action menu, so it is shown only on other users' profiles.
            this.addButton.setVisibility(this.userId == Store.instance.userId ? View.GONE : View.VISIBLE);
            // Refreshed here because the title depends on the user, which may have been null when
            // the toolbar was first set.
            updateActionBar();
            return;
        }
        // A view without a user yet shows the placeholder, so the picture slot is not empty while
        // loading.
        if (view != null) {
            this.profileImage.loadResource(R.drawable.ic_placeholder_user_dark_circle);
        }
    }

    @Override
    protected void loadData() {
        // A value of -1 means no id was given, so the profile falls back to the logged-in user's
        // own.
        if (this.userId == -1) {
            this.userId = Store.instance.userId;
        }
        // With no logged-in user known, only the loading state is set and nothing is requested.
        if ((this.userId == -1) || (Store.instance.userId == -1)) {
            setLoading(true);
            return;
        }
        // Builds the pager once userId is settled; before the view exists this does nothing.
        setupPager(null);
        // Requests the shown user's name fields, city and birthday, country, profile image sizes
        // and id, and privacy settings. It also requests whether the logged-in user has bookmarked
        // or blocked them and the id of their shared conversation.
        loadPaths(new ResultHandler() {
            @Override
            public void onSuccess(JsonWrapper wrapper) {
                UserProfileFragment.this.user = wrapper.getModel(User.class, new Object[] { "usersById", Integer.valueOf(UserProfileFragment.this.userId) });
                // The block flag sits under the logged-in user's record, keyed by the shown user's
                // id; a missing value reads as false.
                UserProfileFragment.this.hasBlocked = wrapper.getBoolean(false, new Object[] { "usersById", Integer.valueOf(Store.instance.userId), "hasBlocked", Integer.valueOf(UserProfileFragment.this.userId) });
                UserProfileFragment.this.logEvent(new Object[] { "profileUser", UserProfileFragment.this.user });
                // Passing null makes bindProfile use the current view. A result that arrives
                // before onCreateView binds nothing here, and onCreateView binds it instead.
                UserProfileFragment.this.bindProfile(null);
            }

            @Override
            public void onError(Exception exception) {
                // Failures are only printed; user stays as it was, so the header keeps its
                // previous state or the placeholder.
                exception.printStackTrace();
            }
        }, new ListPath[] { new ListPath("usersById", Integer.valueOf(this.userId), ListPath.listOf("_id", "firstname", "city", "lastname", "birthday")), new ListPath("usersById", Integer.valueOf(this.userId), "country", ListPath.listOf(new Object[] { "_id", "name" })), new ListPath("usersById", Integer.valueOf(this.userId), "profileImage", "size", ListPath.listOf("small", "tiny", "middle")), new ListPath("usersById", Integer.valueOf(this.userId), "setting", ListPath.listOf("privacy", "showContacts", "showAge")), new ListPath("usersById", Integer.valueOf(this.userId), "isBookmarkedBy", Integer.valueOf(Store.instance.userId)), new ListPath("usersById", Integer.valueOf(Store.instance.userId), "hasBlocked", Integer.valueOf(this.userId)), new ListPath("usersById", Integer.valueOf(this.userId), "conversationIdWith", Integer.valueOf(Store.instance.userId)), new ListPath("usersById", Integer.valueOf(this.userId), "profileImage", "_id") });
        // Report reasons are only needed when viewing someone else's profile
        if (this.userId != Store.instance.userId) {
            // A separate request; its failure is ignored, which leaves the report picker with the
            // previous list, empty on the first load.
            loadPaths(new ResultHandler() {
                @Override
                public void onSuccess(JsonWrapper wrapper) {
                    // Cleared first so a repeated load does not add the reasons twice.
                    UserProfileFragment.this.reportReasons.clear();
                    UserProfileFragment.this.reportReasons.addAll(wrapper.getModelList(UserProfileFragment.this.reportReasons, SimpleDataItem.class, new Object[] { "allReportReasons" }));
                }

                @Override
                public void onError(Exception exception) {
                }
            }, new ListPath[] { new ListPath("allReportReasons", ListPath.listOf(new Object[] { "_id", "name" })) });
        }
    }

    private void logEvent(Object... values) {
        // Events are tagged with this fragment's simple class name.
        AppConfig.logEvent(getClass().getSimpleName(), values);
    }

    @Override
    public void onShow() {
        // The toolbar is shared by fragments, so it is reapplied each time this one becomes
        // visible.
        updateActionBar();
    }

    @Override
    public void onHide() {
    }

    @Override
    public void onClick(View view) {
        // The add button opens the action menu; the other ids come from the header views
        // registered in onCreateView.
        int id = view.getId();
        if (id != R.id.add) {
            switch (id) {
            case R.id.profileImage:
                // The placeholder of a user without a picture opens nothing
                if ((this.user == null) || (this.user.profileImage == null)) {
                    break;
                }
                // The shared transition name pairs this view with the fullscreen picture. The
                // picture id is the image JSON's "_id", or -1 when that key is absent.
                view.setTransitionName(getString(R.string.transition_name_profile_title_image));
                ((MainActivity) getActivity()).showFullscreenFragment(PictureFragment.newInstance(this.user.profileImage.optInt("_id", -1), false), false, false, 3, new View[] { view });
                break;
            case R.id.profile_background:
                // Only the own profile opens the editor, animating the profile image as the shared
                // element.
                if (this.userId == Store.instance.userId) {
                    this.profileImage.setTransitionName(view.getContext().getString(R.string.transition_name_profile_title_image));
                    ((MainActivity) getActivity()).showFragment(ProfileEditFragment.newInstance(), 9, new View[] { this.profileImage });
                }
                break;
            default:
                break;
            }
        } else {
            // Menu entries are handled by their position: chat, contact, report, block
            final SimpleDataItem[] menuItems = { new SimpleDataItem(0, getString(R.string.start_chat), R.drawable.ic_chat), new SimpleDataItem(1, getString(this.user.bookmarkedByMe.booleanValue() ? R.string.remove_contact : R.string.send_friend_request), R.drawable.ic_contacts_green), new SimpleDataItem(2, getString(R.string.report), R.drawable.ic_report), new SimpleDataItem(3, getString(R.string.block), R.drawable.ic_block) };
            // Assumes user is already loaded, since the contact entry's label reads
            // user.bookmarkedByMe above.
            ArrayAdapter<SimpleDataItem> menuAdapter = new ArrayAdapter<SimpleDataItem>(getContext(), R.layout.select_dialog_item, android.R.id.text1, menuItems) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View itemView = super.getView(position, convertView, parent);
                    TextView textView = itemView.findViewById(android.R.id.text1);
                    textView.setText(menuItems[position].name);
                    textView.setCompoundDrawablesWithIntrinsicBounds(menuItems[position].iconResId, 0, 0, 0);
                    // Converts 16 dp to pixels with rounding, for example density 2.0 gives 32.5,
                    // truncated to 32, and density 1.5 gives 24.5, truncated to 24. The same value
                    // serves as the icon gap and the start padding.
                    int padding = (int) (getContext().getResources().getDisplayMetrics().density * 16.0F + 0.5F);
                    textView.setCompoundDrawablePadding(padding);
                    textView.setPaddingRelative(padding, 0, 0, 0);
                    textView.setIncludeFontPadding(false);
                    return itemView;
                }
            };
            // The clicked position "which" indexes menuItems, so the cases below match the
            // SimpleDataItem ids 0 to 3.
            new AlertDialog.Builder(getContext()).setTitle("").setAdapter(menuAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface menuDialog, int which) {
                    switch (which) {
                    case 0:
                        ((MainActivity) UserProfileFragment.this.getActivity()).showFragment(ChatFragment.newInstance(UserProfileFragment.this.userId, UserProfileFragment.this.user.conversationIdWithMe.intValue()));
                        break;
                    case 1:
                        // An existing contact is removed only after confirmation; otherwise the
                        // bookmark is added straight away in the code below.
                        if (UserProfileFragment.this.user.bookmarkedByMe) {
                            new AlertDialog.Builder(UserProfileFragment.this.getActivity()).setTitle(R.string.remove_contact).setMessage(R.string.request_send_message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface confirmDialog, int button) {
                                    // The menu closes only when the server answers, on success or
                                    // on failure.
                                    Store.instance.server.query(new ListPath("removeBookmark"), Integer.valueOf(UserProfileFragment.this.user.userId)).done(new DoneCallback<Object>() {
                                        @Override
                                        public void onDone(Object result) {
                                            ((MainActivity) UserProfileFragment.this.getActivity()).showShortSnackbar(UserProfileFragment.this.getActivity().getString(R.string.removedBookmark));
                                            menuDialog.dismiss();
                                        }
                                    }).fail(new FailCallback<Exception>() {
                                        @Override
                                        public void onFail(Exception exception) {
                                            ((MainActivity) UserProfileFragment.this.getActivity()).handleError(R.string.main_error, exception);
                                            exception.printStackTrace();
                                            menuDialog.dismiss();
                                        }
                                    });
                                }
                            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface confirmDialog, int button) {
                                    // Cancel closes both the confirmation and the menu.
                                    confirmDialog.dismiss();
                                    menuDialog.dismiss();
                                }
                            }).create().show();
                            break;
                        }
                        // Unlike removal, adding needs no confirmation; the menu closes once the
                        // server answers.
                        Store.instance.server.query(new ListPath("addBookmark"), Integer.valueOf(UserProfileFragment.this.userId)).done(new DoneCallback<Object>() {
                            @Override
                            public void onDone(Object result) {
                                ((MainActivity) UserProfileFragment.this.getActivity()).showShortSnackbar(UserProfileFragment.this.getActivity().getString(R.string.addedBookmark));
                                menuDialog.dismiss();
                            }
                        }).fail(new FailCallback<Exception>() {
                            @Override
                            public void onFail(Exception exception) {
                                ((MainActivity) UserProfileFragment.this.getActivity()).handleError(R.string.main_error, exception);
                                exception.printStackTrace();
                                menuDialog.dismiss();
                            }
                        });
                        break;
                    case 2:
                        // Shows the reasons loaded in loadData. Picking one sends a report of this
                        // user with that reason's id.
                        DataItemPickerDialog.show(UserProfileFragment.this.reportReasons, UserProfileFragment.this.getContext(), UserProfileFragment.this.getString(R.string.reportReasons), new SimpleDataAdapter.SimpleDataClickListener() {
                            @Override
                            public void onItemClick(SimpleDataItem reason) {
                                try {
                                    JSONObject report = new JSONObject();
                                    report.put("reportedUser", UserProfileFragment.this.userId);
                                    report.put("reportReasonId", reason.id);
                                    // The report is sent without waiting for its result, and the
                                    // menu closes at once.
                                    Store.instance.server.query(new ListPath("upsertReport"), report);
                                    menuDialog.dismiss();
                                } catch (Exception exception) {
                                    // Any exception while building the JSON or sending the query
                                    // is logged as an event and not shown to the user.
                                    UserProfileFragment.this.logEvent(new Object[] { "Report Error", exception.getMessage() });
                                }
                            }
                        }, 0, false);
                        break;
                    case 3:
                        // Blocking asks for confirmation first.
                        new AlertDialog.Builder(UserProfileFragment.this.getContext()).setTitle(UserProfileFragment.this.getString(R.string.block_dialog)).setPositiveButton(UserProfileFragment.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface confirmDialog, int button) {
                                // Sent without waiting for a result; both dialogs close right
                                // away.
                                Store.instance.server.query(new ListPath("blockUser"), Integer.valueOf(UserProfileFragment.this.userId));
                                confirmDialog.dismiss();
                                menuDialog.dismiss();
                            }
                        }).setNegativeButton(UserProfileFragment.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface confirmDialog, int button) {
                                confirmDialog.dismiss();
                                menuDialog.dismiss();
                            }
                        }).show();
                        break;
                    default:
                        break;
                    }
                }
            }).show();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, the own profile is shown.
        if (getArguments() == null) {
            this.userId = Store.instance.userId;
        } else {
            // A value of -1 under the key named by R.string.id ends creation here, before events
            // are registered or data is loaded. userId and startPage then keep their field
            // defaults.
            if (getArguments().getInt(getString(R.string.id)) == -1) {
                return;
            }
            // A missing key reads as -1, which loadData maps to the logged-in user.
            this.userId = getArguments().getInt(getString(R.string.id), -1);
            // A missing "start" reads as 0, the first tab.
            this.startPage = getArguments().getInt("start");
        }
        setListenedEvents(new Store.Event[] { Store.Event.USER_ID_CHANGED });
        // Runs before the view exists, so onCreateView builds the pager and binds the header
        // again.
        loadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_viewpager_init, container, false);
        // Builds the pager on the fresh view, because the setupPager call made from onCreate found
        // no view.
        setupPager(view);
        this.cityText = ((CustomFontTextView) view.findViewById(R.id.city));
        this.countryText = ((CustomFontTextView) view.findViewById(R.id.country));
        this.arrow = view.findViewById(R.id.arrow);
        this.profileImage = ((PictureView) view.findViewById(R.id.profileImage));
        this.profileBackground = view.findViewById(R.id.profile_background);
        this.addButton = ((ImageView) view.findViewById(R.id.add));
        // The add button, background and picture all route to this fragment's onClick.
        this.addButton.setOnClickListener(this);
        this.displayNameText = ((CustomFontTextView) view.findViewById(R.id.displayname));
        this.profileBackground.setOnClickListener(this);
        this.profileContainer = view.findViewById(R.id.profile_container);
        this.profileImage.setOnClickListener(this);
        // The container is made visible explicitly before binding the header.
        this.profileContainer.setVisibility(View.VISIBLE);
        // Binds any user already loaded, or shows the placeholder picture.
        bindProfile(view);
        return view;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Each tab maps to a content type whose read status is sent for this user when the tab is
     * selected.
     */
    @Override
    public void onPageSelected(int position) {
        // Positions outside 0 to 3 leave the type empty and send nothing.
        String type = "";
        switch (position) {
        case 0:
            type = "newImages";
            break;
        case 1:
            type = "newVideos";
            break;
        case 2:
            type = "newMusic";
            break;
        case 3:
            type = "newFavs";
            break;
        default:
            break;
        }
        if (type.isEmpty()) {
            return;
        }
        logEvent("onPageSelected", Integer.valueOf(position), type);
        // Marks the content of the selected tab as read
        try {
            JSONObject status = new JSONObject();
            status.put("type", type);
            status.put("user", this.userId);
            // Failures are only printed; nothing in the UI changes.
            Store.instance.server.query(new ListPath("readStatus"), status).fail(new FailCallback<Exception>() {
                @Override
                public void onFail(Exception exception) {
                    exception.printStackTrace();
                }
            });
        } catch (Exception exception) {
            // JSONObject.put can throw JSONException, which is printed here.
            exception.printStackTrace();
        }
    }
}
