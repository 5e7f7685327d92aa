package com.mivorio.dev706653.app1030015;

final class Radio263213$17
  implements Runnable
{
  final Radio263213 this$0;
  final AudioItem val$a;

  Radio263213$17(Radio263213 radio, AudioItem item)
  {
    this$0 = radio;
    val$a = item;
  }

  @Override
  public final void run()
  {
    // The same sequence without track details: only title and description are filled, and the
    // other fields are blank.
    this$0.removeDialog(3);
    this$0.clearTrackInfo();
    this$0.prepareTrackInfoDialog();
    this$0.infoTitle = val$a.title;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoYear = "";
    this$0.infoComment = "";
    this$0.infoDescription = val$a.description;
    this$0.refreshTrackInfoViews();
    this$0.infoReady = true;
    this$0.showDialog(2);
  }
}
