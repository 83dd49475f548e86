/*
 * Shows a splash view with a notice line taken from PreferencesStore, and in onCreate asks for the
 * notice to be fetched if due. While resumed it listens for preference changes and redraws the
 * line when the sText key changes. A notice that arrives in the background therefore shows up
 * without a reload.
 */
package com.dradavan.app.detail;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dradavan.app.LkwdApp;
import com.dradavan.app.PreferencesStore;
import com.dradavan.app.R;

public class SplashFragment
        extends Fragment
        implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener
{
    private View rootView;
    private TextView sponsorView;
    private PreferencesStore settings;

    private void updateSponsorText() {
        String text = settings.getNoticeText();
        // Until a notice is stored, the line shows the loading string.
        if (text != null)   sponsorView.setText(text);
        else                sponsorView.setText(R.string.loading);
    }

    public static final SplashFragment newInstance() {
        return new SplashFragment();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with registerListener in onResume, so updates reach the fragment only while it is
        // resumed.
        settings.unregisterListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        settings.registerListener(this);
        // Redraws at once to pick up any change made while the listener was unregistered.
        updateSponsorText();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = PreferencesStore.getInstance(getActivity());
        LkwdApp.fetchNoticeIfDue(settings);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        rootView = inflater.inflate(R.layout.fragment_splash,
                container, false);
        // The empty handler still makes the root clickable, so taps are consumed here instead of
        // reaching views underneath.
        rootView.setOnClickListener(this);
        sponsorView = (TextView)rootView.findViewById(R.id.sponsorMessage);
        return rootView;
    }

    @Override
    public void onClick(View v) {}

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String k) {
        if ("sText".equals(k)) {
            updateSponsorText();
        }
    }
}
