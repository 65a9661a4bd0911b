// A stand-in for BadgeView (q.rorbin:badgeview), which no registry serves: the members this app calls.
package q.rorbin.badgeview;

import android.view.View;

public interface Badge {

    Badge bindTarget(View target);

    /** 0 hides the badge. */
    Badge setBadgeNumber(int number);

    Badge setBadgeBackgroundColor(int color);

    Badge setBadgeTextColor(int color);

    /** Gravity.START/END/TOP/BOTTOM/CENTER flags, placing the badge on the target. */
    Badge setBadgeGravity(int gravity);

    /** Distance from the edges that the gravity names, in dp when isDp, else in px. */
    Badge setGravityOffset(float offsetX, float offsetY, boolean isDp);

    float getGravityOffsetX(boolean isDp);

    float getGravityOffsetY(boolean isDp);
}
