/*
 * Receiver that accepts every broadcast delivered to it and does nothing with it.
 */
package com.mivorio.dev706653.app1030015;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
