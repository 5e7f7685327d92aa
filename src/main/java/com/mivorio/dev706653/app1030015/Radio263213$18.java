package com.mivorio.dev706653.app1030015;

import android.widget.Toast;

final class Radio263213$18
  implements Runnable
{
  final Radio263213 this$0;

  Radio263213$18(Radio263213 radio)
  {
    this$0 = radio;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // A duration of 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
