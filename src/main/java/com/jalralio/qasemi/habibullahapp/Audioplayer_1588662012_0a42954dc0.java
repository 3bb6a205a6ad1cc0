/*
 * Player screen whose playlist lives in Audioplayer_1588662012_0a42954dc0_PlaylistManager. A tap
 * goes through TrackLoadCallback to play(), which starts playback of the fetched location. A long
 * press (showTrackInfo in the base) clears detailsUpdated, shows progress dialog 3 and starts the
 * info fetch, which ends in one of three callbacks. The two that have something to show remove
 * dialog 3, fill the details fields, build dialog 2's text, set detailsUpdated and the icon, then
 * show dialog 2; the error runnable removes dialog 3 and shows a toast instead.
 */
package com.jalralio.qasemi.habibullahapp;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Toast;

/**
 * Player screen of Audioplayer_1588662012_0a42954dc0_PlaylistManager.
 */
public class Audioplayer_1588662012_0a42954dc0 extends AudioplayerScreen {
    /** The message of the last failed fetch. */
    String lastErrorMessage;
    String detailsTitle;
    String detailsArtist;
    String detailsAlbum;
    String detailsGenre;
    String detailsComment;
    String detailsDescription;
    /** True while dialog 2 holds the info of the item last long-pressed. */
    boolean detailsUpdated;

    /**
     * Made anew for each tap, it carries the screen and the tapped item so the fetch result
     * reaches this screen.
     */
    static final class TrackLoadCallback implements TrackFetcher.TrackCallback {
    	final Audioplayer_1588662012_0a42954dc0 outer;

    	final AudioItem item;

    	TrackLoadCallback(Audioplayer_1588662012_0a42954dc0 activity, AudioItem audioItem) {
    		outer = activity;
    		item = audioItem;
    	}

    	@Override
    	public final void onTrackLoaded(LoadedTrack track) {
    		outer.play(item, track);
    	}

    	@Override
    	public final void onError(String error, int status) {
    		// only these error codes keep their message
    		if(status == -3 || status == -1) {
    			// Any other status leaves lastErrorMessage holding the earlier message, or null if
    			// none was ever kept.
    			outer.lastErrorMessage = error;
    		}
    	}

    }

    /**
     * When info is null the artist, album and genre lines are blanked; the comment line is blank
     * in both cases.
     */
    static final class InfoLoadedCallback implements InfoCallback {
    	final Audioplayer_1588662012_0a42954dc0 outer;

    	final AudioItem item;

    	InfoLoadedCallback(Audioplayer_1588662012_0a42954dc0 activity, AudioItem audioItem) {
    		outer = activity;
    		item = audioItem;
    	}

    	@Override
    	public final void onInfoLoaded(TrackInfo info) {
    		// removeDialog discards the progress dialog rather than only hiding it, so the next
    		// long press builds a fresh one.
    		outer.removeDialog(3);
    		outer.showTrackDetailsAndInfo();
    		outer.detailsTitle = item.title;
    		if(info != null) {
    			outer.detailsArtist = info.artist;
    			outer.detailsAlbum = info.album;
    			outer.detailsGenre = info.genre;
    		} else {
    			outer.detailsArtist = "";
    			outer.detailsAlbum = "";
    			outer.detailsGenre = "";
    		}
    		outer.detailsComment = "";
    		outer.detailsDescription = item.description;
    		// Runs only after every field is set, since it joins them in order: title "A", null
    		// info and description "B" give "A", four empty lines, then "B".
    		outer.updateDetailsText();
    		outer.detailsUpdated = true;
    		// Does nothing before dialog 2 first exists; in that case onCreateDialog sets the icon
    		// when showDialog(2) creates it.
    		outer.updateTypeIcon();
    		outer.showDialog(2);
    	}

    }

    static final class NoInfoRunnable implements Runnable {
    	final Audioplayer_1588662012_0a42954dc0 outer;

    	final AudioItem item;

    	NoInfoRunnable(Audioplayer_1588662012_0a42954dc0 activity, AudioItem audioItem) {
    		outer = activity;
    		item = audioItem;
    	}

    	@Override
    	public final void run()
    	{
    		// Same steps as InfoLoadedCallback with no tags; the icon may be set before the text
    		// because it depends only on infoItem.
    		outer.removeDialog(3);
    		outer.showTrackDetailsAndInfo();
    		outer.updateTypeIcon();
    		outer.detailsTitle = item.title;
    		outer.detailsArtist = "";
    		outer.detailsAlbum = "";
    		outer.detailsGenre = "";
    		outer.detailsComment = "";
    		outer.detailsDescription = item.description;
    		outer.updateDetailsText();
    		outer.detailsUpdated = true;
    		outer.showDialog(2);
    	}

    }

    static final class InfoErrorRunnable implements Runnable {
    	final Audioplayer_1588662012_0a42954dc0 outer;

    	InfoErrorRunnable(Audioplayer_1588662012_0a42954dc0 activity) {
    		outer = activity;
    	}

    	@Override
    	public final void run() {
    		// Dialog 2 is not shown here, so detailsUpdated stays false as clearInfoShown left it.
    		outer.removeDialog(3);
    		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	}
    }

    /** Plays the track that was fetched for the item. */
    void play(AudioItem item, LoadedTrack track) {
        startPlaying(track);
    }

    /** Ends the info request that is running, as the details are now shown. */
    void showTrackDetailsAndInfo() {
        infoFetcher.cancel();
    }

    /** Sets dialog 2's icon from the current item's type. */
    void updateTypeIcon() {
        // infoDialog is null until dialog 2 is first created, and infoItem until the first long
        // press.
        if (infoDialog != null && infoItem != null) {
            // A "stream" item gets the play icon; any other type, null included, gets the speaker
            // icon.
            infoDialog.setIcon("stream".equals(infoItem.type)
                    ? android.R.drawable.ic_media_play : android.R.drawable.ic_lock_silent_mode_off);
        }
    }

    /** Builds dialog 2's text from the details fields. */
    void updateDetailsText() {
        setInfoText(detailsTitle, detailsArtist, detailsAlbum, detailsGenre, detailsComment, detailsDescription);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The base call creates dialog 2 and stores it in infoDialog, so the icon can only be set
        // after it returns.
        Dialog dialog = super.onCreateDialog(id);
        if (id == 2) {
            updateTypeIcon();
        }
        return dialog;
    }

    @Override
    String actionPrefix() {
        return Audioplayer_1588662012_0a42954dc0_PlaylistManager.getActionPrefix();
    }

    @Override
    String extraPrefix() {
        return "com.example.audioplayer.PlaylistManager.extra.";
    }

    @Override
    Class<?> managerClass() {
        return Audioplayer_1588662012_0a42954dc0_PlaylistManager.class;
    }

    @Override
    Intent loadIntent(String filename) {
        return Audioplayer_1588662012_0a42954dc0_PlaylistManager.getLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1588662012_0a42954dc0_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1588662012_0a42954dc0_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    TrackFetcher.TrackCallback trackCallback(AudioItem item) {
        return new TrackLoadCallback(this, item);
    }

    @Override
    InfoCallback infoCallback(AudioItem item) {
        return new InfoLoadedCallback(this, item);
    }

    @Override
    Runnable noInfoRunnable(AudioItem item) {
        return new NoInfoRunnable(this, item);
    }

    @Override
    Runnable infoErrorRunnable() {
        return new InfoErrorRunnable(this);
    }

    @Override
    void clearInfoShown() {
        // showTrackInfo calls this before dialog 3 appears, so the flag is false while a new
        // item's info loads.
        detailsUpdated = false;
    }
}
