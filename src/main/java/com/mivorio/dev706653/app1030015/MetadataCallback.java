/*
 * Forwards Shoutcast info fetched for one audio item to the owning activity's display, and on
 * error codes -3 or -1 stores the returned HTML there.
 */
package com.mivorio.dev706653.app1030015;

final class MetadataCallback implements MetadataFetchTask.ItemCallback {
	
	final Radio263211 owner;
	final AudioItem item;
	
	MetadataCallback(Radio263211 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void showShoutcastInfo(ShoutcastInfo info)
	{
		owner.showTrackInfo(this.item, info);
	}
	
	@Override
	public final void onError(String html, int responseCode)
	{
		switch (responseCode)
		{
		case -3:
		case -1:
			owner.lastBadHtml = html; 
		}
	
	}

}
