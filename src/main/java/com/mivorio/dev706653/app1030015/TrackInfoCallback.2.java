package com.mivorio.dev706653.app1030015;

final class TrackInfoCallback implements DefaultMetadataFetchTask.ItemCallback {
    final Radio263212 owner;
    final AudioItem item;
    
    TrackInfoCallback(Radio263212 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onInfoReceived(ShoutcastInfo info){
        owner.showTrackInfoAsync(item, info);
    }
    
    @Override
    public final void onError(String html, int httpError){
        // Only error codes -3 and -1 keep the returned html in owner.lastBadHtml. Other errors are
        // dropped.
        if ((httpError == -3) || (httpError == -1)) {
            owner.lastBadHtml = html;
        }
    }
}
