package com.mivorio.dev706653.app1030015;

final class TrackInfoDialogListener implements TrackInfoListener {
    final Radio263212 owner;
    final AudioItem item;
    
    TrackInfoDialogListener(Radio263212 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void showMetadata(TrackDetails trackDetails){
        // The progress dialog is removed before the info dialog is shown, so the two are never
        // open together.
        owner.removeDialog(Radio263212.DIALOG_PROGRESS);
        owner.clearTrackInfo();
        // the title comes from the item rather than from the track details
        owner.infoTrackTitle = item.title;
        // With no track details, artist, album and year are set to empty strings rather than
        // keeping values from the previous track.
        if (trackDetails != null){
                owner.infoArtist = trackDetails.artist;
                owner.infoAlbum = trackDetails.album;
                owner.infoYear = trackDetails.year;
        } else {
                owner.infoArtist = "";
                owner.infoAlbum = "";
                owner.infoYear = "";
        }
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        // The dialog is prepared after the fields and views are updated.
        owner.prepareTrackInfoDialog();
        owner.showDialog(Radio263212.DIALOG_INFO);                
    }
}
