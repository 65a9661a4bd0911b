/*
 * Hosts tab screens behind a bottom navigation bar, plus a fullscreen layer above them and a
 * custom action bar driven by per-fragment configs. Each tab is a RootContainerFragment tagged
 * with its menu item id. Tab switches hide the other roots, show or create the chosen one, and
 * send onHide/onShow to the visible fragment trees. A fullscreen flag, true from the start, blocks
 * tab switching until exitFullscreen runs, normally from onLoginCompleted after startLogin. Back
 * presses, the back button and toolbar settings all read the child back stack of the current
 * visible root. Keyboard visibility is inferred from window height changes and passed on to
 * registered listeners.
 */
package hamburg.appbase.lib.androidutilities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import hamburg.appbase.lib.picturetools.PictureView;

import java.util.ArrayList;
import java.util.List;

import org.jdeferred.DoneCallback;
import org.jdeferred.Promise;

import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

public abstract class BottomBarActivity extends SnackbarActivity implements BottomNavigationView.OnNavigationItemReselectedListener, BottomNavigationView.OnNavigationItemSelectedListener {

    /**
     * Keys are bottom navigation menu item ids. They become root fragment tags and also serve as
     * view ids for badge targets. Only the keys are read in this class.
     */
    protected SparseArray<Class> tabClasses;
    private BottomNavigationView bottomNavigation;
    /**
     * Container for fullscreen fragments. Its visibility is the opposite of rootView's, switched
     * in toggleFullscreen.
     */
    private View fullscreenView = null;
    private View rootView = null;
    private View contentView = null;
    /**
     * Starts true so tab selections are ignored until toggleFullscreen(false) runs, which normally
     * happens in onLoginCompleted or on restore.
     */
    private boolean fullscreenActive = true;
    private int startTab;
    private ImageView actionBarImageButton = null;
    private ImageView backButton = null;
    private ImageView titleImage = null;
    private ImageView secondaryImageButton = null;
    private CustomFontTextView titleView;
    private CustomFontTextView subtitleView;
    private CustomFontTextView textButton;
    private View divider;
    private FrameLayout actionBarContainer;
    /**
     * One badge per tab, keyed like tabClasses and filled in initialize. showBadge looks entries
     * up here and assumes the id is present.
     */
    private SparseArray<Badge> badges = new SparseArray<>();
    private int fullscreenContainerId;
    /**
     * Visible window height from the previous global layout pass, or -1 before the first pass. It
     * is compared with the current height to detect the keyboard.
     */
    private int lastWindowHeight = -1;
    /**
     * Height of the bottom bar, captured once at the first layout where it is positive, and -1
     * until then. It is used as the content view's bottom margin and to correct keyboard height
     * differences.
     */
    private int bottomBarHeight = -1;
    /**
     * Status bar color read from the window in initialize. setStatusBarColor(-1) restores it.
     */
    private int defaultStatusBarColor = 0;
    private PictureView rightProfileImage;
    private PictureView leftProfileImage;
    /**
     * Receives keyboard changes from onKeyboardStateChanged. addKeyboardListener keeps duplicates
     * out by equals.
     */
    private final ArrayList<LoadingStateListener> keyboardListeners = new ArrayList<>();
    /**
     * Id of the container holding the tab root fragments. initialize sets it to contentViewId.
     */
    private int rootContainerId;
    private DialogConfig defaultConfig;

    private Badge createBadge(int resId) {
        log("initBadge");
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Horizontal badge offset is a quarter of one item's width. With widthPixels 1080 and a
        // max item count of 5, the int division gives 216, and 216 / 4.0 = 54.0.
        float marginX = displayMetrics.widthPixels / bottomNavigation.getMaxItemCount() / 4.0F;
        // Binds the badge to the view found by the tab's id, so bottomNavigation must be set
        // before this runs. The badge starts at 0.
        return new QBadgeView(this)
                .bindTarget(findViewById(resId))
                .setGravityOffset(marginX, 0, false)
                .setBadgeGravity(Gravity.END | Gravity.TOP)
                .setBadgeNumber(0);
    }

    private void setupActionBar() {
        log("setupActionbar");
        // Without a support action bar none of the toolbar views are looked up and they all stay
        // null. updateBackButton dereferences backButton without a check.
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // Inflated with no parent. setCustomView then attaches it to the Toolbar, which is why
            // getLayoutParams returns Toolbar.LayoutParams and getParent returns the Toolbar.
            View view = getLayoutInflater().inflate(R.layout.actionbar_headline_icon, null);
            ab.setCustomView(view);
            titleView = view.findViewById(R.id.actionbarTitle);
            subtitleView = view.findViewById(R.id.actionbarSubTitle);
            textButton = view.findViewById(R.id.actionbarTextButton);
            divider = view.findViewById(R.id.line);
            actionBarImageButton = view.findViewById(R.id.actionbarImageButton);
            secondaryImageButton = view.findViewById(R.id.actionbarImageButtonSecondary);
            backButton = view.findViewById(R.id.actionbarBackButton);
            titleImage = view.findViewById(R.id.actionbarTitleImage);
            actionBarContainer = view.findViewById(R.id.actioBarContainer);
            rightProfileImage = view.findViewById(R.id.actionbarRightProfileImage);
            leftProfileImage = view.findViewById(R.id.actionbarLeftProfileImage);
            ab.setDisplayShowCustomEnabled(true);
            ab.setDisplayHomeAsUpEnabled(false);
            ab.setDisplayShowTitleEnabled(false);
            ab.setDisplayUseLogoEnabled(false);
            // Stretches the custom view over the whole toolbar.
            Toolbar.LayoutParams lp = (Toolbar.LayoutParams) view.getLayoutParams();
            lp.width = Toolbar.LayoutParams.MATCH_PARENT;
            lp.height = Toolbar.LayoutParams.MATCH_PARENT;
            view.setLayoutParams(lp);
            Toolbar parent = (Toolbar) view.getParent();
            // Removes the toolbar's default content insets and padding so the custom layout
            // reaches both edges.
            parent.setContentInsetsAbsolute(0, 0);
            parent.setPadding(0, 0, 0, 0);
            // The custom back arrow goes through the same onBackPressed logic as the system back
            // key.
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }
    }

    /**
     * A null listener both clears the click handler and hides the view (GONE). A non-null one
     * shows it. Callers may override the visibility right after.
     */
    private void setViewClickListener(View view, View.OnClickListener listener) {
        if (view != null) {
            view.setOnClickListener(listener);
            view.setVisibility(listener == null ? View.GONE : View.VISIBLE);
        }
    }

    private void showRootFragment(String tag) {
        log("showRootFragment", tag);
        // The keyboard is hidden even when the switch is rejected below.
        hideKeyboard();

        // Root fragments are never shown while the fullscreen layer is up.
        // onNavigationItemSelected also checks this flag.
        if (fullscreenActive) {
            log("not showing root fragment", tag, "-> fullscreen is active");
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        // The outgoing tab's visible fragment tree gets onHide before any root is hidden. After
        // that, getCurrentRootFragment may no longer find it.
        deactivateVisibleFragment(getCurrentRootFragment());
        // Hides every other tab root that exists and is not hidden yet. Each hide is its own
        // committed transaction.
        for (int i = 0; i < tabClasses.size(); i++) {
            String oldTag = String.valueOf(tabClasses.keyAt(i));
            if (!oldTag.equals(tag)) {
                Fragment oldTabFragment = fm.findFragmentByTag(oldTag);
                if (oldTabFragment != null && !oldTabFragment.isHidden()) {
                    fm.beginTransaction().hide(oldTabFragment).commit();
                }
            }
        }

        Fragment f = fm.findFragmentByTag(tag);

        // First visit to a tab creates its root in the root container, using the tag as the key
        // for later lookups.
        if (f == null) {
            log("showRootFragment", tag, "->", "create new one");
            f = RootContainerFragment.newInstance(tag);
            fm.beginTransaction()
                    .add(rootContainerId, f, tag)
                    .commit();
        }

        // Showing is a separate fade transaction. It also covers an already-shown fragment, such
        // as one just added.
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
        ft.show(f);
        ft.commit();
        // Runs all queued commits now so the visibility checks in activateVisibleFragment see the
        // new state.
        fm.executePendingTransactions();

        activateVisibleFragment(f);
        updateBackButton();
    }

    private void onKeyboardStateChanged(boolean shown, int heightDiff) {
        log("onKeyboardStateChanged", shown, heightDiff, bottomBarHeight);
        // Before the bar height is known, the bar is not toggled and heightDiff passes through
        // unchanged.
        if (bottomBarHeight != -1) {
            // The bar is hidden while the keyboard is up. The reported difference is corrected by
            // the bar height. For example, if the window shrinks from 1800 to 1000 with a 150 px
            // bar, listeners get 800 - 150 = 650. On hiding, -800 becomes -650.
            if (shown) {
                setBottomBarVisible(false);
                heightDiff -= bottomBarHeight;
            } else {
                setBottomBarVisible(true);
                heightDiff += bottomBarHeight;
            }
        }

        for (LoadingStateListener keyboardListener : keyboardListeners) {
            keyboardListener.onStateChanged(shown, heightDiff);
        }
    }

    /**
     * Shows the back arrow only when the current root's child back stack has entries. It is called
     * after each navigation step so the arrow follows the stack.
     */
    public void updateBackButton() {
        log("updateBackbutton", "start");
        boolean backShowing;
        Fragment currentRootFragment = getCurrentRootFragment();
        if (currentRootFragment != null) {
            log("updateBackbutton", "found current root fragment", currentRootFragment);
            FragmentManager cfm = currentRootFragment.getChildFragmentManager();
            backShowing = cfm.getBackStackEntryCount() > 0;
        } else {
            log("updateBackbutton", "CURRENT ROOT FRAGMENT NOT FOUND");
            backShowing = false;
        }

        // The left profile image and the back arrow never show together. The image is cleared
        // here, and applyToolbarConfig skips it while the arrow is visible.
        if (backShowing) {
            backButton.setVisibility(View.VISIBLE);
            if (leftProfileImage.getVisibility() == View.VISIBLE) {
                leftProfileImage.clear();
                leftProfileImage.setVisibility(View.GONE);
            }
        } else {
            // INVISIBLE rather than GONE, so the arrow keeps its layout space.
            backButton.setVisibility(View.INVISIBLE);
        }
        log("updateBackbutton", "done", backShowing);
    }

    private void deactivateVisibleFragment(Fragment root) {
        Fragment fragment = getVisibleFragment(root);
        if (fragment != null) {
            deactivateFragment(fragment);
        }
    }

    /**
     * Non-static, so each instance belongs to this activity. Subclasses receive one in startLogin
     * and call onLoginCompleted or register on it.
     */
    public abstract class LoginCallback {
        public abstract void onLoginCompleted();

        public abstract void register();
    }

    /**
     * true raises the fullscreen layer and hides the tab area. false does the reverse, shows the
     * action bar, restores the default status bar color and removes any fullscreen fragment.
     */
    private void toggleFullscreen(boolean visible) {
        log("toggleFullscreen", visible);
        hideKeyboard();
        fullscreenActive = visible;
        if (fullscreenView != null) {
            fullscreenView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (rootView != null) {
            rootView.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
        if (!visible && getSupportActionBar() != null) {
            getSupportActionBar().setShowHideAnimationEnabled(false);
            getSupportActionBar().show();
        }

        if (!visible) {
            setStatusBarColor(-1);
            FragmentManager fm = getSupportFragmentManager();
            // The fullscreen fragment is removed synchronously, so a later restore or
            // findFragmentById does not see it.
            Fragment oldFragment = fm.findFragmentById(fullscreenContainerId);
            if (oldFragment != null) {
                fm.beginTransaction()
                        .remove(oldFragment)
                        .commit();
                fm.executePendingTransactions();
            }
        }
        updateBackButton();
    }

    private static void log(Object... objs) {
        LogHelper.log("BottomBarActivity", objs);
    }

    /**
     * Sends onHide through a fragment tree in post-order: descendants first, then f itself. Only
     * children that are added, visible, resumed and attached to a parent view are visited.
     */
    private void deactivateFragment(Fragment f) {
        if (f != null && f.isAdded()) {
            FragmentManager cfm = f.getChildFragmentManager();
            if (cfm != null && cfm.getFragments() != null) {
                List<Fragment> fragments = cfm.getFragments();
                for (int i = 0; i < fragments.size(); i++) {
                    Fragment fragment = fragments.get(i);
                    // is added is needed here
                    if (fragment != null && fragment.isAdded() && fragment.isVisible() && fragment.isResumed() && fragment.getView() != null
                            && fragment.getView().getParent() != null) {
                        ViewParent viewParent = fragment.getView().getParent();
                        // Inside a ViewPager, only the current page is visited, and only when the
                        // adapter is a FragmentProvider that returns that exact fragment. Other
                        // pages, and pages of other adapters, are skipped.
                        if (viewParent instanceof ViewPager) {
                            ViewPager vp = (ViewPager) viewParent;
                            PagerAdapter adapter = vp.getAdapter();
                            if (!(adapter instanceof FragmentProvider)) {
                                continue;
                            }
                            FragmentProvider fp = (FragmentProvider) adapter;
                            if (fp.getFragment(vp.getCurrentItem()) == null || !fp.getFragment(vp.getCurrentItem()).equals(fragment)) {
                                continue;
                            }
                            log("tab change", "deactivate vp item", fragment.getClass().getSimpleName());
                        }
                        deactivateFragment(fragment);
                    }
                }
            }
            if (f instanceof VisibilityListener) {
                log("tab change", "deactivate", f.getClass().getSimpleName());
                ((VisibilityListener) f).onHide();
            }
        }
    }

    private void activateVisibleFragment(Fragment root) {
        Fragment fragment = getVisibleFragment(root);
        if (fragment != null) {
            activateFragment(fragment);
        }
    }

    /**
     * Mirror of deactivateFragment in pre-order: f gets onShow before its qualifying children,
     * with the same ViewPager filter.
     */
    private void activateFragment(Fragment f) {
        if (f != null && f.isAdded()) {
            if (f instanceof VisibilityListener) {
                log("tab change", "activate", f.getClass().getSimpleName());
                ((VisibilityListener) f).onShow();
            }
            FragmentManager cfm = f.getChildFragmentManager();
            if (cfm != null && cfm.getFragments() != null) {
                List<Fragment> fragments = cfm.getFragments();
                for (int i = 0; i < fragments.size(); i++) {
                    Fragment fragment = fragments.get(i);
                    if (fragment != null && fragment.isAdded() && fragment.isVisible() && fragment.isResumed() && fragment.getView() != null
                            && fragment.getView().getParent() != null) {
                        ViewParent viewParent = fragment.getView().getParent();
                        if (viewParent instanceof ViewPager) {
                            ViewPager vp = (ViewPager) viewParent;
                            PagerAdapter adapter = vp.getAdapter();
                            if (!(adapter instanceof FragmentProvider)) {
                                continue;
                            }
                            FragmentProvider fp = (FragmentProvider) adapter;
                            if (fp.getFragment(vp.getCurrentItem()) == null || !fp.getFragment(vp.getCurrentItem()).equals(fragment)) {
                                continue;
                            }
                            log("tab change", "activate vp item", fragment.getClass().getSimpleName());
                        }
                        activateFragment(fragment);
                    }
                }
            }
        }
    }

    /**
     * Returns the first visible fragment in the root's child list, in FragmentManager order. A
     * null root means the current tab root. The result is null if there is no root, the root is
     * not hosted, or nothing is visible.
     */
    private Fragment getVisibleFragment(Fragment root) {
        log("getVisibleFragment start", root);
        if (root == null) {
            root = getCurrentRootFragment();
        }
        log("getVisibleFragment found root", root);
        // getHost is checked so a root that is not attached to an activity is not queried for
        // children.
        if (root != null && root.getHost() != null && root.getChildFragmentManager() != null) {
            List<Fragment> list = root.getChildFragmentManager().getFragments();
            if (list != null) {
                for (Fragment fragment : list) {
                    if (fragment != null && fragment.isVisible()) {
                        log("getVisibleFragment visible fragment found ", root, fragment);
                        return fragment;
                    }
                }
            }
            log("getVisibleFragment visible fragment not found ", root);
            return null;
        }
        log("getVisibleFragment", "-> no root or not hosted abort");
        return null;
    }

    /**
     * The current tab is the first RootContainerFragment in the activity's fragment list that is
     * not hidden. showRootFragment keeps at most one of them shown.
     */
    private Fragment getCurrentRootFragment() {
        log("getCurrentRootFragment", "start");
        FragmentManager fm = getSupportFragmentManager();
        if (fm != null) {
            List<Fragment> list = fm.getFragments();
            if (list != null) {
                for (Fragment fragment : list) {
                    if (fragment != null && fragment instanceof RootContainerFragment) {
                        log("getCurrentRootFragment", "check rcf", fragment, "hidden", fragment.isHidden());
                        if (!fragment.isHidden()) {
                            log("getCurrentRootFragment", "found", fragment);
                            return fragment;
                        }
                    }
                }
            }
            log("getCurrentRootFragment", "not found");
        } else {
            log("getCurrentRootFragment", "no fm -> null");
        }
        return null;
    }

    public void showBadge(int resId, int count) {
        // -666 leaves the colors unchanged. The margin of -1 leaves both offsets unchanged.
        showBadge(resId, count, -666, -666, -1);
    }

    public void showBadge(int resId, int count, int x, int y, int margins) {
        // The single margin value is used only as marginX. marginY is -1, so the vertical offset
        // stays unchanged.
        showBadge(resId, count, x, y, margins, -1);
    }

    // -666 marks an unset x / y value, -1 an unset margin
    public void showBadge(int resId, int count, int x, int y, int marginX, int marginY) {
        // x is passed as the badge background color and y as the text color. y is applied only
        // when x is also set.
        log("showBadge", resId, count);
        if (x != -666 && y != -666) {
            badges.get(resId).setBadgeNumber(count).setBadgeBackgroundColor(x).setBadgeTextColor(y);
        } else {
            if (x != -666) {
                badges.get(resId).setBadgeNumber(count).setBadgeBackgroundColor(x);
            } else {
                badges.get(resId).setBadgeNumber(count);
            }
        }

        // Each axis is updated separately. The other axis keeps its current offset, read back in
        // the same unit (the true flag) that is used to set it.
        if (marginX != -1) {
            float currentOffsetY = badges.get(resId).getGravityOffsetY(true);
            badges.get(resId).setGravityOffset(marginX, currentOffsetY, true);
        }

        if (marginY != -1) {
            float currentOffsetX = badges.get(resId).getGravityOffsetX(true);
            badges.get(resId).setGravityOffset(currentOffsetX, marginY, true);
        }
    }

    /**
     * Must run after the layout holding all the given ids is set. Badge creation needs
     * bottomNavigation, so that lookup comes first. Instantiating afterLoginClass can throw the
     * declared reflection exceptions.
     */
    protected void initialize(int containerId, int bottomNavigationId, int fullscreenViewId, int rootViewId, int contentViewId, Class afterLoginClass, SparseArray<Class> tabClasses, Bundle savedInstanceState, int startTab, DialogConfig config) throws IllegalAccessException, InstantiationException {
        this.defaultConfig = config;
        setContainerId(containerId);
        bottomNavigation = findViewById(bottomNavigationId);
        // The shift mode helper receives the bar before the listeners are set.
        BottomNavigationHelper.disableShiftMode(bottomNavigation);
        bottomNavigation.setOnNavigationItemSelectedListener(this);
        bottomNavigation.setOnNavigationItemReselectedListener(this);
        fullscreenView = findViewById(fullscreenViewId);
        rootView = findViewById(rootViewId);
        contentView = findViewById(contentViewId);

        // Badges are created from the parameter because the field is assigned only a few lines
        // below.
        for (int i = 0; i < tabClasses.size(); i++) {
            badges.put(tabClasses.keyAt(i), createBadge(tabClasses.keyAt(i)));
        }

        this.tabClasses = tabClasses;
        this.startTab = startTab;
        this.fullscreenContainerId = fullscreenViewId;
        this.rootContainerId = contentViewId;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The theme's status bar color is captured before any setStatusBarColor call, so that
            // -1 can later restore it.
            defaultStatusBarColor = getWindow().getStatusBarColor();
        }

        setupActionBar();

        // detects the soft keyboard from changes of the visible window height
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The bar height is taken only once it has been measured. Later hides do
                        // not overwrite it.
                        if (bottomBarHeight == -1 && bottomNavigation.getHeight() > 0) {
                            bottomBarHeight = bottomNavigation.getHeight();
                        }

                        Rect rect = new Rect();
                        rootView.getWindowVisibleDisplayFrame(rect);
                        if (lastWindowHeight != -1) {
                            int heightDiff = lastWindowHeight - (rect.bottom - rect.top);
                            log("heightDiff", heightDiff);
                            // A shrink of more than 100 px counts as the keyboard opening. Any
                            // growth counts as closing. A shrink of 0 to 100 px is ignored, but
                            // still becomes the new baseline below.
                            if (heightDiff > 100) {
                                onKeyboardStateChanged(true, heightDiff);
                            } else if (heightDiff < 0) {
                                onKeyboardStateChanged(false, heightDiff);
                            }

                        }
                        lastWindowHeight = (rect.bottom - rect.top);
                    }
                });

        // On a fresh start, the optional after-login fragment goes fullscreen and startLogin
        // begins the flow. Tab content is set up only when onLoginCompleted runs.
        if (savedInstanceState == null) {
            if (afterLoginClass != null) {
                showFullscreenFragment((Fragment) afterLoginClass.newInstance(), false, false, FragmentReplacer.AnimationType.NO_ANIMATION);
            }
            startLogin(loginCallback);
        } else {
            // On restore, a missing saved flag falls back to whether a fragment is still in the
            // fullscreen container.
            toggleFullscreen(savedInstanceState.getBoolean("fullscreenActive", getSupportFragmentManager().findFragmentById(fullscreenContainerId) != null));
            if (getSupportActionBar() != null) {
                if (savedInstanceState.getBoolean("actionbarVisible", false)) {
                    getSupportActionBar().setShowHideAnimationEnabled(false);
                    getSupportActionBar().show();
                } else {
                    getSupportActionBar().setShowHideAnimationEnabled(false);
                    getSupportActionBar().hide();
                }
            }
            // The saved color is reapplied. A missing value means -1, the default color.
            setStatusBarColor(savedInstanceState.getInt("statusbarColor", -1));
            // On restore, content is set up and the intent is handled right away, with no login
            // flow.
            setupContent();
            handleIntent(getIntent());
        }
        // Keeps the soft keyboard hidden when the window gains focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    protected abstract void handleIntent(Intent intent);

    @Override
    public void onNavigationItemReselected(@NonNull MenuItem item) {
        log("onNavigationItemReselected");
        // Reselecting a tab whose root exists returns that tab to its root. With no visible root,
        // it is treated as a fresh selection.
        if (getCurrentRootFragment() != null) {
            popBackstackToRoot();
        } else {
            onNavigationItemSelected(item);
        }
    }

    public void showFragment(Fragment fragment) {
        // Null matches the View... overload, so this ends up calling showFragment(fragment, -1,
        // -1, true, null): default status bar, no animation resource, added to the back stack.
        showFragment(fragment, null);
    }

    public void showFragment(Fragment fragment, int animationRes) {
        showFragment(fragment, -1, animationRes, true, (View[]) null);
    }

    /**
     * Replaces the content of R.id.rootContent inside the current tab root's child manager. If no
     * tab root is visible, for example while fullscreen, the fragment is dropped. The status bar
     * color and keyboard are still updated. A color of -1 restores the default status bar color.
     */
    public void showFragment(Fragment fragment, int color, int animationRes, boolean backstack, View... sharedViews) {
        log("showFragment", fragment.getClass().getSimpleName(), color, animationRes, Thread.currentThread().getName(), sharedViews);
        hideKeyboard();
        setStatusBarColor(color);
        Fragment root = getCurrentRootFragment();
        if (root != null) {
            log("showFragment", "found root fragment", root.getTag());
            FragmentReplacer.replaceFragment(R.id.rootContent, root.getChildFragmentManager(), this, fragment, null, backstack, FragmentReplacer.AnimationType.NO_ANIMATION, animationRes, sharedViews);
        } else {
            log("showFragment", fragment.getClass().getSimpleName(), "rootFragment not found -> fragment NOT showing");
        }
        updateBackButton();
    }

    public void showFragment(Fragment fragment, int animationRes, View... sharedViews) {
        showFragment(fragment, -1, animationRes, true, sharedViews);
    }

    /**
     * Applies a fragment's toolbar settings only if host belongs to the current tab root and is
     * its visible fragment. With no tab root, any host passes. Other callers return without
     * changing anything.
     */
    public void applyToolbarConfig(Fragment host, DialogConfig config) {
        updateBackButton();
        Fragment currentRootFragment = getCurrentRootFragment();
        Fragment actualVisibleFragment = getVisibleFragment(currentRootFragment);
        if (currentRootFragment == null || currentRootFragment.getChildFragmentManager().getFragments().contains(host)) {
            if (actualVisibleFragment != null && !actualVisibleFragment.equals(host)) {
                return;
            }
            // Builds a fresh DialogConfig from the defaults, then copies the caller's config onto
            // it. Fields that config.copyTo writes override the defaults.
            if (defaultConfig != null) {
                DialogConfig defaultConfigCopy = new DialogConfig();
                defaultConfig.copyTo(defaultConfigCopy);
                config.copyTo(defaultConfigCopy);
                config = defaultConfigCopy;
            }
        } else {
            return;
        }
        if (titleView != null) {
            String title = config.title;
            // The title is upper-cased only when uppercaseTitle is explicitly true. A null title
            // stays null.
            if (config.uppercaseTitle != null && config.uppercaseTitle) {
                title = title != null ? title.toUpperCase() : title;
            }
            titleView.setText(title);
            titleView.setVisibility(config.title != null ? View.VISIBLE : View.GONE);
            // The title size is in sp, default 18.
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.titleTextSize != -1 ? config.titleTextSize : 18);
            if (config.titleColor != 0) {
                titleView.setTextColor(config.titleColor);
            }
            // A null titleListener removes the click handler but, unlike setViewClickListener,
            // does not hide the view.
            titleView.setOnClickListener(config.titleListener);
        }
        if (subtitleView != null) {
            subtitleView.setText(config.subtitle);
            subtitleView.setVisibility(config.subtitle != null ? View.VISIBLE : View.GONE);
            // The subtitle size is in sp, default 16.
            subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.subtitleTextSize != -1 ? config.subtitleTextSize : 16);
            if (config.subtitleColor != 0) {
                subtitleView.setTextColor(config.subtitleColor);
            }
        }
        if (actionBarImageButton != null) {
            // setViewClickListener's visibility is overridden right after, so the icon's
            // visibility depends on actionIconResId, not on the listener.
            setViewClickListener(actionBarImageButton, config.actionListener);
            // An actionIconResId of -1 means there is no icon.
            if (config.actionIconResId != -1) {
                actionBarImageButton.setImageResource(config.actionIconResId);
                actionBarImageButton.setVisibility(View.VISIBLE);

                // When nonzero, iconTint tints every image drawable in this bar, not just one.
                if (config.iconTint != 0 && actionBarImageButton.getDrawable() != null) {
                    DrawableCompat.setTint(actionBarImageButton.getDrawable(), config.iconTint);
                }
            } else {
                actionBarImageButton.setVisibility(View.GONE);
            }
        }
        if (secondaryImageButton != null) {
            setViewClickListener(secondaryImageButton, config.secondaryListener);
            if (config.secondaryIconResId != -1) {
                secondaryImageButton.setImageResource(config.secondaryIconResId);
                secondaryImageButton.setVisibility(View.VISIBLE);

                if (config.iconTint != 0 && secondaryImageButton.getDrawable() != null) {
                    DrawableCompat.setTint(secondaryImageButton.getDrawable(), config.iconTint);
                }
            } else {
                secondaryImageButton.setVisibility(View.GONE);
            }
        }
        if (textButton != null) {
            textButton.setText(config.textButtonText);
            // textButton shares actionListener with actionBarImageButton. Its visibility is then
            // set from textButtonText alone.
            setViewClickListener(textButton, config.actionListener);
            textButton.setVisibility(config.textButtonText != null ? View.VISIBLE : View.GONE);
            if (config.textButtonColor != 0) {
                textButton.setTextColor(config.textButtonColor);
            }
        }
        if (divider != null) {
            // A dividerColor of 0 hides the divider but keeps its space (INVISIBLE).
            if (config.dividerColor != 0) {
                divider.setBackgroundColor(config.dividerColor);
                divider.setVisibility(View.VISIBLE);
            } else {
                divider.setVisibility(View.INVISIBLE);
            }
        }
        if (titleImage != null) {
            if (config.titleImageResId != -1) {
                titleImage.setImageResource(config.titleImageResId);
                titleImage.setVisibility(View.VISIBLE);
            } else {
                titleImage.setVisibility(View.GONE);
            }
            titleImage.setOnClickListener(config.titleListener);
        }
        // The left image is left untouched while the back arrow is visible, because the two share
        // that side.
        if (leftProfileImage != null && (backButton.getVisibility() != View.VISIBLE)) {
            setViewClickListener(leftProfileImage, config.profileImageListener);
            // JSON media takes precedence over a resource id. Only the resource branch is tinted.
            if (config.leftProfileMedia != null) {
                leftProfileImage.loadFromJson(config.leftProfileMedia);
                leftProfileImage.setVisibility(View.VISIBLE);
            } else if (config.leftImageResId != -1) {
                leftProfileImage.loadResource(config.leftImageResId);
                leftProfileImage.setVisibility(View.VISIBLE);
                if (config.iconTint != 0 && leftProfileImage.getDrawable() != null) {
                    DrawableCompat.setTint(leftProfileImage.getDrawable(), config.iconTint);
                }
            } else {
                leftProfileImage.setVisibility(View.GONE);
            }
        }
        // The right image has no back-arrow condition and uses the same profileImageListener as
        // the left one.
        if (rightProfileImage != null) {
            setViewClickListener(rightProfileImage, config.profileImageListener);
            if (config.rightProfileMedia != null) {
                rightProfileImage.loadFromJson(config.rightProfileMedia);
                rightProfileImage.setVisibility(View.VISIBLE);
            } else if (config.rightImageResId != -1) {
                rightProfileImage.loadResource(config.rightImageResId);
                rightProfileImage.setVisibility(View.VISIBLE);
                if (config.iconTint != 0 && rightProfileImage.getDrawable() != null) {
                    DrawableCompat.setTint(rightProfileImage.getDrawable(), config.iconTint);
                }
            } else {
                rightProfileImage.setVisibility(View.GONE);
            }
        }
        // The container holds at most one custom view. Old children are removed before config.view
        // is added, and everything is removed when config.view is null.
        if (actionBarContainer != null) {
            if (config.view != null) {
                actionBarContainer.setVisibility(View.VISIBLE);
                actionBarContainer.removeAllViews();
                actionBarContainer.addView(config.view);
            } else {
                actionBarContainer.removeAllViews();
                actionBarContainer.setVisibility(View.GONE);
            }
        }
        // When nonzero, backButtonTint tints the back arrow.
        if (backButton!= null && config.backButtonTint != 0 && backButton.getDrawable() != null) {
            DrawableCompat.setTint(backButton.getDrawable(), config.backButtonTint);
        }
    }
    

    /**
     * Show fullscreen fragment with customizable animation
     */
    public void showFullscreenFragment(Fragment fragment, boolean backstack, boolean showActionbar, int color, FragmentReplacer.AnimationType animationType, View sharedView) {
        showFullscreenFragment(fragment, backstack, showActionbar, color, animationType, -1, sharedView);
    }

    /**
     * The fullscreen layer is raised before the replace, so the container is visible when the
     * fragment arrives. The fragment's simple class name is passed with it. A color of -1 and an
     * animationRes of -1 mean the default status bar color and no animation resource.
     */
    public void showFullscreenFragment(Fragment fragment, boolean backstack, boolean showActionbar, int color, FragmentReplacer.AnimationType animationType, int animationRes, View... sharedViews) {
        log("showFullscreenFragment", fragment.getClass().getSimpleName(), color, animationRes, sharedViews);
        hideKeyboard();
        toggleFullscreen(true);
        FragmentReplacer.replaceFragment(
                fullscreenContainerId,
                getSupportFragmentManager(),
                this,
                fragment,
                fragment.getClass().getSimpleName(),
                backstack,
                animationType,
                animationRes,
                sharedViews);
        setStatusBarColor(color);
        // The action bar is shown or hidden without animation so it matches the new screen
        // immediately.
        if (getSupportActionBar() != null) {
            if (showActionbar) {
                getSupportActionBar().setShowHideAnimationEnabled(false);
                getSupportActionBar().show();
            } else {
                getSupportActionBar().setShowHideAnimationEnabled(false);
                getSupportActionBar().hide();
            }
        }
        updateBackButton();
    }

    public void showFullscreenFragment(Fragment fragment, boolean backstack, boolean showActionbar, int animationRes, View... sharedViews) {
        showFullscreenFragment(fragment, backstack, showActionbar, -1, FragmentReplacer.AnimationType.NO_ANIMATION, animationRes, sharedViews);
    }

    public void showFullscreenFragment(Fragment fragment, boolean backstack, boolean showActionbar, int color, FragmentReplacer.AnimationType animationType) {
        showFullscreenFragment(fragment, backstack, showActionbar, color, animationType, (View) null);
    }

    public void showFullscreenFragment(Fragment fragment, boolean backstack, boolean showActionbar, FragmentReplacer.AnimationType animationType) {
        // Null selects the single-View overload, which uses color -1.
        showFullscreenFragment(fragment, backstack, showActionbar, animationType, null);
    }

    public void showFullscreenFragment(Fragment fragment, boolean backstack, boolean showActionbar, FragmentReplacer.AnimationType animationType, View sharedView) {
        showFullscreenFragment(fragment, backstack, showActionbar, -1, animationType, sharedView);
    }

    public void showFragment(Fragment fragment, View... sharedViews) {
        showFragment(fragment, -1, sharedViews);
    }

    /**
     * Subclasses begin their login UI here. The flow must end with callback.onLoginCompleted() to
     * leave fullscreen and show the tabs.
     */
    protected abstract void startLogin(LoginCallback callback);

    public void addKeyboardListener(LoadingStateListener listener) {
        if (!keyboardListeners.contains(listener)) {
            keyboardListeners.add(listener);
        }
    }

    /**
     * Pops the current tab's child back stack down to, and including, the entry named with the
     * class's simple name. If no entry has that name, nothing is popped.
     */
    public void popBackstackUntil(Class fragmentClass) {
        log("popBackstackUntil", fragmentClass.getSimpleName());
        Fragment currentRootFragment = getCurrentRootFragment();
        if (currentRootFragment != null) {
            FragmentManager childFragmentManager = currentRootFragment.getChildFragmentManager();
            // The entry with that name is popped as well.
            childFragmentManager.popBackStack(fragmentClass.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // Runs the pop now so updateBackButton counts the remaining entries.
            childFragmentManager.executePendingTransactions();
            updateBackButton();
        }
    }

    /**
     * Created during construction, before initialize passes it to startLogin.
     */
    private LoginCallback loginCallback = new LoginCallback() {
        @Override
        public void onLoginCompleted() {
            BottomBarActivity.this.onLoginCompleted();
        }

        @Override
        public void register() {
            // Registering restarts the login flow with this same callback.
            startLogin(this);
        }
    };

    /**
     * contentView's layout params must be FrameLayout.LayoutParams. The bottom margin keeps
     * content clear of the bar while it is visible and is dropped to 0 while the bar is hidden.
     */
    public void setBottomBarVisible(boolean visible) {
        if (visible) {
            bottomNavigation.setVisibility(View.VISIBLE);
            ((FrameLayout.LayoutParams) contentView.getLayoutParams()).bottomMargin = bottomBarHeight;
        } else {
            bottomNavigation.setVisibility(View.GONE);
            ((FrameLayout.LayoutParams) contentView.getLayoutParams()).bottomMargin = 0;
        }
    }

    /**
     * -1 restores the color captured in initialize. Below Lollipop the call does nothing.
     */
    public void setStatusBarColor(int color) {
        log("setStatusbarColor", color);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (color == -1) {
                getWindow().setStatusBarColor(defaultStatusBarColor);
            } else {
                getWindow().setStatusBarColor(color);
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Returning false rejects the selection, so the bar does not mark the item while
        // fullscreen is active or the activity is finishing.
        if (isFinishing() || fullscreenActive) {
            log("Ignoring tab switch", isFinishing(), fullscreenActive);
            return false;
        }
        item.setChecked(true);
        // The item id becomes the root fragment's tag, matching the tabClasses keys.
        int position = item.getItemId();
        log("Switch to tab", position);
        showRootFragment(String.valueOf(position));
        return true;
    }

    protected abstract void setupContent();

    public void setSelectedItem(int position) {
        log("setSelectedItem", position);
        // The value is used as a menu item id, not an index.
        bottomNavigation.setSelectedItemId(position);
    }

    /**
     * The promise resolves true when the user agrees to leave. onBackPressed then calls
     * closeApplication.
     */
    protected abstract Promise<Boolean, Void, Void> confirmExit();

    /**
     * Asked on back while fullscreen with an empty activity back stack. true leaves fullscreen,
     * false asks to exit the app.
     */
    protected abstract boolean shouldCloseFullscreen();

    /**
     * Walks the bar's menu view. Inside each item view, children that are not AppCompatImageView
     * are removed as they are met. Image views are stretched to full height with no padding.
     */
    public void adjustBottomBarIcons() {
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) bottomNavigation.getChildAt(0);

        for (int i = 0; i < menuView.getChildCount(); i++) {
            ViewGroup iconContainer = (ViewGroup) menuView.getChildAt(i);
            for (int j = 0; j < iconContainer.getChildCount(); j++) {
                View child = iconContainer.getChildAt(j);
                if (child != null && child instanceof BottomNavigationItemView) {
                    BottomNavigationItemView itemView = (BottomNavigationItemView) child;
                    for (int k = 0; k < itemView.getChildCount(); k++) {
                        View iconImageView = itemView.getChildAt(k);
                        if (!(iconImageView instanceof AppCompatImageView)) {
                            itemView.removeViewAt(k);
                        } else {
                            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) iconImageView.getLayoutParams();
                            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                            iconImageView.setLayoutParams(lp);
                            iconImageView.setPadding(0, 0, 0, 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * exitFullscreen must run before setSelectedItem. Otherwise fullscreenActive is still true and
     * onNavigationItemSelected ignores the start tab.
     */
    public void onLoginCompleted() {
        log("afterLogin");
        setupContent();
        exitFullscreen();
        setSelectedItem(startTab);
        handleIntent(getIntent());
    }

    public void closeApplication() {
        log("closeApplication");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // finishAffinity closes the task's activities on API 16 and later. System.exit then
            // ends the process on every version.
            finishAffinity();
        }
        System.exit(0);
    }

    public void exitFullscreen() {
        toggleFullscreen(false);
    }

    public Fragment getActiveFragment() {
        return getVisibleFragment(null);
    }

    /**
     * With no focused view, a new unattached View is used so there is still a view to read a
     * window token from.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (view == null) {
            view = new View(this);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void popBackstackToRoot() {
        log("popBackstackToRoot");
        Fragment root = getCurrentRootFragment();
        if (root != null) {
            FragmentManager cfm = root.getChildFragmentManager();
            int bc = cfm.getBackStackEntryCount();
            if (bc > 0) {
                // Pops to and including the first entry, which empties the tab's child back stack.
                cfm.popBackStack(cfm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            cfm.executePendingTransactions();
        }
        updateBackButton();
    }

    /**
     * Not fullscreen: pop the tab's child stack if it has entries. Otherwise use super when the
     * activity stack has entries, or else ask confirmExit. Fullscreen: pop the activity stack if
     * it has entries. Otherwise leave fullscreen when shouldCloseFullscreen is true, or else ask
     * confirmExit.
     */
    @Override
    public void onBackPressed() {
        log("onBackPressed", "fullscreenActive", fullscreenActive);
        hideKeyboard();
        int fragmentStackCount = 0;
        FragmentManager cfm = null;
        Fragment root = getCurrentRootFragment();
        if (root != null) {
            cfm = root.getChildFragmentManager();
        }
        FragmentManager fm = getSupportFragmentManager();
        if (cfm != null) {
            fragmentStackCount = cfm.getBackStackEntryCount();
        }

        int activityStackCount = fm.getBackStackEntryCount();
        if (fullscreenActive || fragmentStackCount <= 0) {
            if (!fullscreenActive) {
                log("onBackPressed", "super -> onBackPressed");
                if (activityStackCount <= 0) {
                    confirmExit().done(new DoneCallback<Boolean>() {
                        @Override
                        public void onDone(Boolean result) {
                            if (result) {
                                closeApplication();
                            }
                        }
                    });
                } else {
                    super.onBackPressed();
                }
            } else {
                if (activityStackCount <= 0) {
                    if (shouldCloseFullscreen()) {
                        log("onBackPressed", "closeFullscreen");
                        exitFullscreen();
                    } else {
                        confirmExit().done(new DoneCallback<Boolean>() {
                            @Override
                            public void onDone(Boolean result) {
                                if (result) {
                                    closeApplication();
                                }
                            }
                        });
                    }
                } else {
                    log("onBackPressed", "fullscreen backstack -> pop");
                    fm.popBackStack();
                }
            }
        } else {
            log("onBackPressed", "pop");
            cfm.popBackStack();
        }
        // Both managers are flushed so updateBackButton sees the stack sizes after the pop.
        fm.executePendingTransactions();
        if (cfm != null) {
            cfm.executePendingTransactions();
        }
        updateBackButton();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        log("onNewIntent", intent);
        handleIntent(intent);
    }

    /**
     * These three keys are read back by initialize on restore, so the names must match there.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("actionbarVisible", getSupportActionBar() != null && getSupportActionBar().isShowing());
        outState.putBoolean("fullscreenActive", fullscreenActive);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            outState.putInt("statusbarColor", getWindow().getStatusBarColor());
        }
        super.onSaveInstanceState(outState);
    }
}
