/*
 * Asks RandomOtherLoader for a random item, passing a minute count chosen on a seek bar, and
 * starts playing the result at once. The seek bar value is shown in a label. The button restarts
 * the loader with that count. When the item loads it is wrapped in a StreamItem and sent to the
 * media session's transport controls. After that the loader is destroyed so the same result is not
 * delivered again.
 */
package com.dradavan.app.detail;

import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.dradavan.app.LkwdDatabase;
import com.dradavan.app.R;
import com.dradavan.app.model.OtherItem;
import com.dradavan.app.loaders.RandomOtherLoader;
import com.dradavan.app.streamer.StreamItem;

public class SurpriseFragment
    extends Fragment
    implements
        View.OnClickListener,
        SeekBar.OnSeekBarChangeListener,
        LoaderManager.LoaderCallbacks<OtherItem>
{
    private LkwdDatabase database;

    private TextView infoView;
    private SeekBar  seekBar;

    /**
     * Used for both restart and destroy, so each tap replaces any earlier load.
     */
    private static final int LOADER_ID = 948322;

    public static SurpriseFragment newInstance() {
        return new SurpriseFragment();
    }

    @Override
    public void onClick(View v) {
        Bundle args = new Bundle();
        // Progress is offset by 2 to match the label, so progress 3 asks for 5 minutes.
        args.putInt("d", seekBar.getProgress() + 2);
        getLoaderManager().restartLoader(LOADER_ID, args, this);
    }

    @Override
    public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
        // Same +2 offset as onClick, so progress 0 shows "2 minutes".
        p += 2;

        StringBuilder txt = new StringBuilder();
        txt.append(p).append(" minute");
        if (p > 1) txt.append('s');

        infoView.setText(txt);
    }

    @Override
    public void onStartTrackingTouch(SeekBar s) {}

    @Override
    public void onStopTrackingTouch(SeekBar s) {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        database = LkwdDatabase.getInstance(getActivity());
    }

    @Override
    public Loader<OtherItem> onCreateLoader(int id, Bundle args) {
        // The loader is only started from onClick through restartLoader, which supplies the d
        // argument.
        return new RandomOtherLoader(getActivity(), database, args.getInt("d"));
    }

    @Override
    public void onLoadFinished(Loader<OtherItem> loader, OtherItem data) {
        // A null item only shows a toast, and the loader is left in place.
        if (data == null) {
            Toast.makeText(getActivity(), "Error Loading Content...",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        String type = data.getType();
        String id   = data.id;

        FragmentActivity activity = getActivity();
        if (activity == null) return;

        MediaControllerCompat mediaControlCompat =
                MediaControllerCompat.getMediaController(activity);
        // Without a media controller the item is not played and nothing is shown.
        if (mediaControlCompat == null) return;

        StreamItem toPlay = new StreamItem(type, id,
                data.getAudioUrl(), data.title, data.position, data.download);

        Bundle mediaBundle = new Bundle();
        mediaBundle.putParcelable("toPlay", toPlay);

        // Sends a play request carrying the item to play.
        mediaControlCompat.getTransportControls().playFromMediaId("TMP", mediaBundle);

        // Destroying the loader stops LoaderManager from delivering this cached result again, for
        // example after a configuration change, which would start playback a second time.
        getLoaderManager().destroyLoader(LOADER_ID);
    }

    @Override
    public void onLoaderReset(Loader<OtherItem> loader) { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        View rootView = inflater.inflate(R.layout.fragment_surprise,
                container, false);

        rootView.findViewById(R.id.surpriseButton).setOnClickListener(this);

        seekBar = rootView.findViewById(R.id.surpriseSeekBar);
        infoView = rootView.findViewById(R.id.surpriseSeekInfo);

        seekBar.setOnSeekBarChangeListener(this);
        // Set after the listener is attached, so a change to 3 reaches onProgressChanged and the
        // label reads 5 minutes.
        seekBar.setProgress(3);
        return rootView;
    }
}
