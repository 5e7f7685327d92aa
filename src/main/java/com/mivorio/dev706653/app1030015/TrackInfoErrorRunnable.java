/*
 * Closes dialog 3 on the owner, then shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev706653.app1030015;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements java.lang.Runnable {
	
	final MivorioActivity owner;
	
	TrackInfoErrorRunnable(MivorioActivity owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
