/*
 * Shows the app's name, with its version when the package manager reports one, and registers the
 * activity as the click listener for six buttons. onClick then sends each button's id to a
 * matching LinkLauncher call.
 */
package com.dradavan.app.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dradavan.app.R;
import com.dradavan.app.helper.LinkLauncher;

/**
 * The about screen: the app's name and version, with buttons for the pages and the contact
 * e-mail.
 */
public class AboutActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // The version line is left out when the package gives no version name.
        String version = null;
        try {
            // Flags of 0 ask only for the basic package record, which is enough to read
            // versionName. The version name itself may also be null, so the null check below
            // covers both that and the catch.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // keeps the name only
        }
        TextView versionText = findViewById(R.id.aboutVersion);
        // With a version name of "1.2", the text is the app name, then a line break, then "Version
        // 1.2".
        versionText.setText(version == null ? getString(R.string.app_name) :
                getString(R.string.app_name) + "\nVersion " + version);

        // All six buttons share this one listener, so each id registered here needs its own case
        // in onClick.
        findViewById(R.id.aboutFacebook).setOnClickListener(this);
        findViewById(R.id.aboutTwitter).setOnClickListener(this);
        findViewById(R.id.aboutLinkedIn).setOnClickListener(this);
        findViewById(R.id.aboutDonate).setOnClickListener(this);
        findViewById(R.id.aboutRate).setOnClickListener(this);
        findViewById(R.id.aboutContact).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A view whose id matches no case does nothing.
        switch (v.getId()) {
            case R.id.aboutFacebook:
                LinkLauncher.openFacebookPage(this);
                break;
            case R.id.aboutTwitter:
                LinkLauncher.openTwitterPage(this);
                break;
            case R.id.aboutLinkedIn:
                LinkLauncher.openLinkedInPage(this);
                break;
            case R.id.aboutDonate:
                LinkLauncher.openDonatePage(this);
                break;
            case R.id.aboutRate:
                LinkLauncher.openMarketPage(this);
                break;
            case R.id.aboutContact:
                LinkLauncher.sendFeedbackEmail(this);
                break;
        }
    }
}
