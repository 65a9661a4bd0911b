/*
 * Lets a caller get the fragment that belongs to a numbered position.
 */
package hamburg.appbase.lib.androidutilities;

import androidx.fragment.app.Fragment;

public interface FragmentProvider {

    Fragment getFragment(int position);
}
