/*
 * Fills the owner's track info fields for one item and shows the track info dialog. Title and
 * description come from the item; artist, album and year come from the details, or are blank when
 * the details are null. Shoutcast is always blank. The metadata fetch dialog closes first.
 */
package com.mivorio.dev706653.app1030015;

final class TrackInfoCallback implements TrackInfoListener {
	
	final Radio263211 owner;
	final AudioItem item;
	
	TrackInfoCallback(Radio263211 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void showMetadata(TrackDetails details)
	{
		owner.removeDialog(Radio263211.METADATA_FETCH_DIALOG);

		owner.clearTrackInfo();
		
		owner.trackInfoTitle = item.title;
		
		if (details != null)
		{
			owner.trackInfoArtist = details.artist;
			owner.trackInfoAlbum = details.album;
			owner.trackInfoYear = details.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(Radio263211.TRACK_INFO_DIALOG);
	}
}
