/*
 * Represents one self-managed VoIP call in Android Telecom, tied to a session string. Answer,
 * reject, disconnect, silence and audio callbacks reach the NetflowEngine singleton only while
 * that session is still its current call. Mute and route are cached so that a single endpoint or
 * mute change can be resent as a full CallAudioState. The connection service drives its state
 * through the set...State wrappers.
 */
package com.taltaren.call;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.OutcomeReceiver;
import android.telecom.CallAudioState;
import android.telecom.CallEndpoint;
import android.telecom.CallEndpointException;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.TelecomManager;
import android.util.Log;

import com.taltaren.provider.NetflowEngine;

import java.util.ArrayList;
import java.util.List;

public class TaltarenConnection extends Connection {
    public static final int AUDIO_ROUTE_EARPIECE = 0;
    public static final int AUDIO_ROUTE_SPEAKER = 1;
    public static final int AUDIO_ROUTE_BLUETOOTH = 2;
    /**
     * The session this connection belongs to; it is checked against the engine's current call
     * before any callback reaches the engine.
     */
    final String session;
    /**
     * A copy of Telecom's latest endpoint list, used for route lookups; it is empty until the
     * first callback.
     */
    private List<CallEndpoint> endpoints = new ArrayList<>();
    /**
     * The cached route and mute flag, rebuilt into a CallAudioState when only one of them changes.
     */
    private int audioRoute = CallAudioState.ROUTE_EARPIECE;
    private boolean muted;

    public TaltarenConnection(String session) {
        this.session = session;
        setConnectionProperties(PROPERTY_SELF_MANAGED);
        setAudioModeIsVoip(true);
    }

    public void setCallerInfo(String number, String name, Bitmap icon) {
        setAddress(Uri.fromParts(TaltarenConnectionService.URI_SCHEME, number, null),
            TelecomManager.PRESENTATION_ALLOWED);
        setCallerDisplayName(name, TelecomManager.PRESENTATION_ALLOWED);
    }

    private NetflowEngine engine() {
        NetflowEngine e = NetflowEngine.getInstance();
        // Returns null when there is no engine or it has moved on to another session, so callbacks
        // from an old connection are ignored.
        return e != null && e.isCurrentCall(session) ? e : null;
    }

    @Override
    public void onShowIncomingCallUi() {
        TaltarenConnectionService.showIncomingUi(session);
    }

    @Override
    public void onSilence() {
        NetflowEngine e = engine();
        if (e != null) e.stopRingtone();
    }

    @Override
    public void onAnswer() {
        NetflowEngine e = engine();
        if (e != null) e.acceptIncomingCall();
    }

    @Override
    public void onAnswer(int videoState) {
        // The video state is ignored, and answering takes the audio-only path.
        onAnswer();
    }

    @Override
    public void onReject() {
        disconnect(DisconnectCause.REJECTED);
    }

    @Override
    public void onDisconnect() {
        disconnect(DisconnectCause.LOCAL);
    }

    @Override
    public void onAbort() {
        disconnect(DisconnectCause.CANCELED);
    }

    /**
     * Hangs up the engine call only if it still belongs to this session, but always reports the
     * cause and destroys the connection.
     */
    private void disconnect(int cause) {
        NetflowEngine e = engine();
        if (e != null) e.hangupCall();
        setDisconnected(new DisconnectCause(cause));
        destroy();
    }

    @Override
    public void onCallAudioStateChanged(CallAudioState state) {
        muted = state.isMuted();
        audioRoute = state.getRoute();
        NetflowEngine e = engine();
        if (e != null) e.onTelecomAudioState(state);
    }

    @Override
    public void onAvailableCallEndpointsChanged(List<CallEndpoint> availableEndpoints) {
        endpoints = new ArrayList<>(availableEndpoints);
    }

    @Override
    public void onCallEndpointChanged(CallEndpoint endpoint) {
        // CallEndpoint exists only from API 34.
        if (Build.VERSION.SDK_INT < 34) return;
        // Maps endpoint types to legacy routes; earpiece and any unknown type fall back to
        // ROUTE_EARPIECE.
        switch (endpoint.getEndpointType()) {
        case CallEndpoint.TYPE_BLUETOOTH:
            audioRoute = CallAudioState.ROUTE_BLUETOOTH;
            break;
        case CallEndpoint.TYPE_WIRED_HEADSET:
            audioRoute = CallAudioState.ROUTE_WIRED_HEADSET;
            break;
        case CallEndpoint.TYPE_SPEAKER:
            audioRoute = CallAudioState.ROUTE_SPEAKER;
            break;
        default:
            audioRoute = CallAudioState.ROUTE_EARPIECE;
            break;
        }
        deliverAudioState();
    }

    @Override
    public void onMuteStateChanged(boolean muted) {
        this.muted = muted;
        deliverAudioState();
    }

    private void deliverAudioState() {
        NetflowEngine e = engine();
        if (e != null) {
            // The cached route serves both as the current route and as the supported-route mask,
            // since no other routes are tracked.
            e.onTelecomAudioState(new CallAudioState(
                muted, audioRoute, audioRoute));
        }
    }

    public void requestAudioRoute(int route) {
        if (Build.VERSION.SDK_INT >= 34) {
            int requested = route == AUDIO_ROUTE_SPEAKER ? CallEndpoint.TYPE_SPEAKER
                : route == AUDIO_ROUTE_BLUETOOTH ? CallEndpoint.TYPE_BLUETOOTH
                : CallEndpoint.TYPE_EARPIECE;
            CallEndpoint selected = null;
            // The last endpoint of the requested type wins, except that an earpiece request stops
            // at the first wired headset or Bluetooth endpoint; for example, endpoints [earpiece,
            // bluetooth] with an earpiece request select bluetooth.
            for (CallEndpoint endpoint : endpoints) {
                if (endpoint.getEndpointType() == requested) selected = endpoint;
                if (route == AUDIO_ROUTE_EARPIECE && (endpoint.getEndpointType()
                        == CallEndpoint.TYPE_WIRED_HEADSET
                        || endpoint.getEndpointType() == CallEndpoint.TYPE_BLUETOOTH)) {
                    selected = endpoint;
                    break;
                }
            }
            // Nothing is requested when no endpoint matches; a failed switch is only logged, and
            // the cached route is left unchanged.
            if (selected != null) requestCallEndpointChange(selected, Runnable::run,
                new OutcomeReceiver<Void, CallEndpointException>() {
                    @Override
                    public void onResult(Void result) {
                    }

                    @Override
                    public void onError(CallEndpointException error) {
                        Log.w("TaltarenTelecom", "Audio endpoint unavailable", error);
                    }
                });
        } else {
            // Before API 34, earpiece maps to ROUTE_WIRED_OR_EARPIECE, so a wired headset can take
            // the audio.
            setAudioRoute(route == AUDIO_ROUTE_SPEAKER ? CallAudioState.ROUTE_SPEAKER
                : route == AUDIO_ROUTE_BLUETOOTH ? CallAudioState.ROUTE_BLUETOOTH
                : CallAudioState.ROUTE_WIRED_OR_EARPIECE);
        }
    }

    public void setDialingState() {
        setDialing();
    }

    public void setRingingState() {
        setRinging();
    }

    public void setActiveState() {
        setActive();
    }

    public void setDisconnectedState(int cause) {
        // 0 ends the call locally, 3 remotely, anything else as an error.
        int telecomCause = cause == 0 ? DisconnectCause.LOCAL
            : cause == 3 ? DisconnectCause.REMOTE
            : DisconnectCause.ERROR;
        setDisconnected(new DisconnectCause(telecomCause));
        destroy();
    }
}
