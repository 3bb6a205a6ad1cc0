package com.jalralio.qasemi.habibullahapp;

/**
 * Ties one fetch to one item, so the owner can match the loaded track to it.
 */
final class TrackLoadCallback implements TrackFetcher.TrackCallback
{
  TrackLoadCallback(final Audioplayer_1588662359_48fc26a0ce owner0, final AudioItem item0)
  {
    this.owner = owner0;
    this.item = item0;
  }
  
  @Override
  public final void onTrackLoaded(final LoadedTrack lt)
  {
    this.owner.handleLoadedTrack(this.item, lt);
  }
  
  @Override
  public final void onError(final String error, final int code)
  {
    // the message is kept only for these error codes
    switch (code) {
      // Codes other than -1 and -3 are dropped with no further action.
      case -1:
      case -3:
        this.owner.errorMessage = error; break;
      default: break;
    }
  }
  
  final Audioplayer_1588662359_48fc26a0ce owner;
  final AudioItem item;
}
