package com.mivorio.dev706653.app1030015;

/**
 * Shows the track info dialog from the item alone. It closes the metadata fetch dialog first and
 * blanks every fetched field.
 */
final class ShowTrackInfoRunnable implements java.lang.Runnable {
	
	final Radio263211 owner;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Radio263211 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(Radio263211.METADATA_FETCH_DIALOG);
		owner.clearTrackInfo();
		owner.prepareTrackInfoDialog();
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(Radio263211.TRACK_INFO_DIALOG);		
	}

}
