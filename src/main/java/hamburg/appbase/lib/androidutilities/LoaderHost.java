package hamburg.appbase.lib.androidutilities;

// controller to show some progress spinner while data is loaded. use with an appropriate UI element inside your activity
public interface LoaderHost {
    /**
     * true shows the progress indicator, false hides it.
     */
    void setLoader(boolean enabled);
}
