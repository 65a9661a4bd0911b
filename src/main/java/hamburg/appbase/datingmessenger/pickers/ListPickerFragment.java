/*
 * Shows a list of strings passed in the arguments and reports the tapped index to the target
 * fragment when it is a RegisterFragment, through onCountrySelected together with requestCode. The
 * items and the adapter are both set up in onCreate, and onCreateView then attaches that adapter
 * to the list.
 */
package hamburg.appbase.datingmessenger.pickers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import hamburg.appbase.datingmessenger.R;
import hamburg.appbase.datingmessenger.adapters.SimplePickerAdapter;
import hamburg.appbase.datingmessenger.fragments.RegisterFragment;
import hamburg.appbase.datingmessenger.model.AppConfig;

import java.util.ArrayList;

public class ListPickerFragment extends Fragment {

    /**
     * Copy of the argument strings and the list the adapter shows.
     */
    private final ArrayList<String>     items = new ArrayList<>();
    /**
     * Stays -1 when the arguments carry no request code.
     */
    private       int                   requestCode = -1;

    private RecyclerView recyclerView;
    private SimplePickerAdapter adapter;

    /**
     * The request code is stored both in the arguments and as the target request code; onCreate
     * reads it back from the arguments.
     */
    public static ListPickerFragment newInstance(ArrayList<String> items, Fragment target, int requestCode){
        Bundle args = new Bundle();
        args.putStringArrayList("items", items);
        args.putInt("requestCode", requestCode);
        ListPickerFragment fragment = new ListPickerFragment();
        fragment.setTargetFragment(target,requestCode);
        fragment.setArguments(args);
        return fragment;
    }

    private void updateView(View rootView) {
        if(rootView==null){
            rootView = getView();
        }
        if(rootView == null){
            return;
        }
        log("updateView", items.size());
        adapter.notifyDataSetChanged();
    }

    private void log(Object ... objects){
        AppConfig.logEvent(getClass().getSimpleName(), objects);

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, the item list stays empty and no adapter is created.
        if(getArguments() == null){
            return;
        }
        items.addAll(getArguments().getStringArrayList("items"));
        requestCode = getArguments().getInt("requestCode", -1);
        log(items.size());
        adapter = new SimplePickerAdapter(new SimplePickerAdapter.PickerListener() {
            @Override
            public void onItemPicked(int index) {
                // Any target other than a RegisterFragment makes a pick do nothing.
                if(getTargetFragment() instanceof RegisterFragment){
                    ((RegisterFragment) getTargetFragment()).onCountrySelected(index, requestCode);
                }
            }
        }, items);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_register_picker, container, false);
        recyclerView = rootView.findViewById(R.id.recyclerview);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        // rootView is passed in because getView() is still null inside onCreateView; the call
        // refreshes the whole list.
        updateView(rootView);
        return rootView;
    }
}
