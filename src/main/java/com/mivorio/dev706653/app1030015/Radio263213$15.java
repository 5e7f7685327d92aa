package com.mivorio.dev706653.app1030015;

/**
 * Results are tied to the AudioItem captured at creation, not to whichever item is current when
 * they arrive.
 */
final class Radio263213$15
  implements MetadataFetchTask.ItemCallback
{
  final Radio263213 this$0;
  final AudioItem val$a;

  Radio263213$15(Radio263213 radio, AudioItem item)
  {
    this$0 = radio;
    val$a = item;
  }

  @Override
  public final void showShoutcastInfo(ShoutcastInfo info)
  {
    this$0.showTrackInfo(val$a, info);
  }

  @Override
  public final void onError(String message, int code)
  {
    // only error codes -3 and -1 keep their message
    if ((code != -3) && (code != -1))
    {
      // Any other code leaves the earlier message in place.
      return;
    }
    this$0.lastErrorMessage = message;
  }
}
