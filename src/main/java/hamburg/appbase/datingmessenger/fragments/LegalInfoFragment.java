/*
 * Shows the legal information page in a WebView and sets the toolbar title. newInstance stores a
 * fullscreen flag in the fragment arguments. onCreateView loads the page URL from a string
 * resource and installs a client that lets http and https links load inside the view and turns
 * mailto links into a send intent. The toolbar title is applied once during view creation, and
 * again through onShow whenever the host reports the fragment as visible.
 */
package hamburg.appbase.datingmessenger.fragments;

import android.content.Intent;
import android.net.MailTo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import hamburg.appbase.datingmessenger.R;
import hamburg.appbase.datingmessenger.activities.MainActivity;
import hamburg.appbase.lib.androidutilities.DialogConfig;
import hamburg.appbase.lib.androidutilities.VisibilityListener;

public class LegalInfoFragment extends Fragment implements VisibilityListener {

    public static LegalInfoFragment newInstance(boolean fullscreen) {
        Bundle args = new Bundle();
        args.putBoolean("fullscreen", fullscreen);
        LegalInfoFragment fragment = new LegalInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Casts the host to MainActivity, and the config it hands over carries only the title.
     */
    private void updateToolbar() {
        ((MainActivity) getActivity()).applyToolbarConfig(this, new DialogConfig()
                .setTitle(getString(R.string.impressum)));
    }

    @Override
    public void onShow() {
        updateToolbar();
    }

    @Override
    public void onHide() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_legal_info, container, false);
        WebView textInfo = view.findViewById(R.id.textInfo);
        textInfo.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                View root = getView();
                if (root != null) {
                    root.invalidate();
                    root.requestLayout();
                }
            }
        });
        // The page address comes from a string resource, so the content shown is chosen by
        // resources rather than by code.
        textInfo.loadUrl(getString(R.string.url_legal_info));
        textInfo.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    return false;
                }

                // mail links open a send intent instead of loading in the web view
                else if (url.startsWith("mailto:")) {
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("message/rfc822");
                    String recipient = MailTo.parse(url).getTo();
                    // The subject and body are fixed texts. Only the recipient comes from the
                    // link, taken from the parsed mailto address.
                    String subject = "Subject";
                    String message = "Enter your Question, Enquiry or Feedback below:\n\n";
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
                    i.putExtra(Intent.EXTRA_SUBJECT, subject);
                    i.putExtra(Intent.EXTRA_TEXT, message);
                    startActivity(i);
                }

                return true;
            }
        });

        updateToolbar();
        return view;
    }

}
