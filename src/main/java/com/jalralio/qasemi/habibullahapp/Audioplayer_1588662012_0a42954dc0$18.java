package com.jalralio.qasemi.habibullahapp;

final class Audioplayer_1588662012_0a42954dc0$18 implements Runnable {
	final Audioplayer_1588662012_0a42954dc0 outer;

	final AudioItem item;

	Audioplayer_1588662012_0a42954dc0$18(Audioplayer_1588662012_0a42954dc0 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		// Same as the info-loaded path without info: artist, album, genre and comment are cleared
		// before dialog 2 is shown.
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
