/*
 * Shows one user's gallery items of a single kind, photos or videos, as swipeable pages and sets
 * the host toolbar for them. onCreate reads the arguments, postpones the enter transition and
 * starts loadData, whose server requests fill the item list and the report reasons; onCreateView
 * builds the pager over that same list. refresh and updateActions bring pager and toolbar up to
 * date when data, visibility or the scroll state changes. Because loading starts before any view
 * exists, refresh returns early until one does, and onCreateView then shows whatever has arrived.
 */
package hamburg.appbase.datingmessenger.gallery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.app.SharedElementCallback;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import hamburg.appbase.datingmessenger.R;
import hamburg.appbase.datingmessenger.activities.MainActivity;
import hamburg.appbase.datingmessenger.adapters2.GalleryPagerAdapter;
import hamburg.appbase.datingmessenger.adapters.SimpleDataAdapter;
import hamburg.appbase.datingmessenger.dialog.DataItemPickerDialog;
import hamburg.appbase.datingmessenger.fragments.BaseGalleryFragment;
import hamburg.appbase.datingmessenger.fragments.PhotoEditFragment;
import hamburg.appbase.datingmessenger.model.AppConfig;
import hamburg.appbase.datingmessenger.model.GalleryItem;
import hamburg.appbase.datingmessenger.model.SimpleDataItem;
import hamburg.appbase.datingmessenger.model.Store;
import hamburg.appbase.lib.androidutilities.DialogConfig;
import hamburg.appbase.lib.androidutilities.VisibilityListener;
import hamburg.appbase.lib.sync.JsonWrapper;
import hamburg.appbase.lib.sync.ListPath;
import hamburg.appbase.lib.sync.ResultHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class GalleryFragment extends BaseGalleryFragment implements ViewPager.OnPageChangeListener, VisibilityListener {

    private GalleryPagerAdapter adapter;
    /**
     * Handed to the pager adapter by reference and only changed in place, so the adapter sees
     * every clear and add; assigning a new list would leave the adapter on the old one.
     */
    private final ArrayList<GalleryItem> items = new ArrayList<>();
    private ViewPager viewPager;
    private int userId;

    /**
     * Id of the item to open on; -1 means no item is preselected.
     */
    private int galleryId = -1;

    private boolean isVideo = false;

    /**
     * Filled asynchronously by loadData; the report picker receives this list as it stands when
     * the button is tapped.
     */
    private List<SimpleDataItem> reportReasons = new ArrayList<>();

    public static GalleryFragment newInstance(int userId, int galleryId, boolean isVideo) {
        Bundle args = new Bundle();

        args.putInt("userId", userId);
        args.putInt("galleryId", galleryId);
        args.putBoolean("isVideo", isVideo);

        GalleryFragment fragment = new GalleryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * With no items the toolbar shows only the title; otherwise whether the first item's owner
     * matches the user id in Store decides between a report button and an edit icon.
     */
    private void updateActions() {
        DialogConfig dialogConfig;
        if (items.size() < 1) {
            ((MainActivity) getActivity()).applyToolbarConfig(this, new DialogConfig().setTitle(getString(R.string.gallery)));
        } else {
            dialogConfig = new DialogConfig();
            dialogConfig.setTitle(getString(R.string.gallery));
            if (items.get(0).getOwnerId() != Store.instance.userId) {
                dialogConfig.setTextButtonText(getString(R.string.report)).setActionListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Picking a reason sends an upsertReport query with the current page's
                        // item id and the reason id; any exception while building or sending it is
                        // only logged.
                        DataItemPickerDialog.show(reportReasons, getContext(), getString(R.string.reportReasons), new SimpleDataAdapter.SimpleDataClickListener() {
                            @Override
                            public void onItemClick(SimpleDataItem dataItem) {
                                try {
                                    JSONObject report = new JSONObject();
                                    report.put("galleryItem", items.get(viewPager.getCurrentItem()).id);
                                    report.put("reportReasonId", dataItem.id);

                                    Store.instance.server.query(new ListPath("upsertReport"), report);
                                } catch (Exception e) {
                                    log("Report Error", e.getMessage());
                                }
                            }
                        }, 0, false);
                    }
                });
            } else {
                // Own items get an edit icon that opens the editor for the item on the current
                // page at click time.
                dialogConfig.setActionIconResId(R.drawable.ic_edit).setActionListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity) getActivity()).showFragment(PhotoEditFragment.newInstanceForItem(items.get(viewPager.getCurrentItem()).id), 10);
                    }
                });
            }
            MainActivity activity = (MainActivity) getActivity();

            activity.applyToolbarConfig(this, dialogConfig);
        }
    }

    /**
     * Uses the given view or the attached one; the null check comes before the adapter is touched,
     * because loadData starts in onCreate and the adapter exists only once onCreateView has run.
     */
    private void refresh(@Nullable View v) {
        if (v == null) v = getView();

        if (v == null) return;

        adapter.notifyDataSetChanged();
        // Jumps without animation to the preselected item's index when it is in the list; example:
        // galleryId 42 found at index 3 opens the pager on page 3. If it is absent the pager keeps
        // its page.
        if (galleryId != -1) {
            for (GalleryItem it : items) {
                if (it.id == galleryId) {
                    viewPager.setCurrentItem(items.indexOf(it), false);
                    updateActions();
                    break;
                }
            }
            updateActions();
        } else {
            updateActions();
        }
    }

    private void log(Object... objects) {
        AppConfig.logEvent(getClass().getSimpleName(), objects);
    }

    @Override
    protected void loadData() {
        // First request: each gallery item's id, type, title, owner id, image sizes and original
        // video size for this user.
        loadPaths(new ResultHandler() {
            @Override
            public void onSuccess(JsonWrapper jsonWrapper) {
                // Cleared before refilling so a repeated load replaces the items instead of
                // appending to them.
                items.clear();
                ArrayList<GalleryItem> list = new ArrayList<>();
                list.addAll(jsonWrapper.getModelList(items, GalleryItem.class, new Object[]{"usersById", userId, "galleryItems"}));
                for (GalleryItem i : list) {
                    // Keeps only items of the requested kind, photo or video, and drops any with
                    // id -1.
                    if (i.isVideo() == isVideo && i.id != -1) items.add(i);
                }

                refresh(null);

                // Resumes the enter transition postponed in onCreate 100 ms after the new items
                // are shown. A screen the user has left has no view and nothing to resume.
                if (getView() == null) return;
                getView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) return;
                        startPostponedEnterTransition();
                        updateActions();
                    }
                }, 100);
            }

            @Override
            public void onError(Exception exception) {

            }
        }, new ListPath("usersById", userId, "galleryItems", "media", "size", ListPath.listOf("tiny", "small",
                "middle", "large")), new ListPath("usersById", userId, "galleryItems", "video", "size", "original"),
                new ListPath("usersById", userId, "galleryItems", "title"),
                new ListPath("usersById", userId, "galleryItems", "user", "_id"),
                new ListPath("usersById", userId, "galleryItems", ListPath.listOf("_id", "type")));

        // Second request, independent of the first: the report reasons, whose display names come
        // from string resources that Store maps by reason id, not from the server's name.
        loadPaths(new ResultHandler() {
            @Override
            public void onSuccess(JsonWrapper jsonWrapper) {
                List<SimpleDataItem> simpleList = new ArrayList<>();

                simpleList.addAll(jsonWrapper.getModelList(simpleList, SimpleDataItem.class, new Object[]{"allReportReasons"}));

                for (SimpleDataItem sd : simpleList) {
                    sd.name = getString(Store.instance.getReportReasonName(sd.id));
                }
                reportReasons.clear();
                reportReasons.addAll(simpleList);
            }

            @Override
            public void onError(Exception exception) {
                exception.printStackTrace();
            }
        }, new ListPath("allReportReasons", ListPath.listOf("_id", "name")));

        // On entering, maps the first shared element name to the card image of the current page;
        // instantiateItem returns the pager's existing fragment for that position, and a page
        // without a view maps nothing.
        setEnterSharedElementCallback(new SharedElementCallback() {
            @Override
            public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
                String name = names.get(0);
                Fragment fragment =
                        (Fragment) viewPager.getAdapter()
                                .instantiateItem(viewPager, viewPager.getCurrentItem());
                View view = fragment.getView();
                if (view == null) {
                    return;
                }
                // Map the first shared element name to the current page's card image.
                log("SharedElementCallback", "name ", name);
                sharedElements.put(name, view.findViewById(R.id.card_image));
            }
        });
    }

    @Override
    public void onShow() {
        // viewPager is set only in onCreateView, so a show before the view exists is ignored.
        if (viewPager != null) {
            updateActions();
        }
    }

    @Override
    public void onHide() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An id of -1 stops here: nothing loads, the enter transition is not postponed, and the
        // fields keep their defaults.
        if (getArguments().getInt(getString(R.string.id)) == -1) return;

        userId = getArguments().getInt(getString(R.string.id));

        galleryId = getArguments().getInt("galleryId");

        isVideo = getArguments().getBoolean("isVideo");

        // Held until loadData's success handler resumes it after the first items are shown.
        postponeEnterTransition();

        loadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_gallery_viewpager, container, false);

        viewPager = v.findViewById(R.id.viewpager);
        adapter = new GalleryPagerAdapter(getChildFragmentManager(), items);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(this);

        // The view is not attached yet, so v is passed in; items that have already loaded appear
        // at once.
        refresh(v);

        return v;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Reapplies the toolbar once a swipe settles.
        if (state == ViewPager.SCROLL_STATE_IDLE) updateActions();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reapplies the toolbar each time the fragment resumes.
        updateActions();
    }
}
