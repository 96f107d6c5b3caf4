/*
 * Static helpers that each make one platform call. Most forward to a method on one of the app's
 * own components (the call connection and its service, the call card, the companion and netflow
 * services, the main and chat activities, the application), and the rest construct a platform
 * object or builder. Nothing is cached, checked or caught here, so each helper acts exactly like
 * the direct call it wraps, exceptions included. Because almost every helper is named m, m$1, m$2
 * or m$3, only the parameter types decide which platform call a call site reaches.
 */
package com.taltaren;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.Person;
import android.app.PictureInPictureParams;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.net.Uri;
import android.os.OutcomeReceiver;
import android.security.keystore.KeyGenParameterSpec;
import android.telecom.CallAudioState;
import android.telecom.CallEndpoint;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;

import com.taltaren.call.TaltarenConnection;
import com.taltaren.call.TaltarenConnectionService;
import com.taltaren.call.CallCardActivity;
import com.taltaren.companion.CompanionForegroundService;
import com.taltaren.messaging.ChatActivity;
import com.taltaren.messaging.MainActivity;
import com.taltaren.provider.NetflowEngine;

import java.util.concurrent.Executor;

public final class SingleApplication$$ExternalSyntheticApiModelOutline0 {
    public static int m(TaltarenConnection taltarenConnection) {
        return taltarenConnection.getState();
    }

    public static int m(MainActivity mainActivity, String str) {
        return mainActivity.checkSelfPermission(str);
    }

    public static NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static Person.Builder m() {
        return new Person.Builder();
    }

    public static PictureInPictureParams.Builder newPictureInPictureParamsBuilder() {
        return new PictureInPictureParams.Builder();
    }

    /**
     * These three overloads differ only in which component's context registers the receiver. Each
     * passes the flags value through unchanged and returns what registerReceiver returns.
     */
    public static Intent m(SingleApplication singleApplication, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return singleApplication.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    public static Intent m(ChatActivity chatActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return chatActivity.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    public static Intent m(NetflowEngine netflowEngine, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return netflowEngine.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    /**
     * The int is the focus gain type handed straight to the builder, and the caller finishes
     * building the request.
     */
    public static AudioFocusRequest.Builder m(int i) {
        return new AudioFocusRequest.Builder(i);
    }

    /**
     * str is the key alias and i the purpose flags of the key to be generated.
     */
    public static KeyGenParameterSpec.Builder m(String str, int i) {
        return new KeyGenParameterSpec.Builder(str, i);
    }

    /**
     * The arguments go in the order muted flag, current route, then the mask of supported routes.
     */
    public static CallAudioState m(boolean z, int i, int i2) {
        return new CallAudioState(z, i, i2);
    }

    public static DisconnectCause newDisconnectCause(int i) {
        return new DisconnectCause(i);
    }

    public static PhoneAccount.Builder m(PhoneAccountHandle phoneAccountHandle, CharSequence charSequence) {
        return new PhoneAccount.Builder(phoneAccountHandle, charSequence);
    }

    /**
     * Pairs the connection service component with an account id string to form the handle that
     * identifies the phone account.
     */
    public static PhoneAccountHandle m(ComponentName componentName, String str) {
        return new PhoneAccountHandle(componentName, str);
    }

    /**
     * The raw Class parameter makes the result an Object, so callers must cast it to the service
     * type.
     */
    public static Object m(CompanionForegroundService companionForegroundService, Class cls) {
        return companionForegroundService.getSystemService(cls);
    }

    public static void noOp() {
    }

    public static void setActive(TaltarenConnection taltarenConnection) {
        taltarenConnection.setActive();
    }

    /**
     * Overloads taking a TaltarenConnection and an int differ only by suffix: m sets the audio
     * route, m$1 sets connection properties and m$2 sets the video state. Swapping one for another
     * compiles without error but reaches a different setter.
     */
    public static void m(TaltarenConnection taltarenConnection, int i) {
        taltarenConnection.setAudioRoute(i);
    }

    /**
     * The int here, and in the caller display name helper, is the presentation setting applied
     * together with the address or name.
     */
    public static void m(TaltarenConnection taltarenConnection, Uri uri, int i) {
        taltarenConnection.setAddress(uri, i);
    }

    /**
     * The result of the endpoint change comes later through outcomeReceiver on the given executor,
     * not as a return value.
     */
    public static void m(TaltarenConnection taltarenConnection, CallEndpoint callEndpoint, Executor executor, OutcomeReceiver outcomeReceiver) {
        taltarenConnection.requestCallEndpointChange(callEndpoint, executor, outcomeReceiver);
    }

    public static void m(TaltarenConnection taltarenConnection, DisconnectCause disconnectCause) {
        taltarenConnection.setDisconnected(disconnectCause);
    }

    public static void m(TaltarenConnection taltarenConnection, String str, int i) {
        taltarenConnection.setCallerDisplayName(str, i);
    }

    public static void m(TaltarenConnection taltarenConnection, boolean z) {
        taltarenConnection.setAudioModeIsVoip(z);
    }

    public static void m(TaltarenConnectionService taltarenConnectionService) {
        taltarenConnectionService.connectionServiceFocusReleased();
    }

    public static void m(CallCardActivity callCardActivity, boolean z) {
        callCardActivity.setShowWhenLocked(z);
    }

    /**
     * Both startForeground helpers pass the notification id, the notification and the foreground
     * service type flags, in that order.
     */
    public static void m(CompanionForegroundService companionForegroundService, int i, Notification notification, int i2) {
        companionForegroundService.startForeground(i, notification, i2);
    }

    public static void m(MainActivity mainActivity, String[] strArr, int i) {
        mainActivity.requestPermissions(strArr, i);
    }

    public static void m(NetflowEngine netflowEngine, int i, Notification notification, int i2) {
        netflowEngine.startForeground(i, notification, i2);
    }

    public static boolean m(CallCardActivity callCardActivity) {
        return callCardActivity.isInPictureInPictureMode();
    }

    /**
     * Returns whether the activity actually entered picture-in-picture with the given parameters.
     */
    public static boolean m(CallCardActivity callCardActivity, PictureInPictureParams pictureInPictureParams) {
        return callCardActivity.enterPictureInPictureMode(pictureInPictureParams);
    }

    public static boolean shouldShowRequestPermissionRationale(MainActivity mainActivity, String str) {
        return mainActivity.shouldShowRequestPermissionRationale(str);
    }

    public static void m$1() {
    }

    /**
     * With only a connection argument, m$1 marks it dialing, m$2 ringing and m$3 destroys it.
     */
    public static void m$1(TaltarenConnection taltarenConnection) {
        taltarenConnection.setDialing();
    }

    public static void m$1(TaltarenConnection taltarenConnection, int i) {
        taltarenConnection.setConnectionProperties(i);
    }

    public static void m$1(CallCardActivity callCardActivity, boolean z) {
        callCardActivity.setTurnScreenOn(z);
    }

    public static void m$2() {
    }

    public static void m$2(TaltarenConnection taltarenConnection) {
        taltarenConnection.setRinging();
    }

    public static void m$2(TaltarenConnection taltarenConnection, int i) {
        taltarenConnection.setVideoState(i);
    }

    public static void m$3() {
    }

    public static void m$3(TaltarenConnection taltarenConnection) {
        taltarenConnection.destroy();
    }

    public static void m$4() {
    }

    public static void m$5() {
    }
}
