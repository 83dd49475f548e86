/*
 * Player controls for media played by StreamerService, in two forms. Given an id argument, it
 * inflates the full player and draws playback only for that item; without one, it inflates a stub
 * that follows whatever is playing and opens that item's detail page when tapped. onCreate builds
 * a MediaBrowserCompat and onStart connects it; on connection, connectController installs a
 * MediaControllerCompat on the activity and registers controllerCallback. Metadata and playback
 * state arriving there are cached in fields and drawn by updateMetadata, updatePlayback and
 * updateProgress, and onCreateView replays that cache through refreshUi once views exist. Clicks
 * send transport commands through the same controller, and onStop disconnects and unregisters.
 */
package com.dradavan.app.detail;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.dradavan.app.LkwdDatabase;
import com.dradavan.app.PreferencesStore;
import com.dradavan.app.R;
import com.dradavan.app.activity.DetailActivity;
import com.dradavan.app.callback.PlayerView;
import com.dradavan.app.loaders.ItemWithTagsLoader;
import com.dradavan.app.model.MediaItem;
import com.dradavan.app.streamer.MediaIdHelper;
import com.dradavan.app.streamer.StreamItem;
import com.dradavan.app.streamer.StreamerService;

import java.util.Formatter;
import java.util.Locale;

/**
 * Fragment for the player (either the full player interface or a small control
 * element in the detail page)
 */
public class PlayerFragment extends Fragment implements
        SeekBar.OnSeekBarChangeListener,
        View.OnClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener,
        LoaderManager.LoaderCallbacks<MediaItem> {

    private LkwdDatabase database;

    /**
     * contentType and contentId come from the "type" and "id" arguments; a null contentId is what
     * marks the stub player throughout.
     */
    private String contentType;
    private String contentId;
    /**
     * Item drawn when its own playback is not current. It supplies the saved position and duration
     * to updateProgress, and the audio url, title, position and download for the StreamItem built
     * on play.
     */
    private MediaItem selectedItem;
    /**
     * Holds PlayerView.EMPTY before onAttach and after onDetach, so the field is never null.
     */
    private PlayerView playerView = PlayerView.EMPTY;

    /**
     * Stays null until onCreateView finishes binding; the update methods cache state but skip all
     * view work while it is null.
     */
    private View rootView;
    private ImageButton playButton;
    private ImageButton rewindButton;
    private ImageButton forwardButton;
    /**
     * Apart from playButton, the buttons, seek bar and title may be absent from a layout and are
     * null-checked wherever they are used.
     */
    private Button speedButton;
    private SeekBar seekBar;
    private TextView titleText;
    private TextView statusText;
    private TextView positionText;
    private TextView durationText;

    private MediaBrowserCompat mediaBrowser;
    /**
     * True while the user drags the seek bar; updateProgress then leaves the position text and bar
     * alone, so playback updates do not fight the drag.
     */
    private boolean seeking;
    /**
     * Duration in ms of the matching playing item, 0 when unknown; it scales seek bar progress to
     * positions.
     */
    private int durationMs;
    /**
     * Set by updateMetadata when the metadata belongs to this player's item, or for the stub
     * whenever metadata arrives. It chooses between live playback progress and the selected item's
     * saved progress.
     */
    private boolean hasMedia;
    /**
     * Last values received from the controller, kept even while no view exists so refreshUi can
     * draw them later.
     */
    private PlaybackStateCompat playbackState;
    private MediaMetadataCompat metadata;
    /**
     * formatter writes into formatBuilder, which formatTime empties before each use so that
     * results do not pile up.
     */
    private Formatter formatter;
    private StringBuilder formatBuilder;

    private PreferencesStore preferences;

    // Receive callbacks from the MediaBrowser when it has successfully
    // connected to the MediaBrowserService (StreamerService).
    private final MediaBrowserCompat.ConnectionCallback browserCallback =
            new MediaBrowserCompat.ConnectionCallback() {
                @Override
                public void onConnected() {
                    try {
                        connectController(mediaBrowser.getSessionToken());
                    } catch (RemoteException e) {
                        // if the controller crashes, just give up entirely
                    }
                }

                @Override
                public void onConnectionSuspended() {
                    // The MediaBrowserService has stopped unexpectedly.
                }

                @Override
                public void onConnectionFailed() {
                    // The Service has refused our connection
                }

            };

    /**
     * Reuses the activity's controller when it already belongs to this session token; otherwise it
     * creates one and sets it on the activity, where getController and onStop find it. Registering
     * the callback and then reading the metadata and state draws the current playback at once,
     * instead of waiting for the next change.
     */
    private void connectController(MediaSessionCompat.Token token) throws RemoteException {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(activity);
        if (mediaController == null || !mediaController.getSessionToken().equals(token)) {
            // did we turn over?
            mediaController = new MediaControllerCompat(activity, token);
            MediaControllerCompat.setMediaController(activity, mediaController);
        }

        // Display the initial state
        mediaController.registerCallback(controllerCallback);

        updateMetadata(mediaController.getMetadata());
        updatePlayback(mediaController.getPlaybackState());
    }

    /**
     * Null before attach, after detach, or before any controller was set; every caller returns
     * early on null.
     */
    @Nullable
    private MediaControllerCompat getController() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return null;
        }
        return MediaControllerCompat.getMediaController(activity);
    }

    // Receives callbacks from the MediaController and updates the UI state,
    // i.e: Which is the current item, whether it's playing or paused, etc.
    private final MediaControllerCompat.Callback controllerCallback =
            new MediaControllerCompat.Callback() {
                @Override
                public void onMetadataChanged(MediaMetadataCompat mediaMetadata) {
                    updateMetadata(mediaMetadata);
                }

                @Override
                public void onPlaybackStateChanged(PlaybackStateCompat state) {
                    updatePlayback(state);
                }
            };

    // Null when no metadata is known
    @Nullable
    private static String getMediaId(MediaMetadataCompat metadata) {
        if (metadata == null) return null;
        MediaDescriptionCompat description = metadata.getDescription();
        return description.getMediaId();
    }

    public static PlayerFragment newInstance() {
        return new PlayerFragment();
    }

    /**
     * The arguments are read in onCreate and onAttach; a non-null id selects the full player
     * layout and ties updates to that item.
     */
    public static PlayerFragment newInstance(String type, String id) {

        PlayerFragment fragment = new PlayerFragment();
        Bundle args = new Bundle();
        args.putString("type", type);
        args.putString("id", id);
        fragment.setArguments(args);
        return fragment;

    }

    /**
     * Position is in ms; without a controller the seek is dropped.
     */
    private void seekTo(long position) {
        MediaControllerCompat controllerCompat = getController();
        if (controllerCompat == null) {
            return;
        }
        controllerCompat.getTransportControls().seekTo(position);
    }

    /**
     * Splits ms into hours, minutes and seconds and omits the hour field when it is zero:
     * 3,725,000 ms gives 1:02:05, while 65,000 ms gives 01:05.
     */
    private String formatTime(int timeMs) {
        int sec = (timeMs / 1000) % 60;
        int min = (timeMs / (1000 * 60)) % 60;
        int hr = timeMs / (1000 * 60 * 60);
        formatBuilder.setLength(0);
        return hr > 0 ?
                formatter.format("%d:%02d:%02d", hr, min, sec).toString() :
                formatter.format("%02d:%02d", min, sec).toString();
    }


    /**
     * Redraws from the cached metadata and state; both update methods return at once on null, so
     * this does nothing before anything has been received.
     */
    private void refreshUi() {
        updateMetadata(metadata);
        updatePlayback(playbackState);
    }

    /**
     * Caches the metadata first, then, once views exist, decides whether it concerns this player.
     * A matching item, or any item for the stub, sets hasMedia, shows the status and title and
     * takes the duration, with a missing or non-positive duration becoming 0. For a detail player
     * with another item playing, the button reverts to play and the status is hidden.
     */
    private void updateMetadata(MediaMetadataCompat metadata) {
        if (metadata == null) {
            return;
        }

        this.metadata = metadata;
        if (rootView == null) {
            return;
        }

        MediaDescriptionCompat description = metadata.getDescription();

        if (MediaIdHelper.matchesMediaId(description.getMediaId(), contentType, contentId) || contentId == null) {
            // the playing track corresponds to our id or we don't have one
            this.hasMedia = true;

            this.statusText.setVisibility(View.VISIBLE);

            if (titleText != null) {
                titleText.setText(description.getTitle());
            }

            int duration = (int) metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
            if (duration > 0) {
                this.durationMs = duration;
            } else {
                this.durationMs = 0;
            }

        } else if (contentId != null) {
            // we have a different item playing
            this.hasMedia = false;

            playButton.setImageResource(R.drawable.ic_action_play);
            this.statusText.setVisibility(View.INVISIBLE);
        } else if (selectedItem == null) {
            playButton.setImageResource(R.drawable.ic_action_play);
            this.statusText.setVisibility(View.INVISIBLE);
        }

        updateProgress();

    }


    /**
     * Caches the state, then changes the button and status only if the cached metadata's media id
     * matches this player's item or this is the stub. Playing and buffering show the stop icon;
     * paused, stopped and none show play; an error shows play with an error status. Any other
     * state, such as connecting, leaves both untouched, but progress is still refreshed.
     */
    private void updatePlayback(final PlaybackStateCompat state) {
        if (state == null) {
            return;
        }
        this.playbackState = state;

        if (rootView == null) {
            return;
        }

        // ignore state updates that belong to a different item
        String mediaId = metadata != null ? metadata.getDescription().getMediaId() : null;
        if (!MediaIdHelper.matchesMediaId(mediaId, contentType, contentId) && contentId != null) {
            return;
        }

        final int newState = state.getState();
        switch (newState) {
            case PlaybackStateCompat.STATE_PLAYING:
                playButton.setImageResource(R.drawable.ic_action_stop);
                statusText.setText("Playing");
                break;
            case PlaybackStateCompat.STATE_PAUSED:
            case PlaybackStateCompat.STATE_STOPPED:
            case PlaybackStateCompat.STATE_NONE:
                playButton.setImageResource(R.drawable.ic_action_play);
                statusText.setText("Stopped");
                break;
            case PlaybackStateCompat.STATE_ERROR:
                state.getErrorMessage();
                playButton.setImageResource(R.drawable.ic_action_play);
                statusText.setText("Playback Error");
                break;
            case PlaybackStateCompat.STATE_BUFFERING:
                playButton.setImageResource(R.drawable.ic_action_stop);
                statusText.setText("Buffering");
                break;
        }

        updateProgress();

    }

    /**
     * Seek bar progress runs from 0 to 1000 and is computed as position*1000/duration in long
     * arithmetic. At a position of 3,000,000 ms the product, 3,000,000,000, would overflow an int;
     * with a duration of 6,000,000 ms the bar lands at 500.
     */
    private void updateProgress() {
        int duration = durationMs;

        if (hasMedia) {
            int position = 0;
            int playbackState = PlaybackStateCompat.STATE_NONE;
            PlaybackStateCompat state = this.playbackState;
            if (state != null) {
                playbackState = state.getState();
            }

            if (duration > 0) {
                // Dragging is allowed only while playing or buffering; the duration text is set
                // even when the bar is disabled.
                if (playbackState == PlaybackStateCompat.STATE_PLAYING || playbackState == PlaybackStateCompat.STATE_BUFFERING) {
                    if (seekBar != null) {
                        seekBar.setEnabled(true);
                    }
                } else {
                    if (seekBar != null) {
                        seekBar.setEnabled(false);
                    }
                }
                durationText.setText(formatTime(duration));
                // Returning here while seeking keeps on screen the position the user is dragging
                // to.
                if (seeking || state == null) {
                    return;
                }
                position = (int) state.getPosition();
                positionText.setText(formatTime(position));
                if (seekBar != null) {
                    seekBar.setProgress((int) (((long) position) * 1000 / duration));
                }
            } else {
                if (seekBar != null) {
                    seekBar.setEnabled(false);
                }
                // With media but no duration and nothing started yet (STATE_NONE), the selected
                // item's saved position and duration fill in; otherwise the texts are blanked.
                if (playbackState == PlaybackStateCompat.STATE_NONE && selectedItem != null) {
                    position = selectedItem.position;
                    positionText.setText(formatTime(position));
                    if (selectedItem.duration > 0) {
                        duration = selectedItem.duration;
                        durationText.setText(formatTime(duration));
                        if (seekBar != null) {
                            seekBar.setProgress((int) (((long) position) * 1000 / duration));
                        }
                    } else {
                        durationText.setText("");
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                    }
                } else {
                    positionText.setText("");
                    durationText.setText("");
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                }
            }
        } else {
            // Another item is playing or no metadata has matched yet: the bar stays disabled and
            // the selected item's saved progress is shown, and without a selected item the texts
            // stay as they were.
            if (seekBar != null) {
                seekBar.setEnabled(false);
            }

            if (selectedItem != null) {

                int position = selectedItem.position;
                positionText.setText(formatTime(position));
                if (selectedItem.duration > 0) {
                    duration = selectedItem.duration;
                    durationText.setText(formatTime(duration));
                    if (seekBar != null) {
                        seekBar.setProgress((int) (((long) position) * 1000 / duration));
                    }
                } else {
                    durationText.setText("");
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                }

            }
        }
    }

    /**
     * Below API 23 the speed button is hidden and never labelled. The ratio is printed with two
     * decimals in the default locale, so 1.5 becomes 1.50x.
     */
    private void updateSpeedLabel() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            return;
        }

        if (speedButton == null) {
            return;
        }

        float speed = preferences.getPlaybackSpeedRatio();

        String speedString = String.format("%.2fx", speed);
        speedButton.setText(speedString);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Connecting starts the browserCallback path that ends in connectController.
        if (mediaBrowser != null) {
            mediaBrowser.connect();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Disconnecting and unregistering stop UI updates while the fragment is not started;
        // onStart connects again, and connectController registers again.
        mediaBrowser.disconnect();
        FragmentActivity activity = getActivity();
        if (activity != null) {
            MediaControllerCompat controllerCompat = MediaControllerCompat.getMediaController(activity);
            if (controllerCompat != null) {
                controllerCompat.unregisterCallback(controllerCallback);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView;

        if (contentId != null) {
            // full thing
            rootView = inflater.inflate(R.layout.fragment_player, container, false);
        } else {
            // stub player
            rootView = inflater.inflate(R.layout.fragment_player_none, container, false);
            // Only the stub's root is clickable; its clicks fall to the default case of onClick,
            // which opens the playing item's detail page.
            rootView.setOnClickListener(this);
        }
        // The main button (play/pause)
        playButton = rootView.findViewById(R.id.playButton);
        rewindButton = rootView.findViewById(R.id.rwdButton);
        forwardButton = rootView.findViewById(R.id.fwdButton);
        speedButton = rootView.findViewById(R.id.speedButton);
        playButton.setOnClickListener(this);
        if (rewindButton != null) {
            rewindButton.setOnClickListener(this);
        }
        if (forwardButton != null) {
            forwardButton.setOnClickListener(this);
        }
        if (speedButton != null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                // requires API >= 23
                speedButton.setOnClickListener(this);
                updateSpeedLabel();
            } else {
                speedButton.setVisibility(View.GONE);
            }
        }

        durationText = rootView.findViewById(R.id.durationTime);
        positionText = rootView.findViewById(R.id.positionTime);
        statusText = rootView.findViewById(R.id.playerStatus);

        seekBar = rootView.findViewById(R.id.seeker);
        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(this);
            // The 0..1000 range matches the scale used by updateProgress and onProgressChanged.
            seekBar.setMax(1000);
        }
        titleText = rootView.findViewById(R.id.playerTitle);

        // rootView is assigned only after every view is bound, because the update methods treat it
        // as the sign that views exist; refreshUi then draws any state cached before this point.
        this.rootView = rootView;
        refreshUi();

        return rootView;
    }

    /**
     * Stores the item and redraws; with no views yet, or nothing cached, it only stores it.
     */
    public void setItem(MediaItem item) {
        selectedItem = item;
        refreshUi();
    }

    @Override
    public Loader<MediaItem> onCreateLoader(int id, Bundle args) {
        return new ItemWithTagsLoader(getActivity(), database, "daf", contentId);
    }

    @Override
    public void onLoadFinished(Loader<MediaItem> loader, MediaItem data) {
        // The loaded item is adopted only by the stub player and only while no media id is known,
        // so it never replaces the display of a playing item.
        String mId = getMediaId(metadata);
        if (data != null && contentId == null && mId == null) {
            setItem(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<MediaItem> loader) {
        // nothing
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement PlayerView; any other activity makes this cast throw
        // ClassCastException.
        playerView = (PlayerView) activity;
        // contentId is read in onCreate, after attaching, so the arguments tell a detail player.
        Bundle args = getArguments();
        if (args != null && args.getString("id") != null) {
            // The activity's current item becomes selectedItem, so the detail player can show its
            // saved progress and stream it.
            MediaItem item = playerView.getCurrentItem();
            if (item != null) {
                setItem(item);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = PreferencesStore.getInstance(getContext());
        database = LkwdDatabase.getInstance(getActivity());

        Bundle args = getArguments();
        if (args != null) {
            contentType = args.getString("type");
            contentId = args.getString("id");
        }

        formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.getDefault());

        mediaBrowser = new MediaBrowserCompat(getContext(),
                new ComponentName(getContext(), StreamerService.class), browserCallback, null);

    }

    @Override
    public void onPause() {
        super.onPause();
        // The preference listener is active only between onResume and onPause; onResume relabels
        // the speed button to pick up changes made in between.
        preferences.unregisterListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        preferences.registerListener(this);
        updateSpeedLabel();
        Activity activity = getActivity();
        if (activity != null) {
            // Hardware volume keys then adjust the media stream's volume while this activity is in
            // front.
            activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        playerView = PlayerView.EMPTY;
    }

    @Override
    public void onClick(View view) {
        Intent i;
        switch (view.getId()) {
            case R.id.playButton:
                MediaControllerCompat controllerCompat = getController();
                // Without a controller or a playback state yet, the tap does nothing.
                if (controllerCompat == null) {
                    return;
                }
                final PlaybackStateCompat state = controllerCompat.getPlaybackState();
                if (state == null) {
                    return;
                }
                final int currentState = state.getState();

                StreamItem toStream;
                // While playing, buffering or connecting, the player pauses if it is the stub, if
                // its own item is the one playing, or if its item has no audio; otherwise its item
                // is sent to replace the current one. In any other state the stub resumes with
                // play(), and a detail player starts its item only if that item has audio.
                switch (currentState) {
                    case PlaybackStateCompat.STATE_PLAYING:
                    case PlaybackStateCompat.STATE_BUFFERING:
                    case PlaybackStateCompat.STATE_CONNECTING:
                        final MediaMetadataCompat metadata = controllerCompat.getMetadata();
                        if (selectedItem == null || MediaIdHelper.matchesMetadata(metadata, contentType, contentId)
                                || !selectedItem.hasAudio()) {
                            controllerCompat.getTransportControls().pause();
                            return;
                        }
                        toStream = new StreamItem(contentType, contentId, selectedItem.getAudioUrl(), selectedItem.title,
                                selectedItem.position, selectedItem.download);
                        break;
                    default:
                        if (contentId == null) {
                            controllerCompat.getTransportControls().play();
                            return;
                        }
                        if (selectedItem == null || !selectedItem.hasAudio()) {
                            return;
                        }
                        toStream = new StreamItem(contentType, contentId, selectedItem.getAudioUrl(), selectedItem.title,
                                selectedItem.position, selectedItem.download);
                        break;
                }
                Bundle streamBundle = new Bundle();
                streamBundle.putParcelable("toPlay", toStream);
                // The item travels to the service as a Parcelable under the "toPlay" key of a
                // play request's extras.
                controllerCompat.getTransportControls().playFromMediaId("TMP", streamBundle);

                break;
            case R.id.rwdButton:
                MediaControllerCompat controllerCompat1 = getController();
                if (controllerCompat1 == null) {
                    return;
                }
                // The skip is left to the service through a custom session command, with no extras
                // and no result receiver.
                controllerCompat1.sendCommand("custom_back15", null, null);
                break;
            case R.id.fwdButton:
                MediaControllerCompat controllerCompat2 = getController();
                if (controllerCompat2 == null) {
                    return;
                }
                controllerCompat2.sendCommand("custom_forward15", null, null);
                break;
            case R.id.speedButton:
                PlaybackSpeedDialog dialog = PlaybackSpeedDialog.newInstance(1.0f);
                dialog.show(getParentFragmentManager(), "dspeed");
                break;
            default:
                // Only the stub root reaches this case. The playing item's media id is split by
                // MediaIdHelper and its first two pieces go to DetailActivity; with no metadata,
                // or an id that does not split, the tap is ignored.
                String mId = getMediaId(metadata);
                if (mId == null) {
                    return;
                }
                String[] pieces = MediaIdHelper.splitMediaId(mId);
                if (pieces == null) {
                    return;
                }

                i = new Intent(getActivity(), DetailActivity.class);
                DetailActivity.putDetailExtras(i, pieces[0], pieces[1], false, null, null);
                startActivity(i);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // updateProgress's own setProgress calls also fire this callback, with fromUser false, and
        // must not cause a seek.
        if (!fromUser) {
            return;
        }
        long duration = durationMs;
        if (duration <= 0) {
            return;
        }
        // Maps progress back to ms: with a duration of 600,000 ms, progress 250 gives 150,000 ms,
        // shown as 02:30. Each change during a drag sends its own seek.
        long position = duration * progress / 1000L;
        seekTo(position);
        positionText.setText(formatTime((int) position));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        seeking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        seeking = false;
        // On release, progress is redrawn from the last state, unless no state has been received
        // yet.
        if (playbackState != null) {
            updateProgress();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A null key is ignored; only the pbspeed key relabels the speed button.
        if (key == null) {
            return;
        }
        if (key.equals("pbspeed")) {
            updateSpeedLabel();
        }
    }
}
