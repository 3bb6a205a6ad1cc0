package com.jalralio.qasemi.habibullahapp;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	TrackInfoErrorRunnable(final Audioplayer_1588662359_48fc26a0ce owner0)
	{
		this.owner = owner0;
	}
	
	@Override
	public final void run()
	{
		// On failure the info dialog is never shown.
		this.owner.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
	}
	
	final Audioplayer_1588662359_48fc26a0ce owner;
}
