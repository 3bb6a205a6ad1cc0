/*
 * Receives loaded track info for an AudioItem and shows it in dialog 2. Artist, album and year
 * come from the TrackInfo, or are blanked when it is null; title and description come from the
 * item, and the comment is always cleared.
 */
package com.jalralio.qasemi.habibullahapp;

final class TrackInfoCallback implements InfoCallback
{
  TrackInfoCallback(final Audioplayer_1588662359_48fc26a0ce owner, final AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onInfoLoaded(final TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    this.owner.releaseLocks();
    this.owner.infoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.owner.infoArtist = trackInfo.artist;
      this.owner.infoAlbum = trackInfo.album;
      this.owner.infoYear = trackInfo.year;
    }
    else
    {
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoYear = "";
    }
    this.owner.infoComment = "";
    this.owner.infoDescription = this.item.description;
    this.owner.updateTrackInfo();
    this.owner.infoDialogShown = true;
    // Locks are released first and re-acquired only after the info fields are updated, just before
    // the dialog is shown.
    this.owner.acquireLocks();
    this.owner.showDialog(2);
  }
  
  final Audioplayer_1588662359_48fc26a0ce owner;
  final AudioItem item;
}
