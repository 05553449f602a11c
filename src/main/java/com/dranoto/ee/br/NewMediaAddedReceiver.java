/*
 * Broadcast receiver that only logs the action of each intent it receives; it starts no work and
 * keeps no state.
 */
package com.dranoto.ee.br;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NewMediaAddedReceiver extends BroadcastReceiver
{
    private static final String TAG = NewMediaAddedReceiver.class.getSimpleName();
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d(TAG, "::onReceive: intent.getAction: " + intent.getAction());
    }
}
