package com.mivorio.dev706653.app1030015;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio263212 owner;
    
    TrackInfoErrorRunnable(Radio263212 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run(){
        // Dialog 3 is closed first so the error toast does not appear behind it.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
