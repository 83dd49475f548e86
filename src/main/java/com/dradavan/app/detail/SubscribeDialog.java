/*
 * Asks whether the user is online and offers two ways to subscribe. Yes opens the email sign-up
 * page through LinkLauncher, and No composes an email to a configured address. Both read their
 * settings from PreferencesStore when the button is pressed. Each shows an error toast if the
 * activity is gone or the value it needs is empty.
 */
package com.dradavan.app.detail;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.dradavan.app.PreferencesStore;
import com.dradavan.app.helper.LinkLauncher;

public class SubscribeDialog extends DialogFragment {
    private PreferencesStore settings;

    public static SubscribeDialog newInstance() {
        return new SubscribeDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Captured up front so the toast can still be shown after the dialog detaches and
        // getActivity returns null.
        final Context context = getActivity().getApplicationContext();

        builder.setTitle("Subscribe!");
        builder.setMessage("Do you currently have access to the internet?\n\n" +
                "If not, we will provide an alternate method for you to subscribe.");

        builder.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final FragmentActivity activity = getActivity();
                        String subscribeUrl = settings.getUrl();
                        // The page opens only when settings hold a non-empty URL.
                        if (activity != null && subscribeUrl != null && subscribeUrl.length() > 0)
                            LinkLauncher.openEmailPage(activity);
                        else
                            Toast.makeText(context, "Unknown Error", Toast.LENGTH_LONG).show();
                    }
                });

        builder.setNegativeButton("No",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final FragmentActivity activity = getActivity();
                        String address = settings.getEmail();

                        // Needs a non-empty address; the subject is taken from settings and passed
                        // as is.
                        if (activity != null && address != null && address.length() > 0)
                            LinkLauncher.sendEmail(activity, address, settings.getEmailSubject());
                        else
                            Toast.makeText(context, "Unknown Error", Toast.LENGTH_LONG).show();
                    }
                });

        return builder.create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded in onCreate, before any button can be pressed.
        settings = PreferencesStore.getInstance(getContext());
    }
}
