/*
 * Bridges NetflowEngine calls into Android Telecom through a self-managed phone account.
 * reportCall registers the account and asks Telecom to add or place the call; Telecom then calls
 * back into createConnection, which builds the single TaltarenConnection and syncs it to the
 * engine state. Static state shared by every path tracks the one reported session, a pending
 * incoming UI callback and an earlier failure, so each callback first checks that its session is
 * still current. endCall resets all of it.
 */
package com.taltaren.call;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;
import android.util.Log;

import com.taltaren.provider.NetflowEngine;

import java.util.Objects;

public class TaltarenConnectionService extends ConnectionService {
    public static final String PHONE_ACCOUNT_ID = "taltaren_voip";
    public static final String URI_SCHEME = "taltaren";
    private static final String TAG = "TaltarenTelecom";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final long INCOMING_UI_TIMEOUT_MS = 5_000;
    /**
     * The one connection Telecom holds for the reported session, or null before creation and after
     * teardown.
     */
    private static volatile TaltarenConnection sActiveConnection;
    /**
     * The session last handed to Telecom; endCall clears it to null, which lets the next
     * reportCall start a new registration.
     */
    private static String sReportedSession;
    /**
     * sRegistrationFailed makes failure handling run once per session and makes later connection
     * requests for that session fail.
     */
    private static boolean sAwaitingIncomingUi, sRegistrationFailed;
    private static Runnable sIncomingUiTimeout;

    public static PhoneAccountHandle getPhoneAccountHandle(Context context) {
        return new PhoneAccountHandle(new ComponentName(context, TaltarenConnectionService.class),
            PHONE_ACCOUNT_ID);
    }

    public static boolean registerPhoneAccount(Context context) {
        if (!DeviceCompatibility.useConnectionService(context)) return false;
        try {
            TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            // Registration is repeated for every new session; any runtime failure from Telecom is
            // logged and reported as false.
            tm.registerPhoneAccount(new PhoneAccount.Builder(getPhoneAccountHandle(context),
                "taltaren")
                .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED
                    | PhoneAccount.CAPABILITY_VIDEO_CALLING)
                .addSupportedUriScheme(URI_SCHEME)
                .build());
            return true;
        } catch (RuntimeException e) {
            Log.e(TAG, "Phone account unavailable", e);
            return false;
        }
    }

    public static TaltarenConnection getActiveConnection() {
        return sActiveConnection;
    }

    public static boolean isAwaitingIncomingUi(String session) {
        // True only between an incoming report and the incoming UI callback, activation, the
        // timeout or a failure.
        return session != null && session.equals(sReportedSession) && sAwaitingIncomingUi;
    }

    public static void reportCall(NetflowEngine engine, String session, int state,
            String number, boolean video) {
        // Sessions the engine no longer considers current are ignored.
        if (session == null || !engine.isCurrentCall(session)) return;
        // Without Telecom support the engine's own call UI is shown instead, whatever the call
        // state.
        if (!DeviceCompatibility.useConnectionService(engine)) {
            engine.showIncomingCallUi();
            return;
        }
        // A different session replaces the previous one, which is ended with code 3 (remote in
        // setDisconnectedState); repeating the same session only resyncs the existing connection.
        if (!session.equals(sReportedSession)) {
            if (sReportedSession != null) endCall(sReportedSession, 3);
            // Ring request, ringing and incoming conversation count as incoming; every other state
            // is placed as an outgoing call.
            boolean incoming = state == NetflowEngine.CALL_STATE_RING_REQ
                || state == NetflowEngine.CALL_STATE_RINGING
                || state == NetflowEngine.CALL_STATE_CONV_IN;
            sReportedSession = session;
            sAwaitingIncomingUi = incoming;
            sRegistrationFailed = false;
            // State is recorded before registering because registrationUnavailable matches on
            // sReportedSession to report this session's failure.
            if (!registerPhoneAccount(engine)) {
                registrationUnavailable(engine, session, incoming, "phone account unavailable");
                return;
            }
            Bundle extras = new Bundle();
            // The session travels in the extras so that createConnection and the failure callbacks
            // can match Telecom's request to this call.
            extras.putString("call_session", session);
            extras.putInt(TelecomManager.EXTRA_START_CALL_WITH_VIDEO_STATE,
                video ? VideoProfile.STATE_BIDIRECTIONAL : VideoProfile.STATE_AUDIO_ONLY);
            TelecomManager tm = (TelecomManager) engine.getSystemService(Context.TELECOM_SERVICE);
            try {
                if (incoming) {
                    // The timeout is armed before addNewIncomingCall, so a callback that never
                    // arrives still leads to a decision.
                    scheduleIncomingUiTimeout(engine, session);
                    tm.addNewIncomingCall(getPhoneAccountHandle(engine), extras);
                } else {
                    Bundle outgoing = new Bundle();
                    outgoing.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE,
                        getPhoneAccountHandle(engine));
                    outgoing.putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, extras);
                    outgoing.putInt(TelecomManager.EXTRA_START_CALL_WITH_VIDEO_STATE,
                        video ? VideoProfile.STATE_BIDIRECTIONAL : VideoProfile.STATE_AUDIO_ONLY);
                    tm.placeCall(Uri.fromParts(URI_SCHEME, number, null), outgoing);
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "Telecom rejected call registration", e);
                registrationUnavailable(engine, session, incoming, "registration exception");
            }
        } else if (sActiveConnection != null) {
            syncConnection(engine, sActiveConnection);
        }
    }

    private static void cancelIncomingUiTimeout() {
        if (sIncomingUiTimeout != null) MAIN.removeCallbacks(sIncomingUiTimeout);
        sIncomingUiTimeout = null;
    }

    private static void scheduleIncomingUiTimeout(NetflowEngine engine, String session) {
        cancelIncomingUiTimeout();
        sIncomingUiTimeout = () -> {
            // Runs after INCOMING_UI_TIMEOUT_MS (5 seconds) and does nothing if the UI callback,
            // activation, a failure or a newer session has already cleared the wait.
            if (!isAwaitingIncomingUi(session) || !engine.isCurrentCall(session)) return;
            TaltarenConnection connection = sActiveConnection;
            if (connection != null && session.equals(connection.session)
                    && connection.getState() == Connection.STATE_RINGING) {
                // The call is already ringing in Telecom; restore the in-app controls
                // instead of failing the call.
                cancelIncomingUiTimeout();
                sAwaitingIncomingUi = false;
                Log.w(TAG, "Incoming UI callback timed out for admitted call; restoring controls");
                engine.showIncomingCallUi();
                return;
            }
            // Otherwise Telecom never admitted the call as ringing, so the incoming registration
            // is treated as failed.
            registrationUnavailable(engine, session, true, "incoming UI callback timed out");
        };
        MAIN.postDelayed(sIncomingUiTimeout, INCOMING_UI_TIMEOUT_MS);
    }

    private static void registrationUnavailable(NetflowEngine engine, String session,
            boolean incoming, String diagnostic) {
        // Failures for a session that has since been replaced or ended are dropped.
        if (session == null || !session.equals(sReportedSession)) return;
        boolean permitted = false;
        try {
            TelecomManager telecom = (TelecomManager) engine.getSystemService(Context.TELECOM_SERVICE);
            if (telecom != null) {
                PhoneAccountHandle account = getPhoneAccountHandle(engine);
                // If Telecom would permit this call direction, the failure counts as
                // unavailability rather than denial; a missing service or an exception counts as
                // denied.
                permitted = incoming ? telecom.isIncomingCallPermitted(account)
                    : telecom.isOutgoingCallPermitted(account);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "Cannot check Telecom call policy", e);
        }
        finishRegistrationFailure(engine, session, !permitted, diagnostic);
    }

    private static void finishRegistrationFailure(NetflowEngine engine, String session,
            boolean denied, String diagnostic) {
        // Runs at most once per reported session; sRegistrationFailed guards it until endCall or a
        // new reportCall clears it.
        if (session == null || !session.equals(sReportedSession) || sRegistrationFailed) return;
        cancelIncomingUiTimeout();
        sAwaitingIncomingUi = false;
        sRegistrationFailed = true;
        TaltarenConnection connection = sActiveConnection;
        // The connection is unpublished before it is disconnected with code 4, which
        // setDisconnectedState maps to an error.
        sActiveConnection = null;
        if (connection != null) disconnectSafely(connection, 4);
        Log.w(TAG, "Call registration ended: " + diagnostic + "; denied=" + denied);
        // The engine is told only while the session is still its current call: a denial goes to
        // onConnectionServiceFailed, otherwise onConnectionServiceUnavailable.
        if (engine.isCurrentCall(session)) {
            if (denied) engine.onConnectionServiceFailed();
            else engine.onConnectionServiceUnavailable();
        }
    }

    private static void disconnectSafely(TaltarenConnection connection, int state) {
        // Exceptions from Telecom are logged and swallowed, so callers continue their cleanup.
        try {
            connection.setDisconnectedState(state);
        } catch (RuntimeException e) {
            Log.e(TAG, "Cannot detach Telecom connection", e);
        }
    }

    private static String sessionFrom(ConnectionRequest request) {
        if (request == null || request.getExtras() == null) return null;
        Bundle outgoing = request.getExtras().getBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS);
        // Prefers the nested outgoing extras bundle and falls back to the top-level extras;
        // returns null when there are no extras.
        return (outgoing != null ? outgoing : request.getExtras())
            .getString("call_session");
    }

    private Connection createConnection(ConnectionRequest request, boolean incoming) {
        NetflowEngine engine = NetflowEngine.getInstance();
        String session = sessionFrom(request);
        // Requests for a stale, unknown or already failed session are refused with CANCELED; if
        // the session is the reported one, the incoming wait is cleared so the timeout cannot fire
        // later.
        if (engine == null || !engine.isCurrentCall(session)
                || !Objects.equals(session, sReportedSession) || sRegistrationFailed) {
            if (session != null && session.equals(sReportedSession)) {
                cancelIncomingUiTimeout();
                sAwaitingIncomingUi = false;
            }
            return Connection.createFailedConnection(new DisconnectCause(DisconnectCause.CANCELED));
        }
        // A connection that still belongs to the current call makes this request a duplicate; one
        // left from an older session is disconnected as remote and replaced.
        if (sActiveConnection != null) {
            if (engine.isCurrentCall(sActiveConnection.session)) {
                Log.w(TAG, "Ignoring duplicate connection request for active call");
                return Connection.createFailedConnection(new DisconnectCause(DisconnectCause.CANCELED));
            }
            disconnectSafely(sActiveConnection, 3);
            sActiveConnection = null;
        }
        TaltarenConnection connection = null;
        try {
            connection = new TaltarenConnection(session);
            // Both the address and the display name come from the engine's current call number.
            connection.setCallerInfo(engine.getCurrentCallNumber(), engine.getCurrentCallNumber(), null);
            connection.setVideoState(engine.isCurrentCallVideo()
                ? VideoProfile.STATE_BIDIRECTIONAL : VideoProfile.STATE_AUDIO_ONLY);
            if (incoming) connection.setRingingState();
            else connection.setDialingState();
            // Publish the connection only after every setup step that can throw has succeeded.
            sActiveConnection = connection;
            final TaltarenConnection ready = connection;
            // Syncing is posted to the main thread, so it runs after Telecom receives the returned
            // connection; a call already in conversation is then activated.
            MAIN.post(() -> syncConnection(engine, ready));
            return connection;
        } catch (RuntimeException e) {
            Log.e(TAG, "Cannot create Telecom connection", e);
            // A connection that failed before publication is disconnected here; a published one is
            // disconnected by the failure path that registrationUnavailable runs.
            if (connection != null && connection != sActiveConnection) {
                disconnectSafely(connection, 4);
            }
            registrationUnavailable(engine, session, incoming, "connection creation exception");
            return Connection.createFailedConnection(new DisconnectCause(DisconnectCause.ERROR));
        }
    }

    private static void syncConnection(NetflowEngine engine, TaltarenConnection connection) {
        // A connection that no longer matches the current call or the published one is
        // disconnected as remote, and unpublished if it was the published one.
        if (!engine.isCurrentCall(connection.session) || connection != sActiveConnection) {
            disconnectSafely(connection, 3);
            if (sActiveConnection == connection) sActiveConnection = null;
            return;
        }
        int state = engine.getCurrentCallState();
        if (state == NetflowEngine.CALL_STATE_CONV_IN
            || state == NetflowEngine.CALL_STATE_CONV_OUT) {
            cancelIncomingUiTimeout();
            sAwaitingIncomingUi = false;
            try {
                connection.setActiveState();
            } catch (RuntimeException e) {
                Log.e(TAG, "Cannot activate Telecom connection", e);
                finishRegistrationFailure(engine, connection.session, true,
                    "activation exception");
            }
        }
    }

    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle account,
            ConnectionRequest request) {
        return createConnection(request, true);
    }

    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle account,
            ConnectionRequest request) {
        return createConnection(request, false);
    }

    @Override
    public void onCreateIncomingConnectionFailed(PhoneAccountHandle account,
            ConnectionRequest request) {
        rejectFailedConnection(request);
    }

    @Override
    public void onCreateOutgoingConnectionFailed(PhoneAccountHandle account,
            ConnectionRequest request) {
        rejectFailedConnection(request);
    }

    private void rejectFailedConnection(ConnectionRequest request) {
        NetflowEngine engine = NetflowEngine.getInstance();
        String session = sessionFrom(request);
        // Telecom refused to create the connection; report it as a denied call.
        if (engine != null) {
            // Without an engine there is no one to notify, so only the Telecom state is ended,
            // with code 4 for an error.
            finishRegistrationFailure(engine, session, true, "Telecom denied call");
        } else if (session != null && session.equals(sReportedSession)) {
            endCall(session, 4);
        }
    }

    /**
     * Called from TaltarenConnection.onShowIncomingCallUi; ends the incoming wait and lets the
     * engine show its ringing UI, unless the session is stale or has already failed.
     */
    static void showIncomingUi(String session) {
        NetflowEngine engine = NetflowEngine.getInstance();
        if (engine != null && engine.isCurrentCall(session)
                && session.equals(sReportedSession)
                && !sRegistrationFailed) {
            cancelIncomingUiTimeout();
            sAwaitingIncomingUi = false;
            engine.showIncomingCallUi();
        }
    }

    public static void endCall(String session, int endReason) {
        // Ignored unless it ends the reported session; state is cleared before disconnecting, so
        // callbacks triggered by the disconnect find no matching session.
        if (session == null || !session.equals(sReportedSession)) return;
        TaltarenConnection connection = sActiveConnection;
        sActiveConnection = null;
        sReportedSession = null;
        sAwaitingIncomingUi = false;
        sRegistrationFailed = false;
        cancelIncomingUiTimeout();
        // endReason goes straight to setDisconnectedState, for example 3 for remote and 4 for an
        // error.
        if (connection != null) disconnectSafely(connection, endReason);
    }

    @Override
    public void onConnectionServiceFocusGained() {
        NetflowEngine engine = NetflowEngine.getInstance();
        if (engine != null && sActiveConnection != null
                && engine.isCurrentCall(sActiveConnection.session)) {
            // Focus changes reach the engine only while the active connection belongs to its
            // current call.
            engine.onTelecomFocusGained();
        }
    }

    @Override
    public void onConnectionServiceFocusLost() {
        NetflowEngine engine = NetflowEngine.getInstance();
        // Losing focus to another call hangs up the current call. connectionServiceFocusReleased
        // exists only from API 28.
        if (engine != null && sActiveConnection != null
                && engine.isCurrentCall(sActiveConnection.session)) {
            engine.hangupCall();
        }
        if (Build.VERSION.SDK_INT >= 28) connectionServiceFocusReleased();
    }
}
