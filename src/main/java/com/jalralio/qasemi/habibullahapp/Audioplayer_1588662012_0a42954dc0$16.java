package com.jalralio.qasemi.habibullahapp;

final class Audioplayer_1588662012_0a42954dc0$16 implements TrackFetcher.TrackCallback {
	final Audioplayer_1588662012_0a42954dc0 outer;

	final AudioItem item;

	Audioplayer_1588662012_0a42954dc0$16(Audioplayer_1588662012_0a42954dc0 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackLoaded(LoadedTrack track) {
		outer.play(item, track);
	}

	/**
	 * Codes other than -3 and -1 are ignored, and lastErrorMessage keeps its previous value.
	 */
	@Override
	public final void onError(String error, int status) {
		// only these error codes keep their message
		if(status == -3 || status == -1) {
			outer.lastErrorMessage = error;
		}
	}

}
