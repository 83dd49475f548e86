/*
 * Starts screens from a given Activity, which serves both to start intents and to show the
 * fallback toast. Fixed web and store links go through openUrl, which sends a view intent and
 * shows a toast when no app can handle it. Feedback goes through sendEmail, which sends a mailto
 * intent. The about screen is started with an explicit intent.
 */
package com.dradavan.app.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.dradavan.app.activity.AboutActivity;

/**
 * Helper class that directly launches to various application pages.
 */
public class LinkLauncher {

    public static void openFacebookPage(Activity appContext) {
        openUrl(appContext, "http://links.example/facebook");
    }

    public static void openTwitterPage(Activity appContext) {
        openUrl(appContext, "http://links.example/twitter");
    }

    public static void openDonatePage(Activity appContext) {
        openUrl(appContext, "http://links.example/donate");
    }

    public static void openLinkedInPage(Activity appContext) {
        openUrl(appContext, "http://links.example/linkedin");
    }

    public static void openAboutScreen(Activity appContext) {
        Intent aboutIntent = new Intent(appContext, AboutActivity.class);
        appContext.startActivity(aboutIntent);
    }

    public static void sendFeedbackEmail(Activity appContext) {
        sendEmail(appContext, "info@mail.example", "Daf Yomi (45)");
    }

    public static void openEmailPage(Activity appContext) {
        openUrl(appContext, "http://links.example/email");
    }

    public static void openMarketPage(Activity appContext) {
        // The market: scheme needs an app that handles it; without one, openUrl shows its toast.
        openUrl(appContext, "market://details?id=com.dradavan.app");
    }

    public static void sendEmail(Activity appContext, String to, String subject) {
        // The recipient goes in the mailto uri, and ACTION_SENDTO limits handlers to apps that
        // accept that scheme.
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));

        // A null or empty subject leaves the intent with no subject extra.
        if (subject != null && subject.length() > 0) {
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        }

        // Unlike openUrl, this start is not wrapped in a catch, so ActivityNotFoundException
        // reaches the caller.
        appContext.startActivity(emailIntent);
    }

    public static void openUrl(Activity appContext, String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            appContext.startActivity(i);
        }
        catch (ActivityNotFoundException e) {
            // The same browser message is shown for every failed scheme, including market: links.
            Toast.makeText(appContext, "Unable to launch browser", Toast.LENGTH_LONG).show();
        }
    }
}
