/*
 * Builds and commits one fragment transaction that puts a fragment into a container. Animations
 * are chosen from AnimationType and, on Lollipop and later, enter and exit transitions from a
 * numeric code, plus optional shared-element views. replaceFragment only forwards to
 * performReplace. performReplace logs the request, sets animations before the replace so they
 * apply to it, configures the incoming fragment and the one currently shown, then replaces,
 * optionally adds to the back stack and commits. The commit is asynchronous, so callers that need
 * the new fragment at once must execute pending transactions themselves.
 */
package hamburg.appbase.lib.androidutilities;

import android.content.Context;
import android.os.Build;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

// allow for separation of fragment-specific transaction stuff in here
public class FragmentReplacer {

    /**
     * Sends every log call through LogHelper under this class's tag, passing the arguments on as a
     * varargs list.
     */
    private static void log(Object... args){LogHelper.log("FragmentReplacer", args);}

    // enumeration for the different transition animations offered to the user
    public enum AnimationType {
        NO_ANIMATION,
        SCALE_ANIMATION,
        SLIDE_ANIMATION
    }


    // main change-Fragment Method
    public static boolean replaceFragment(int container, FragmentManager fragmentManager, Context c, Fragment fragment, String tag, boolean addToBackstack, AnimationType anim, int customTransitionAnim, View... views) {
        // Always yields true, since performReplace has no path that returns false. Failures
        // surface as exceptions instead, except shared-element errors, which are caught there.
        return performReplace(container, fragmentManager, c, fragment, tag, addToBackstack, anim, customTransitionAnim, views);
    }

    // main driver method - actually performs the fragment switching asked for in #replaceFragment
    private static boolean performReplace(int container, FragmentManager fragmentManager, Context c, Fragment fragment, String tag, boolean addToBackstack, AnimationType anim, int customTransitionAnim, View... views) {
        // Logs the request, including the calling thread's name, before anything changes. fragment
        // must be non-null here because its class name is read.
        log("change", container, fragment.getClass().getSimpleName(), tag, addToBackstack, anim, customTransitionAnim, c, Thread.currentThread().getName(), views);

        // check if we have a view list to transition between fragments
        if(views != null && views.length > 0) {
            // Only logs each shared-element view's class and id. Null entries are reported but
            // tolerated, and the same entries are skipped later when shared elements are added.
            for(View v : views) {
                if (v != null)
                    log("change", "view", v.getClass().getSimpleName(), "id", v.getId());
                else
                    log("change", "views contains null?!");
            }
        }

        // actually perform the transaction asked for
        FragmentTransaction ft = fragmentManager.beginTransaction();

        // add as reorderable
        ft.setReorderingAllowed(true);

        // handle animation
        if (anim == AnimationType.SLIDE_ANIMATION)
        {
            // The four resources are enter, exit, pop-enter and pop-exit. They only affect
            // operations added after this call, which is why this runs before ft.replace below.
            ft.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
        }
        else if (anim != AnimationType.NO_ANIMATION)
        {
            // Any type other than SLIDE_ANIMATION and NO_ANIMATION, including a null value, gets
            // the scale pair. The pair is reused for the pop direction, so back navigation plays
            // the same animations.
            int animEnter = R.anim.fragment_scale_animation; // first argument: enter / open / show
            int animExit  = R.anim.fragment_scale_animation_reverse; // second argument: exit / hide
            ft.setCustomAnimations(animEnter, animExit, animEnter, animExit);
        }

        // Transitions and shared elements are set only from Lollipop on; older versions get just
        // the custom animations chosen above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Transition enterTransition = null;
            Transition exitTransition = null;

            // use Transitions instead, if supported; customTransitionAnim selects the enter / exit pair
            switch (customTransitionAnim) {
                // Codes 0 to 10 each select an enter transition for the new fragment and an exit
                // transition for the one being replaced. Any other code, such as -1, leaves both
                // null, so no transition is set. Example: code 2 slides the new fragment in with
                // slide_right and the old one out with slide_left.
                case 0:
                    enterTransition = TransitionInflater.from(c).inflateTransition(android.R.transition.no_transition);
                    exitTransition = TransitionInflater.from(c).inflateTransition(android.R.transition.no_transition);
                    break;
                case 1:
                    enterTransition = TransitionInflater.from(c).inflateTransition(android.R.transition.slide_bottom);
                    exitTransition = TransitionInflater.from(c).inflateTransition(android.R.transition.slide_top);
                    break;
                case 2:
                    enterTransition = TransitionInflater.from(c).inflateTransition(android.R.transition.slide_right);
                    exitTransition = TransitionInflater.from(c).inflateTransition(android.R.transition.slide_left);
                    break;
                case 3:
                    enterTransition = TransitionInflater.from(c).inflateTransition(android.R.transition.fade);
                    exitTransition = TransitionInflater.from(c).inflateTransition(android.R.transition.fade);
                    break;
                case 4:
                    enterTransition = TransitionInflater.from(c).inflateTransition(android.R.transition.move);
                    exitTransition = TransitionInflater.from(c).inflateTransition(android.R.transition.move);
                    break;
                case 5:
                    enterTransition = TransitionInflater.from(c).inflateTransition(android.R.transition.slide_bottom);
                    exitTransition = TransitionInflater.from(c).inflateTransition(android.R.transition.slide_bottom);
                    break;
                case 6:
                    enterTransition = TransitionInflater.from(c).inflateTransition(android.R.transition.slide_left);
                    exitTransition = TransitionInflater.from(c).inflateTransition(android.R.transition.slide_right);
                    break;
                case 7:
                    enterTransition = TransitionInflater.from(c).inflateTransition(android.R.transition.slide_top);
                    exitTransition = TransitionInflater.from(c).inflateTransition(android.R.transition.slide_bottom);
                    break;
                case 8:
                    enterTransition = TransitionInflater.from(c).inflateTransition(android.R.transition.slide_bottom);
                    exitTransition = TransitionInflater.from(c).inflateTransition(android.R.transition.fade);
                    break;
                case 9:
                    enterTransition = TransitionInflater.from(c).inflateTransition(R.transition.img_transition);
                    exitTransition = TransitionInflater.from(c).inflateTransition(R.transition.img_transition_exit);
                    break;
                case 10:
                    enterTransition = TransitionInflater.from(c).inflateTransition(R.transition.fastfade);
                    exitTransition = TransitionInflater.from(c).inflateTransition(R.transition.fastfade);
                    break;
            }
            // Neither transition is applied unless both were inflated.
            if (enterTransition != null && exitTransition != null) {
                fragment.setEnterTransition(enterTransition);
                // Looked up before ft.replace and the commit, so this is still the fragment shown
                // in the container, the one about to leave. With an empty container, no exit
                // transition is set.
                Fragment prev = fragmentManager.findFragmentById(container);
                if (prev != null) {
                    prev.setExitTransition(exitTransition);
                    prev.setAllowEnterTransitionOverlap(false);
                    prev.setAllowReturnTransitionOverlap(false);
                }
            }

            // The incoming fragment uses change_image_transform for shared elements. Each non-null
            // view is paired by its own transition name, so the matching view in the new fragment
            // must carry that same name.
            if (views != null && views.length > 0) {
                fragment.setSharedElementEnterTransition(TransitionInflater.from(c).inflateTransition(R.transition.change_image_transform));
                for(View v : views)
                {
                    if(v != null) {
                        // An exception for one view is printed and only that view is dropped, so
                        // the rest of the transaction still goes ahead.
                        try {
                            ft.addSharedElement(v, v.getTransitionName());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // Replaces whatever the container holds. The tag lets the fragment be found later with
        // findFragmentByTag.
        ft.replace(container, fragment, tag);

        if (addToBackstack) {
            // The back stack entry is named after the fragment's class, not after the tag.
            ft.addToBackStack(fragment.getClass().getSimpleName());
        }

        ft.commit();
        return true;
    }

}
