/*
 * Edits the search filter held in the shared Store.instance.session and shows its current values.
 * loadData fetches the user's stored filter (gender, country, age bounds, domicile, radius) and
 * swaps it into the session only when the session has no filterId (-1). updateView redraws every
 * row from the session, with -1 or null meaning unset, after loading, on view creation, on resume
 * and after a reset. The picker rows open picker fragments through MainActivity.showFragment.
 * Reset clears the session and sends it to the server; apply sends the session and goes back. The
 * session is reset again when the fragment is destroyed.
 */
package hamburg.appbase.datingmessenger.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import hamburg.appbase.datingmessenger.R;
import hamburg.appbase.datingmessenger.activities.MainActivity;
import hamburg.appbase.datingmessenger.model.AppConfig;
import hamburg.appbase.datingmessenger.model.Filter;
import hamburg.appbase.datingmessenger.model.Store;
import hamburg.appbase.datingmessenger.pickers.AddressPickerFragment;
import hamburg.appbase.datingmessenger.pickers.AgePickerFragment;
import hamburg.appbase.datingmessenger.pickers.CountryPickerFragment;
import hamburg.appbase.datingmessenger.pickers.GenderFilterFragment;
import hamburg.appbase.datingmessenger.pickers.RadiusFragment;
import hamburg.appbase.lib.androidutilities.CustomFontButton;
import hamburg.appbase.lib.androidutilities.CustomFontTextView;
import hamburg.appbase.lib.androidutilities.DialogConfig;
import hamburg.appbase.lib.sync.JsonWrapper;
import hamburg.appbase.lib.sync.ListPath;
import hamburg.appbase.lib.sync.ResultHandler;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class SearchFilterFragment extends BaseGalleryFragment implements View.OnClickListener {

    /**
     * View references are only assigned in onCreateView and stay null until then; updateView
     * relies on them whenever a view exists.
     */
    private ConstraintLayout ageLayout, genderLayout, addressLayout, countryLayout, distanceLayout;
    private CustomFontTextView ageRangeText, addressText, countryNameText, distanceRangeText, genderText;
    private CustomFontButton resetButton, applyButton;

    public SearchFilterFragment() {
    }

    public static SearchFilterFragment newInstance() {
        Bundle args = new Bundle();
        SearchFilterFragment fragment = new SearchFilterFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads Store.instance.session on every call rather than caching it, because loadData and
     * resetSession can replace or change that shared object.
     */
    private void updateView(View v) {
        if (v == null)
            v = getView();

        logEvent("updateview", v != null);
        if (v == null)
            return;

        Filter f = Store.instance.session;
        logEvent("updateview", f);
        // The age text appears only when both bounds are set. For example, minAge 25 and maxAge 40
        // put 25 and 40 in place of the XX and YY markers of age_range; a single -1 bound clears
        // the row.
        if (f.minAge != -1 && f.maxAge != -1) {
            ageRangeText.setText(getString(R.string.age_range).replace("XX", String.valueOf(f.minAge)).replace("YY", String.valueOf(f.maxAge)));
        } else {
            ageRangeText.setText(null);
        }

        // domicile must be non-null here; an empty string counts as unset and clears the text.
        if (!f.domicile.isEmpty()) {
            addressText.setText(f.domicile);
        } else {
            addressText.setText(null);
        }

        if (f.country != null) {
            countryNameText.setText(f.country.name);
        } else {
            countryNameText.setText(null);
        }

        // A radius of -1 means unset. For example, radius 50 puts 50 in place of XX in
        // distance_xx.
        if (f.radius != -1) {
            distanceRangeText.setText(getString(R.string.distance_xx).replace("XX", String.valueOf(f.radius)));
        } else {
            distanceRangeText.setText(null);
        }

        // Gender counts as unset when it is missing or has id -1. The displayed name comes from
        // Store's lookup by id, not from a name stored on the gender.
        if (f.gender != null && f.gender.id != -1) {
            genderText.setText(Store.instance.getGenderName(f.gender.id));
        } else {
            genderText.setText(null);
        }
    }

    private void updateToolbar() {
        ((MainActivity) getActivity()).applyToolbarConfig(this, new DialogConfig().setTitle(getString(R.string.filter_title)));
    }

    @Override
    public void onClick(View v) {

        // Only the picker rows set these two variables. Reset and apply leave fr null, so no
        // fragment is shown at the end.
        MainActivity mainActivity = null;
        BaseGalleryFragment fr = null;
        switch (v.getId()) {
            case R.id.age_layout:
                mainActivity = (MainActivity) v.getContext();
                fr = AgePickerFragment.newInstance();
                break;
            case R.id.reset_filter:
                // The session is reset before it is serialized, so the server receives the reset
                // values.
                Store.instance.resetSession();
                // Both fail callbacks attach to the same promise, so a failed update is printed
                // and also reported through the activity.
                Store.instance.server.query(new ListPath("updateFilter"), Store.instance.session.toJson())
                        .fail(new FailCallback<Exception>() {
                            @Override
                            public void onFail(Exception e) {
                                e.printStackTrace();
                            }
                        })
                        .done(new DoneCallback<Object>() {
                            @Override
                            public void onDone(Object o) {
                                logEvent("updated search filter");
                            }
                        })
                        .fail(new FailCallback<Exception>() {
                            @Override
                            public void onFail(Exception e) {
                                ((MainActivity) v.getContext()).handleError(R.string.main_error, e);
                            }
                        });
                // The rows are redrawn right away without waiting for the server, so the screen
                // shows reset values even if the update fails.
                updateView(null);
                break;
            case R.id.apply_filter:
                logEvent("server data", Store.instance.session.toJson());
                // Sends the session exactly as the pickers left it; the result arrives
                // asynchronously through the callbacks.
                Store.instance.server.query(new ListPath("updateFilter"), Store.instance.session.toJson())
                        .fail(new FailCallback<Exception>() {
                            @Override
                            public void onFail(Exception e) {
                                e.printStackTrace();
                            }
                        })
                        .done(new DoneCallback<Object>() {
                            @Override
                            public void onDone(Object o) {
                                logEvent("updated search filter");
                            }
                        })
                        .fail(new FailCallback<Exception>() {
                            @Override
                            public void onFail(Exception e) {
                                ((MainActivity) v.getContext()).handleError(R.string.main_error, e);
                            }
                        });
                // Navigation back happens immediately after the query starts, so the fragment may
                // be gone before done or fail runs.
                getActivity().onBackPressed();
                break;
            case R.id.gender_layout:
                mainActivity = (MainActivity) v.getContext();
                fr = GenderFilterFragment.newInstance();
                break;
            case R.id.address_layout:
                mainActivity = (MainActivity) v.getContext();
                fr = AddressPickerFragment.newInstance();
                break;
            case R.id.country_layout:
                mainActivity = (MainActivity) v.getContext();
                fr = CountryPickerFragment.newInstance();
                break;
            case R.id.distance_layout:
                mainActivity = (MainActivity) v.getContext();
                fr = RadiusFragment.newInstance();
                break;
        }

        // mainActivity is set in every case that sets fr, so it is non-null whenever this branch
        // runs.
        if (fr != null)
            mainActivity.showFragment(fr, 10);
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
        View v = inflater.inflate(R.layout.fragment_search_filter, container, false);
        ageLayout = v.findViewById(R.id.age_layout);
        genderLayout = v.findViewById(R.id.gender_layout);
        addressLayout = v.findViewById(R.id.address_layout);
        countryLayout = v.findViewById(R.id.country_layout);
        distanceLayout = v.findViewById(R.id.distance_layout);
        resetButton = v.findViewById(R.id.reset_filter);
        applyButton = v.findViewById(R.id.apply_filter);
        ageRangeText = v.findViewById(R.id.age_range);
        addressText = v.findViewById(R.id.address_text);
        countryNameText = v.findViewById(R.id.country_name);
        distanceRangeText = v.findViewById(R.id.distance_range);
        genderText = v.findViewById(R.id.gender_text);

        genderLayout.setOnClickListener(this);
        ageLayout.setOnClickListener(this);
        addressLayout.setOnClickListener(this);
        countryLayout.setOnClickListener(this);
        distanceLayout.setOnClickListener(this);

        // The reset and apply buttons use the animated click listener but share this fragment's
        // onClick with the rows.
        resetButton.setAnimatedClickListener(this, R.anim.buttonanimation);
        applyButton.setAnimatedClickListener(this, R.anim.buttonanimation);
        logEvent("oncreateview");
        updateToolbar();
        // The new view is passed because getView() is still null inside onCreateView, and
        // updateView would otherwise return early.
        updateView(v);
        return v;
    }

    @Override
    protected void loadData() {

        // With no user id yet, nothing is requested and the fragment stays in its loading state.
        if (Store.instance.userId == -1) {
            setLoading(true);
            return;
        }


        loadPaths(
                new ResultHandler() {
                    @Override
                    public void onSuccess(JsonWrapper data) {
                        logEvent("data", data);
                        // getModel may return null when the user has no stored filter; the session
                        // is then left as it is.
                        Filter filter = data.getModel(Filter.class, new Object[]{"usersById", Store.instance.userId, "filter"});
                        logEvent("store filter  id", Store.instance.session.filterId, filter != null);
                        // The server copy replaces the shared session only while session.filterId is -1.
                        // Otherwise the filter already held in memory is kept and redrawn.
                        if (filter != null && Store.instance.session.filterId == -1) {
                            logEvent("override filter");
                            // The shared session object is replaced, so later calls that read
                            // Store.instance.session see the server copy.
                            Store.instance.session = filter;
                        }
                        // Redraws whether or not the session was replaced, so a callback arriving
                        // before the view exists does nothing here and onCreateView draws instead.
                        updateView(null);
                    }

                    @Override
                    public void onError(Exception e) {
                        e.printStackTrace();
                    }
                },
                new ListPath[]{
                        new ListPath("usersById", Store.instance.userId, "filter", "gender", ListPath.listOf("_id", "name")),
                        new ListPath("usersById", Store.instance.userId, "filter", "country", ListPath.listOf("_id", "name")),
                        new ListPath("usersById", Store.instance.userId, "filter", ListPath.listOf("maxAge", "minAge", "domicile", "radius"))
                });

    }

    private void logEvent(Object... data) {
        // Every log entry is tagged with the runtime class's simple name.
        AppConfig.logEvent(getClass().getSimpleName(), data);
    }

    @Override
    public void onDestroy() {
        // Clearing the session here means the next instance of this screen starts from whatever
        // resetSession leaves, not from this screen's edits.
        Store.instance.resetSession();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        logEvent("onresum");
        super.onResume();
        // Redraws from the session each time the fragment resumes, so changes made while another
        // fragment was in front appear here.
        updateView(null);
    }
}
