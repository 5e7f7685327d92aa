package com.mivorio.dev706653.app1030015;

final class Radio263213$16
  implements TrackInfoListener
{
  final Radio263213 this$0;
  final AudioItem val$a;

  Radio263213$16(Radio263213 radio, AudioItem item)
  {
    this$0 = radio;
    val$a = item;
  }

  @Override
  public final void showMetadata(TrackDetails details)
  {
    // Dialog 3 goes away before dialog 2 is shown.
    this$0.removeDialog(3);
    this$0.clearTrackInfo();
    this$0.infoTitle = val$a.title;
    // A null details object still opens the info dialog, with artist, album and year set to empty
    // strings rather than null.
    if (details != null)
    {
      this$0.infoArtist = details.artist;
      this$0.infoAlbum = details.album;
      this$0.infoYear = details.year;
    }
    else
    {
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoYear = "";
    }
    this$0.infoComment = "";
    this$0.infoDescription = val$a.description;
    this$0.refreshTrackInfoViews();
    // Set only after every info field has been assigned.
    this$0.infoReady = true;
    this$0.prepareTrackInfoDialog();
    this$0.showDialog(2);
  }
}
