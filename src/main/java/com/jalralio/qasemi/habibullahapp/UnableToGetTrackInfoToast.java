/*
 * Removes the owner's dialog 3 and shows a long toast saying track info could not be fetched;
 * owner serves as the toast's Context.
 */
package com.jalralio.qasemi.habibullahapp;

import android.widget.Toast;

final class UnableToGetTrackInfoToast implements Runnable {
    final Audioplayer_1588661711_f7d85ab9f6 owner;

    UnableToGetTrackInfoToast(Audioplayer_1588661711_f7d85ab9f6 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
