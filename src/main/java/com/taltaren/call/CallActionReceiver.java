/*
 * Receives call notification actions: a decline whose session extra names the engine's current
 * call hangs that call up, and every other broadcast is ignored.
 */
package com.taltaren.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.taltaren.provider.NetflowEngine;

public final class CallActionReceiver extends BroadcastReceiver {
    public static final String ACTION_ACCEPT="com.taltaren.call.ACTION_ACCEPT";
    public static final String ACTION_DECLINE="com.taltaren.call.ACTION_DECLINE";
    public static final String EXTRA_SESSION="call_session";

    @Override public void onReceive(Context context, Intent intent) {
        // With no engine instance there is no call to act on, so the broadcast is dropped.
        NetflowEngine engine=NetflowEngine.getInstance(); if(engine==null) return;
        if(ACTION_DECLINE.equals(intent.getAction()) && engine.isCurrentCall(intent.getStringExtra(EXTRA_SESSION))) engine.hangupCall();
    }
}
