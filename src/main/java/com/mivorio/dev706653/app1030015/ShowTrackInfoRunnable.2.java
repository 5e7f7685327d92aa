package com.mivorio.dev706653.app1030015;

final class ShowTrackInfoRunnable implements Runnable {
    final Radio263212 owner;
    final AudioItem item;
    
    ShowTrackInfoRunnable(Radio263212 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run(){
        owner.removeDialog(3);
        owner.clearTrackInfo();
        // Here the dialog is prepared before the fields are set. Only the item's title and
        // description are shown, and all other fields are blanked.
        owner.prepareTrackInfoDialog();
        owner.infoTrackTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);                
    }
}
