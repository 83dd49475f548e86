/*
 * Offers a fixed set of playback speeds in a list dialog and stores the chosen one through
 * PreferencesStore as the speed ratio.
 */
package com.dradavan.app.detail;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dradavan.app.PreferencesStore;

public class PlaybackSpeedDialog extends DialogFragment {
    private PreferencesStore settings;

    /**
     * Indexed by the position of the tapped label, so it must keep the same order and length as
     * the label array in onCreateDialog.
     */
    private final static float[] SPEEDS = new float[] {
            0.75f, 1.00f, 1.25f, 1.50f, 1.75f, 2.00f
    };

    public static PlaybackSpeedDialog newInstance(float current) {
        Bundle extra = new Bundle();
        extra.putFloat("speed", current);

        PlaybackSpeedDialog ret = new PlaybackSpeedDialog();
        ret.setArguments(extra);
        return ret;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle("Change Player Speed");
        builder.setItems(new String[] {
                        "0.75x", "1.00x", "1.25x",
                        "1.50x", "1.75x", "2.00x"
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row; for example, row 2 is "1.25x" and stores 1.25f.
                        settings.setPlaybackSpeedRatio(SPEEDS[which]);
                    }
                });

        return builder.create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set here, because the click listener reads it after the dialog opens.
        settings = PreferencesStore.getInstance(getContext());
    }
}
