/*
 * Hosts one tab. The tag argument is the tab's index as a string. onCreateView uses it to
 * instantiate the matching class from the host BottomBarActivity's tabClasses and place it into
 * rootContent through the child fragment manager, tagged with that index.
 */
package hamburg.appbase.lib.androidutilities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

// entry point for each tab: hosts the tab's root fragment, created from the activity's list of tab classes
public class RootContainerFragment extends Fragment {
    private static void log(Object... args){LogHelper.log("RootContainerFragment", args);}

    static public RootContainerFragment newInstance(String tabTag) {
        log("newInstance", tabTag);
        Bundle args = new Bundle();
        args.putString("tag", tabTag);
        RootContainerFragment fragment = new RootContainerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_root_container,container,false);

        String name = getArguments().getString("tag", "");

        log("onCreateView", name);

        FragmentManager childFragmentManager = getChildFragmentManager();

        // Creates the child only when none with this tag exists yet, for example after recreation
        // restored it, which avoids a duplicate.
        if (childFragmentManager.findFragmentByTag(name) == null) {
            try {
                BottomBarActivity activity = (BottomBarActivity) getActivity();
                // Example: tag "2" instantiates tabClasses.get(2). A non-numeric or missing tag,
                // an index out of range, a host that is not a BottomBarActivity or a failing
                // constructor all end in the catch and leave the container empty.
                Fragment fragment = (Fragment) activity.tabClasses.get(Integer.parseInt(name)).newInstance();
                // No animation and code -1 mean no transitions. executePendingTransactions applies
                // the commit at once.
                FragmentReplacer.replaceFragment(R.id.rootContent, childFragmentManager, getActivity(), fragment, name, false, FragmentReplacer.AnimationType.NO_ANIMATION, -1);
                childFragmentManager.executePendingTransactions();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return view;
    }

}
