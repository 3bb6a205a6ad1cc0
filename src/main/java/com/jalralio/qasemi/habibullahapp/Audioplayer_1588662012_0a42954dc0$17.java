package com.jalralio.qasemi.habibullahapp;

final class Audioplayer_1588662012_0a42954dc0$17 implements InfoCallback {
	final Audioplayer_1588662012_0a42954dc0 outer;

	final AudioItem item;

	Audioplayer_1588662012_0a42954dc0$17(Audioplayer_1588662012_0a42954dc0 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onInfoLoaded(TrackInfo info) {
		// Dialog 3 is removed first. Dialog 2 is shown last, after every details field is set and
		// detailsUpdated is true.
		outer.removeDialog(3);
		outer.showTrackDetailsAndInfo();
		outer.detailsTitle = item.title;
		// A null info clears artist, album and genre, so no earlier values remain.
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
		outer.updateDetailsText();
		outer.detailsUpdated = true;
		outer.updateTypeIcon();
		outer.showDialog(2);
	}

}
