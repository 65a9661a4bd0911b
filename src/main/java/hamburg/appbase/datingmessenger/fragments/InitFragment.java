/*
 * Start screen offering login, registration and two legal pages. onCreateView inflates the layout,
 * keeps the header text and the two main buttons in fields, and registers this fragment as click
 * listener on all four buttons. onClick then asks the hosting MainActivity to show the matching
 * fullscreen fragment. The stored views are passed along only with the login and register
 * requests, so onCreateView must have set those fields before any click arrives.
 */
package hamburg.appbase.datingmessenger.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import hamburg.appbase.datingmessenger.R;
import hamburg.appbase.datingmessenger.activities.MainActivity;
import hamburg.appbase.lib.androidutilities.CustomFontButton;
import hamburg.appbase.lib.androidutilities.CustomFontTextView;

public class InitFragment extends Fragment implements View.OnClickListener {

    private CustomFontTextView headerText;
    private CustomFontButton loginButton;
    private CustomFontButton registerButton;

    public static InitFragment newInstance() {
        return new InitFragment();
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id, and ids not listed here do nothing. Each branch
        // casts the host to MainActivity, so this fragment only works inside that activity.
        switch (v.getId()) {
            // Login and register pass the header text and the pressed button as extra arguments
            // along with the constant 4. The two legal pages pass 10 and no views.
            case R.id.loginButton:
                ((MainActivity) getActivity()).showFullscreenFragment(LoginFragment.newInstance(),
                        true, false, 4, headerText, loginButton);
                break;
            case R.id.register:
                ((MainActivity) getActivity()).showFullscreenFragment(RegisterFragment.newInstance(),
                        true, false, 4, headerText, registerButton);
                break;
            case R.id.agbButton:
                ((MainActivity) getActivity()).showFullscreenFragment(PrivacyFragment.newInstance(true),
                        true, false, 10);
                break;
            case R.id.impresButton:
                ((MainActivity) getActivity()).showFullscreenFragment(LegalInfoFragment.newInstance(true),
                        true, false, 10);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_init, container, false);
        loginButton = view.findViewById(R.id.loginButton);
        loginButton.setOnClickListener(this);
        registerButton = view.findViewById(R.id.register);
        registerButton.setOnClickListener(this);
        // The legal-page buttons are not kept in fields because onClick needs only their ids.
        view.findViewById(R.id.agbButton).setOnClickListener(this);
        view.findViewById(R.id.impresButton).setOnClickListener(this);
        headerText = view.findViewById(R.id.customFontTextView);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

}
