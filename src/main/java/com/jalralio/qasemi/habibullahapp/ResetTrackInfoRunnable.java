/*
 * Shows track info for an AudioItem using only the item's title and description, with artist,
 * album, year and comment blanked. It removes dialog 3, releases and re-acquires the owner's
 * locks, refreshes the info and then shows dialog 2.
 */
package com.jalralio.qasemi.habibullahapp;

final class ResetTrackInfoRunnable implements Runnable
{
  ResetTrackInfoRunnable(final Audioplayer_1588662359_48fc26a0ce owner, final AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.releaseLocks();
    this.owner.acquireLocks();
    this.owner.infoTitle = this.item.title;
    this.owner.infoArtist = "";
    this.owner.infoAlbum = "";
    this.owner.infoYear = "";
    this.owner.infoComment = "";
    this.owner.infoDescription = this.item.description;
    this.owner.updateTrackInfo();
    this.owner.infoDialogShown = true;
    this.owner.showDialog(2);
  }
  
  final Audioplayer_1588662359_48fc26a0ce owner;
  final AudioItem item;
}
