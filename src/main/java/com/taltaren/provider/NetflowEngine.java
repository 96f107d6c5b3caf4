/*
 * Android service that owns a native networking engine and joins it to an account database, a
 * messaging database, a media call engine, Telecom, notifications and a companion-device bridge.
 * Bound clients use the ProviderAPI stub, while native callbacks into the protected methods store
 * messages, apply call transitions and report transport changes. Outgoing messages are queued in
 * the messaging database and drained one at a time by the MsgSender thread, which waits for each
 * native send result. Call fields are shared under mCallStateLock, where a generation counter
 * drops stale transitions and an owner string records who prepared call media. openService or
 * initService must open the databases before messaging works.
 */
package com.taltaren.provider;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.telecom.CallAudioState;
import android.telecom.TelecomManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.taltaren.R;
import com.taltaren.call.TaltarenConnectionService;
import com.taltaren.call.CallActionReceiver;
import com.taltaren.call.CallCardActivity;
import com.taltaren.call.CallForeground;
import com.taltaren.call.MediaCallEngine;
import com.taltaren.call.media.MediaCallManager;
import com.taltaren.companion.CompanionCallBridge;
import com.taltaren.companion.CompanionController;
import com.taltaren.companion.CompanionDataBridge;
import com.taltaren.connector.CallHistory;
import com.taltaren.connector.Chain;
import com.taltaren.connector.Contact;
import com.taltaren.connector.GroupMember;
import com.taltaren.connector.IStateChangeListener;
import com.taltaren.connector.IStateChangeManager;
import com.taltaren.connector.Message;
import com.taltaren.connector.MsgInfo;
import com.taltaren.connector.ProviderAPI;
import com.taltaren.messaging.FileAttachment;
import com.taltaren.messaging.MainActivity;
import com.taltaren.ui.MessageDatabaseImport;
import com.taltaren.utils.CT;
import com.taltaren.utils.EncryptedDatabaseUpgrade;
import com.taltaren.utils.Timer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * run() is the Timer callback armed in onCreate; the Runnable interface exists for that timer and
 * nothing else here.
 */
public class NetflowEngine extends Service implements Runnable
{
    private static final boolean mbDEBUG = true;

    private static final String TAG = "NetflowEngine";
    /**
     * Every message notification joins this group and marks itself as the group summary.
     */
    private static final String NOTIFICATION_GROUP = "taltaren_messages";

    private NotificationManager mNotificationManager;
    /**
     * Partial wake lock driven by AcquireCPU and ReleaseCPU; it stays held while any of the three
     * mCounters flags is set.
     */
    private PowerManager.WakeLock mCpuWL;
    /**
     * Separate partial wake lock held from CaptureCallSession until ReleaseCallSession, so call
     * audio keeps the CPU awake independently of network work.
     */
    private PowerManager.WakeLock mAudioWL;
    /**
     * Fires run() on this service; created and armed in onCreate, released in onDestroy.
     */
    private Timer mTimer;
    /**
     * Account and settings database; null until openService or initService opens it, and reset to
     * null when opening or key install fails, so most API methods test it first.
     */
    private DB mSysDB;
    /**
     * Messaging database, assigned only once fully opened. Its monitor is also where MsgSender
     * waits while the database is closed.
     */
    private com.taltaren.messaging.DB mDataDb;
    private MediaCallEngine mCallEngine;
    private CompanionController mCompanionController;
    /**
     * Companion call bridge; built before the companion controller because the controller's
     * backend calls into it.
     */
    private CompanionCallBridge mCompanionCalls;
    /**
     * The database objects the cached mCompanionData was built on; companionData() compares them
     * by reference and rebuilds the bridge when either changes.
     */
    private DB mCompanionProviderDB;
    private com.taltaren.messaging.DB mCompanionHistoryDB;
    private CompanionDataBridge mCompanionData;
    /**
     * Main-looper handler for Telecom, notification and activity work arriving from native or
     * binder threads.
     */
    private final Handler mCallHandler =
            new Handler(Looper.getMainLooper());
    /**
     * Set first in onDestroy; callbacks and already-posted runnables check it and return early.
     */
    private volatile boolean mDestroying;
    /**
     * Account-database setting holding 1 while an account import is pending; openService reads it
     * back into mMigration.
     */
    private static final String IMPORT_RECEIVING_SETTING =
            "opt_local_import_receiving";
    /**
     * getStatus reports this bit in place of the open bit 4 while an import is pending.
     */
    public static final int STATUS_IMPORT_PENDING = 0x00000200;

    /**
     * The three call fields are written under mCallStateLock and read without it by the getters;
     * volatile makes those unlocked reads see the latest writes.
     */
    private volatile String mCallNumber;
    private volatile String mCallSession;
    private volatile boolean mCallVideo;

    /**
     * One of the CALL_STATE_* codes; 0 and 1 mean no call.
     */
    private volatile int mCallState;

    public boolean hasActiveCall() {
        // CLOSING is 1, so idle and closing both count as no call; RING_REQ (2) and every higher
        // state count as active.
        return mCallState > CALL_STATE_CLOSING;
    }

    public int getCurrentCallState() {
        return mCallState;
    }

    public boolean isCurrentCallVideo() {
        return mCallVideo;
    }

    public String getCurrentCallNumber() {
        return mCallNumber;
    }

    public String getCurrentCallSession() {
        return mCallSession;
    }

    /**
     * True only for a non-null session equal to the current one while a call is active, so
     * runnables posted for an old call can tell it was replaced.
     */
    public boolean isCurrentCall(String callSession) {
        return callSession != null && callSession.equals(mCallSession)
                && hasActiveCall();
    }

    /**
     * The session goes into the data URI because extras are ignored when intents are compared, so
     * distinct URIs keep the PendingIntents of different sessions apart. auto_action is 1 to
     * accept on open and -1 otherwise; "none" fills the URI when there is no session.
     */
    public Intent currentCallIntent(boolean autoAccept) {
        return new Intent(this, CallCardActivity.class)
                .setData(Uri.fromParts("taltaren-call",
                        mCallSession != null ? mCallSession : "none", null))
                .putExtra("video", mCallVideo)
                .putExtra("auto_action", autoAccept ? 1 : -1)
                .putExtra("call_session", mCallSession)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /**
     * Makes the service a call-type foreground service before a phone-side call starts. Returns
     * false when a companion owns the prepared call or another number's call is active; when
     * foreground is already on it only reports whether the video mode matches. Otherwise it mints
     * a session if idle, claims ownership as "phone", promotes outside the lock, then checks that
     * session and owner survived before recording the foreground state. RequestCall depends on
     * this having succeeded with the same video flag.
     */
    public boolean prepareCallMedia(boolean video, String number) {
        if (mDestroying) return false;
        final String preparedSession;
        synchronized (mCallStateLock) {
            if ("browser".equals(mPreparedCallOwner)
                    || (hasActiveCall() && !java.util.Objects.equals(
                            number, mCallNumber))) {
                return false;
            }
            // Already promoted: a second prepare keeps the existing session and succeeds only for
            // the same mode, so a voice prepare followed by a video prepare returns false.
            if (mCallMediaForeground) {
                return video == mCallVideo;
            }
            // During an active call with the same number, such as a ringing call being answered,
            // the existing session, number and video flag are kept.
            if (!hasActiveCall()) {
                mCallSession = java.util.UUID.randomUUID().toString();
                mCallNumber = number;
                mCallVideo = video;
            }
            mPreparedCallOwner = "phone";
            preparedSession = mCallSession;
        }
        try {
            // Promotion calls into the platform, so it runs without mCallStateLock; the session
            // may change meanwhile, hence the check below.
            promoteCallForeground(video, number, false);
            synchronized (mCallStateLock) {
                if (!java.util.Objects.equals(
                        preparedSession, mCallSession)
                        || !"phone".equals(mPreparedCallOwner)) {
                    return false;
                }
                mForegroundCallSession = preparedSession;
                mCallMediaForeground = true;
            }
            // The call now rides on foreground notification 1, so the separate call notification
            // 10 is removed.
            mNotificationManager.cancel(10);
            return true;
        } catch (RuntimeException e) {
            Log.e(TAG, "Cannot enable foreground call capture", e);
            // Ownership is dropped only if it still belongs to this attempt; a newer session or a
            // companion claim is left alone.
            synchronized (mCallStateLock) {
                if (java.util.Objects.equals(preparedSession, mCallSession)
                        && "phone".equals(mPreparedCallOwner)) {
                    mPreparedCallOwner = null;
                }
            }
            return false;
        }
    }

    /**
     * Posts the ongoing-call notification as foreground notification 1, replacing the messaging
     * notification. A Telecom-preauthorized start declares the phone-call foreground type on
     * Android 10 and later; otherwise CallForeground.start performs the start, given the video
     * flag. mCallPromotionLock keeps two promotions from interleaving.
     */
    protected void promoteCallForeground(
            boolean video, String number, boolean telecomPreauthorized) {
        synchronized (mCallPromotionLock) {
            final Notification notification = buildCallStateNotification(
                    video, false,
                    number, getString(video ? R.string.msgVideoCall : R.string.msgVoiceCall));
            if (telecomPreauthorized) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(1,
                            notification,
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
                } else {
                    startForeground(
                            1, notification);
                }
            } else {
                CallForeground.start(this,
                        1, notification,
                        video);
            }
        }
    }

    /**
     * Undoes a phone-side prepare that never became a call: only when no call is active, the
     * session still matches and "phone" owns it. The foreground is released only if it was raised
     * for this session.
     */
    private void abandonPreparedPhoneCall(String callSession) {
        synchronized (mCallStateLock) {
            if (callSession == null || hasActiveCall()
                    || !callSession.equals(mCallSession)
                    || !"phone".equals(mPreparedCallOwner)) {
                return;
            }
            mPreparedCallOwner = null;
            if (callSession.equals(mForegroundCallSession)) {
                releaseCallMediaForeground();
            }
        }
    }

    /**
     * Returns the service to its messaging foreground notification. Ownership is cleared only for
     * a phone prepare of the foreground session that never went active, while the two foreground
     * fields are cleared in every case. A failure to repost is logged so callers on teardown paths
     * carry on.
     */
    public void releaseCallMediaForeground() {
        synchronized (mCallStateLock) {
            if (!hasActiveCall()
                    && Objects.equals(
                    mForegroundCallSession, mCallSession)
                    && "phone".equals(mPreparedCallOwner)) {
                mPreparedCallOwner = null;
            }
        }
        mCallMediaForeground = false;
        mForegroundCallSession = null;
        try {
            int[] serverStateRes = getServerStateRes();
            CallForeground.startMessaging(
                    this, 1,
                    buildSrvNotification(
                            serverStateRes[0], serverStateRes[1]));
        } catch (RuntimeException e) {
            Log.e(TAG, "Cannot restore service notification", e);
        }
    }

    public void onTelecomAudioState(CallAudioState state) {
        // The field is read once into a local because onDestroy can null it between the test and
        // the call.
        final MediaCallEngine engine = mCallEngine;
        if (engine != null) {
            engine.applyTelecomAudioState(state);
        }
    }

    public void onTelecomFocusGained() {
        final MediaCallEngine engine = mCallEngine;
        if (engine != null) {
            engine.useTelecomAudioFocus();
        }
    }

    /**
     * Guards the call state, session and ownership fields.
     */
    private final Object mCallStateLock = new Object();
    /**
     * Held only while building and posting the call foreground notification.
     */
    private final Object mCallPromotionLock = new Object();
    /**
     * True while the service runs as a call-type foreground service; AcceptCall, RequestCall,
     * StartMediaEngine and the companion dial and accept paths require it.
     */
    private volatile boolean mCallMediaForeground;
    /**
     * Session the call foreground was raised for; ending sessions are compared against it to
     * decide whether to drop the foreground.
     */
    private volatile String mForegroundCallSession;
    /**
     * Session prepared by the companion; onStateChange keeps this session id when the native
     * outgoing call starts instead of minting a new one.
     */
    private volatile String mCompanionPreparedSession;
    /**
     * Who prepared the pending call: null, "phone" or "browser". A "browser" claim blocks
     * phone-side prepare, request and accept, and a "phone" claim blocks prepareRemoteCall.
     */
    private String mPreparedCallOwner;
    /**
     * Native call generation; transitions carrying a lower value are dropped as stale.
     */
    private long mNativeCallGeneration;
    /**
     * Whether the latest applied transition of the current generation was an end; after that only
     * a final move to idle is accepted for that generation.
     */
    private boolean mNativeCallEnded;

    /**
     * Period handed to Timer.ArmTimer with this service as the callback; its unit is whatever
     * Timer expects.
     */
    private static final int WAKEUP_TIMER_RECONNECT_PERIOD= 300;

    /**
     * True while the account receives an import: the messaging database stays closed, the native
     * engine holds no auth key and getKey refuses to make new keys.
     */
    private volatile boolean mMigration = false;

    /**
     * Largest delay in milliseconds seen between arming the timer and run() firing;
     * GetSrvConnectivity reports it in seconds.
     */
    private long mMaxTimerFireInterval = 0;
    /**
     * elapsedRealtime deadline for the next error-log upload; starting at 0 makes the first run()
     * upload.
     */
    private long mTimeToStartPutLogs = 0;

     /**
      * User override of the server, loaded from engine_prefs; a null address means the defaults
      * apply.
      */
     private static String mAddress;
     private static int mPort;

    /**
     * Defaults from the settings.xml asset; mDefAddress stays null when the file gives port 0 or
     * cannot be parsed.
     */
    private static String mDefAddress;
    private static int mDefPort;
    /**
     * Certificate bytes from settings.xml, passed to nativeInitialize; an empty array until read.
     */
    private static byte[] mCert = new byte[0];

    /**
     * Set in onCreate and cleared in onDestroy; other components reach the running service through
     * getInstance().
     */
    private static volatile NetflowEngine sInstance;

    /**
     * Indexed with the low two bits of msgSize in onMessageReceived and passed to ReceiveMessage
     * as the stored state; msgSize 5 gives index 1, value 6.
     */
    static int[] vStates = {3, 6, 4, 0};

    /**
     * Native engine handle from nativeInitialize; 0 means none. onDestroy zeroes it before
     * finalizing, and many paths test it before native calls.
     */
    protected long nativeHandle = 0;

    /**
     * Bound to the looper of the thread that constructs the service; used for delayed reconnects,
     * media-engine callbacks and companion observer posts.
     */
    private Handler mHandler = new Handler();
    /**
     * Single worker thread, so key-pair generation and public-info sends run one at a time in
     * submission order, off the caller's thread.
     */
    ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    /**
     * Key tried by ProbeAuthKey, kept so initService can register when the native engine holds no
     * key; cleared after a successful initService.
     */
    byte[] mProbeKey = null;

    public static String getSrvAddress () {
        // An override address takes precedence over the default.
        return mAddress != null ? mAddress : mDefAddress;
    }

    public static int getSrvPort () {
        // The port follows the same source as the address, and 0 becomes 443: no override and a
        // default port of 0 give 443.
        int val = mAddress != null ? mPort : mDefPort;
        return val == 0 ? 443 : val;
    }

    public static NetflowEngine getInstance() {
        return sInstance;
    }

    /**
     * Answers from outside the app UI by opening the call card with auto-accept. The state check
     * is repeated on the main looper because the call may end or be replaced in between; if the
     * activity cannot start, the call notification is shown instead.
     */
    public void acceptIncomingCall() {
        if (mCallState != CALL_STATE_RING_REQ
                && mCallState != CALL_STATE_RINGING) {
            return;
        }
        final String callSession = mCallSession;
        final Intent intent = currentCallIntent(true);
        mCallHandler.post(() -> {
            if (!isCurrentCall(callSession)
                    || (mCallState != CALL_STATE_RING_REQ
                    && mCallState != CALL_STATE_RINGING)) {
                return;
            }
            try {
                startActivity(intent);
            } catch (RuntimeException e) {
                Log.e(TAG, "Cannot open incoming answer controls", e);
                updateCallNotification();
            }
        });
    }

    /** Called by TaltarenConnectionService to reject the incoming call. */
    public void rejectIncomingCall() {
        Log.d(TAG, "rejectIncomingCall from ConnectionService");
        // The handle is snapshotted so a concurrent onDestroy zeroing it cannot slip between the
        // test and the call.
        long handle = nativeHandle;
        if (handle != 0) nativeCancelCall(handle);
    }

    /** Called by TaltarenConnectionService to hang up the current call. */
    public void hangupCall() {
        Log.d(TAG, "hangupCall from ConnectionService");
        long handle = nativeHandle;
        if (handle != 0) nativeCancelCall(handle);
    }

    /** Stops the ringtone for an incoming call. */
    public void stopRingtone() {
        Log.d(TAG, "stopRingtone from ConnectionService");
        final MediaCallEngine engine = mCallEngine;
        if (engine != null) {
            try {
                engine.StopTones();
            } catch (RuntimeException e) {
                Log.e(TAG, "Cannot stop ringtone", e);
            }
        }
    }

    public void onConnectionServiceFailed() {
        Log.w(TAG, "Telecom refused this call");
        hangupCall();
    }

    /**
     * Without Telecom a ringing call gets the in-app ringtone and controls; any other active state
     * only needs the fallback notification.
     */
    public void onConnectionServiceUnavailable() {
        Log.w(TAG, "Telecom unavailable; using in-app call controls");
        if (mCallState != CALL_STATE_RING_REQ
                && mCallState != CALL_STATE_RINGING) {
            updateCallNotification();
            return;
        }
        showIncomingCallUi();
    }

    /**
     * Loads the default server once from settings.xml, then the user override from engine_prefs,
     * which replaces mAddress and mPort on every call. Any exception leaves whatever values were
     * already set.
     */
    public static void DefineConnections (Context ctx) {
         try {
             AssetManager mgr = ctx.getAssets ();

             // The asset is parsed only while no default address is known, so a file giving port 0
             // is read again on every call.
             if (mDefAddress == null && mgr != null) {
                 InputStream xmlStream = mgr.open ("settings.xml");
                 parseConnAddr(xmlStream, true);
             }

             SharedPreferences prefs = ctx.getSharedPreferences("engine_prefs", Context.MODE_PRIVATE);
             if (prefs != null)
             {
                 mAddress = prefs.getString("server_address", null);
                 mPort = prefs.getInt("server_port", 0);
             }

             Log.w (TAG, "taltaren server. Addr:" + getSrvAddress () + ", port:" + String.valueOf (getSrvPort ()));

         } catch (Exception e) {}
    }

    /**
     * Takes the first server element of the document. The address is stored only with a non-zero
     * port; a non-numeric port keeps the previous defaults, but the cert attribute is still read
     * when readCert is set.
     */
    private static void parseConnAddr (InputStream xmlStream, boolean readCert) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance ();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(xmlStream);

            NodeList servers = doc.getDocumentElement().getElementsByTagName("server");
            Element node = (Element) (servers != null ? servers.item(0) : null);

            if (node == null) {
                Log.w(TAG, "server node missing in settings.xml");
                return;
            }

            try {
                mDefPort = Integer.parseInt(node.getAttribute("port"));
                if (mDefPort != 0)
                    mDefAddress = node.getAttribute("address");
            } catch (Exception e) {
            }

            if (readCert) {
                String certstr = node.getAttribute("cert");
                mCert = CT.hexToBytes(certstr);
            }
        } catch (Exception e) {
            Log.w(TAG, "failed to get connection address: " + e.getMessage());
        }
    }

    /**
     * Persists a new own-server override, or clears it when addr is null or empty so the defaults
     * return. commit() writes synchronously before the native engine is pointed at the effective
     * server. The public-info timestamp is advanced and a pending flag set, so
     * onTransportStateChange re-sends public info on the next connect. Returns true.
     */
    public boolean SetMySrvAddressPort (String addr, int port){
        SharedPreferences prefs = getSharedPreferences("engine_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        if (addr != null && addr.length() != 0) {
            editor.putString("server_address", addr);
            editor.putInt("server_port", port);
            editor.commit();
            mAddress = addr;
            mPort = port;
        }
        else {
            editor.remove("server_address");
            editor.remove("server_port");
            editor.commit();
            mAddress = null;
            mPort = 0;
        }

        Log.w (TAG, "new taltaren server. Addr:" + getSrvAddress () + ", port:" + String.valueOf (getSrvPort ()));

        nativeSetNewServer(nativeHandle, getSrvAddress().getBytes(), getSrvPort());
        if (mSysDB != null) {
            mSysDB.advanceMyPublicInfoTimestamp();
            mSysDB.setSettingValue("my_pub_info_pending", "1");
            Log.i(TAG, "Set pub info broadcast pending flag");
        }

        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onCreate() {
        // Order matters: the instance is published first, the server defaults load before
        // nativeInitialize, the foreground notification is posted early, and the stored password
        // is tried only once the native handle exists.
        super.onCreate();
        sInstance = this;
        Log.d(TAG, "Netflow service created");

        DefineConnections(this);

        // Registers the phone account so calls can be reported through Telecom.
        TaltarenConnectionService.registerPhoneAccount(this);

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (mNotificationManager != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            // Channel importance and sound cannot be changed by the app once a channel exists, so
            // versions below 2 delete the three channels and the blocks below recreate them.
            SharedPreferences prefs = getSharedPreferences("notification_prefs", MODE_PRIVATE);
            int currentVersion = prefs.getInt("channel_version", 0);

            if (currentVersion < 2) {
                mNotificationManager.deleteNotificationChannel("taltaren_foreground");
                mNotificationManager.deleteNotificationChannel("taltaren_msg");
                mNotificationManager.deleteNotificationChannel("taltaren_calls");
                Log.i(TAG, "Deleted old notification channels for version upgrade");
            }

            // Low-importance, silent channel used by the persistent service notification and by
            // ongoing calls.
            if (mNotificationManager.getNotificationChannel("taltaren_foreground") == null) {
                NotificationChannel channel = new NotificationChannel(
                        "taltaren_foreground",
                        "Taltaren Service",
                        NotificationManager.IMPORTANCE_LOW
                );
                channel.setDescription("Background service indicator");
                channel.setShowBadge(false);
                channel.enableLights(false);
                channel.enableVibration(false);
                channel.setSound(null, null);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                mNotificationManager.createNotificationChannel(channel);
                Log.i(TAG, "Foreground notification channel created");
            }

            // High-importance channel with lights, vibration and the default notification sound
            // for new messages.
            if (mNotificationManager.getNotificationChannel("taltaren_msg") == null) {
                NotificationChannel channel = new NotificationChannel(
                        "taltaren_msg",
                        "Taltaren Messages",
                        NotificationManager.IMPORTANCE_HIGH
                );
                channel.setDescription("New message notifications");
                channel.enableLights(true);
                channel.enableVibration(true);
                channel.setVibrationPattern(new long[]{0, 250, 250, 250});
                channel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI,
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build());
                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                mNotificationManager.createNotificationChannel(channel);
                Log.i(TAG, "Message notification channel created");
            }

            // Create calls notification channel for incoming call alerts
            if (mNotificationManager.getNotificationChannel("taltaren_calls") == null) {
                NotificationChannel callChannel = new NotificationChannel(
                        "taltaren_calls",
                        "Taltaren Calls",
                        NotificationManager.IMPORTANCE_HIGH
                );
                callChannel.setDescription("Incoming and ongoing call notifications");
                callChannel.setShowBadge(false);
                callChannel.enableLights(true);
                callChannel.enableVibration(false);
                callChannel.setSound(null, null);
                callChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                mNotificationManager.createNotificationChannel(callChannel);
                Log.i(TAG, "Calls notification channel created");
            }

            // The version is written only after recreation, so a crash before this point repeats
            // the cleanup on the next start.
            if (currentVersion < 2) {
                prefs.edit().putInt("channel_version", 2).apply();
                Log.i(TAG, "Notification channel version updated to 2");
            }

            // Drop legacy calling channels on every startup (no-op when already deleted)
            mNotificationManager.deleteNotificationChannel("taltaren_calling_notif");
            mNotificationManager.deleteNotificationChannel("taltaren_calling_notif_nopopup");
        }

        try {            // start foreground notification immediately to avoid ForegroundServiceDidNotStartInTimeException
            // Icon and text reflect the database and connection state through getServerStateRes.
            int[] serverStateRes = getServerStateRes();
            CallForeground.startMessaging(this,
                    1,
                    buildSrvNotification(serverStateRes[0], serverStateRes[1]));
        } catch (Exception e) {
            Log.e(TAG, "onCreate >> startForeground ", e);
        }

        PowerManager mgr = (PowerManager) getSystemService (Context.POWER_SERVICE);

        // Not reference counted: any number of acquire() calls are undone by a single release().
        mCpuWL = mgr.newWakeLock (PowerManager.PARTIAL_WAKE_LOCK, "taltaren:net_engine");
        mCpuWL.setReferenceCounted (false);

        mAudioWL = mgr.newWakeLock (PowerManager.PARTIAL_WAKE_LOCK, "taltaren:audiocall");
        mAudioWL.setReferenceCounted (false);

        // Prepares the migration server; openService or the migration option starts it later.
        mMigrationServer.Init(this);

        // Creates the native engine for the effective server and certificate; the returned handle
        // feeds every later native call.
        nativeHandle = nativeInitialize(getSrvAddress().getBytes(), getSrvPort(), mCert);

        // Auto-open with stored password
        SharedPreferences enginePrefs = getSharedPreferences("engine_prefs", MODE_PRIVATE);
        // open_token holds a password hash saved by initService, openService or SetOption; a hash
        // that no longer opens the database is removed so it is not tried again. An empty token is
        // neither tried nor removed.
        String savedPassword = enginePrefs.getString("open_token", null);
        if (savedPassword != null) {
            try {
                if (savedPassword.length() > 0 && !apiEndpoint.openService(savedPassword, false)) {
                    Log.e(TAG, "Failed to open service with saved password");
                    enginePrefs.edit().remove("open_token").commit();
                }
            } catch (Exception e) {
            }
        }

        mTimer = new Timer (this);
        mTimer.ArmTimer (WAKEUP_TIMER_RECONNECT_PERIOD, this);

        // Both network-change actions lead to a delayed native reconnect in mReceiver.
        IntentFilter wifiFilter = new IntentFilter ();
        wifiFilter.addAction (WifiManager.NETWORK_STATE_CHANGED_ACTION);
        wifiFilter.addAction (ConnectivityManager.CONNECTIVITY_ACTION);

        // From Android 8.0 the receiver is registered with an explicit export flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(mReceiver, wifiFilter,
                    Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mReceiver, wifiFilter);
        }

        // Without the media library every call path finds mCallEngine null and refuses calls.
        if (!MediaCallManager.isMediaCommAvailable()) {
            Log.w(TAG, "Media calls disabled - libmedia_comm.so not available");
            mCallEngine = null;
            // Don't show error to user - they just can't make calls
        } else {
            // Subclass hooks connect the media engine to settings, native call state and
            // observers.
            mCallEngine = new MediaCallEngine(this) {
                @Override
                protected int GetMicrophoneType() {
                    return NetflowEngine.this.mSysDB.getSettingValueInt("opt_local_media_microphone", 0);
                }

                @Override
                protected int GetCallingState() {
                    return NetflowEngine.this.nativeGetCallingState(NetflowEngine.this.nativeHandle);
                    }

                @Override
                protected void onMediaError(int errorCode) {
                    Log.w(TAG, "onMediaError > notify other side to cancel a call");
                    // Posted so the abort runs on mHandler's thread; the handle is checked there
                    // because the service may have been torn down meanwhile.
                    NetflowEngine.this.mHandler.post(() -> {
                        if (!NetflowEngine.this.mDestroying && NetflowEngine.this.nativeHandle != 0) {
                            NetflowEngine.this.nativeAbortCall(NetflowEngine.this.nativeHandle, errorCode);
                        }
                    });
                }

                @Override
                protected void onMediaStateChange(int mediaState) {
                    if (NetflowEngine.this.mDestroying) return;
                    // INITIALIZED adds the audio send stream; WORKING plays the media-change tone
                    // when the sound option (default 1) is positive, notifies observers, then
                    // checks for video.
                    if (mediaState == MediaCallManager.INITIALIZED) {
                        NetflowEngine.this.mHandler.post(() -> NetflowEngine.this.mCallEngine.AddAudioSendStream());
                    } else if (mediaState == MediaCallManager.WORKING) {
                        NetflowEngine.this.mHandler.post(() -> {
                            NetflowEngine.this.mCallEngine.StartMediaChangeTone(
                                    NetflowEngine.this.mSysDB.getSettingValueInt(
                                            "opt_local_call_taltaren_sound", 1) > 0);
                                    NetflowEngine.this.mStateChangeCallbacks.onMediaTransportChanged();
                        });

                        // check controller state. Call may work in video mode
                        int callingState = NetflowEngine.this.nativeGetCallingState(NetflowEngine.this.nativeHandle);
                        // Bit 0x100 of the calling state requests video and bits 9 to 11 are
                        // passed as the source: a state of 0x300 has the bit set and passes (0x300
                        // >> 9) & 7 = 1.
                        if (callingState > 0 && ((callingState & 0x100) != 0)) {
                            // add camera as main video source
                            NetflowEngine.this.mHandler.post(() -> NetflowEngine.this.mCallEngine.AddVideoSendStream(
                                            (callingState >> 9) & 7));
                        }
                    }
                }

            };
        }

        // Runs last, so the companion backends find the engine, handlers and other fields already
        // set.
        initializeCompanion();
    }

    @Override
    public void onDestroy() {
        // Teardown order: stop callbacks, detach companions and Telecom, stop the timer and
        // threads, finalize native, then release media, call resources and wake locks.
        Log.d(TAG, "Netflow service destroying");
        // Set before anything is released so native callbacks and posted runnables stop touching
        // state being torn down.
        mDestroying = true;
        if (mCompanionController != null) {
            mCompanionController.close();
        }
        if (mCompanionCalls != null) {
            mCompanionCalls.close();
        }
        mCompanionController = null;

        // end current connection
        TaltarenConnectionService.endCall (mCallSession, 4);

        sInstance = null;
        // Queued work is dropped now and again at the end, since the steps in between can post
        // more.
        mHandler.removeCallbacksAndMessages(null);
        mCallHandler.removeCallbacksAndMessages(null);

        try {
            unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException exception) {
            // The receiver may already have been detached.
            Log.w(TAG, "Receiver already detached", exception);
        }

        if (mTimer != null) mTimer.release ();
        mTimer = null;

        mMigrationServer.Stop();

        // signalStop sets the flag, wakes every wait and interrupts, so the join below ends; an
        // interrupt of this thread is remembered and restored after the loop.
        mMsgSender.signalStop();

        boolean interrupted = false;
        while (mMsgSender.isAlive()) {
            try {
                mMsgSender.join();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }

        // Zeroed before finalizing so code reading nativeHandle afterwards sees 0 instead of a
        // finalized engine.
        long handle = nativeHandle;
        nativeHandle = 0;
        if (handle != 0)
            nativeFinalize(handle);

        // shutdown() lets already queued tasks finish; they read nativeHandle as 0 by then.
        mExecutor.shutdown();

        StopMediaEngine();

        ReleaseCallSession();

        if (mCallEngine != null) {
            try {
                mCallEngine.Release();
            } catch (RuntimeException e) {
                Log.e(TAG, "Cannot release media engine", e);
            }
            mCallEngine = null;
        }

        // Released directly rather than through ReleaseCPU; as the lock is not reference counted,
        // one release drops it.
        if (mCpuWL != null && mCpuWL.isHeld())
            mCpuWL.release();

        mHandler.removeCallbacksAndMessages(null);
        mCallHandler.removeCallbacksAndMessages(null);

        if (mNotificationManager != null)
            mNotificationManager.cancel(10);

        // Restores the interrupt status swallowed while joining the sender.
        if (interrupted) Thread.currentThread().interrupt();
        super.onDestroy();
        Log.d(TAG, "Netflow service destroyed");

        sendBroadcast(new Intent ("com.taltaren.reload"));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bound client gets the same ProviderAPI stub.
        return apiEndpoint;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after it is killed; the intent's contents are
        // not used.
        return START_STICKY;
    }

    /**
     * Builds the low-priority, ongoing service notification posted as id 1, or returns null
     * without a NotificationManager. Tapping it opens the launcher activity of a fixed package,
     * reusing an existing instance; FLAG_CANCEL_CURRENT replaces the previous PendingIntent.
     */
    private Notification buildSrvNotification(int stateIconRes, int stateTextRes) {
        if (mNotificationManager == null) return null;

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "taltaren_foreground");
        notificationBuilder.setSmallIcon(stateIconRes);
        notificationBuilder.setTicker(getString(stateTextRes));
        notificationBuilder.setContentTitle(getString(stateTextRes));
        notificationBuilder.setBadgeIconType(NotificationCompat.BADGE_ICON_NONE);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
        notificationBuilder.setWhen(0);
        notificationBuilder.setShowWhen(false);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        notificationBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);

        PackageManager pm = getPackageManager();
        Intent intent = null;

        if(pm != null) {
            intent = pm.getLaunchIntentForPackage("com.taltaren.msg");
            if (intent != null)
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            notificationBuilder.setContentText(getString(R.string.msgShowChatClick));
        }

        if (intent != null)
            notificationBuilder.setContentIntent(PendingIntent.getActivity(
                    this, 0,
                    intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        return notificationBuilder.build();
    }

    /**
     * Maps a halved call state to status text: updateCallNotification passes mCallState >> 1, so
     * RING_REQ 2 and RINGING 3 give 1, CALL_REQ 4 and CALLING 5 give 2, WAITING 6 gives 3, CONV_IN
     * 8 and CONV_OUT 9 give 4. Other codes give an empty string.
     */
    private String getStateAsString (int code) {
        String retVal = "";

        if (code == 0) {
            retVal = "";
        } else if (code == 1) {
            retVal = getString(R.string.msgInCallSt);
        } else if (code == 2) {
            retVal = getString(R.string.msgLookingSt);
        } else if (code == 3) {
            retVal = getString(R.string.msgWaitAnswerSt);
        } else if (code == 4) {
            retVal = getString(R.string.msgCallSt);
        }

        return retVal;
    }

    // Builds the incoming/ongoing call notification.
    private Notification buildCallStateNotification(boolean video, boolean isIncoming, String callerNumberOrAddress, String callStateText) {

        // Request codes 10, 11 and 12 keep the tap, decline and accept PendingIntents separate,
        // and FLAG_UPDATE_CURRENT refreshes their extras for the current session.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 10,
                currentCallIntent(false),
                PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);

        // Accept opens CallCardActivity; decline is a broadcast to CallActionReceiver.
        PendingIntent declineIntent = PendingIntent.getBroadcast(
                this, 11,
                new Intent(this,
                        CallActionReceiver.class)
                        .setAction("com.taltaren.call.ACTION_DECLINE")
                        .setData(Uri.fromParts(
                                "taltaren-call",
                                mCallSession != null
                                        ? mCallSession : "none",
                                null))
                        .putExtra("call_session", mCallSession),
                PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
        // Accept carries its own action so it does not match the plain tap intent, which has the
        // same component and data.
        PendingIntent acceptIntent = PendingIntent.getActivity(
                this, 12,
                currentCallIntent(true)
                        .setAction("com.taltaren.call.ACTION_ACCEPT"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Incoming calls alert at maximum priority; ongoing calls alert only once, so state
        // updates stay silent.
        final Notification.Builder builder = new Notification.Builder(this).setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.call_notify)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_CALL)
                .setShowWhen(false)
                .setOnlyAlertOnce(!isIncoming)
                .setPriority(isIncoming
                        ? Notification.PRIORITY_MAX
                        : Notification.PRIORITY_DEFAULT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Incoming calls use the calls channel; ongoing calls share the low-importance service
            // channel.
            builder.setChannelId(isIncoming
                    ? "taltaren_calls"
                    : "taltaren_foreground");
        }
        if (isIncoming) {
            builder.setFullScreenIntent(
                    pendingIntent, true);
        }

        // A database failure only costs the display name; the notification is still built.
        Contact contact;
        try {
            final DB db = mSysDB;
            contact = db != null && callerNumberOrAddress != null ? db.GetNumberContact(callerNumberOrAddress) : null;
        } catch (RuntimeException e) {
            Log.e(TAG, "Cannot read caller display name", e);
            contact = null;
        }

        String body;
        // Incoming calls always show the incoming text; otherwise the supplied state text wins,
        // falling back to voice or video call when empty.
        if (isIncoming)
            body = getString(video ? R.string.msgIncomingVideoCall : R.string.msgIncomingVoiceCall);
        else if (callStateText == null || callStateText.isEmpty())
            body = getString(video ? R.string.msgVideoCall : R.string.msgVoiceCall);
        else
            body = callStateText;

        String dispName;
        Bitmap contactAvatar = null;

        // Name choice: the contact's name with its avatar, else the raw number or address, else
        // the app name when nothing is known.
        if (contact != null && contact.Name != null && !contact.Name.isEmpty()) {
            dispName = contact.Name;
            try {
                contactAvatar = contact.getRoundedAvatar(false);
            } catch (RuntimeException e) {
                Log.w(TAG, "Cannot read caller avatar", e);
            }
        } else if (callerNumberOrAddress == null || callerNumberOrAddress.isEmpty()) {
            dispName = getString(R.string.taltaren);
        } else {
            dispName = callerNumberOrAddress;
        }

        // Android 12 and later use CallStyle with the caller as a Person; earlier versions get a
        // title, plain actions and a large icon with a default avatar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            final Person.Builder callerPerson =
                    new Person.Builder()
                            .setName(dispName);
            if (contactAvatar != null) {
                callerPerson.setIcon(Icon.createWithAdaptiveBitmap(
                                contactAvatar))
                        .build();
            }
            Notification.CallStyle callStyle = isIncoming
                    ? Notification.CallStyle.forIncomingCall(callerPerson.build(), declineIntent, acceptIntent)
                    : Notification.CallStyle.forOngoingCall(callerPerson.build(), declineIntent);
            if (video) {
                callStyle.setIsVideo(true);
            }
            builder.setStyle(callStyle);
            builder.setContentText(body);
        } else {
            builder.setContentTitle(dispName);
            builder.setContentText(body);
            if (isIncoming) {
                builder.addAction(R.drawable.ic_hang_up_dark, getString(R.string.btnReject), declineIntent);
                builder.addAction(R.drawable.ic_call_on_dark, getString(R.string.btnAccept), acceptIntent);
            } else {
                builder.addAction(R.drawable.ic_hang_up_dark, getString(R.string.btnReject), declineIntent);
            }
            builder.setLargeIcon(contactAvatar == null ?
                    BitmapFactory.decodeResource(getResources(), R.drawable.avatar_big)
                    : contactAvatar);
        }

        return builder.build();
    }

    /**
     * Posts the call notification for the current call state unless
     * Telecom is still presenting the incoming call.
     */
    public void updateCallNotification() {
        if (!hasActiveCall()) return;

        // Ringing states count as incoming; while Telecom is still presenting the ring, its
        // connection owns the notification and nothing is posted here.
        final boolean isIncoming = mCallState == CALL_STATE_RING_REQ
                || mCallState == CALL_STATE_RINGING;
        if (isIncoming
                && TaltarenConnectionService.isAwaitingIncomingUi(
                mCallSession)) {
            // The Telecom connection owns this notification during the ring.
            return;
        }
        try {
            final Notification notif =
                    buildCallStateNotification(
                            mCallVideo,
                            isIncoming,
                            mCallNumber,
                            getStateAsString(mCallState >> 1));
            // With call foreground on the notification replaces foreground notification 1,
            // otherwise it uses id 10. Once the call is no longer ringing, a leftover id 10
            // notification is cancelled.
            if (mNotificationManager != null) {
                mNotificationManager.notify(
                        mCallMediaForeground
                                ? 1
                                : 10,
                        notif);
                if (!isIncoming && mCallMediaForeground) {
                    mNotificationManager.cancel(
                            10);
                }
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "Cannot post call notification; state="
                    + mCallState, e);
        }
    }

    protected String getCallMediaState() {
        final MediaCallEngine engine = mCallEngine;
        return engine != null ? engine.getCallMediaStat() : null;
    }

    /**
     * Picks the service icon and text in priority order: no account database file, database not
     * open, connected, disconnected. Index 0 is a drawable id, index 1 a string id.
     */
    private int[] getServerStateRes() {
        int retVal[] = new int[2];
        if (!DB.DB_FILE.exists()) {
            retVal[0] = R.drawable.ic_server_down;
            retVal[1] = R.string.msgNotRegistered;
        } else if (mSysDB == null || !mSysDB.isOpen()) {
            retVal[0] = R.drawable.ic_server_auth;
            retVal[1] = R.string.msgNotAuthorized;
        } else if (nativeIsConnected(nativeHandle)) {
            retVal[0] = R.drawable.ic_server_up;
            retVal[1] = R.string.msgConnectedToServer;
        } else {
            retVal[0] = R.drawable.ic_server_down;
            retVal[1] = R.string.msgNoConnectionToServer;
        }

        return retVal;
    }

    @Override
    public void run() {
        // Timer callback: records how late it fired, lets the native engine run its check, nudges
        // Wi-Fi when disconnected and uploads the error log at most every two hours.
        long fireDelta = 0;
        long armedTime = mTimer.getArmedTime();
        // An armed time of 0 means none is known, and the delay counts as 0.
        if (armedTime > 0) fireDelta = SystemClock.elapsedRealtime() - armedTime;
        if (fireDelta > mMaxTimerFireInterval) mMaxTimerFireInterval = fireDelta;

        nativeExternalCheck(nativeHandle);

        boolean isConn = nativeIsConnected(nativeHandle);
        Log.i (TAG, "Connected state: " + String.valueOf (isConn));

        WifiManager wifi = (WifiManager)getApplicationContext ().getSystemService(Context.WIFI_SERVICE);

        // Only when Wi-Fi is on and the engine reports no connection.
        if (wifi.isWifiEnabled() && !isConn) {
            if (wifi.reassociate())
                Log.i (TAG, "WIFI reasociated");
            else
                Log.e (TAG, "Failed to reasociated WIFI");
        }

        if (SystemClock.elapsedRealtime() > mTimeToStartPutLogs) {
            File[] logFiles = new File[]{CT.getErrorFile()};

            for (File file: logFiles) {
                if (file.exists() && file.isFile() && file.canRead()) {
                    // Only the last 128 KiB is read: a 200 KiB file skips 72 KiB and reads 128
                    // KiB.
                    long MAX_LOG_SIZE = 128 * 1024;
                    long size = file.length();
                    int toRead = size < MAX_LOG_SIZE ? (int) size : (int) MAX_LOG_SIZE;
                    long itemsToSkip = size - toRead;

                    try {
                        byte logData[] = new byte[toRead];
                        FileInputStream is = new FileInputStream(file);
                        if (itemsToSkip > 0)
                            is.skip(itemsToSkip);

                        BufferedInputStream bis = new BufferedInputStream(is);

                        bis.read(logData, 0, toRead);
                        bis.close();

                        // The file is removed after a successful upload, or whenever it was
                        // truncated, so its head is never sent later; a read failure also removes
                        // it.
                        if (nativePutLogs(nativeHandle, logData) || itemsToSkip > 0)
                            CT.removeFile (file.getAbsolutePath());
                    } catch (Exception ie) {
                        CT.removeFile (file.getAbsolutePath());
                    }
                }
            }

            // Next upload in 3600 * 1000 * 2 = 7,200,000 ms, two hours, whether or not anything
            // was sent.
            mTimeToStartPutLogs = SystemClock.elapsedRealtime() + 3600 * 1000 * 2;
        }
    }

    /**
     * Native callback for transport changes. On connect it flushes pending public-info sends; each
     * call records up and down events in a 512-slot ring and refreshes the service notification.
     */
    protected void onTransportStateChange (int connected, int latency) {

        if (connected > 0 && mSysDB != null
                && mSysDB.getSettingValueInt(
                "my_pub_info_pending", 0) > 0) {
            Log.i (TAG, "Connected send pending my pub infos");
            // The flag is cleared before sending, so a SetMySrvAddressPort during this pass can
            // set it again for the next connect.
            mSysDB.setSettingValue("my_pub_info_pending", null);

            // Runs on the executor: walks public-info numbers by ascending id starting after 0,
            // sending each an empty message, until GetNextPubInfoNumber returns null.
            mExecutor.execute(() -> {
                for (int lastID = 0; ; ) {
                    DB.IDNUm um = mSysDB.GetNextPubInfoNumber(lastID);
                    if (um == null)
                        break;

                    lastID = um.id;
                    Log.i(TAG, "Sending my pub info to " + um.Number);
                    nativeSendMessage(nativeHandle, um.Number, null, 0, 0, 0, null);
                }
            });
        }

        // Up entries hold the connect time, down entries the negative latency.
        long transportTime = System.currentTimeMillis ();

        synchronized (mUpDownTimes) {
            // Most recent entry, or 0 when the ring is empty (start equals end); the index wraps
            // with & 0x1FF, so end 0 reads slot 511.
            long lastTransportTime = mNetUpDownSIndex != mNetUpDownEIndex ? mUpDownTimes[(mNetUpDownEIndex - 1) & 0x1FF] : 0;

            // Repeats are collapsed: a connect after a connect entry (positive) is dropped, and a
            // down event after a down entry (negative) is dropped. A down event with latency 0
            // stores nothing, since its value would be 0.
            if (connected > 0) {
                if (lastTransportTime > 0)
                    transportTime = 0;
            } else {
                if (lastTransportTime >= 0)
                    transportTime = -latency * 1000L;
                else
                    transportTime = 0;
            }

            if (transportTime != 0) {
                mUpDownTimes[mNetUpDownEIndex] = transportTime;
                // When end catches up with start the oldest entry is discarded, so the ring holds
                // at most 511 entries.
                mNetUpDownEIndex = (mNetUpDownEIndex + 1) & 0x1FF;
                if (mNetUpDownEIndex == mNetUpDownSIndex)
                    mNetUpDownSIndex = (mNetUpDownSIndex + 1) & 0x1FF;
            }
        }

        // On Android 13 and later the status is not reposted when foreground notification 1 is no
        // longer among the active notifications.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            boolean foregroundShown = false;
            for (StatusBarNotification active : mNotificationManager.getActiveNotifications()) {
                if (active.getId() == 1) {
                    foregroundShown = true;
                    break;
                }
            }

            if (!foregroundShown) {
                return;
            }
        }

        // During call foreground, id 1 shows the call, so the server status is not written over
        // it.
        if (!mCallMediaForeground) {
            Notification notif = connected > 0 ?
                    buildSrvNotification(R.drawable.ic_server_up, R.string.msgConnectedToServer)
                    : buildSrvNotification(R.drawable.ic_server_down, R.string.msgNoConnectionToServer);

            mNotificationManager.notify(1, notif);
        }
    }

    /**
     * Marks user index (0 to 2) as needing the CPU and acquires the wake lock; acquiring again
     * while held is harmless because it is not reference counted. A repeat for the same index is
     * only logged.
     */
    protected void AcquireCPU (int index) {
        synchronized (mCounters) {
            if (mCounters[index])
                Log.e(TAG, "ACPU recursion on " + index);

            mCounters[index] = true;
            if (mCounters[0] || mCounters[1] || mCounters[2])
                mCpuWL.acquire();
        }
    }

    /**
     * Clears the user's flag and releases the wake lock only when none of the three flags remain
     * set.
     */
    protected void ReleaseCPU (int index) {
        synchronized (mCounters) {
            mCounters[index] = false;
            if (!mCounters[0] && !mCounters[1] && !mCounters[2])
                mCpuWL.release();
        }
    }

    /**
     * Messaging database variant that signs with this account's auth key and verifies signatures
     * through the native engine, using the account database when it exists.
     */
    class DataDB extends com.taltaren.messaging.DB
    {
        DataDB (Context context) {
            super(context);
        }

        @Override
        protected int getPubInfoTS(String Number) {
            // 0 when there is no account database.
            return NetflowEngine.this.mSysDB == null ? 0 : NetflowEngine.this.mSysDB.GetPubInfoTS (Number);
        }

        @Override
        protected byte[] SignDataByMyAuthKey(byte[] data, int offset, int size) {
            // Null means no signature: no account database, an unreadable key, or a key that is
            // not 32 bytes.
            if (NetflowEngine.this.mSysDB == null)
                return null;

            byte[] keyBytes = null;
            try {
                keyBytes = CT.hexToBytes(NetflowEngine.this.mSysDB.getSettingValue("auth_private_key"));
            } catch (Exception e) {}

            return keyBytes != null && keyBytes.length == 32
                    ? nativeSignDataByAuthKey(data, offset, size, keyBytes)
                    : null;
        }

        @Override
        protected boolean CheckSignatureByNumber(
                String number, byte[] data, int dataOffset, int dataSize,
                byte[] signature, int signatureOffset, int signatureSize) {
            return nativeCheckSignatureByNumber(NetflowEngine.this.nativeHandle, number, data, dataOffset, dataSize,
                    signature, signatureOffset, signatureSize);
        }
    }

    /**
     * Created with the service but started only by startMessageSender; a Thread starts once, so
     * later start attempts throw and are logged there.
     */
    MsgSender mMsgSender = new MsgSender ();

    /**
     * Background loop that drains the send queue one message at a time: waits for the messaging
     * database to open, takes the next message, sends it, then waits up to 20 s for the native
     * response before moving on.
     */
    class MsgSender extends Thread
    {
        volatile boolean mbStopEvent = false;

        /**
         * The flag, the notify and the interrupt together end any wait and stop the loop.
         */
        public void signalStop () {
            synchronized (this) {
                mbStopEvent = true;
                notifyAll ();
            }
            interrupt();
        }

        /**
         * Wakes the loop from its post-send wait when the native result for a message arrives.
         */
        public synchronized void NotifyMsgResp() {
            notifyAll ();
        }

        /**
         * Wakes the loop when new work was queued; this and NotifyMsgResp both take the sender's
         * monitor.
         */
        public synchronized void forceSend () {
            notifyAll ();
        }

        @Override
        public void run () {
            while (!mbStopEvent) {
                // Waits on the database's own monitor, up to 5 s at a time, until it opens; the
                // companion bridge's wakeSender notifies this monitor.
                synchronized (mDataDb) {
                    if (!mDataDb.isOpen()) {
                        try {
                            mDataDb.wait (5000);
                        } catch (Exception e) {
                        }
                        continue;
                    }
                }

                com.taltaren.messaging.DB.SendMessage msg = null;

                // Query and wait share the monitor, so a forceSend issued after an empty query
                // still wakes this wait rather than being lost before it starts.
                synchronized (this) {
                    msg = mDataDb.getMessageToSend ();

                    if (msg == null) {
                        try {
                            wait (20000);
                        } catch (Exception e) {
                        }
                        continue;
                    }
                }

                String gXML = null;

                // Group messages carry a small XML element with the group id and, when present,
                // the hex sync hash; onMessageReceived reads the same gid and ghash attributes.
                if (msg.ToGroup != null && msg.ToGroup.length () > 0) {
                    gXML = "<cb";

                    gXML += " gid=\"" + msg.ToGroup + "\"";

                    if (msg.GroupSyncHash != null)
                        gXML += " ghash=\"" + CT.bytesToHex(msg.GroupSyncHash) + "\"";

                    gXML += " />";
                }

                int result = -1;
                // The answer's NotifyMsgResp waits for this lock, so it can't come before the wait.
                synchronized (this) {
                    try {
                        result = sendQueuedMessage (msg, gXML);
                    } catch (Exception e) {}

                    try {
                        // Results of -1 or higher, including an exception that leaves -1, wait up
                        // to 20 s for the response callback before the next pass.
                        if (result >= -1)
                            wait (20000);
                    }catch (Exception e) {}
                }

                // Results below -1 are final: they are stored as failures at once and observers
                // refreshed, as with sendQueuedMessage's -8 for a rejected file.
                if (result < -1) {
                    mDataDb.setSendMessageResult (msg.ToNumber, msg.ID, true, result);
                    callOnMessagesChange (false);
                }
            }
        }
    }

    /**
     * Schedules a native reconnect after network changes; one change can deliver both actions and
     * so cause two reconnects.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver () {
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction ();

            if (action.equals (WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                WifiInfo winfo = intent.getParcelableExtra (WifiManager.EXTRA_WIFI_INFO);
                NetworkInfo ninfo = intent.getParcelableExtra (WifiManager.EXTRA_NETWORK_INFO);

                // Only a connected network info with a non-negative Wi-Fi network id triggers the
                // 5 s reconnect.
                if (ninfo != null && ninfo.isConnected () && winfo != null && winfo.getNetworkId () >= 0) {
                    mHandler.postDelayed(new Runnable () {
                        public void run ()  {
                            nativeForceReconnect(nativeHandle);
                        }
                    }, 5000);
                }
            }

            if (action.equals (ConnectivityManager.CONNECTIVITY_ACTION)) {
                // Any connectivity change triggers a reconnect after 3 s; nativeHandle is read
                // when the runnable runs, not when posted.
                mHandler.postDelayed(new Runnable () {
                    public void run ()    {
                        nativeForceReconnect(nativeHandle);
                    }
                }, 3000);
            }
        }
    };

    /*
     * Provider API implementation
     */
    private final ProviderAPI.Stub  apiEndpoint = new ProviderAPI.Stub()
    {
        // Bit mask: 1 account file exists, 2 connected, 4 database open (0x200 instead while
        // importing), 16 subscription over, 32 lock PIN, 64 panic PIN, 128 key pair, 256 network
        // available. An open, connected account with a key pair on a live network returns
        // 1|2|4|128|256 = 391. Exceptions return -1.
        public synchronized int getStatus() {
            try {
                // Gives a finished import the chance to complete before reporting.
                recoverPublishedImport ();
                int retVal = 0;
                if (DB.DB_FILE.exists()) retVal |= 1;

                if (nativeIsConnected(nativeHandle)) {
                    retVal |= 2;
                }

                if (mSysDB != null && mSysDB.isOpen()) {
                    retVal |= mMigration ? STATUS_IMPORT_PENDING : 4;

                    long subEnd = mSysDB.getSubscrEnd ();

                    // subEnd is in seconds: negative means ended, 0 means no end, and a positive
                    // time at or before now also counts as ended.
                    if (subEnd < 0 || (subEnd > 0 && subEnd * 1000 <= System.currentTimeMillis()))
                        retVal |= 16;

                    if (mSysDB.isLockPinDefined ()) {
                        retVal |= 32;
                        if (mSysDB.isPanicPinDefined ())
                            retVal |= 64;
                    }

                    if (mSysDB.hasKeyPair ()) {
                        retVal |= 128;
                    }
                }

                if (CT.isNetworkAvailable(NetflowEngine.this)) {
                    retVal |= (1 << 8);
                }

                return retVal;
            } catch (Exception e) {
                Log.e(TAG, "getStatus > failed to from status", e);
                return -1;
            }
        }

        // Valid only before registration: with an account database present it refuses and returns
        // 0. Otherwise the key is cached for initService and the native result returned.
        public int ProbeAuthKey (byte[] key) {
            if (DB.DB_FILE.exists()) {
                Log.e(
                        TAG,
                        "Database file is already exist, cannot do probe key");
                return 0;
            }

            mProbeKey = key;
            return nativeTryAuthKey(nativeHandle, key);
        }

        // While importing the key comes from the database; otherwise from the native engine,
        // falling back to the database when the engine has none. Null when neither source has it.
        public byte[] getAuthKey () {
            byte[] retVal = null;

            if (mMigration && mSysDB != null && mSysDB.isOpen()) {
                return CT.hexToBytes(
                        mSysDB.getSettingValue("auth_private_key"));
            }

            String keyString = nativeGetAuthKeyAsHex(nativeHandle);
            if (keyString == null) {
                if (mSysDB != null && mSysDB.isOpen())
                    retVal = CT.hexToBytes(
                            mSysDB.getSettingValue("auth_private_key"));
            } else
                retVal = CT.hexToBytes(keyString);

            return retVal;
        }

        /** Registers a state-change listener. */
        public boolean addStateListener(IStateChangeListener listener) {
            mStateChangeCallbacks.register(listener);
            return true;
        }

        /** Removes a previously registered state-change listener. */
        public boolean delStateListener(IStateChangeListener listener) {
            mStateChangeCallbacks.unregister(listener);
            return true;
        }

        // Creates a new account: refuses while any file of either database exists, takes the auth
        // key from the engine or installs the cached probe key, requires the engine to know this
        // account's number, and writes key, password hash and number into a new account database.
        // Flag bit 2 starts import mode, bit 1 remembers the password.
        public synchronized boolean initService (String passwordHash, int flags) {
            // Never overwrite existing account or message data.
            if (EncryptedDatabaseUpgrade.hasExistingFiles(DB.DB_FILE)
                    || EncryptedDatabaseUpgrade.hasExistingFiles(
                    com.taltaren.messaging.DB.DB_FILE)) {
                Log.e(TAG, "Existing account or message database must be preserved");
                return false;
            }

            String keyString = nativeGetAuthKeyAsHex(nativeHandle);
            // probed means the engine had no key of its own and the ProbeAuthKey cache must supply
            // it.
            boolean probed = keyString == null || keyString.length() <= 0;

            if (probed) {
                if (mProbeKey == null) {
                    Log.e(TAG, "Failed to get auth key");
                    return false;
                }

                Log.i(TAG, "Using cached probe key to process offline registration");
                nativeSetAuthKey(nativeHandle, mProbeKey);
                keyString = nativeGetAuthKeyAsHex(nativeHandle);

                if (keyString == null || keyString.length() <= 0) {
                    Log.e(TAG, "Probe auth key is invalid");
                    return false;
                }
            }

            String number = nativeGetMyNumber(nativeHandle);

            if (number == null || number.length() <= 0) {
                Log.e(TAG, "Failed to get my number");
                return false;
            }

            // Import mode keeps the messaging database unopened until the import finishes.
            mMigration = (flags & 2) > 0;
            try {
                mSysDB = createSystemDatabase();
                if (!mSysDB.open (passwordHash, NetflowEngine.this))
                    return false;

                if (mMigration)
                    mSysDB.setSettingValue(
                            IMPORT_RECEIVING_SETTING, "1");
                mSysDB.setSettingValue ("auth_private_key", keyString);
                mSysDB.setSettingValue ("passwd_hash", passwordHash);
                mSysDB.setSettingValue ("my_uuid", number);

                Log.i (TAG, "Created database");
            } catch (Exception e) {
                e.printStackTrace ();
                Log.e (TAG, "initService > Failed to create DB");
                mSysDB = null;
                return false;
            }

            try {
                // A probed key is already installed, and in import mode the engine's key is
                // cleared below.
                if (!probed && !mMigration)
                    nativeSetAuthKey(nativeHandle, CT.hexToBytes(keyString));
            } catch (Exception e) {}

            mProbeKey = null;
            Log.i (TAG, "initService > DB created and opened.");

            if ((flags & 1) > 0) {
                SharedPreferences.Editor prefsEdit = getSharedPreferences ("engine_prefs", MODE_PRIVATE).edit ();
                prefsEdit.putString ("open_token", passwordHash);
                prefsEdit.commit ();
            }

            // In import mode the engine holds no key; otherwise message processing starts.
            if (mMigration)
                nativeSetAuthKey(nativeHandle, null);
            else
                nativeEnableProcessing(nativeHandle);

            if (!mMigration) {
                // A fresh random messaging key is made here and stored under KEY_messenger.
                String messengerKey = getKey("messenger");
                try {
                    if (EncryptedDatabaseUpgrade.hasExistingFiles(
                            com.taltaren.messaging.DB.DB_FILE)) {
                        throw new IllegalStateException(
                                "Existing messaging database must be preserved");
                    }
                    mDataDb = new DataDB(NetflowEngine.this);
                    mDataDb.open(messengerKey);
                    mDataDb.setSettingValue("my_uuid", number);
                    startMessageSender();
                } catch (Exception e) {
                    Log.e(TAG, e.toString ());
                    mDataDb = null;
                    mSysDB.close ();
                    mSysDB = null;
                    return false;
                }
            }

            // An import brings the account's key pair; finishMigration makes one if it did not.
            if (!mMigration && !mSysDB.hasKeyPair ()) {
                mExecutor.execute(() -> nativeGenerateKeyPair(nativeHandle));
            }

            return true;
        }

        // Accepted only during an import, with the account database open and before any messaging
        // database file exists.
        public boolean applyMigrationMetadata(byte[] encrypted) {
            return mMigration && mSysDB != null && mSysDB.isOpen()
                    && !EncryptedDatabaseUpgrade
                    .hasExistingFiles(
                            com.taltaren.messaging
                                    .DB.DB_FILE)
                    && mSysDB.applyMigrationMetadata(encrypted);
        }

        // False when the hash is null, the database is closed or no hash is stored.
        public boolean checkAccess (String passwordHash) {
            boolean retVal = false;

            if (passwordHash != null) {
                if (mSysDB != null && mSysDB.isOpen ()) {
                    String prevPassHash = mSysDB.getSettingValue ("passwd_hash");

                    if (prevPassHash == null)
                        return retVal;
                    retVal = prevPassHash.equals(passwordHash);
                }
            }

            return retVal;
        }

        // Loads the 32-byte auth key into the engine. An unusable key closes the account database
        // and sets mSysDB to null, so callers treat false as closed.
        private boolean InstallKeyFromDB () {
            byte[] keyBytes = null;
            try {
                keyBytes = CT.hexToBytes(
                        mSysDB.getSettingValue("auth_private_key"));
            } catch (Exception e) {}

            if (keyBytes == null || keyBytes.length != 32) {
                // The stored key is unusable: close the DB and keep its files.
                mSysDB.close();
                mSysDB = null;
                Log.e(TAG, "Invalid auth key; existing database preserved");
                return false;
            } else {
                nativeSetAuthKey(nativeHandle, keyBytes);
            }
            return true;
        }

        // Opens an existing account with a password hash. In import mode only the account database
        // is opened. Otherwise the messaging database must open, then either the migration server
        // starts or the auth key is installed; key-pair generation and the sender follow.
        public synchronized boolean openService (String passwordHash, boolean remember) {
            if (!DB.DB_FILE.exists()) {
                Log.e (TAG, "Database does not exist");
                return false;
            }

            // Already open: it runs import recovery and reports success.
            if (mSysDB != null && mSysDB.isOpen()) {
                recoverPublishedImport ();
                return true;
            }

            mSysDB = createSystemDatabase();
            if (!mSysDB.open (passwordHash, NetflowEngine.this)) {
                Log.e (TAG, "invalid password");
                mSysDB = null;
                return false;
            }

            // Import mode is restored from the persisted setting, so an interrupted import resumes
            // after a restart.
            mMigration = mSysDB.getSettingValueInt(IMPORT_RECEIVING_SETTING, 0) == 1;
            if (mMigration) {
                recoverPublishedImport ();
                rememberOpenPassword (passwordHash, remember);
                return true;
            }

            if (!openDataDB ()) {
                if (mMigration)
                    return true;
                mSysDB.close ();
                mSysDB = null;
                return false;
            }

            boolean migrationServer = false;
            try {
                // A missing or non-numeric option counts as off.
                migrationServer = Integer.parseInt(mSysDB.getSettingValue ("opt_local_migration")) > 0;
            } catch (Exception e) {
            }

            if (migrationServer) {
                // A migration-server start failure is only logged; the account stays open without
                // the engine key.
                if (!mMigrationServer.Start (mSysDB, mDataDb)) {
                    Log.e (TAG, "Failed to start migration server");
                }
            } else if (!InstallKeyFromDB ()) {
                mDataDb.close ();
                mDataDb = null;
                return false;
            }

            rememberOpenPassword (passwordHash, remember);

            if (!mSysDB.hasKeyPair ()) {
                mExecutor.execute(() -> nativeGenerateKeyPair(nativeHandle));
            }

            startMessageSender();

            return true;
        }

        private void recoverPublishedImport () {
            // Completes an import whose database file was already published.
            if (!mMigration || mSysDB == null || !mSysDB.isOpen ()) {
                return;
            }
            // whenInactive receives the messaging database file and a callback; the callback
            // finishes the import only if the file exists. Failures keep the import pending for
            // the next getStatus or openService.
            try {
                MessageDatabaseImport.whenInactive(
                        com.taltaren.messaging.DB
                                .DB_FILE,
                        () -> {
                            if (com.taltaren.messaging.DB
                                    .DB_FILE.isFile()) {
                                finishMigration(false);
                            }
                        });
            } catch (Exception e) {
                Log.e(TAG,
                        "Import recovery remains pending: "
                                + e.getClass().getSimpleName());
            }
        }

        // Ends import mode and opens messaging. With requireImport false it waits for the imported
        // file; with true it proceeds anyway, so openDataDB may create a new database. mMigration
        // is cleared first because openDataDB refuses to create files while it is set, and it is
        // restored if opening or clearing the setting fails.
        private void finishMigration (boolean requireImport) {
            final boolean wasMigrating = mMigration;
            if (wasMigrating && !requireImport
                    && !com.taltaren.messaging.DB
                    .DB_FILE.isFile()) {
                return;
            }
            mMigration = false;
            if (mDataDb == null && !openDataDB()) {
                mMigration = wasMigrating;
                return;
            }
            try {
                if (wasMigrating) {
                    mSysDB.setSettingValue(
                            IMPORT_RECEIVING_SETTING, null);
                }
            } catch (RuntimeException e) {
                mMigration = wasMigrating;
                throw e;
            }
            // Out of import mode, the account's key goes back into the engine; a failure leaves
            // the account database closed.
            if (wasMigrating && !InstallKeyFromDB()) return;
            if (wasMigrating && !mSysDB.hasKeyPair()) {
                mExecutor.execute(() -> nativeGenerateKeyPair(nativeHandle));
            }
            startMessageSender();
        }

        private void rememberOpenPassword (String passwordHash, boolean remember) {
            if (!remember) return;
            SharedPreferences.Editor prefsEdit = getSharedPreferences("engine_prefs", MODE_PRIVATE).edit();
            prefsEdit.putString("open_token", passwordHash);
            prefsEdit.commit();
        }

        // Opens the messaging database without replacing existing history: it refuses during an
        // import with no file, when sidecar files exist without the main file, and when the key is
        // missing but the file exists. The account's my_uuid is required and copied into the
        // messaging database when they differ. mDataDb is set only after a successful open.
        private boolean openDataDB () {
            if (mMigration
                    && !com.taltaren.messaging
                    .DB.DB_FILE.exists()) {
                Log.i(TAG,
                        "History import is pending; "
                                + "refusing to create an empty database");
                return false;
            }
            // Leftover sidecar files without the main file mean existing
            // history; never create a replacement database over them.
            if (!com.taltaren.messaging
                    .DB.DB_FILE.exists()
                    && EncryptedDatabaseUpgrade
                    .hasExistingFiles(
                            com.taltaren.messaging
                                    .DB.DB_FILE)) {
                Log.e(TAG,
                        "Orphan database sidecars retained; "
                                + "refusing to create replacement history");
                return false;
            }

            String messengerKey = mSysDB.getSettingValue("KEY_messenger");
            if (messengerKey == null || messengerKey.length() == 0) {
                if (com.taltaren.messaging.DB.DB_FILE.exists()) {
                    Log.e(TAG, "Messaging key missing; existing history preserved");
                    return false;
                }
                // No file yet: getKey creates and stores a key, or returns null during an import.
                messengerKey = getKey("messenger");
            }
            final String settingsNumber =
                    mSysDB.getSettingValue("my_uuid");
            if (messengerKey == null || messengerKey.length() == 0
                    || settingsNumber == null || settingsNumber.length() == 0) {
                Log.e(TAG, "Account metadata incomplete; history was not opened");
                return false;
            }
            DataDB candidate = new DataDB(NetflowEngine.this);
            try {
                if (!candidate.open(messengerKey)) {
                    candidate.close();
                    return false;
                }
                String dbNumber = candidate.getSettingValue("my_uuid");
                if (!settingsNumber.equals(dbNumber)) {
                    candidate.setSettingValue("my_uuid", settingsNumber);
                }
            } catch (Exception e) {
                candidate.close();
                Log.e(TAG,
                        "Failed to open messaging database; "
                                + "existing files preserved", e);
                return false;
            }
            mDataDb = candidate;
            return true;
        }

        // Thread.start() works once; later calls throw IllegalThreadStateException, logged here,
        // so reopening does not start a second sender.
        private void startMessageSender() {
            try {
                mMsgSender.start();
            } catch (Exception e) {
                Log.e(TAG, "Failed to start sender thread", e);
            }
        }

        // Type 0 stores the lock PIN and 1 the destroy PIN; any other type or a closed database
        // returns false.
        public boolean setPinCode (String pin, int pinType) {
            if (mSysDB != null && mSysDB.isOpen ()) {
                if (pinType == 0) {
                    mSysDB.setSettingValue("pin_lock", pin);
                    return true;
                } else if (pinType == 1) {
                    mSysDB.setSettingValue("pin_destroy", pin);
                    return true;
                }
            }

            return false;
        }

        public String getMyID() {
            return mSysDB != null && mSysDB.isOpen () ? mSysDB.getSettingValue("my_uuid") : null;
        }

        // Address plus ":port" only when the port is not 443, e.g. "host:8443", or just "host".
        public String getNetworkID() {
            String result = NetflowEngine.getSrvAddress ();
            if (NetflowEngine.getSrvPort () != 443)
                result += ":" + String.valueOf (NetflowEngine.getSrvPort ());

            return result;
        }

        // Stores the server of peer srvID, then sends it an empty message to request its public
        // info.
        public boolean setSrvAddressPort (String srvID, String serverAddr, int srvPort) {
            boolean retVal = false;

            if (mSysDB != null && mSysDB.isOpen ()) {
                if (mSysDB.SetServerAddress (srvID, serverAddr, srvPort)) {
                    Log.i (TAG, "Request pub info for " + srvID);
                    nativeSendMessage(nativeHandle, srvID, null, 0, 0, 0, null);
                    retVal = true;
                }
            }

            return retVal;
        }

        public boolean setMySrvAddressPort (String srvAddress, int srvPort) {
            return SetMySrvAddressPort (srvAddress, srvPort);
        }

        // is_my true returns the settings.xml default, false the user override, which may be null
        // or 0.
        public String getSrvAddress (boolean is_my) {
            return is_my ? mDefAddress : mAddress;
        }

        public int getSrvPort (boolean is_my) {
            return is_my ? mDefPort : mPort;
        }

        public long GetSubscrEnd () {
            long retVal = 0;
            if (mSysDB != null && mSysDB.isOpen ())
                retVal = mSysDB.getSubscrEnd ();

            return retVal;
        }

        // Returns the stored KEY_<name> value, creating one on first use from 130 random bits
        // written in base 32 and passed through CT.getStringMD5. During an import no key is
        // created and null is returned.
        public String getKey (String name) {
            if (mSysDB == null || !mSysDB.isOpen ()) {
                Log.d (TAG, "getKey > database is not opened");
                return null;
            }

            String retVal = mSysDB.getSettingValue ("KEY_" + name);

            if (retVal == null || retVal.length () <= 0) {
                if (mMigration) return null;
                retVal = CT.getStringMD5 (new BigInteger (130, new SecureRandom ()).toString (32));
                mSysDB.setSettingValue ("KEY_" + name, retVal);
            }

            return retVal;
        }

        // Stores a non-empty value as KEY_<name>; an empty value leaves the old key. final_
        // completes the import: while importing it waits through whenInactive for the messaging
        // file, otherwise it calls finishMigration at once.
        public synchronized void setKey (String name, String value, boolean final_) {
            if (mSysDB == null || !mSysDB.isOpen ()) {
                Log.d (TAG, "setKey > database is not opened");
            } else {
                if (value != null && value.length () > 0)
                    mSysDB.setSettingValue ("KEY_" + name, value);

                if (final_) {
                    try {
                        if (mMigration) {
                            MessageDatabaseImport.whenInactive(
                                    com.taltaren.messaging.DB.DB_FILE,
                                    () -> finishMigration(true));
                        } else finishMigration(true);
                    } catch (Exception e) {
                        Log.e(TAG,
                                "Import completion remains pending: "
                                        + e.getClass().getSimpleName());
                    }
                }
            }
        }

        public boolean generateKeyPair () {
            return nativeGenerateKeyPair (nativeHandle);
        }

        // Returns the auth-key signature followed by the public info, in a buffer 8 bytes longer
        // than both; the offset returned by the inner CT.setBytes is where the info is written.
        // Null when the database is closed, the info cannot be built, the key is not 32 bytes or
        // signing fails.
        public byte[] getMyPublicInfoSigned (boolean public_) {
            if (mSysDB == null || !mSysDB.isOpen ()) {
                Log.d (TAG, "getPublicInfo > database is not opened");
                return null;
            }

            byte[] publicInfo = buildMyPublicInfo (public_);
            if (publicInfo == null) return null;

            byte[] keyBytes = null, retValInt = null;
            try {
                keyBytes = CT.hexToBytes(mSysDB.getSettingValue("auth_private_key"));
            } catch (Exception e) {}

            if (keyBytes != null && keyBytes.length == 32) {
                retValInt = nativeSignDataByAuthKey (publicInfo, 0, publicInfo.length,
                        keyBytes);
            } else
                return null;

            if (retValInt == null)
                return null;

            byte[] retVal = new byte[retValInt.length + publicInfo.length + 8];
            CT.setBytes (retVal, CT.setBytes (retVal, 0, retValInt), publicInfo);

            return retVal;
        }

        public byte[] GetServerID (String number) {
            if (mSysDB == null || !mSysDB.isOpen ()) {
                Log.d (TAG, "GetServerID > database is not opened");
                return null;
            }

            if (number == null || number.length () <= 0)
                return null;

            return mSysDB.GetServerAddressSerialized(number);
        }

        public byte[] getKeyFingerPrint (String number) {
            if (mSysDB == null || !mSysDB.isOpen ()) {
                Log.d (TAG, "getPublicInfo > database is not opened");
                return null;
            }
            return mSysDB.GetKeyFingerPrint (number);
        }

        public boolean confirmKey(String number) {
            if (mSysDB == null || !mSysDB.isOpen()) {
                Log.d(TAG, "confirmKey > database is not opened");
                return false;
            }
            return mSysDB.confirmKey(number);
        }

        // With trusted set the data is stored as given. Otherwise the signed wrapper is checked
        // against the claimed number through the native engine, only the unwrapped info is stored,
        // and an empty message then goes to that number. Any exception returns false.
        public boolean setPublicInfo (String number, byte[] publicInfo,
                boolean trusted) {
            if (mSysDB == null || !mSysDB.isOpen ()) {
                Log.w (TAG, "getPublicInfo > database is not opened");
                return false;
            }
            try {
                if (trusted) return mSysDB.setPublicInfo (number, publicInfo);
                final byte[] unwrapped = PublicInfoCapabilities.unwrapSigned(
                        number, publicInfo,
                        (claimedNumber, signed, signature) ->
                                nativeCheckSignatureByNumber(nativeHandle,
                                        claimedNumber, signed, 0,
                                        signed.length, signature, 0,
                                        signature.length));
                if (!mSysDB.setPublicInfo(number, unwrapped)) return false;
                nativeSendMessage(nativeHandle, number, null, 0, 0, 0, null);
                return true;
            } catch (Exception e) {
                Log.e(TAG, "Failed to set public info", e);
                return false;
            }
        }

        // Same key rules as DataDB.SignDataByMyAuthKey: null unless a 32-byte key is stored.
        public byte[] SignDataByMyAuthKey (byte[] data, int offset, int size) {
            if (mSysDB == null)
                return null;

            byte[] keyBytes = null;
            try {
                keyBytes = CT.hexToBytes(mSysDB.getSettingValue("auth_private_key"));
            } catch (Exception e) {}

            return keyBytes != null && keyBytes.length == 32
                    ? nativeSignDataByAuthKey (data, offset, size, keyBytes)
                    : null;
        }

        public boolean CheckSignedByNumber (
                String number, byte[] data, int dataOffset, int dataSize,
                byte[] signature, int signatureOffset, int signatureSize) {
            return nativeCheckSignatureByNumber (nativeHandle, number, data, dataOffset, dataSize,
                    signature, signatureOffset, signatureSize);
        }

        // Looking up one's own number returns contact 0 with KeyState 3 and the "me" label instead
        // of a regular contact.
        public Contact GetNumberContact(String number) {
            if (mSysDB == null || !mSysDB.isOpen ()) {
                Log.d (TAG, "FindContact > database is not opened");
                return null;
            }
            String myID = mSysDB.getSettingValue("my_uuid");
            if (myID != null && myID.equals (number)) {
                Contact contact = mSysDB.GetContact (0, false);
                if (contact != null) {
                    contact.KeyState = 3;
                    contact.Name = getString (R.string.msgCreatorMe);
                }
                return contact;
            }

            return mSysDB.GetNumberContact(number);
        }

        public Contact GetContact (int contactID, boolean fullData) {
            if (mSysDB == null || !mSysDB.isOpen ()) {
                Log.d (TAG, "GetContact > database is not opened");
                return null;
            }
            return mSysDB.GetContact (contactID, fullData);
        }

        public boolean SetContact (int ID, String Name, String Number, String myDefProfile, byte[] avatar) {
            if (mSysDB == null || !mSysDB.isOpen ()) {
                Log.d (TAG, "SetContact > database is not opened");
                return false;
            }
            return mSysDB.SetContact (ID, Name, Number, myDefProfile, avatar);
        }

        public boolean DeleteContact(int ID) {
            if (mSysDB == null || !mSysDB.isOpen ()) {
                Log.d(TAG, "DeleteContact > database is not opened");
                return false;
            }
            return mSysDB.DeleteContact(ID);
        }

        public byte[] GetContactPicture(int id, boolean original) {
            if (mSysDB == null || !mSysDB.isOpen ()) {
                Log.d(TAG, "GetContactPicture > database is not opened");
                return null;
            }
            return mSysDB.GetContactPicture(id, original);
        }

        public void SetContactPicture(int id, byte [] data) {
            if (mSysDB == null || !mSysDB.isOpen ()) {
                Log.d(TAG, "SetContactPicture > database is not opened");
                return;
            }
            mSysDB.SetContactPicture(id, data);
        }

        public void SetContactFavorite (int id, boolean favorite) {
            if (mSysDB == null || !mSysDB.isOpen ()) {
                Log.d(TAG, "SetContactFavorite > database is not opened");
                return;
            }
            mSysDB.SetContactFavorite(id, favorite);
        }

        public void SetContactRinging (int id, int mode) {
            if (mSysDB == null || !mSysDB.isOpen ()) {
                Log.d(TAG, "SetContactRinging > database is not opened");
                return;
            }
            mSysDB.SetContactRinging(id, mode);
        }

        public void SetContactVibration (int id, int mode) {
            if (mSysDB == null || !mSysDB.isOpen ()) {
                Log.d(TAG, "SetContactVibration > database is not opened");
                return;
            }
            mSysDB.SetContactVibration(id, mode);
        }

        // Stores opt_local_<opt>, with two special options. remember_password lives only in
        // engine_prefs and returns without touching the database; a non-numeric value counts as
        // off. migration clears the engine key and starts the migration server, or stops it and
        // reinstalls the key; a failed start reinstalls the key and returns false without saving.
        public boolean SetOption (String opt, String val) {
            if (mSysDB == null || !mSysDB.isOpen ()) {
                return false;
            }

            if (opt.equals ("remember_password")) {
                boolean remember = false;
                try {
                    remember = Integer.parseInt (val) > 0;
                } catch (Exception e) {}

				SharedPreferences.Editor prefsEdit = getSharedPreferences ("engine_prefs", MODE_PRIVATE).edit ();

				if (remember) {
	                String passHash = mSysDB.getSettingValue ("passwd_hash");
	                if (passHash != null && passHash.length () > 0)
                		prefsEdit.putString ("open_token", passHash);
                	else return false;
				} else
					prefsEdit.remove ("open_token");

                prefsEdit.commit ();
        		return true;
            }

            if (opt.equals ("migration")) {
                boolean migration = false;

                try {
                    migration = Integer.parseInt(val) > 0;
                } catch (Exception e) {
                }

                if (migration) {
                    nativeSetAuthKey(nativeHandle, null);
                    if (!mMigrationServer.Start(mSysDB, mDataDb)) {
                        Log.e(TAG, "Failed to start migration server, disabling migration mode");
                        InstallKeyFromDB();
                        return false;
                    }
                } else {
                    mMigrationServer.Stop();
                    InstallKeyFromDB();
                }
            }

            // The stored opt_local_migration is what openService reads on the next open.
            mSysDB.setSettingValue ("opt_local_" + opt, val);
            return true;
        }

        public String GetOption (String opt) {
            if (mSysDB == null || !mSysDB.isOpen ()) {
                return null;
            }

            // Reported as "1" whenever engine_prefs holds a non-empty password hash.
            if (opt.equals ("remember_password")) {
                SharedPreferences prefs = getSharedPreferences ("engine_prefs", MODE_PRIVATE);
                String passHash = prefs.getString ("open_token", null);
                if (passHash == null || passHash.length () <= 0)
                    return "0";

                return "1";
            }

            return mSysDB.getSettingValue ("opt_local_" + opt);
        }

        // Sends directly through the engine, bypassing the queue; -1 on exception.
        public int SendMessage (String ToID, String GroupXMLInfo, int ID, int CTime, int MType, byte[] Body) {
            try {
                return nativeSendMessage (nativeHandle, ToID, GroupXMLInfo, ID, CTime, MType, Body);
            } catch (Exception e) {
                Log.e (TAG, "SendMessage", e);
            }
            return -1;
        }

        public Chain GetChain (int ID) {
            if (mDataDb == null)
                return null;
            try {
                return mDataDb.GetChain (ID);
            } catch (Exception e) {
                Log.e (TAG, "GetChain", e);
            }
            return null;
        }

        public ArrayList<Chain> getChains (boolean searchTerminated, String filter) {
            if (mDataDb == null)
                return null;

            try {
                return mDataDb.getChains(searchTerminated, filter);
            } catch (Exception e) {
                Log.e (TAG, "getChains", e);
            }
            return null;
        }

        public void ClearChain (int id, int delayTime) {
            if (mDataDb == null) return;
            try {
                mDataDb.ClearChain(id, delayTime);
            } catch (Exception e) {
                Log.e(TAG, "ClearChain", e);
            }
        }

        // Ids above 0 are new chains, so observers are told a chain was added.
        public int CreatePeerChain (String peerID) {
            if (mDataDb == null)
                return -1;

            try {
                int retVal =  mDataDb.CreatePeerChain (peerID);
                if (retVal > 0)
                    callOnMessagesChange (true);
                return retVal;
            } catch (Exception e) {
                Log.e (TAG, "CreatePeerChain", e);
            }
            return -1;
        }

        // There is no database test here; a missing messaging database ends in the catch and
        // returns -1.
        public int CreateGroupChain (String groupID, String title, byte[] avatar) {
            try {
                int retVal =  mDataDb.CreateGroupChain(groupID, title, avatar);
                if (retVal > 0)
                    callOnMessagesChange (true);
                return retVal;
            } catch (Exception e) {
                Log.e (TAG, "CreateGroupChain", e);
            }
            return -1;
        }

        // A positive result also wakes the sender for whatever the database queued.
        public int SetGroupChainParams (int chainID, String groupID, String title, byte[] avatar) {
            try {
                int retval = mDataDb.SetGroupChainParams (chainID, groupID, title, avatar);
                if (retval > 0) {
                    callOnMessagesChange (true);
                    mMsgSender.forceSend ();
                }
                return retval;
            } catch (Exception e) {
                Log.e (TAG, "SetGroupChainParams", e);
            }
            return -1;
        }

        // Adding a member also queues an invitation and wakes the sender.
        public long AddGroupMember (int chainID, String number) {
            try {
                long retVal = mDataDb.AddGroupMember (chainID, number);
                if (retVal > 0) {
                    callOnMessagesChange (true);
                    mDataDb.SendGroupInvitation(chainID, number);
                    mMsgSender.forceSend ();
                }
                return retVal;
            } catch (Exception e) {
                Log.e (TAG, "AddGroupMember", e);
            }
            return -1;
        }

        // Removal works by setting the member's access to 0.
        public void DeleteGroupMember (int chainID, String number) {
            if (mDataDb == null)
                return;
            try {
                mDataDb.SetGroupMemberAccess(chainID, number, 0);
                mMsgSender.forceSend ();
            } catch (Exception e) {
                Log.e (TAG, "DeleteChain", e);
            }
        }

        public List<GroupMember> GetGroupMembers(int chainID, boolean enought) {
            if (mDataDb == null)
                return null;
            try {
                return mDataDb.GetGroupMembers(chainID, enought);
            } catch (Exception e) {
                Log.e (TAG, "GetGroupMembers", e);
            }
            return null;
        }

        public boolean SetGroupMemberAccess(int chainID, String number, int access) {
            if (mDataDb == null)
                return false;
            try {
                boolean retVal = mDataDb.SetGroupMemberAccess (chainID, number, access);
                mMsgSender.forceSend ();
                return retVal;
            } catch (Exception e) {
                Log.e (TAG, "SetGroupMemberAccess", e);
            }
            return false;
        }

        public boolean SendGroupInvitation(int chainID, String number) {
            if (mDataDb == null)
                return false;
            try {
                boolean retVal = mDataDb.SendGroupInvitation(chainID, number);
                mMsgSender.forceSend ();
                return retVal;
            } catch (Exception e) {
                Log.e (TAG, "SendGroupInvitation", e);
            }
            return false;
        }

        public void HandleInvitation(int chainID, boolean acceptInvite) {
            if (mDataDb == null)
                return;
            try {
                mDataDb.HandleInvitation(chainID, acceptInvite);
                mMsgSender.forceSend ();
            } catch (Exception e) {
                Log.e (TAG, "HandleInvitation", e);
            }
        }

        public void DeleteChain (int chainID) {
            if (mDataDb == null)
                return;
            try {
                mDataDb.DeleteChain(chainID);
            } catch (Exception e) {
                Log.e (TAG, "DeleteChain", e);
            }
        }

        // -1 without a database, 0 when no active chain is stored.
        public int getActiveChain () {
            if (mDataDb == null)
                return -1;
            try {
                return mDataDb.getSettingValueInt ("ACTIVE_CHAIN", 0);
            } catch (Exception e) {
                Log.e (TAG, "getActiveChain", e);
            }
            return -1;
        }

        public void setActiveChain (int chain) {
            if (mDataDb == null)
                return;
            try {
                mDataDb.setSettingValue ("ACTIVE_CHAIN", String.valueOf (chain));
            } catch (Exception e) {
                Log.e (TAG, "setActiveChain", e);
            }
        }

        public void SetChainNotification (int chainID, int notification) {
            if (mDataDb == null)
                return;
            try {
                mDataDb.SetChainNotification(chainID, notification);
            } catch (Exception e) {
                Log.e (TAG, "SetChainNotification", e);
            }
        }

        public void SetChainVibration (int chainID, int vibration) {
            if (mDataDb == null)
                return;
            try {
                mDataDb.SetChainVibration(chainID, vibration);
            } catch (Exception e) {
                Log.e (TAG, "SetChainVibration", e);
            }
        }

        public void SaveDraftMessage(int chainID, String text) {
            if (mDataDb == null)
                return;
            try {
                mDataDb.SaveDraftMessage(chainID, text);
            } catch (Exception e) {
                Log.e (TAG, "SaveDraftMessage", e);
            }
        }

        public String getDraftMessage(int chainID) {
            if (mDataDb == null)
                return "";
            try {
                return mDataDb.GetDraftMessage(chainID);
            } catch (Exception e) {
                Log.e (TAG, "getDraftMessage", e);
            }
            return "";
        }

        // Type 16 bypasses this path's plain queueing and goes through sendFileMessage's checks.
        public void sendMessage(int chain, int type, byte [] body) {
            // Type 16 is a file attachment.
            if (type == 16) {
                sendFileMessage(chain, body);
                return;
            }
            if (mDataDb == null)
                return;
            try {
                mDataDb.addMessageToSend (chain, type, body);
                callOnMessagesChange (false);
                mMsgSender.forceSend();
            } catch (Exception e) {
                Log.e(TAG, "sendMessage", e);
            }
        }

        // 0 when unknown or on error, so any non-empty file exceeds it.
        public int getGenericFilePayloadLimit(String number) {
            if (mSysDB == null) return 0;
            try {
                return mSysDB.getGenericFilePayloadLimit(number);
            } catch (RuntimeException e) {
                Log.e(TAG, "Cannot verify file support", e);
                return 0;
            }
        }

        // Queues a file for a peer chain after checking size, format and the peer's limit; input
        // above 1,047,467 bytes is refused. The bytes are cloned so later caller changes cannot
        // alter what is queued. Both database monitors are held, messaging then account, so
        // nothing synchronized on them runs between the limit check and queueing. A 2,000-byte
        // payload for a peer with limit 1,000 returns false.
        public boolean sendFileMessage(int chainId, byte[] encoded) {
            if (encoded == null
                    || encoded.length > 1047467) {
                return false;
            }
            final com.taltaren.messaging.DB data = mDataDb;
            final DB system = mSysDB;
            if (data == null || system == null) return false;
            final byte[] payload = encoded.clone();
            try {
                FileAttachment.parse(payload);
                synchronized (data) {
                    synchronized (system) {
                        Chain chain = data.GetChain(chainId);
                        if (chain == null || !chain.isPeer()
                                || system.getGenericFilePayloadLimit(
                                chain.UUID) < payload.length
                        || !data.addMessageToSend(
                                chainId, 16, payload)) {
                            return false;
                        }
                    }
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "File was not queued", e);
                return false;
            }
            try {
                callOnMessagesChange(false);
                mMsgSender.forceSend();
            } catch (RuntimeException e) {
                // The file is already queued.
                Log.e(TAG, "File queued; refresh deferred", e);
            }
            return true;
        }

        public List<Message> getMessages(int chain, int msgFrom, int mTypeMask) {
            if (mDataDb == null)
                return null;
            try {
                return mDataDb.getMessages(chain, msgFrom, mTypeMask);
            } catch (Exception e) {
                Log.e (TAG, "getMessages", e);
            }
            return null;
        }

        public List<MsgInfo> getImgMsgIDs(int chain) {
            if (mDataDb == null)
                return null;
            try {
                return mDataDb.getImgMsgIDs(chain);
            } catch (Exception e) {
                Log.e (TAG, "getImgMsgIDs", e);
            }
            return null;
        }

        public byte[] getMessageBody(int msgID) {
            if (mDataDb == null)
                return null;
            try {
                return mDataDb.getMessageBody(msgID);
            } catch (Exception e) {
                Log.e (TAG, "getMessageBody", e);
            }
            return null;
        }

        public void DeleteMessage(int msgID) {
            if (mDataDb == null)
                return;
            try {
                mDataDb.DeleteMessage(msgID);
            } catch (Exception e) {
                Log.e (TAG, "DeleteMessage", e);
            }
        }

        public String GetLastConnErr () {
            return nativeGetLastConnErr(nativeHandle);
        }

        // Slot 0 holds the worst timer delay in seconds and slots 1 and 2 are zero, then come the
        // ring entries oldest first; an empty ring gives just the three slots. With start 500 and
        // end 10 the copy takes 12 entries from 500 to 511, then 10 from 0, in an array of 25.
        public long[] GetSrvConnectivity() {
            long retVal[] = new long [3];

            try {
                synchronized (mUpDownTimes) {
                    if (mNetUpDownSIndex < mNetUpDownEIndex) {
                        retVal = new long[3 + (mNetUpDownEIndex - mNetUpDownSIndex)];
                        System.arraycopy(mUpDownTimes, mNetUpDownSIndex, retVal, 3, (mNetUpDownEIndex - mNetUpDownSIndex));
                    } else if (mNetUpDownSIndex > mNetUpDownEIndex) {
                        retVal = new long[3 + (512 - mNetUpDownSIndex + mNetUpDownEIndex)];
                        System.arraycopy(mUpDownTimes, mNetUpDownSIndex, retVal, 3, (512 - mNetUpDownSIndex));
                        System.arraycopy(mUpDownTimes, 0, retVal, 3 + (512 - mNetUpDownSIndex), mNetUpDownEIndex);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "getting connectivity", e);
            }

            retVal [0] = mMaxTimerFireInterval / 1000;
            retVal [1] = 0;
            retVal [2] = 0;

            return retVal;
        }

        public int GetCallingState () {
            return nativeGetCallingState(nativeHandle);
        }

        public int GetCallingStateTime() {
            return nativeGetCallingStateTime(nativeHandle);
        }

        public String GetNumber() {
            return nativeGetCallingNumber(nativeHandle);}

        public String GetMediaProto() {final MediaCallEngine engine = mCallEngine; return engine != null ? engine.getMediaProto() : null; }

        // Starts an outgoing phone-side call after prepareCallMedia. Returns -2 when companion
        // media is active, a call is active or a companion owns the prepare; -3 for unsupported
        // video; -1 when foreground was not prepared or its video mode differs; otherwise the
        // native result. Every failure, including a thrown error, abandons the prepared session.
        public int RequestCall(String Number, boolean video) {
            if(mCallEngine != null && mCallEngine.hasCompanionMedia()) {
                return -2;
            }
            final String callSession;
            synchronized (mCallStateLock) {
                if (hasActiveCall()
                        || "browser".equals(mPreparedCallOwner)) {
                    return -2;
                }
                callSession = mCallSession;
            }
            final int result;
            try {
                if (video && !MediaCallManager.isVideoSupported(
                        NetflowEngine.this)) {
                    abandonPreparedPhoneCall(callSession);
                    return -3;
                }
                if (!mCallMediaForeground
                        || video != mCallVideo) {
                    abandonPreparedPhoneCall(callSession);
                    return -1;
                }
                result =
                        nativeRequestCall(nativeHandle, Number, video);
            } catch (Throwable e) {
                abandonPreparedPhoneCall(callSession);
                throw e;
            }
            if (result < 0) {
                abandonPreparedPhoneCall(callSession);
            }
            return result;
        }

        // Answers a ringing call once foreground capture is prepared: -1 without foreground or
        // outside ringing, -2 when a companion owns the call. The "phone" claim is undone if the
        // native accept fails and the session is unchanged.
        public int AcceptCall () {
            if(mCallEngine != null && mCallEngine.hasCompanionMedia()) {
                return -2;
            }
            final String callSession;
            synchronized (mCallStateLock) {
                if (!mCallMediaForeground
                        || (mCallState != CALL_STATE_RING_REQ
                        && mCallState != CALL_STATE_RINGING)) {
                    return -1;
                }
                if ("browser".equals(mPreparedCallOwner)) {
                    return -2;
                }
                mPreparedCallOwner = "phone";
                callSession = mCallSession;
            }
            final int result = nativeAcceptCall(nativeHandle);
            if (result < 0) {
                synchronized (mCallStateLock) {
                    if (java.util.Objects.equals(callSession,
                            mCallSession)
                            && "phone".equals(mPreparedCallOwner)) {
                        mPreparedCallOwner = null;
                    }
                }
            }
            return result;
        }

        // The prepared session is abandoned even if the native cancel throws.
        public int CancelCall() {
            String callSession = mCallSession;
            try {
                return nativeCancelCall(nativeHandle);
            } finally {
                abandonPreparedPhoneCall(callSession);
            }
        }

        public int AbortCall(int errorCode) {
            return nativeAbortCall(nativeHandle, errorCode);
        }

        public void StopCallTones () {
            final MediaCallEngine engine = mCallEngine;
            if (engine != null)
                engine.StopTones ();
        }

        // Without a media engine the call throws inside the try and false is returned.
        public boolean haveEarpiece () {
            boolean retVal = false;

            try {
                retVal = mCallEngine.haveEarpiece();
            } catch (Exception e) {
                Log.e (TAG, "haveEarpiece", e);
            }

            return retVal;
        }

        // Without a media engine the call throws inside the try and 0 is returned.
        public int MediaCtrl (int ctrl, int p1, int p2, Object p3) {
            int retVal = 0;

            try {
                retVal = mCallEngine.MediaCtrl(ctrl, p1, p2, p3);
            } catch (Exception e) {
                Log.e (TAG, "MediaCtrl", e);
            }
            return retVal;
        }

        public ArrayList<CallHistory> getHistoryList () {
            if (mDataDb == null)
                return null;
            try {
                return mDataDb.GetHistoryList();
            } catch (Exception e) {
                Log.e (TAG, "getHistoryList", e);
            }
            return null;
        }

        public void DeleteHistory (int callID) {
            if (mDataDb == null)
                return;
            try {
                mDataDb.DeleteHistory(callID);
            } catch (Exception e) {
                Log.e (TAG, "DeleteHistory", e);
            }
        }
    };
    // ---- state-change callback bridge (native -> app UI) ----

    private IStateChangeManager mStateChangeCallbacks = new
            IStateChangeManager ();

    /**
     * Shared by openService and SetOption; Init runs in onCreate and Stop in onDestroy.
     */
    MigrationServer mMigrationServer = new MigrationServer ();

    /**
     * Ring indexes: start is the oldest entry, end the next free slot, and equal means empty. Both
     * wrap at 512 and are guarded by mUpDownTimes.
     */
    private int mNetUpDownSIndex = 0;
    private int mNetUpDownEIndex = 0;

    private long [] mUpDownTimes = new long [512];

    /**
     * One flag per AcquireCPU user, guarded by the array's monitor.
     */
    private boolean [] mCounters = {false, false, false};

    private void callOnMessagesChange(boolean newChain) {
        mStateChangeCallbacks.onMessagesChanged (newChain);
    }

    /**
     * Native engine entry points from the netengine library; most take the handle from
     * nativeInitialize.
     */
    protected native void nativeEnableProcessing(long handle);
    protected native String nativeGetAuthKeyAsHex(long handle);
    protected native String nativeGetMyNumber(long handle);
    protected native int nativeTryAuthKey(long handle, byte[] authKey);
    protected native int nativeSetAuthKey(long handle, byte[] authKey);

    protected native int nativeSendMessage (
            long handle,
            String ToID, String GroupXMLInfo, int ID, int CTime, int MType, byte[]Body);
    protected native long nativeInitialize(byte[] serverAddr, int serverPort, byte[] cert);
    protected native void nativeFinalize(long handle);
    protected native boolean nativePutLogs(long handle, byte[] data);
    protected native void nativeSetNewServer(long handle, byte[] address, int port);
    protected native boolean nativeIsConnected(long handle);
    protected native void nativeExternalCheck(long handle);
    protected native boolean nativeGenerateKeyPair(long handle);
    protected native void nativeForceReconnect(long handle);
    protected native int nativeCancelCall(long handle);
    /**
     * Cancels with an explicit generation; the companion hangup treats a result above 0 as
     * success.
     */
    protected native int nativeCancelCallGeneration(
            final long handle, final long generation);
    protected native int nativeRequestCall(
            long handle, String toNumber, boolean video);
    protected native int nativeGetCallingState(long handle);
    protected native int nativeGetCallingStateTime(long handle);
    protected native String nativeGetCallingNumber(long handle);
    protected native int nativeAcceptCall(long handle);

    protected native boolean nativeCheckSignatureByNumber(
            long handle,
            String number,
            byte[] msg,
            int msgOffset,
            int msgSize,
            byte[] signature,
            int signatureOffset,
            int signatureSize);
    protected native byte[] nativeSignDataByAuthKey(
            byte[] Msg, int msgOffset, int msgSize, byte[] key);
    protected native String nativeGetLastConnErr(long handle);
    protected native int nativeAbortCall(long handle, int errorCode);

    /**
     * Sets media defaults and holds the audio wake lock for a call; outgoing calls without
     * companion media also need audio focus, incoming ones skip it. Any false return or exception
     * rolls resources back through ReleaseCallSession in the finally block, the denied-focus case
     * included.
     */
    protected boolean CaptureCallSession(
            boolean incoming, String hasNumber, boolean hasVideo) {
        if (mDestroying || mCallEngine == null || mSysDB == null
                || mAudioWL == null) {
            Log.e(TAG,
                    "Cannot capture call: media, settings or wake lock unavailable");
            ReleaseCallSession();
            return false;
        }
        boolean captured = false;
        try {
            mCallEngine.setMediaDefaults(hasVideo,
                    mSysDB.getSettingValueInt(
                            "opt_local_media_microphone", 0),
                    mSysDB.getSettingValueInt(
                            "opt_local_media_video_quality", 1));
            if (!incoming && !mCallEngine.hasCompanionMedia()
                    && !mCallEngine.RequestAudioFocus()) {
                Log.w(TAG,
                        "Cannot capture outgoing call: audio focus denied");
                return false;
            }
            if (!mAudioWL.isHeld()) mAudioWL.acquire();
            captured = true;
            Log.d(TAG, "CallSession captured; incoming="
                    + incoming + "; video=" + hasVideo);
            return true;
        } catch (RuntimeException e) {
            Log.e(TAG,
                    "CallSession capture failed; rolling back resources", e);
            return false;
        } finally {
            if (!captured) ReleaseCallSession();
        }
    }

    /** Releases audio focus, proximity and the call wake lock. */
    protected void ReleaseCallSession () {
        // Released under the engine's monitor so it cannot interleave with StartMediaEngine or
        // StopMediaEngine on the same engine.
        final MediaCallEngine engine = mCallEngine;
        if (engine == null) {
            releaseCallSessionResources(null);
            return;
        }
        synchronized (engine) {
            releaseCallSessionResources(engine);
        }
    }

    /**
     * Each step has its own try so one failure does not leave the wake lock held.
     */
    private void releaseCallSessionResources(MediaCallEngine engine) {
        if (engine != null) {
            try {
                engine.AbandonAudioFocus();
            } catch (RuntimeException e) {
                Log.e(TAG, "Cannot release call audio focus", e);
            }
            try {
                engine.ProximityOff();
            } catch (RuntimeException e) {
                Log.e(TAG, "Cannot release call proximity", e);
            }
        }
        try {
            if (mAudioWL != null && mAudioWL.isHeld()) {
                mAudioWL.release();
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "Cannot release call CPU wake lock", e);
        }
        Log.d(TAG, "CallSession released");
    }

    /**
     * Native callback: call state changed.
     * State codes: 1=Closing, 2=RingRequest, 3=Ringing, 4=CallRequest,
     *              5=Calling, 6=Waiting, 8=ConversationIncoming, 9=ConversationOutgoing
     */
    protected boolean onStateChange(
            int callState,
            int returnResult,
            String remoteID,
            boolean hasVideo,
            int callEndReason) {
        // Derives a generation when native does not pass one.
        final long generation;
        // A new generation is assumed when the engine reports a live state with result 0;
        // otherwise the current one is reused, at least 1. With generation 3, RING_REQ and result
        // 0 give 4, while CLOSING gives 3.
        synchronized (mCallStateLock) {
            generation = returnResult == CALL_STATE_IDLE
                    && callState > CALL_STATE_CLOSING
                    ? mNativeCallGeneration + 1L
                    : Math.max(1L, mNativeCallGeneration);
        }
        return onStateChange(
                callState, returnResult, remoteID,
                hasVideo, callEndReason, generation);
    }

    /**
     * Applies a native call transition under mCallStateLock, then posts the Telecom, notification,
     * tone and observer work to the main looper. Returns true when the transition was applied or
     * ignored as stale, false for invalid input or a live state during teardown.
     */
    protected boolean onStateChange(
            int callState,
            int returnResult,
            String remoteID,
            boolean hasVideo,
            int callEndReason,
            long nativeGeneration) {
        // While destroying, end states are acknowledged and live states refused.
        if (mDestroying) {
            return callState <= CALL_STATE_CLOSING;
        }
        // Reject unknown states before they can replace the current call.
        if (nativeGeneration <= 0
                || callState < CALL_STATE_IDLE
                || callState == 7
                || callState > CALL_STATE_CONV_OUT) {
            Log.e(TAG, "Invalid native call transition; state="
                    + callState);
            return false;
        }
        final String endedSession;
        final String callbackSession;
        final boolean ended = callState <= CALL_STATE_CLOSING;
        synchronized (mCallStateLock) {
            // An older generation is stale; true tells native it was handled.
            if (nativeGeneration < mNativeCallGeneration) return true;
            final boolean userInitiatedTransition =
                    nativeGeneration > mNativeCallGeneration;
            if (!userInitiatedTransition) {
                // After a same-generation end, only a transition from a
                // non-idle state to idle is still applied.
                if (mNativeCallEnded) {
                    if (!ended) return true;
                    final boolean pendingIdle =
                            mCallState != CALL_STATE_IDLE
                                    && callState == CALL_STATE_IDLE;
                    if (!pendingIdle) return true;
                }
                // Within a generation the state cannot move backwards unless the call ends:
                // CONV_IN 8 followed by CALLING 5 is ignored.
                if (!ended && callState < mCallState) return true;
            }
            String session = mCallSession;
            // True when no call was active, foreground media was prepared for the current session,
            // and the new state is an outgoing one, so foreground and ownership carry over into
            // the call.
            final boolean activeForegroundCall = mCallState <= CALL_STATE_CLOSING
                    && mCallMediaForeground
                    && session != null
                    && session.equals(
                    mForegroundCallSession)
                    && (callState == CALL_STATE_CALL_REQ
                    || callState == CALL_STATE_CALLING
                    || callState == CALL_STATE_WAITING
                    || callState == CALL_STATE_CONV_OUT);
            // A new generation replacing an active call ends the old session.
            endedSession = !ended && userInitiatedTransition && hasActiveCall()
                    ? session : null;
            mNativeCallGeneration = nativeGeneration;
            mNativeCallEnded = ended;
            mCallState = callState;
            mCallNumber = remoteID;
            mCallVideo = hasVideo;
            // mForegroundCallSession is left set so the posted runnable can match the ending
            // session and release the foreground.
            if (ended) {
                mPreparedCallOwner = null;
                mCompanionPreparedSession = null;
                mCallSession = null;
                mCallMediaForeground = false;
            } else {
                // A session id is assigned for a new generation or when none exists. The existing
                // id is kept only for a foreground outgoing start whose session equals
                // mCompanionPreparedSession; otherwise a new id is minted, and a foreground start
                // still moves the foreground and ownership to it.
                if (userInitiatedTransition
                        || mCallSession == null) {
                    if (!activeForegroundCall) {
                        mPreparedCallOwner = null;
                    }
                    if (!activeForegroundCall
                            || session == null
                            || !session.equals(
                                    mCompanionPreparedSession)) {
                        session = java.util.UUID.randomUUID().toString();
                    }
                    mCallSession = session;
                    mCallMediaForeground = activeForegroundCall;
                    if (activeForegroundCall) {
                        mForegroundCallSession = mCallSession;
                    }
                }
                session = mCallSession;
            }
            callbackSession = session;
        }
        // Platform call work runs on the main looper.
        mCallHandler.post(() -> {
            if (mDestroying) return;
            if (mCompanionCalls != null) mCompanionCalls.onNativeStateChanged();
        });
        final String systemEndedSession = endedSession;
        // Second runnable carries Telecom, foreground and notification work; posted after the
        // companion update, so the two run in that order.
        mCallHandler.post(() -> {
            if (mDestroying) return;
            try {
            // A call replaced by a new generation is ended in Telecom with reason 3 and loses its
            // foreground.
            if (systemEndedSession != null) {
                TaltarenConnectionService.endCall(
                        systemEndedSession,
                        3);
                if (systemEndedSession.equals(mForegroundCallSession)) {
                    releaseCallMediaForeground();
                }
            }
            if (ended) {
                // End reason 0 is passed through; any other reason becomes 3.
                TaltarenConnectionService.endCall(callbackSession,
                        callEndReason == 0
                                ? 0
                                : 3);
                if (callbackSession != null
                        && callbackSession.equals(
                        mForegroundCallSession)) {
                    releaseCallMediaForeground();
                }
                // The fallback call notification is removed only when no newer call started
                // meanwhile.
                if (!hasActiveCall()) {
                    final NotificationManager manager =
                            mNotificationManager;
                    if (manager != null) {
                        manager.cancel(10);
                    }
                }
            }

            // A later transition may have been applied before this runnable ran; reporting now
            // would show an outdated state, so it stops here.
            synchronized (mCallStateLock) {
                if (mDestroying
                        || nativeGeneration != mNativeCallGeneration
                        || callState != mCallState
                        || (ended ? mCallSession != null
                        : !isCurrentCall(callbackSession))) {
                    return;
                }
            }

            if (!ended) {
                // Notify Android Telecom of the call state.
                TaltarenConnectionService.reportCall(
                        this, callbackSession, callState,
                        remoteID, hasVideo);
                // Fallback notification when Telecom does not show the call.
                updateCallNotification();
            }

            try {
                // Busy tone for an end with the busy reason, waiting tone in WAITING, both
                // following the call sound option (default 1).
                if (ended && callEndReason == MediaCallEngine.ERROR_ABONENT_BUSY) {
                    if (mCallEngine != null && mSysDB != null)
                    mCallEngine.StartBusyCallTone(mSysDB.getSettingValueInt(
                            "opt_local_call_taltaren_sound", 1) > 0);
                } else if (callState == CALL_STATE_WAITING
                        && mCallEngine != null && mSysDB != null)
                    mCallEngine.StartWaitCallTone(mSysDB.getSettingValueInt(
                            "opt_local_call_taltaren_sound", 1) > 0);
                if (mCallEngine != null)
                    mCallEngine.AdjustProximity();
            } catch (RuntimeException e) {
                Log.e(TAG, "Cannot update call tones/proximity; state="
                        + callState, e);
            }

            try {
                mStateChangeCallbacks.onCallStateChanged(remoteID, callState, callEndReason);
            } catch (RuntimeException e) {
                Log.e(TAG, "Call state observer failed", e);
            }
            } catch (RuntimeException platformFailure) {
                // A failing platform step ends the call in Telecom with reason 4 and hangs up
                // natively if it is still the current call.
                Log.e(TAG, "Cannot update platform call state="
                        + callState, platformFailure);
                if (isCurrentCall(callbackSession)) {
                    TaltarenConnectionService.endCall(callbackSession,
                            4);
                    onConnectionServiceFailed();
                }
            }
        });
        return true;
    }

    /** Shows the in-app incoming-call UI. */
    public void showIncomingCallUi() {
        // The session is captured first; the fallback runs only while that same call is still
        // ringing.
        final String callSession = mCallSession;
        final Runnable ringFallback = () -> {
            if (!isCurrentCall(callSession)
                    || (mCallState != CALL_STATE_RING_REQ
                    && mCallState != CALL_STATE_RINGING)) {
                return;
            }
            try {
                if (mCallEngine != null && mSysDB != null) {
                    // Vibration follows opt_local_call_vibration, default 1.
                    mCallEngine.StartRingtone(
                            mSysDB.getSettingValueInt(
                                    "opt_local_call_vibration",
                                    1) > 0);
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "Cannot start ringtone; keeping incoming call controls", e);
            }
            updateCallNotification();
        };
        // Runs inline when already on the main looper, otherwise posted there.
        if (Looper.myLooper() == mCallHandler.getLooper()) {
            ringFallback.run();
        } else {
            mCallHandler.post(ringFallback);
        }
    }

    /**
     * onStateChange accepts 0 to 9 except 7; the declined codes 12 and 14 lie above CONV_OUT and
     * are rejected there.
     */
    public static int CALL_STATE_IDLE          = 0;
    public static int CALL_STATE_CLOSING       = 1;
    public static int CALL_STATE_RING_REQ      = 2;
    public static int CALL_STATE_RINGING       = 3;
    public static int CALL_STATE_CALL_REQ      = 4;
    public static int CALL_STATE_CALLING       = 5;
    public static int CALL_STATE_WAITING       = 6;
    public static int CALL_STATE_CONV_IN       = 8;
    public static int CALL_STATE_CONV_OUT      = 9;
    public static int CALL_STATE_DECLINED_IN   = 12;
    public static int CALL_STATE_DECLINED_OUT  = 14;

    /**
     * Native callback: result for a sent message.
     * @param correspondentID - an ID of correspondent (recipient)
     * @param msgID           - ID of the sent message
     * @param err             - negative value means error (0 or positive value means delivered)
     */
    protected void onMessageSendResponse (final String correspondentID, int msgID, int err) {
        if (mDataDb == null)
            return;

        mDataDb.setSendMessageResult (correspondentID, msgID, false, err);
        callOnMessagesChange (false);
        // Wakes MsgSender from its 20 s post-send wait so the next queued message goes out.
        mMsgSender.NotifyMsgResp ();
    }

    /**
     * An error code of 0 or below for a real message is stored one lower, so 0 becomes -1 and -5
     * becomes -6. A positive code with message id 0 only wakes the sender.
     */
    protected void onMessageSendFailure (final String correspondentID, int msgID, int errCode) {
        if (correspondentID != null && msgID > 0 && errCode <= 0) {
            mDataDb.setSendMessageResult(correspondentID, msgID, false, errCode - 1);
            mMsgSender.NotifyMsgResp ();
        }
        if (msgID == 0 && errCode > 0)
            mMsgSender.NotifyMsgResp ();
    }

    /**
     * Handles incoming messages
     */
    protected boolean onMessageReceived(final String fromID, int msgSize, String msgSigner, int msgTime, int msgID, int msgType, byte[] msgBody) {
        // False leaves the message unacknowledged.
        if (mDataDb == null || !mDataDb.isOpen()) {
            Log.w (TAG, "Cannot store new messages because DB is not opened yet");
            return false;
        }

        byte[] hash = null;
        String grID = null;

        // msgSigner carries the group element built by MsgSender; gid and ghash are read from its
        // root.
        if (msgSigner != null && msgSigner.length () > 0) {
            Log.e (TAG, " parse XML ");

            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance ();
                // Entity references are not expanded while parsing this peer-supplied XML.
                dbf.setExpandEntityReferences(false);
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(new InputSource(new StringReader(msgSigner)));
                Element info = doc.getDocumentElement();

                // getAttribute returns an empty string for a missing attribute, so parsed XML
                // without gid gives "" rather than null; only a parse failure leaves grID null.
                grID = info.getAttribute("gid");
                hash = CT.hexToBytes (info.getAttribute("ghash"));
            } catch (Exception e) {
                Log.e (TAG, "Failed parse xml", e);
            }
            Log.e (TAG, "Found group: " + grID);
        }

        // Type 255 without a group is a missed call.
        if (grID == null && msgType == 255) {
            // Stored with type 0 and state 4097; only an acknowledged result with a chain raises
            // the missed-call notification.
            com.taltaren.messaging.DB.ReceiveResult rr = mDataDb.ReceiveMessage(
                    fromID, null, 0, msgBody, msgID, msgTime,
                    4097,
                    null);
            if (!rr.acknowledged)
                return false;
            final Chain chain = rr.chain;
            if (chain != null) {
                addMsgNotification (
                        chain.ID,
                        fromID,
                        getString (R.string.msgMissingCallFrom),
                        String.format (
                                getString (R.string.st_call_missed_in),
                                ""),
                        true);
            }
        } else {
            com.taltaren.messaging.DB.ReceiveResult rr = mDataDb.ReceiveMessage(
                    fromID, grID, msgType, msgBody, msgID, msgTime,
                    vStates[msgSize & 0x03], hash);
            if (!rr.acknowledged)
                return false;
            final Chain chain = rr.chain;
            if (chain != null && chain.LastMessage != null) {
                String strData = null;
                Message newMsg = chain.LastMessage;

                // Text previews cut at 50 bytes without splitting a UTF-8 character: the scan
                // steps back from byte 50 to an ASCII or lead byte and cuts before it. If byte 50
                // is 0xA9 (continuation) and byte 49 is 0xC3 (lead), bytes 0 to 48 plus "..." are
                // shown.
                if (newMsg.MType == 0) {
                    strData = "new message parsing error";
                    try {
                        if (newMsg.Body.length > 50) {
                            int pos;
                            for (pos = 50; pos > 0; --pos) {
                                int c = newMsg.Body[pos] & 0xFF;
                                if ((c & 0x80) == 0 || (c & 0xC0) == 0xC0)
                                    break;
                            }
                            strData = new String(newMsg.Body, 0, pos) + "...";
                        } else {
                            strData = new String(newMsg.Body, 0, newMsg.Body.length);
                        }
                    } catch (Exception e) {
                    }
                } else {
                    if (newMsg.MType == 1)
                        strData = getString (R.string.msgMsgTypeImage);
                    else if (newMsg.MType == 2)
                        strData = getString (R.string.msgMsgTypeSound);
                    else if (newMsg.MType == 255)
                        strData = "Group meta data";
                    else
                        strData = getString (R.string.msgMsgTypeUnknown);
                }

                // Global options default to on: a missing value makes parseInt throw
                // NumberFormatException, which keeps true.
                boolean msgNotification = true;

                try {
                    msgNotification = Integer.parseInt(mSysDB.getSettingValue("opt_local_msg_notification")) > 0;
                } catch (NumberFormatException e) {
                }

                boolean needVibrate = true;

                try {
                    needVibrate = Integer.parseInt(mSysDB.getSettingValue("opt_local_msg_vibration")) > 0;
                } catch (NumberFormatException e) {
                }

                // Per-chain values above 0 force on, 0 forces off, and below 0 defer to the global
                // option; the last argument is inverted because it means skip vibration.
                if (chain.bNotifications > 0 || (chain.bNotifications < 0 && msgNotification))
                    addMsgNotification(
                            chain.ID,
                            fromID,
                            getString(R.string.msgNewMessages),
                            strData,
                            !(chain.bVibration > 0
                                    || (chain.bVibration < 0
                                    && needVibrate)));
            } else {
                Log.e(TAG, "No chain returned");
            }
        }

        // Observers hear of a possible new chain when the type's low byte is 255; the sender is
        // then woken.
        callOnMessagesChange ((msgType & 0xFF) == 255);
        Log.i (TAG, "Wakeup sender");
        mMsgSender.forceSend ();

        return true;
    }

    /**
     * Stores a call record as a message of type status + 4096 and raises a missed-call
     * notification for status 1 or 9.
     */
    protected void storeCallHistory (
            final String correspondentID,
            int status,
            int CTime,
            String MsgData) {
        if (mDataDb == null || !mDataDb.isOpen())
            return;

        int callTime = (int) ((System.currentTimeMillis() - CTime) / 1000);
        Chain chain = mDataDb.AddNewMessage(correspondentID, null, 0, MsgData.getBytes(), 0,
                callTime, status + 4096, null);

        if (chain != null && (status == 1 || status == 9))
            addMsgNotification(
                    chain.ID,
                    correspondentID,
                    getString (R.string.msgMissingCallFrom),
                    getString (R.string.msgMissingCallFrom),
                    true);

        callOnMessagesChange(false);
    }

    /**
     * Each chain owns notification id chainID + 0x100, so new messages replace the chain's
     * previous notification and never collide with call ids 1 and 10; the same value as request
     * code keeps each chain's PendingIntent extras apart. Chain ids of 0 or below are rejected.
     */
    private void addMsgNotification(int chainID, String number, String title, String body, boolean skipVibration) {
        if (mNotificationManager == null) return;

        if (chainID <= 0) {
            Log.e(TAG, "addNotification > chain ID not defined");
            return;
        }

        Intent intent = new Intent (this, MainActivity.class);
        intent.putExtra("chain_id", chainID);
        intent.addFlags (Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        final int notifID = chainID + 0x100;
        PendingIntent pendingIntent = PendingIntent.getActivity (this, notifID,
                intent, PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(),
                "taltaren_msg");

        // With an app PIN set, sender and text are hidden behind a generic title and the
        // click-to-view text.
        boolean havePin = getSharedPreferences ("pin_prefs", MODE_PRIVATE).getString ("pin_open", "").length () > 0;

        if (havePin)
            builder.setContentTitle (getString (R.string.msgHaveNewMsg));
        else {
            Contact contact = mSysDB.GetNumberContact (number);

            if (contact != null) {
                String name = contact.Name;

                // An unnamed contact is shown as CT.getHexFromNumber of the number.
                if (name == null || name.length () <= 0)
                    name = CT.getHexFromNumber(number);

                builder.setContentTitle (title + " " + name);

                Bitmap curAvatar = contact.getRoundedAvatar (false);
                if (curAvatar == null)
                    curAvatar = BitmapFactory.decodeResource(getResources(), R.drawable.avatar_big);
                if (curAvatar != null)
                    builder.setLargeIcon (curAvatar);
            } else
                builder.setContentTitle (title + " " + number);
        }

        builder.setSmallIcon(R.drawable.ic_new_message);
        builder.setAutoCancel (true);
        builder.setContentIntent(pendingIntent);
        builder.setGroup(NOTIFICATION_GROUP);
        builder.setGroupSummary(true);
        builder.setCategory(Notification.CATEGORY_MESSAGE);
        builder.setContentText (havePin ? getString (R.string.msgClickToView) : body);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(havePin ? getString (R.string.msgClickToView) : body));
        // skipVibration removes only DEFAULT_VIBRATE from the defaults.
        builder.setDefaults (skipVibration
                ? Notification.DEFAULT_ALL & ~Notification.DEFAULT_VIBRATE
                : Notification.DEFAULT_ALL);
        builder.setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE);
        builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);

        mNotificationManager.notify(notifID, builder.build());
    }

    // Call engine support routines method names are set as is
    protected boolean StartMediaEngine(byte[] srvID) {
        // Uses the current generation; the two-argument form rejects it if the call has moved on.
        final long generation;
        synchronized (mCallStateLock) {
            generation = mNativeCallGeneration;
        }
        return StartMediaEngine(srvID, generation);
    }

    /**
     * Starts call media for a conversation of the given generation. Under the engine's monitor and
     * mCallStateLock it checks that the engine, generation and a conversation state still match,
     * requires call foreground, settings and audio focus unless companion media is used, then
     * checks the generation again right before starting. Any failure while still current stops
     * media and releases call resources in the finally block.
     */
    protected boolean StartMediaEngine(
            byte[] srvID, final long nativeGeneration) {
        final MediaCallEngine engine = mCallEngine;
        if (engine == null || nativeGeneration <= 0) return false;
        boolean started = false;
        synchronized (engine) {
            synchronized (mCallStateLock) {
                if (engine != this.mCallEngine
                        || nativeGeneration != mNativeCallGeneration
                        || mNativeCallEnded
                        || (mCallState != CALL_STATE_CONV_IN
                        && mCallState != CALL_STATE_CONV_OUT)) {
                    Log.d(TAG, "Ignoring stale media-start callback");
                    return false;
                }
            }
            try {
                if (mDestroying || mSysDB == null
                        || !mCallMediaForeground) {
                    Log.e(TAG,
                            "Cannot start call media without foreground capture "
                                    + "and initialized settings");
                    return false;
                }
                if (!engine.hasCompanionMedia()
                        && !engine.RequestAudioFocus()) {
                    Log.w(TAG,
                            "Cannot start call media: audio focus denied");
                    return false;
                }
                final boolean useSysCodec = mSysDB.getSettingValueInt(
                        "opt_local_call_video_sys_codec", 1) > 0;
                // pin is true when the network type option equals 2.
                final boolean pin = mSysDB.getSettingValueInt(
                        "opt_local_call_net_type", 0) == 2;
                // Re-check that the call generation is still current.
                synchronized (mCallStateLock) {
                    if (nativeGeneration != mNativeCallGeneration
                            || mNativeCallEnded
                            || mDestroying) {
                        return false;
                    }
                }
                started = engine.StartMediaEngine(
                        srvID, useSysCodec, pin);
                return started;
            } catch (RuntimeException e) {
                Log.e(TAG,
                        "Cannot start call media; rolling back", e);
                return false;
            } finally {
                final boolean stillCurrent;
                synchronized (mCallStateLock) {
                    stillCurrent = engine == this.mCallEngine
                            && nativeGeneration == mNativeCallGeneration;
                }
                if (!started && stillCurrent) {
                    stopMediaEngineLocked(engine);
                    releaseCallSessionResources(engine);
                }
            }
        }
    }

    protected void StopMediaEngine() {
        Log.i(TAG, "StopMediaEngine > start");

        final MediaCallEngine engine = mCallEngine;
        if (engine != null) {
            synchronized (engine) {
                stopMediaEngineLocked(engine);
            }
        }
    }

    /**
     * The caller holds the engine's monitor; exceptions are logged so teardown carries on.
     */
    private void stopMediaEngineLocked(MediaCallEngine engine) {
        try {
            engine.StopMediaEngine();
        } catch (RuntimeException e) {
            Log.e(TAG, "Cannot stop call media", e);
        }
    }

    /**
     * Setting getters for native code, with defaults 1, 1 and 0 when unset.
     */
    protected int NotifyOfflineCallTrial() {
        return mSysDB.getSettingValueInt("opt_local_call_offline_notify", 1);
    }

    protected int GetVideoQualityLevel() {
        return mSysDB.getSettingValueInt("opt_local_media_video_quality", 1);
    }

    protected int IsPrivateMode() {
        return mSysDB.getSettingValueInt("opt_local_call_net_type", 0);
    }

    /**
     * Stores the key pair produced by native generation; false without an account database.
     */
    protected boolean SetMyKeyPair(byte[] publicKey, byte[] privateKey) {
        if (mSysDB == null) return false;

        Log.d(TAG, "Set my key pair");
        return mSysDB.SetMyKeyPair(publicKey, privateKey);
    }

    protected byte[] GetMyKeyPair() {
        final DB db = mSysDB;
        return db == null ? null : db.GetMyKeyPairSerialized();
    }

    /**
     * Size of the file whose send is in progress on this thread, set by sendQueuedMessage around
     * nativeSendMessage; other threads see null.
     */
    private final ThreadLocal<Integer> mSendingFileSize =
            new ThreadLocal<Integer>();

    /**
     * While this thread sends a file, a peer whose limit is below the file size gets null instead
     * of its key; otherwise the serialized key is returned.
     */
    protected byte[] GetPublicKey(String number) {
        final DB db = mSysDB;
        if (db == null) return null;
        synchronized (db) {
            final Integer fileSize = mSendingFileSize.get();
            if (fileSize != null
                    && db.getGenericFilePayloadLimit(number) < fileSize) {
                // The peer cannot accept the file currently being sent.
                return null;
            }
            return db.GetPublicKeySerialized(number);
        }
    }

    protected byte[] GetClientServer(String number) {
        Log.i(TAG, "Requesting server for " + number);
        final DB db = mSysDB;
        return db == null ? null : db.GetServerAddressSerialized(number);
    }

	protected void onAuthFinish (int AuthRes) {
	    mStateChangeCallbacks.onAuthFinish(AuthRes);
	}

    /**
     * Each account database gets a verifier that checks capability signatures through the native
     * engine; it answers false once nativeHandle is 0.
     */
    private DB createSystemDatabase() {
        DB db = new DB();
        db.setCapabilityVerifier((number, signed, signature) -> {
            long handle = nativeHandle;
            return handle != 0
                    && nativeCheckSignatureByNumber(handle, number, signed, 0,
                    signed.length, signature, 0, signature.length);
        });
        return db;
    }

    /**
     * Builds the companion call bridge, then the controller whose backend supplies readiness,
     * identity, scopes and command routing. Any failure is logged and leaves companion support
     * off.
     */
    private void initializeCompanion() {
        try {
            initializeCompanionCalls();
            mCompanionController = new CompanionController(this, new CompanionController.Backend() {
            @Override
            public boolean ready() {
                // Ready only with a live native engine, both databases open, no import pending and
                // an own id.
                return !mDestroying && !mMigration && nativeHandle != 0
                        && mSysDB != null && mSysDB.isOpen()
                        && mDataDb != null && mDataDb.isOpen()
                        && apiEndpoint.getMyID() != null;
            }

            @Override
            public boolean online() {
                return ready() && nativeIsConnected(nativeHandle);
            }

            @Override
            public String phoneId() {
                return apiEndpoint.getMyID();
            }

            @Override
            public String identityStamp() throws Exception {
                // The serialized key pair is read as little-endian ints: one skipped, then the
                // public-key length, which must be 1 to 2048 and fit in the rest. The stamp is the
                // phone id, a colon and the encoded SHA-256 of that public key; the copy is zeroed
                // afterwards.
                if (!ready()) throw new java.io.IOException("PHONE_LOCKED");
                byte[] keyPair = mSysDB.GetMyKeyPairSerialized();
                try {
                    if (keyPair == null || keyPair.length < 12) {
                        throw new java.io.IOException("IDENTITY_UNAVAILABLE");
                    }
                    java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(keyPair)
                            .order(java.nio.ByteOrder.LITTLE_ENDIAN);
                    b.getInt();
                    int length = b.getInt();
                    if (length < 1 || length > 2048 || length > b.remaining()) {
                        throw new java.io.IOException("IDENTITY_UNAVAILABLE");
                    }
                    byte[] publicKey = new byte[length];
                    b.get(publicKey);
                    return phoneId() + ":" + com.taltaren.companion.CompanionProtocol.encode64(
                            com.taltaren.companion.CompanionProtocol.sha256(publicKey));
                } finally {
                    if (keyPair != null) java.util.Arrays.fill(keyPair, (byte) 0);
                }
            }

            @Override
            public com.taltaren.companion.CompanionPairing.PhoneIdentity identity() throws Exception {
                if (!ready()) throw new java.io.IOException("PHONE_LOCKED");
                return com.taltaren.companion.CompanionIdentity.fromAccount(
                        phoneId(), mSysDB.GetMyKeyPairSerialized());
            }

            @Override
            public java.util.Set<String> scopes() {
                // The fixed set of eleven scopes this phone offers.
                return new java.util.HashSet<>(java.util.Arrays
                        .asList(new String[]{"profile.read", "profile.write",
                                "contacts.read", "contacts.write", "history.read",
                                "messages.send", "read.mark", "files.read",
                                "files.write", "calls.control", "calls.media"}));
            }

            @Override
            public org.json.JSONObject execute(String trustId,
                                               String commandId, long epoch,
                                               java.util.Set<String> scopes,
                                               byte[] canonical) throws Exception {
                // Operations starting with "call." go to the call bridge and are wrapped in a
                // version-1 result envelope; a bridge Failure becomes a non-retryable error
                // carrying its code. Everything else is handled by the data bridge.
                if (!ready()) throw new java.io.IOException("PHONE_LOCKED");
                org.json.JSONObject command = com.taltaren.companion.CompanionJson.object(canonical);
                if (command.getString("op").startsWith("call.")) {
                    try {
                        org.json.JSONObject result = mCompanionCalls.execute(
                                trustId, commandId, scopes, canonical);
                        return new org.json.JSONObject()
                                .put("v", 1).put("type", "result")
                                .put("requestId", command.getString("requestId"))
                                .put("status", "completed").put("result", result);
                    } catch (CompanionCallBridge.Failure failure) {
                        return new org.json.JSONObject()
                                .put("v", 1).put("type", "result")
                                .put("requestId", command.getString("requestId"))
                                .put("status", "error")
                                .put("error", new org.json.JSONObject()
                                        .put("code", failure.code)
                                        .put("retryable", false));
                    }
                }
                return companionData().execute(trustId, commandId, epoch,
                    scopes, canonical);
            }

            @Override
            public org.json.JSONObject authorizedState(java.util.Set<String> scopes) throws Exception {
                // Call state is added only when calls.control is among the scopes.
                org.json.JSONObject value = companionData().ready(scopes);
                if (scopes.contains("calls.control") && mCompanionCalls != null) {
                    value.put("call", mCompanionCalls.state());
                }
                return value;
            }

            @Override
            public org.json.JSONObject fileChunk(String peer, java.util.Set<String> scopes,
                                                 byte[] frame) throws Exception {
                if (!ready()) throw new java.io.IOException("PHONE_LOCKED");
                return companionData().acceptFileChunk(peer, scopes, frame);
            }

            @Override
            public void revoked(String deviceTrustId) {
                // Data-bridge revoke failures are swallowed after the call bridge has already
                // revoked.
                if (mCompanionCalls != null) mCompanionCalls.revoke(deviceTrustId);
                try {
                    if (mCompanionData != null) mCompanionData.revoke(deviceTrustId);
                } catch (Exception failure) {
                }
            }

            @Override
            public void authorizeMediaChannel(String t, int c, org.json.JSONObject o)
                    throws Exception {
                if (!mCompanionCalls.authorizeChannel(t, o.getString("callId"),
                        o.getString("ownerEpoch"), c)) {
                    throw new java.io.IOException("CALL_STALE");
                }
            }

            @Override
            public void mediaFrame(String t, int c, byte[] f) throws Exception {
                // Frames under 66 bytes are refused. The first 16 bytes, read as two big-endian
                // longs, form the call id UUID and the next 8 the owner epoch; both must match an
                // authorized channel before the frame reaches the bridge.
                if (!ready() || f == null || f.length < 66) {
                    throw new java.io.IOException("CALL_STALE");
                }
                java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(f);
                String callId = new java.util.UUID(b.getLong(), b.getLong()).toString();
                long owner = b.getLong();
                if (!mCompanionCalls.authorizeChannel(t, callId, owner, c)) {
                    throw new java.io.IOException("CALL_STALE");
                }
                mCompanionCalls.acceptMedia(t, f);
            }

            @Override
            public void controlLost(String trustId) {
                if (mCompanionCalls != null) mCompanionCalls.controlLost(trustId);
            }

            @Override
            public void controlLost(String trustId, boolean faceVideo) {
                if (mCompanionCalls != null) {
                    mCompanionCalls.controlLost(trustId, faceVideo);
                }
            }

            @Override
            public void controlLost(String trustId, long ownerEpoch,
                                     boolean faceVideo) {
                if (mCompanionCalls != null) {
                    mCompanionCalls.controlLost(
                            trustId, ownerEpoch, faceVideo);
                }
            }

            @Override
            public void heartbeat(String trustId) {
                if (mCompanionCalls != null) mCompanionCalls.heartbeat(trustId);
            }
            });
        } catch (Exception e) {
            Log.w(TAG, "Companion initialization unavailable");
        }
    }

    /**
     * Wires the call bridge to this service: a locked snapshot of call state, the media engine,
     * companion prepare, dial, accept and hangup, plus a sink that forwards events and media
     * through the controller.
     */
    private void initializeCompanionCalls() {
        mCompanionCalls = new CompanionCallBridge(
                new CompanionCallBridge.Backend() {
            public CompanionCallBridge.Snapshot snapshot() {
                synchronized (mCallStateLock) {
                    // 0 none, 1 incoming, 2 other, 3 waiting, 4 in conversation
                    final int ui = mCallState <= CALL_STATE_CLOSING
                            ? 0
                            : mCallState == CALL_STATE_RING_REQ
                            || mCallState == CALL_STATE_RINGING
                            ? 1
                            : mCallState == CALL_STATE_WAITING
                            ? 3
                            : mCallState == CALL_STATE_CONV_IN
                            || mCallState == CALL_STATE_CONV_OUT
                            ? 4
                            : 2;
                    // Session, UI code, number, video flag and generation come from one locked
                    // read, so they agree; WAITING gives 3 and CALLING gives 2.
                    return new CompanionCallBridge.Snapshot(
                            mCallSession, ui, mCallNumber, mCallVideo,
                            mNativeCallGeneration);
                }
            }

            public MediaCallEngine engine() {
                return mCallEngine;
            }

            // Prepares a companion-owned call. The remote id must decode, no phone-side owner may
            // exist, an incoming prepare must match the ringing caller, and an outgoing one needs
            // no active call and gets a new session. On Android 8 and later Telecom must permit
            // the outgoing call before the Telecom-preauthorized foreground promotion, after which
            // session and owner are checked again.
            public boolean prepareRemoteCall(String remote, boolean video,
                                             boolean incoming) {
                if (mDestroying || mCallEngine == null || nativeHandle == 0
                        || mSysDB == null || !mSysDB.isOpen()) {
                    return false;
                }
                String prepared = null;
                try {
                    PublicInfoCapabilities.decodeIdentity(remote);
                    synchronized (mCallStateLock) {
                        if (mPreparedCallOwner != null
                                && !"browser".equals(mPreparedCallOwner)) {
                            return false;
                        }
                        if (incoming) {
                            if (!java.util.Objects.equals(remote, mCallNumber)
                                    || (mCallState != CALL_STATE_RING_REQ
                                    && mCallState != CALL_STATE_RINGING)) {
                                return false;
                            }
                        } else {
                            if (hasActiveCall()) return false;
                            mCallSession = java.util.UUID.randomUUID().toString();
                            mCallNumber = remote;
                            mCallVideo = video;
                        }
                        mPreparedCallOwner = "browser";
                        mCompanionPreparedSession = mCallSession;
                        prepared = mCallSession;
                    }
                    if (!incoming && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        TelecomManager telecom = (TelecomManager) getSystemService(
                                Context.TELECOM_SERVICE);
                        if (telecom == null || !telecom.isOutgoingCallPermitted(
                                TaltarenConnectionService.getPhoneAccountHandle(
                                        NetflowEngine.this))) {
                            throw new IllegalStateException("Call not permitted");
                        }
                    }
                    promoteCallForeground(video, remote, true);
                    synchronized (mCallStateLock) {
                        if (!java.util.Objects.equals(
                                prepared, mCallSession)
                                || !"browser".equals(mPreparedCallOwner)) {
                            return false;
                        }
                        mForegroundCallSession = prepared;
                        mCompanionPreparedSession = prepared;
                        mCallMediaForeground = true;
                    }
                    return true;
                } catch (Exception e) {
                    // On failure the "browser" claim is dropped if it is still this attempt's.
                    synchronized (mCallStateLock) {
                        if (prepared != null
                                && prepared.equals(mCallSession)
                                && "browser".equals(mPreparedCallOwner)) {
                            mPreparedCallOwner = null;
                        }
                    }
                    return false;
                }
            }

            // Places the companion call only when every prepared detail still matches: foreground
            // on, "browser" owner, same peer, same video mode, and the companion session is the
            // current one.
            public boolean dial(String peerId, boolean video) {
                if (mCallEngine == null
                        || !mCallEngine.hasCompanionMedia()) return false;
                synchronized (mCallStateLock) {
                    if (hasActiveCall()
                            || !mCallMediaForeground
                            || !"browser".equals(mPreparedCallOwner)
                            || !java.util.Objects.equals(
                                    peerId, mCallNumber)
                            || video != mCallVideo
                            || !java.util.Objects.equals(
                            mCompanionPreparedSession, mCallSession)) {
                        return false;
                    }
                }
                return nativeRequestCall(nativeHandle, peerId, video) >= 0;
            }

            // Undoes a companion prepare that never became a call, releasing the foreground if it
            // was raised for it.
            public void abandonPrepared(String callId) {
                synchronized (mCallStateLock) {
                    if (callId == null
                            || hasActiveCall()
                            || !callId.equals(mCallSession)
                            || !callId.equals(
                            mCompanionPreparedSession)
                            || !"browser".equals(mPreparedCallOwner)) {
                        return;
                    }
                    mPreparedCallOwner = null;
                    mCompanionPreparedSession = null;
                    if (callId.equals(mForegroundCallSession)) {
                        releaseCallMediaForeground();
                    }
                }
            }

            // Answers only the current ringing call, with foreground up and the companion as
            // owner.
            public boolean accept(String callId) {
                synchronized (mCallStateLock) {
                    if (!isCurrentCall(callId)
                            || (mCallState != CALL_STATE_RING_REQ
                            && mCallState != CALL_STATE_RINGING)
                            || !mCallMediaForeground
                            || !"browser".equals(
                                    mPreparedCallOwner)) {
                        return false;
                    }
                }
                return nativeAcceptCall(nativeHandle) >= 0;
            }

            // Snapshots the current generation so the cancel below targets this call and not a
            // newer one.
            public boolean hangup(String callId) {
                final long generation;
                synchronized (mCallStateLock) {
                    if (!isCurrentCall(callId)) return false;
                    generation = mNativeCallGeneration;
                }
                return hangup(callId, generation);
            }

            // Refuses unless session and generation are both still current; success means the
            // native cancel returned above 0.
            public boolean hangup(String callId, long generation) {
                final long handle;
                synchronized (mCallStateLock) {
                    if (mDestroying || !isCurrentCall(callId)
                            || generation <= 0
                            || generation != mNativeCallGeneration) {
                        return false;
                    }
                    handle = nativeHandle;
                }
                return handle != 0 && nativeCancelCallGeneration(
                        handle, generation) > 0;
            }
            }, new CompanionCallBridge.Sink() {
            public void sendControl(String trustedPeer, JSONObject event) {
                if (mCompanionController != null) {
                    mCompanionController.sendEvent(trustedPeer, event);
                }
            }

            // Bridge channel 1 is sent on controller channel 3, any other channel on 4.
            public void sendMedia(String trustedPeer, int channel, byte[] frame) {
                if (mCompanionController != null) {
                    mCompanionController.sendMedia(trustedPeer,
                            channel == 1
                                    ? 3
                                    : 4,
                            frame);
                }
            }

            public void closeMedia(String trustedPeer) {
                if (mCompanionController != null) mCompanionController.closeMedia(trustedPeer);
            }

            public void closeMedia(String trustedPeer, long ownerEpoch) {
                if (mCompanionController != null) {
                    mCompanionController.closeMedia(
                            trustedPeer, ownerEpoch);
                }
            }
        });
    }

    /**
     * Returns the data bridge, rebuilding it whenever either database object differs from the one
     * it was built with, as after a reopen. Throws PHONE_LOCKED while either database is closed.
     */
    private CompanionDataBridge companionData() throws Exception {
        if (mSysDB == null || !mSysDB.isOpen() || mDataDb == null
                || !mDataDb.isOpen()) {
            throw new java.io.IOException("PHONE_LOCKED");
        }
        if (mCompanionData == null
                || mCompanionProviderDB != mSysDB
                || mCompanionHistoryDB != mDataDb) {
            mCompanionProviderDB = mSysDB;
            mCompanionHistoryDB = mDataDb;
            mCompanionData = new CompanionDataBridge(mSysDB, mDataDb,
                        new CompanionDataBridge.Backend() {
                            public String publicSelfId() { return apiEndpoint.getMyID(); }
                            public boolean phoneOnline() {
                                return nativeHandle != 0
                                        && nativeIsConnected(nativeHandle);
                            }
                            // Wakes both MsgSender waits: the one on the database monitor and the
                            // one on the sender's.
                            public void wakeSender() {
                                synchronized (mDataDb) { mDataDb.notifyAll(); }
                                mMsgSender.NotifyMsgResp();
                            }
                            // Observer callbacks are posted to mHandler rather than run on the
                            // bridge's thread.
                            public void profileChanged() {
                                mHandler.post(() -> mStateChangeCallbacks
                                        .onPublicInfoChanged(apiEndpoint.getMyID()));
                            }
                            public void dataChanged() {
                                mHandler.post(() -> mStateChangeCallbacks
                                        .onMessagesChanged(true));
                            }
                        });
        }
        return mCompanionData;
    }

    /**
     * Builds this account's public info with a signed tail under the account database's monitor,
     * after refreshing the capability advertisement. Null when the database is closed, the info is
     * missing, the key is not 32 bytes, or assembly throws.
     */
    private byte[] buildMyPublicInfo(boolean attachAvatar) {
        final DB db = mSysDB;
        if (db == null || !db.isOpen()) return null;
        synchronized (db) {
            byte[] keyCopy = null;
            try {
                db.ensureCapabilityAdvertisement(true);
                byte[] info = db.getMyPublicInfo(attachAvatar);
                if (info == null) return null;
                keyCopy = CT.hexToBytes(
                        db.getSettingValue("auth_private_key"));
                if (keyCopy == null || keyCopy.length != 32) return null;
                final byte[] authKey = keyCopy;
                return PublicInfoCapabilities.appendSignedTail(
                        db.getSettingValue("my_uuid"), info,
                        attachAvatar,
                        data -> nativeSignDataByAuthKey(
                                data, 0, data.length, authKey));
            } catch (RuntimeException assemblyFailure) {
                Log.e(TAG, "Cannot build authenticated public info: "
                        + assemblyFailure.getClass().getSimpleName());
                return null;
            } finally {
                // Wipe the private key copy.
                if (keyCopy != null) Arrays.fill(keyCopy, (byte) 0);
            }
        }
    }

    protected byte[] GetMyPublicInfo() {
        return buildMyPublicInfo(true);
    }

    protected void SetPublicInfo(String fromID, byte[] publicInfo) {
        final DB db = mSysDB;
        if(db != null && db.setPublicInfo(fromID, publicInfo)) {
            mStateChangeCallbacks.onPublicInfoChanged(fromID);
        }
    }

    /**
     * Refreshes the capability advertisement before reading the timestamp; 0 when unavailable.
     */
    protected int GetMyPubInfoTS() {
        final DB db = mSysDB;
        if (db == null) return 0;
        synchronized (db) {
            try {
                db.ensureCapabilityAdvertisement(true);
                return db.GetMyPubInfoTS();
            } catch (RuntimeException e) {
                Log.e(TAG, "Public info timestamp unavailable: "
                        + e.getClass().getSimpleName());
                return 0;
            }
        }
    }

    /**
     * Sends one queued message. A file must be a peer message with a parsable body within the
     * peer's limit, or -8 is returned, which MsgSender treats as final. The file size stays in a
     * thread-local during the native send so GetPublicKey applies the same limit, and it is
     * removed afterwards even on exception.
     */
    protected int sendQueuedMessage(final com.taltaren.messaging.DB.SendMessage msg, String groupXml) {
        // Type 16 is a file attachment.
        final boolean fileMessage = msg.MType == 16;
        if (fileMessage) {
            if (msg.ToGroup != null || msg.Body == null || mSysDB == null) {
                return -8;
            }
            try {
                FileAttachment.parse(msg.Body);
            } catch (IllegalArgumentException e) {
                return -8;
            }
            if (mSysDB.getGenericFilePayloadLimit(msg.ToNumber)
                    < msg.Body.length) {
                return -8;
            }
            mSendingFileSize.set(msg.Body.length);
        }
        try {
            return nativeSendMessage(
                    nativeHandle, msg.ToNumber, groupXml,
                    msg.ID, msg.CTime, msg.MType, msg.Body);
        } finally {
            if (fileMessage) mSendingFileSize.remove();
        }
    }

    static {
        // Loads the native library when the class initializes, before any native method can be
        // called.
        System.loadLibrary ("netengine");
    }
}
