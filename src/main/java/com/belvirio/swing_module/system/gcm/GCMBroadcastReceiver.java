/*
 * Hands every received push broadcast to GCMIntentService, passing the application context rather
 * than the receiver's short-lived one.
 */
package com.belvirio.swing_module.system.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 푸시 호스트의 RECEIVE 브로드캐스트를 GCMIntentService 로 넘긴다.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        GCMIntentService.runIntentInService(context.getApplicationContext(), intent);
    }
}
