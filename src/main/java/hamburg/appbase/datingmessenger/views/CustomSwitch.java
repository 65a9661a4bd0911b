/*
 * Wraps the platform Switch so that only code drives its checked state. The state is kept in
 * checkedFlag and mirrored into the widget together with an on or off track drawable.
 * setCheckedNoListener changes the state silently, while setCheckedWithListener does the same and
 * then reports the new value along with the id given at registration.
 */
package hamburg.appbase.datingmessenger.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

import hamburg.appbase.datingmessenger.R;
import hamburg.appbase.datingmessenger.model.AppConfig;

public class CustomSwitch extends Switch {

    public interface OnCheckListener {
        void onChecked(boolean checked, int listenerId);
    }

    // Objects
    private boolean checkedFlag = false;
    private OnCheckListener checkListener = null;
    /**
     * Passed back unchanged with each callback so one listener can tell several switches apart; it
     * is -1 until a listener is set.
     */
    private int listenerId = -1;

    public CustomSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    /**
     * Init view
     * @param context
     * @param attrs
     */
    private void initView(Context context, AttributeSet attrs) {
        setTrackResource(R.drawable.ic_switch_off);
        setThumbResource(R.drawable.ic_switch_thumb);
        // Disabled so that direct touches never toggle the switch; a parent view has to call the
        // setters instead.
        setEnabled(false);
    }

    /**
     * Log
     * @param params
     */
    private static void log(Object... params) {
        AppConfig.logEvent("CustomSwitch", params);
    }

    /**
     * Apply checked state and matching track resource
     */
    private void applyCheckedState() {
        super.setChecked(checkedFlag);
        setTrackResource(checkedFlag ? R.drawable.ic_switch_on : R.drawable.ic_switch_off);
    }

    /**
     * Set listener for on checked callback.
     * @param listener
     */
    public void setOnCheckListener(OnCheckListener listener, int listenerId) {
        log("setOnCheckListener", listenerId);
        this.listenerId = listenerId;
        this.checkListener = listener;
    }

    /**
     * Get checked
     * @return
     */
    public boolean getCheckedFlag() {
        return checkedFlag;
    }

    /**
     * On inflate complete
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Deferred to the message queue so the flag and its matching track are applied after
        // inflation has finished.
        post(new Runnable() {
            @Override
            public void run() {
                applyCheckedState();
            }
        });
    }

    /**
     * Set switch checked without notifying the listener.
     * @param checked
     */
    public void setCheckedNoListener(boolean checked) {
        log("setCheckedNoListener", checked, "listener disabled");
        this.checkedFlag = checked;
        applyCheckedState();
    }

    /**
     * Set checked with listener
     * @param checked
     */
    public void setCheckedWithListener(boolean checked) {
        setCheckedNoListener(checked);
        if (this.checkListener != null) {
            log("onCheckedChanged -> to listener", listenerId, checked);
            // Called even when the new value equals the old one.
            this.checkListener.onChecked(checked, listenerId);
        }
    }

}
