/*
 * Forwards every broadcast it receives to GcmIntentService in this package through
 * startWakefulService, which holds a wake lock until that service releases it.
 */
package com.cyteto.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * GCMのメッセージを受け取り、ウェイクロックを保持したままGcmIntentServiceに渡す。
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
        startWakefulService(context, (intent.setComponent(comp)));
    }
}
