package com.jalralio.qasemi.habibullahapp;

import android.widget.Toast;

final class Audioplayer_1588662012_0a42954dc0$19 implements Runnable {
	final Audioplayer_1588662012_0a42954dc0 outer;

	Audioplayer_1588662012_0a42954dc0$19(Audioplayer_1588662012_0a42954dc0 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the error toast is shown.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
