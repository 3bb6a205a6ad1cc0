/*
 * Player screen whose playlist lives in Audioplayer_1588662359_48fc26a0ce_PlaylistManager, keeping
 * the CPU and Wi-Fi awake from creation until destruction through its two locks. A tap goes
 * through TrackLoadCallback to handleLoadedTrack, which plays the fetched location, while a failed
 * track fetch keeps its message only for two codes. A failed info fetch removes progress dialog 3
 * and shows a toast in place of dialog 2.
 */
package com.jalralio.qasemi.habibullahapp;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.widget.Toast;

/**
 * Player screen of Audioplayer_1588662359_48fc26a0ce_PlaylistManager. It holds a partial wake
 * lock and a Wi-Fi lock for streaming.
 */
public class Audioplayer_1588662359_48fc26a0ce extends AudioplayerScreen {
    /** The message of the last failed fetch. */
    String errorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    /** True while dialog 2 holds the info of the item last long-pressed. */
    boolean infoDialogShown;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    static final class TrackLoadCallback implements TrackFetcher.TrackCallback
    {
      TrackLoadCallback(final Audioplayer_1588662359_48fc26a0ce owner, final AudioItem item)
      {
        this.owner = owner;
        this.item = item;
      }
      
      @Override
      public final void onTrackLoaded(final LoadedTrack track)
      {
        this.owner.handleLoadedTrack(this.item, track);
      }
      
      @Override
      public final void onError(final String error, final int code)
      {
        // the message is kept only for these error codes
        switch (code) {
          case -1:
          case -3:
            this.owner.errorMessage = error; break;
          // Any other code leaves the earlier message, or null, in place.
          default: break;
        }
      }
      
      final Audioplayer_1588662359_48fc26a0ce owner;
      final AudioItem item;
    }

    static final class TrackInfoErrorRunnable implements Runnable
    {
    	TrackInfoErrorRunnable(final Audioplayer_1588662359_48fc26a0ce owner)
    	{
    		this.owner = owner;
    	}
    	
    	@Override
    	public final void run()
    	{
    		// Removing dialog 3 ends the progress shown by showTrackInfo; dialog 2 is not shown,
    		// so infoDialogShown stays false.
    		this.owner.removeDialog(3);
    		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	}
    	
    	final Audioplayer_1588662359_48fc26a0ce owner;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A partial wake lock keeps the CPU running while the screen is off.
        wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "habibullahapp:streaming");
        // Without reference counting, one release frees the lock however often acquire ran, so
        // onDestroy's single release is enough.
        wakeLock.setReferenceCounted(false);
        // WIFI_MODE_FULL keeps the Wi-Fi radio active; the manager is taken from the application
        // context, not the activity.
        wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "habibullahapp:streaming");
        wifiLock.setReferenceCounted(false);
        // Taken after super.onCreate has built the list and started the playlist load.
        acquireLocks();
    }

    /** Plays the track that was fetched for the item. */
    void handleLoadedTrack(AudioItem item, LoadedTrack track) {
        startPlaying(track);
    }

    void releaseLocks() {
        wakeLock.release();
        wifiLock.release();
    }

    void acquireLocks() {
        wakeLock.acquire();
        wifiLock.acquire();
    }

    /** Builds dialog 2's text from the info fields. */
    void updateTrackInfo() {
        // The fourth line is the year, where the other screens put the genre.
        setInfoText(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription);
    }

    @Override
    String actionPrefix() {
        return Audioplayer_1588662359_48fc26a0ce_PlaylistManager.getPackagePrefix();
    }

    @Override
    String extraPrefix() {
        return "com.jalralio.qasemi.habibullahapp.PlaylistManager.extra.";
    }

    @Override
    Class<?> managerClass() {
        return Audioplayer_1588662359_48fc26a0ce_PlaylistManager.class;
    }

    @Override
    Intent loadIntent(String filename) {
        return Audioplayer_1588662359_48fc26a0ce_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1588662359_48fc26a0ce_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1588662359_48fc26a0ce_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackFetcher.TrackCallback trackCallback(AudioItem item) {
        return new TrackLoadCallback(this, item);
    }

    @Override
    InfoCallback infoCallback(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    @Override
    Runnable noInfoRunnable(AudioItem item) {
        return new ResetTrackInfoRunnable(this, item);
    }

    @Override
    Runnable infoErrorRunnable() {
        return new TrackInfoErrorRunnable(this);
    }

    @Override
    void clearInfoShown() {
        infoDialogShown = false;
    }

    @Override
    protected void onDestroy() {
        // Released before super.onDestroy, which unregisters the receiver and cancels both
        // fetches.
        releaseLocks();
        super.onDestroy();
    }
}
