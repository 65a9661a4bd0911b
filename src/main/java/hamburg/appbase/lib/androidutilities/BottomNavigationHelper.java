/*
 * Provides a static helper that takes a BottomNavigationView and casts its first child to
 * BottomNavigationMenuView.
 */
package hamburg.appbase.lib.androidutilities;

import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public class BottomNavigationHelper {

    public static void disableShiftMode(BottomNavigationView view) {
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) view.getChildAt(0);
    }
}
