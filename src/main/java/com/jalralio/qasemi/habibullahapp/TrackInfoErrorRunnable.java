/*
 * Reports a failed track-info lookup: run() removes dialog 3 from the owner activity and shows a
 * long toast with the unable_to_get_track_info string.
 */
package com.jalralio.qasemi.habibullahapp;

import android.widget.Toast;

final class TrackInfoErrorRunnable
    implements Runnable
{

    final Audioplayer_1588661256_84325f9dd1 owner;

    TrackInfoErrorRunnable(Audioplayer_1588661256_84325f9dd1 activity)
    {
        owner = activity;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
