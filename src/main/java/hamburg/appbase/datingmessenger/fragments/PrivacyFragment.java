/*
 * Shows the legal terms page in a WebView inside the main activity, with the toolbar titled from
 * the privacy string. The toolbar is set when the view is created and again whenever onShow
 * reports the fragment visible.
 */
package hamburg.appbase.datingmessenger.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import hamburg.appbase.datingmessenger.R;
import hamburg.appbase.datingmessenger.activities.MainActivity;
import hamburg.appbase.lib.androidutilities.DialogConfig;
import hamburg.appbase.lib.androidutilities.VisibilityListener;

public class PrivacyFragment extends Fragment implements VisibilityListener {
    /**
     * Saves the flag in the arguments under the key "fullscreen", so it survives recreation of the
     * fragment.
     */
    public static PrivacyFragment newInstance (boolean fullscreen) {
        Bundle args = new Bundle();
        args.putBoolean("fullscreen", fullscreen);
        PrivacyFragment fragment = new PrivacyFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Casts the host to MainActivity, so this only works while the fragment is attached to that
     * activity.
     */
    private void updateToolbar() {
        ((MainActivity) getActivity()).applyToolbarConfig(this, new DialogConfig()
                .setTitle(getString(R.string.privacy_info)));
    }

    @Override
    public void onShow () {
        updateToolbar();
    }

    @Override
    public void onHide () {}

    @Override
    public void onCreate (@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets FLAG_LAYOUT_IN_SCREEN on the whole activity window, not just on this fragment, and
        // this class never clears it.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_privacy, container, false);

        WebView webView = rootView.findViewById(R.id.textInfo);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Re-layout once the content has been loaded
                View root = PrivacyFragment.this.getView();

                if (root != null) {
                    root.invalidate();
                    root.requestLayout();
                }
            }
        });

        webView.loadUrl(getString(R.string.url_legal_terms));

        updateToolbar();

        return rootView;
    }

}
