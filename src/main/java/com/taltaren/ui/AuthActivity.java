/*
 * Drives first-run setup and unlock of the provider service through ProviderConnector, and picks
 * the screen to show from the service status bitmask in Render. When the service connects, the
 * activity either probes a fresh random 32-byte auth key or loads the existing one; the probe
 * result arrives through onAuthFinish or a timeout, which can switch to offline registration.
 * Render chooses between the login, seed-entry, account-creation and import screens, or finishes
 * with RESULT_OK. While an import is pending, a sender is found by UDP broadcast discovery or a
 * scanned QR code, its address list is validated, and a background thread connects over TCP and
 * hands the stream to MigrationClient. The discovery socket and thread, the import thread, the
 * client socket and the remote addresses are shared between the UI thread and worker threads, and
 * access to them is guarded by locking on the activity.
 */
package com.taltaren.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.PopupMenu;

import com.taltaren.R;
import com.taltaren.connector.ProviderConnector;
import com.taltaren.messaging.DB;
import com.taltaren.provider.NetflowEngine;
import com.taltaren.utils.EncryptedDatabaseUpgrade;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * Authentication and account setup activity
 */
public class AuthActivity extends AppCompatActivity implements ProviderConnector.ConnectivityListener, ProviderConnector.OnAuthListener {

    /**
     * Probe is the default and tests a random or entered key. Restore makes Render show the
     * seed-entry screen while no key is held, and changes the labels on the account-creation
     * screen.
     */
    enum Mode {
        Probe,
        Restore
    }

    private final static int RES_PERMISSIONS_REQUEST = 132;

    private final static String TAG = "AuthActivity";
    private static boolean mbDEBUG = false;

    /**
     * Delay in milliseconds after which the probe timeout runnable switches to offline
     * registration, but only if the mode is still Probe.
     */
    private static final int PROBE_TIMEOUT_MS = 8000;

    private ProviderConnector mConnector;             // Connector to Provider
    /**
     * Holds 32 bytes from SecureRandom, from a decoded seed phrase or from the connector. Null in
     * Restore mode is the condition for showing the seed-entry screen.
     */
    private byte[] mAuthPrivKey = null;              // Cached auth key
    /**
     * Set on probe timeout, on a failed probe call, or when onAuthFinish reports zero or a
     * negative result. It lets Render skip the server-check wait and adds an offline marker to the
     * create button.
     */
    private boolean mbOffline = false;               // No response from a service
    private Mode mInitMode = Mode.Probe;             // Initialization mode
    /**
     * Volatile because the migration thread reads it in its cancellation checks while the UI
     * thread writes it.
     */
    private volatile boolean mbImport = false;       // Started import mode flag
    private Thread mImportThread;                   // Import thread
    /**
     * True only between onStart and onStop. The import status poll is posted only while this is
     * set.
     */
    private boolean mImportUiStarted = false;
    /**
     * Set first thing in onDestroy and read by the discovery and migration threads, so it is
     * volatile. Once true, no new import starts and no UI work is posted.
     */
    private volatile boolean mImportUiDestroyed = false;
    /**
     * Loaded in onCreate. A word's position in this array is the 11-bit value StringToSeed packs,
     * so the order of the resource array defines the seed encoding.
     */
    String[] mSeedDictionary = null;                 // Seed dictionary
    /**
     * The validated IPv4 list from processAddrUrl. When it is non-null, discovery does not start
     * and the import screen shows the data panel. DoMigrationWork clears it when it ends, so a
     * retry goes back to discovery.
     */
    String [] mRemoteAddress = null;
    /**
     * Polls the service every 500 ms while the import screen is visible. The chain ends only when
     * the import-pending bit is clear and bit 4 is set; it then calls Render to leave the screen.
     * A negative status or a still-pending import reschedules it.
     */
    private final Runnable mImportStatusRefresh = new Runnable() {
        @Override
        public void run() {
            if (!mImportUiStarted || mImportUiDestroyed || !mbImport)
                return;

            int s = mConnector.GetServiceStatus();
            // Example: a status of 4 has the pending bit clear and bit 4 set, so Render runs. A
            // status of -1 fails the first test and the poll continues.
            if (s >= 0 && (s & NetflowEngine.STATUS_IMPORT_PENDING) == 0) {
                if ((s & 4) != 0) {
                    Render(); // import is over
                    return;
                }
            }
            mHandler.postDelayed(this, 500);
        }
    };
    /**
     * Bound to local UDP port 43435 with broadcast enabled. The sender, the receive loop and
     * stopUdpDiscovery share it. Closing it makes a blocked receive throw, which ends the loop.
     */
    DatagramSocket mDiscoverySocket;
    Thread mDiscoveryThread;
    /**
     * Runs on the main handler but does its network sends on a short-lived thread, because Android
     * forbids network I/O on the main thread. It reposts itself every 10 seconds until
     * stopUdpDiscovery removes it.
     */
    private Runnable mDiscoverySender = new Runnable() {
        @Override
        public void run() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "Sending UDP discovery request");

                    DatagramSocket ds;
                    // Takes a snapshot of the socket under the lock. If discovery was stopped in
                    // the meantime, nothing is sent.
                    synchronized (AuthActivity.this) {
                        ds = mDiscoverySocket;
                    }
                    if (ds == null)
                        return;

                    InetAddress subnetAddr = null;
                    InetAddress netAddr = null;
                    try {
                        // Limited broadcast address, so the request reaches the local segment even
                        // when no DHCP information is available.
                        netAddr = InetAddress.getByAddress(new byte[] { (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff });
                    }
                    catch (Exception e) {}

                    WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    DhcpInfo d = wm.getDhcpInfo();
                    if (d != null) {
                        // Create broadcast address from IP address
                        if (d.netmask > 0) {
                            int ip = d.ipAddress & d.netmask;
                            ip |= ~d.netmask;
                            byte[] subnetTo = new byte[4];
                            for (int k = 0; k < 4; ++k)
                                subnetTo[k] = (byte) ((ip >> (k * 8)) & 0xff);
                            try {
                                subnetAddr = InetAddress.getByAddress(subnetTo);
                            } catch (Exception e) {
                            }
                        }
                    }

                    try {
                        // The same request goes to UDP port 43434 at both addresses. Each send has
                        // its own try block, so a failure on one does not stop the other.
                        byte[] data = "taltaren_migrate_src_v2_req".getBytes(StandardCharsets.US_ASCII);
                        if (netAddr != null) {
                            Log.i(TAG, "Cmd Sending to "+netAddr.getHostAddress()+"   port 43434");
                            ds.send(new DatagramPacket(data, data.length, netAddr, 43434));
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "IOException: " + e.getMessage());
                    }

                    try {
                        byte[] data = "taltaren_migrate_src_v2_req".getBytes(StandardCharsets.US_ASCII);
                        if (subnetAddr != null) {
                            Log.i(TAG, "Wifi Sending to "+subnetAddr.getHostAddress());
                            ds.send(new DatagramPacket(data, data.length, subnetAddr, 43434));
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "IOException: " + e.getMessage());
                    }

                    return;
                }
            }).start();

            // Reschedules the next broadcast round, whether or not the sends succeeded.
            mHandler.postDelayed(this, 10000);
        }
    };

    private Runnable mProbeTimeoutRunnable = null;
    Handler mHandler = new Handler();               // Handler to run any asynchronous events
    private boolean mbRememberAsked = false;        // Set once the remember prompt has been shown
    private boolean mbDisableBack = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        // Loaded before any Render call, because the seed screen's adapter and StringToSeed both
        // read it.
        mSeedDictionary = getResources().getStringArray(R.array.pass_phrase_set);

        // The activity is both the connectivity listener and the auth listener. onServiceConnected
        // and onAuthFinish arrive through this connector.
        mConnector = new ProviderConnector(this, this);

        setContentView(R.layout.activity_main_init);
        Drawable dlBg = getResources().getDrawable(R.drawable.bg_loading);
        getWindow().setBackgroundDrawable(dlBg);

        // If binding fails, the activity finishes and no service callback is expected, so Render
        // never runs.
        if (!mConnector.Connect()) {
            Log.e(TAG, "no provider");
            Toast.makeText(this, "No provider", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Together with onStop, this keeps the import poll running only while the activity is
        // visible. An import already in progress resumes polling here.
        mImportUiStarted = true;

        if (mbImport)
            mHandler.postDelayed(mImportStatusRefresh, 500);
    }

    @Override
    protected void onStop() {
        // Polling stops while the activity is hidden. The next onStart or Render posts it again if
        // the import is still pending.
        mImportUiStarted = false;
        mHandler.removeCallbacks(mImportStatusRefresh);

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Set before anything else so the worker threads see the shutdown in their checks. Closing
        // the client socket under the lock interrupts a blocking connect or read in the migration
        // thread.
        mImportUiDestroyed = true;
        mHandler.removeCallbacks(mImportStatusRefresh);
        synchronized (this) {
            if (mClientSocket != null) {
                try {
                    mClientSocket.close();
                } catch (IOException e) {
                }
            }
        }

        stopUdpDiscovery();

        super.onDestroy();

        // The worker's finally block reads and writes mImportThread under the same lock, so either
        // this method or the worker calls Disconnect, not both.
        synchronized (this) {
            if (mImportThread == null)
                mConnector.Disconnect();
        }
    }

    /**
     * Starts listening for discovery replies and schedules the broadcast sender. It does nothing
     * once a remote address is known. An open socket is reused. If binding port 43435 fails, the
     * method gives up without scheduling the sender.
     */
    private void startUdpDiscovery() {
        if (mRemoteAddress != null)
            return;

        Thread t;
        synchronized (this) {
            if (mDiscoverySocket == null) {
                try {
                    mDiscoverySocket = new DatagramSocket(43435);
                    mDiscoverySocket.setBroadcast(true);
                } catch (IOException e) {
                    Log.e(TAG, "Failed to create UDF listen socket: " + e.getMessage());
                    mDiscoverySocket = null;
                    return;
                }
            }

            // The previous discovery thread is replaced under the lock but joined only after the
            // lock is released, because the old thread takes the same lock when it starts its
            // loop.
            t = mDiscoveryThread;
            mDiscoveryThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    DoUdpDiscoveryLoop();
                }

            });
            mDiscoveryThread.start();
        }

        if (t != null) {
            try {
                t.join(1000);
            } catch (InterruptedException e) {
            }
        }

        // The first broadcast goes out one second after the listener thread is started.
        mHandler.postDelayed(mDiscoverySender, 1000);
    }

    /**
     * Removes the pending sender first so no new round picks up the socket. Closing the socket
     * unblocks the receive loop so its thread can exit.
     */
    private void stopUdpDiscovery() {
        mHandler.removeCallbacks(mDiscoverySender);

        Thread t;
        synchronized (this) {
            if (mDiscoverySocket != null) {
                mDiscoverySocket.close();
                mDiscoverySocket = null;
            }
            t = mDiscoveryThread;
            mDiscoveryThread = null;
        }

        // Skips the join when the discovery thread itself calls this method through
        // processAddrUrl. A self-join would wait out the full one-second timeout.
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(1000);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Reads the socket reference once. Each datagram of up to 1500 bytes is decoded with the
     * platform default charset and passed to processAddrUrl. Invalid replies are ignored and the
     * loop keeps waiting. Any exception, including the one caused by closing the socket, ends the
     * thread.
     */
    private void DoUdpDiscoveryLoop() {
        Log.d(TAG, "Discovery response thread start");

        DatagramSocket ds;
        synchronized (this) {
            ds = mDiscoverySocket;
        }

        while (ds != null) {
            byte[] inBuf = new byte[1500];
            DatagramPacket pkt = new DatagramPacket(inBuf, inBuf.length);
            try {
                ds.receive(pkt);
                String proposedAddr = new String(pkt.getData(), pkt.getOffset(), pkt.getLength());
                Log.d(TAG, "got URL: " + proposedAddr);
                processAddrUrl(proposedAddr);
            } catch (Exception e) {
                Log.i(TAG, "Discovery response waiting stopped");
                ds = null;
            }
        }
        Log.d(TAG, "Discovery response thread exit");

    }

    private boolean processAddrUrl(String proposedAddr){
        if (proposedAddr == null)
            return false;

        final String v1 = "taltaren_migrate_src://";
        if (proposedAddr.startsWith(v1)) {
            // The older prefix is only answered with a dialog asking for an upgrade. No connection
            // is attempted.
            runOnUiThread(() -> {
                new AlertDialog.Builder(AuthActivity.this)
                        .setTitle(R.string.tvMigration)
                        .setMessage(R.string.msgMigrationUpgradeRequired)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            });
            return true;
        }

        final String v2 = "taltaren_migrate_src_v2://";
        // Must start with a given header specified above and be no longer than UDP packet
        if (!proposedAddr.startsWith(v2) || proposedAddr.length() > 1500)
            return false;

        // The limit of -1 keeps trailing empty entries, so a trailing comma or an empty payload
        // produces an empty string that fails the four-octet check.
        String [] addrs = proposedAddr.substring(v2.length()).split(",", -1);
        // Address must include at least one and no more then 32
        if (addrs.length == 0 || addrs.length > 32)
            return false;

        // Scan all addresses
        for (String ipAddr : addrs) {
            // every address must match four octets
            String [] octets = ipAddr.split("\\.", -1);
            // Example: 1.2.3 has three parts and is rejected. In 1..2.3 the empty octet fails the
            // digit pattern, and 256 fails the range check. Leading zeros such as 010 pass.
            if (octets.length != 4)
                return false;
            for (String octet : octets) {
                // every octet must match 1,2,3 digits value
                if (!octet.matches("[0-9]{1,3}") || Integer.parseInt(octet) > 255)
                    return false;
            }
        }

        // A second valid reply while an import thread exists, or after destroy, is acknowledged
        // but changes nothing. Storing the addresses before stopping discovery makes any later
        // startUdpDiscovery call return at once.
        synchronized (this) {
            if (mImportThread != null || mImportUiDestroyed)
                return true;
            mRemoteAddress = addrs;
        }

        stopUdpDiscovery();

        // Render must run on the UI thread. It switches the import screen from device search to
        // the data panel.
        runOnUiThread(AuthActivity.this::Render);

        // Only starts the worker thread, so it is safe to call from the discovery thread.
        startImport();

        return true;
    }

    Socket mClientSocket;

    private void startImport()
    {
        // An import starts only if the status is valid, the import-pending bit is set and no
        // database files exist yet. Otherwise the call does nothing.
        int s = mConnector.GetServiceStatus();
        if (mImportUiDestroyed || s < 0 || (s & NetflowEngine.STATUS_IMPORT_PENDING) == 0
            || EncryptedDatabaseUpgrade.hasExistingFiles(DB.DB_FILE)) {
            return;
        }
        // With no sender address yet, the method goes looking for one. processAddrUrl calls this
        // method again once an address arrives.
        if (mRemoteAddress == null) {
            startUdpDiscovery();
            return;
        }

        // The check and the start happen under one lock, so at most one migration thread runs, and
        // none starts after onDestroy has set the flag.
        synchronized (this) {
            if (mImportThread != null || mImportUiDestroyed) {
                return;
            }

            mImportThread = new Thread(this::DoMigrationWork, "migration-v2-receiver");
            mImportThread.start();
        }
    }

    /**
     * Tries each address on TCP port 43434 in order, with a 10 s connect timeout and a 30 s read
     * timeout, and uses the first that connects. transportStarted becomes true only if
     * MigrationClient.receive returns normally. Any failure or cancellation leaves it false, and
     * the code after the finally block uses that to choose a retry dialog, a key reset or a plain
     * rerender.
     */
    private void DoMigrationWork() {
        boolean transportStarted = false;
        Socket socket = null;

        try {
            String[] addresses;
            synchronized (this) {
                // Works on a copy, so clearing mRemoteAddress elsewhere cannot change the list
                // during the loop.
                addresses = mRemoteAddress == null ? new String[0] : mRemoteAddress.clone();
            }

            for (String remoteAddress : addresses) {
                // Checked before each attempt. Throwing sends control through the finally block,
                // which does the shared cleanup.
                if (!mbImport || mImportUiDestroyed) {
                    throw new IOException("Import cancelled");
                }

                Socket candidate = new Socket();
                synchronized (this) {
                    // The candidate is published before connect, so a cancel or onDestroy can
                    // close it and abort a connect that is still waiting.
                    mClientSocket = candidate;
                }

                try {
                    candidate.connect(new InetSocketAddress(InetAddress.getByName(remoteAddress), 43434), 10000);
                    candidate.setSoTimeout(30000);
                    socket = candidate;
                    break;
                } catch (IOException mayBeNextAddress) {
                    try {
                        candidate.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            // Every address failed. This takes the same failure path as a broken transfer.
            if (socket == null) {
                throw new IOException("Migration sender unavailable");
            }

            MigrationClient.receive(
                    socket,
                    mConnector.GetMyUUID(),
                    mConnector.getAuthKey(),
                    DB.DB_FILE,
                    new MigrationClient.Sink() {
                        @Override
                        public boolean applyMetadata(byte[] plaintext) {
                            return mConnector.ApplyMigrationMetadata(plaintext);
                        }

                        @Override
                        public void saveKey(String messengerKey) throws IOException {
                            mConnector.SetKey("messenger", messengerKey, false);
                            if (!messengerKey.equals(mConnector.GetKey("messenger"))) {
                                throw new IOException("Import key was not saved");
                            }
                        }

                        @Override
                        public boolean activate(String messengerKey) {
                            mConnector.SetKey("messenger", messengerKey, true);
                            return messengerKey.equals(mConnector.GetKey("messenger"))
                                    && (mConnector.getChains(false, null) != null);
                        }
                    },
                    new MigrationClient.Observer() {
                        @Override
                        public boolean cancelled() {
                            return !mbImport || mImportUiDestroyed;
                        }

                        @Override
                        public void progress(int keyTransferProgress, int messageTransferProgress) {
                            // Progress goes to the UI thread. Both views are null-checked because
                            // Render may have replaced the layout.
                            if (mImportUiDestroyed) {
                                return;
                            }
                            runOnUiThread(() -> {
                                ProgressBar keyProgress = findViewById(R.id.keycontPB);
                                ProgressBar messageProgress = findViewById(R.id.msgPB);
                                if (keyProgress != null) {
                                    keyProgress.setProgress(keyTransferProgress);
                                }
                                if (messageProgress != null) {
                                    messageProgress.setProgress(messageTransferProgress);
                                }
                            });
                        }
                    });
            transportStarted = true;
        } catch (Exception e) {
            // Only the exception class name is logged.
            Log.e(TAG, "Migration failed: " + e.getClass().getSimpleName());
        } finally {
            // Clearing mRemoteAddress means a retry through startImport starts discovery again
            // instead of reusing the old addresses. mImportThread is cleared only while the
            // activity is alive.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
            boolean disconnect;
            synchronized (this) {
                mClientSocket = null;
                mRemoteAddress = null;
                disconnect = mImportUiDestroyed;
                if (!disconnect)
                    mImportThread = null;
            }
            // Once the activity is gone the thread stays registered, so onDestroy skips
            // Disconnect and the thread disconnects here.
            if (disconnect) {
                mConnector.GetServiceStatus();
                mConnector.Disconnect();
            }
        }

        // After destroy, no dialog or Render may be posted.
        if (mImportUiDestroyed) {
            return;
        }

        // A failure while the user still wants the import shows an error dialog. Dismissing it
        // turns mbImport back on and calls startImport, which starts discovery because the
        // addresses were cleared, and Render shows the device-search view.
        if (!transportStarted && mbImport) {
            runOnUiThread(() -> {
                AlertDialog dialog = new AlertDialog.Builder(AuthActivity.this)
                        .setTitle(R.string.tvMigration)
                        .setMessage(R.string.msgMigrationTransferError)
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
                dialog.setOnDismissListener(ignored -> {
                    mbImport = true;
                    startImport();
                    Render();
                });
                dialog.show();
            });
            return;
        }

        // Import was cancelled, drop the messenger key
        if (!transportStarted) {
            // Reached only when the transfer did not complete and mbImport is already false,
            // meaning the user cancelled.
            mConnector.SetKey("messenger", null, true);
        }

        runOnUiThread(() -> {
            // mbImport is recomputed from the service's pending bit instead of being assumed, so
            // Render either leaves the import screen or keeps it.
            mbImport = (mConnector.GetServiceStatus() & NetflowEngine.STATUS_IMPORT_PENDING) != 0;
            Render();
        });
    }

    @Override
    public void onServiceConnected()
    {
        // A negative status is fatal. When the low three bits are all zero, no account exists and
        // a random key is probed; otherwise the existing auth key is loaded. Example: status 0
        // starts a probe, and status 1 loads the key, after which Render shows the login screen.
        int srvStat = mConnector.GetServiceStatus();

        if (srvStat < 0) {
            Log.e(TAG, "Failed to get status in onServiceConnected");
            Toast.makeText(this, "Invalid provider status", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        if ((srvStat & 7) == 0) {
            // Try random key
            Log.i(TAG, "Try random key");
            startRandomProbe();
        } else {
            // Get auth keys
            mAuthPrivKey = mConnector.getAuthKey();
        }

        Render();
    }

    private void startRandomProbe() {
        // Resets the mode to Probe and clears any key the provider held. onBackPressed uses this
        // method to leave Restore mode.
        mConnector.setOnAuthListener(this);
        mInitMode = Mode.Probe;
        mConnector.ProbeAuthKey(null);      // Clear used key in provider

        // A new 32-byte key from SecureRandom replaces whatever key was cached.
        mAuthPrivKey = new byte[32];
        SecureRandom random = new SecureRandom();
        random.nextBytes(mAuthPrivKey);

        Log.d(TAG, "New key generated, starting probe");
        startProbe();
        Log.i(TAG, "Started random probe");
    }

    @Override
    public void onAuthFinish(final int response)
    {
        Log.d(TAG, "onAuthFinish: "+response);
        // The callback may come from a non-UI thread, so all handling is posted. The timeout is
        // cancelled first so it cannot override this result.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (AuthActivity.this.mProbeTimeoutRunnable != null) {
                    mHandler.removeCallbacks(mProbeTimeoutRunnable);
                    mProbeTimeoutRunnable = null;
                }
                // A positive response ends probing and Render continues online. Zero means the
                // random key was refused, so the app goes offline and keeps the listener.
                if (response > 0) {
                    mConnector.setOnAuthListener(null);
                    mbOffline = false;
                    Render();
                }
                else {
                    if (response == 0) {
                        Log.i(TAG, "Random key is not allowed, start dialog to enter seed");
                        mbOffline = true;
                        Render();
                    }
                    else {

                        // A negative response is ignored if the service already reports setup
                        // bits. Otherwise the app goes offline and stops listening.
                        int s = mConnector.GetServiceStatus();

                        // Service is already set up, nothing to do
                        if ((s & 7) != 0)
                            return;

                        // service is not reachable, offer to register
                        mbOffline = true;
                        mConnector.setOnAuthListener(null);
                        Render();
                    }
                }
            }

        });
    }

    /**
     * Probes the current auth key; falls back to offline registration on timeout
     */
    private void startProbe()
    {
        if (mAuthPrivKey == null)
            return;

        // The status text appears only when the init layout is current. On other layouts
        // findViewById returns null.
        TextView tv = findViewById(R.id.tvInitComment);
        if (tv != null) {
            tv.setText("Checking service validity");
            findViewById(R.id.stateProgress).setVisibility(View.VISIBLE);
        }

        // Only the newest probe's timer may act. Any earlier pending timeout is dropped.
        if (mProbeTimeoutRunnable != null) {
            mHandler.removeCallbacks(mProbeTimeoutRunnable);
        }

        mProbeTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // The timeout acts only in Probe mode. A seed entered in Restore mode is probed
                // without a fallback, so its outcome comes only from onAuthFinish.
                if (mInitMode == Mode.Probe) {
                    // Timeout occurred - proceed as offline registration
                    Log.i(TAG, "Probe timeout - proceeding with offline registration");
                    mbOffline = true;
                    mConnector.setOnAuthListener(null);
                    Render();
                }
            }
        };
        mHandler.postDelayed(mProbeTimeoutRunnable, PROBE_TIMEOUT_MS);

        Log.i(TAG, "Setting auth key");
        // true means the result arrives asynchronously in onAuthFinish. false goes offline at once
        // and cancels the timer.
        if (mConnector.ProbeAuthKey(mAuthPrivKey)) {
            // Probing - wait for onAuthFinish
        }
        else {
            Log.e(TAG, "Failed to set probe key");
            mHandler.removeCallbacks(mProbeTimeoutRunnable);
            Log.e(TAG, "Internal error: failed to set probe kay");
            mbOffline = true;
            Render();
        }
    }

    /**
     * Simple dispatcher based on the service status
     */
    private void Render()
    {
        // Reads the status again on every call and derives the screen from it. A negative status
        // keeps the init layout.
        int srvStat = mConnector.GetServiceStatus();
        Log.i(TAG, "Render >> Srv stat: "+srvStat);

        if (srvStat < 0) {
            setContentView(R.layout.activity_main_init);
            return;
        }

        boolean bImportActive = (srvStat & NetflowEngine.STATUS_IMPORT_PENDING) != 0;
        // The poll is always removed first and reposted below only when needed, so repeated Render
        // calls never stack several poll chains.
        mHandler.removeCallbacks(mImportStatusRefresh);

        // Bit 4 with no pending import means the import has ended: the flag is dropped and
        // discovery stops.
        if (!bImportActive && (srvStat & 4) != 0) {
            mbImport = false;
            stopUdpDiscovery();
        }

        // A pending import the activity did not start itself, such as one found after a restart,
        // is picked up here.
        if (bImportActive && !mbImport) {
            mbImport = true;
            startImport();
        }

        if (bImportActive && mImportUiStarted)
            mHandler.postDelayed(mImportStatusRefresh, 500);

        // Masking with 5 keeps bits 1 and 4. Example: status 3 gives 1, so the login screen shows;
        // 5 gives 5, which goes on to the import check or finish; 2 gives 0, which goes to account
        // setup.
        int srvStatI = srvStat & 5;
        if (srvStatI == 1 && !bImportActive) {
            setContentView(R.layout.activity_login);
            Button openBtn = (Button) findViewById(R.id.openBtn);
            EditText passwdET = (EditText) findViewById(R.id.etPassword);
            AppCompatCheckBox cbr = (AppCompatCheckBox) findViewById(R.id.storeCB);

            cbr.setVisibility(View.VISIBLE);

            passwdET.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    int passLen = s.length();
                    // The open button is enabled only while the password field is non-empty.
                    openBtn.setEnabled(passLen > 0);
                }
            });

            openBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String passwd = passwdET.getText().toString();
                    if (passwd.length() > 0) {
                        final boolean bRemeber = cbr.isChecked();
                        // The first attempt with remember checked waits for the confirm action,
                        // and later attempts in this activity instance open directly. OpenService
                        // gets the same remember flag either way.
                        if (bRemeber && !mbRememberAsked) {
                            mbRememberAsked = true;
                            ConfirmDialog.show(AuthActivity.this, getString(R.string.tvAskRememberAP), getString(R.string.tvRemAPCom), new ConfirmDialog.Action() {
                                @Override
                                public void OnConfirmed() {
                                    if (!mConnector.OpenService(passwd, bRemeber)) {
                                        Toast.makeText(AuthActivity.this, getString(R.string.msgInvalidPassword), Toast.LENGTH_LONG).show();
                                    }
                                    Render();   // rerender as not opened DB will not move on
                                }
                            });
                        } else {
                            if (!mConnector.OpenService(passwd, bRemeber)) {
                                Toast.makeText(AuthActivity.this, getString(R.string.msgInvalidPassword), Toast.LENGTH_LONG).show();
                            }
                            Render();   // rerender as not opened DB will not move on
                        }
                    }
                }
            });
            return;
        }

        if (srvStatI == 0) {
            // Active service not exists
            if (mInitMode == Mode.Restore && mAuthPrivKey == null) {
                // Restore screen
                setContentView(R.layout.activity_enter_seed);
                findViewById(R.id.backIV).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
                MultiAutoCompleteTextView et = (MultiAutoCompleteTextView) findViewById(R.id.etSeed);
                final View cont_btn = findViewById(R.id.nextBtn);

                // Turning off keyboard suggestions leaves word completion to the dictionary
                // adapter.
                et.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                et.setText("");

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, mSeedDictionary);
                // Suggestions appear after one character. The space tokenizer makes each
                // space-separated word a separate completion token.
                et.setThreshold(1);
                et.setAdapter(adapter);
                et.setTokenizer(new SpaceTokenizer());
                et.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) {
                        // Check text in real time
                        byte[] seedBytes = new byte[32];
                        // Only a result of exactly 25 enables Next and hides the keyboard. Any
                        // other count, or a negative value for an unknown word or a bad checksum,
                        // keeps it disabled.
                        if (StringToSeed(s.toString(), seedBytes) == 25) {
                            cont_btn.setEnabled(true);
                            et.clearFocus();
                            InputMethodManager inputService = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (inputService != null) {
                                inputService.hideSoftInputFromWindow(et.getWindowToken(), 0);
                            }
                        }
                        else
                            cont_btn.setEnabled(false);
                    }

                    public void     beforeTextChanged (CharSequence s, int start, int count, int after) {}
                    public void     onTextChanged (CharSequence s, int start, int before, int count) {}
                });

                cont_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Decodes again on click instead of trusting the button state. The decoded
                        // bytes become the auth key, and probing runs with this activity as the
                        // auth listener.
                        byte[] seedBytes = new byte[32];
                        if (StringToSeed(et.getText().toString(), seedBytes) != 25)
                            return;

                        mAuthPrivKey = seedBytes;

                        setContentView(R.layout.activity_main_init);
                        mConnector.setOnAuthListener(AuthActivity.this);
                        startProbe();
                    }
                });

                return;
            }

            // Waits on the checking screen until bit 2 is set or the app has gone offline.
            if (!mbOffline && (srvStat & 2) != 2) {
                // Still waiting for the server check
                setContentView(R.layout.activity_main_init);
                TextView tv = findViewById(R.id.tvInitComment);
                tv.setText(R.string.msgChkServer);
                return;
            }

            setContentView(R.layout.activity_create_account);
            Button crAccBtn = (Button) findViewById(R.id.createAccBtn);
            // The title and the button label follow the mode. Offline adds a second line to the
            // button.
            String crAccTitl = getString(mInitMode == Mode.Restore ? R.string.btnRestoreAccount : R.string.btnCreateAccount).toUpperCase();
            crAccBtn.setText(mbOffline ? crAccTitl + "\n(offline)" : crAccTitl);
            TextView tvTitle = findViewById(R.id.saTitleTV);
            tvTitle.setText(mInitMode == Mode.Restore ? R.string.tvSetupResAccess : R.string.tvSetupAccess);

            EditText passwdET = (EditText) findViewById(R.id.etPassword);
            EditText passwdRptET = (EditText) findViewById(R.id.etPasswordRpt);
            AppCompatCheckBox cbr = (AppCompatCheckBox) findViewById(R.id.storeCB);
            AppCompatCheckBox icb = (AppCompatCheckBox) findViewById(R.id.importCB);
            // The import checkbox is shown only when restoring an account.
            icb.setVisibility(mInitMode == Mode.Restore ? View.VISIBLE : View.GONE);

            ImageView ivPassword = (ImageView) findViewById(R.id.ivPassword);
            ImageView ivPasswordRpt = (ImageView) findViewById(R.id.ivPasswordRpt);

            // The indicators stay hidden until the user types.
            ivPassword.setVisibility(View.INVISIBLE);
            ivPasswordRpt.setVisibility(View.INVISIBLE);

            cbr.setVisibility(View.VISIBLE);

            passwdET.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    int passLen = s.length();
                    // Each watcher recomputes the match from both fields, so editing either one
                    // keeps the button state right. The button needs a non-empty password and
                    // equal fields.
                    boolean passwordsMatch = s.toString().equals(passwdRptET.getText().toString());
                    crAccBtn.setEnabled(passLen > 0 && passwordsMatch);

                    ivPassword.setVisibility(passLen > 0 ? View.VISIBLE : View.INVISIBLE);
                    if (passLen > 0 && passwdRptET.getText().length() > 0) {
                        ivPasswordRpt.setVisibility(View.VISIBLE);
                        ivPasswordRpt.setImageResource(passwordsMatch ? R.drawable.ic_check_green:R.drawable.ic_check_bad);
                        // The repeat icon is enabled only on a mismatch. A disabled view does not
                        // deliver clicks, so tapping clears the repeat field only when it shows
                        // the bad mark.
                        ivPasswordRpt.setEnabled(!passwordsMatch);
                    }
                    else {
                        ivPasswordRpt.setVisibility(View.INVISIBLE);
                    }
                }
            });

            passwdRptET.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    boolean passwordsMatch = s.toString().equals(passwdET.getText().toString());
                    crAccBtn.setEnabled(s.length() > 0 && passwordsMatch);
                    if (s.length() > 0) {
                        ivPasswordRpt.setVisibility(View.VISIBLE);
                        ivPasswordRpt.setImageResource(passwordsMatch ? R.drawable.ic_check_green:R.drawable.ic_check_bad);
                        ivPasswordRpt.setEnabled(!passwordsMatch);
                    }
                    else
                        ivPasswordRpt.setVisibility(View.INVISIBLE);
                }
            });

            ivPasswordRpt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    passwdRptET.setText("");
                }
            });

            // Runs 250 ms after focus so the keyboard has resized the layout, then scrolls until
            // the create button sits 20 px above the visible bottom. Example: bottom 900, padding
            // 0, scrollY 0 and height 700 give a scroll of 220.
            View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        final ScrollView sv = (ScrollView) findViewById(R.id.fullAreaSV);
                        if (sv != null) {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    View chViw = sv.findViewById(R.id.createAccBtn);
                                    if (chViw != null) {
                                        int img_move = chViw.getBottom() + sv.getPaddingBottom() - (sv.getScrollY() + sv.getHeight()) + 20;
                                        if (img_move > 0)
                                            sv.smoothScrollBy(0, img_move);
                                    }
                                }
                            }, 250);
                        }
                    }
                }
            };

            passwdET.setOnFocusChangeListener(focusListener);
            passwdRptET.setOnFocusChangeListener(focusListener);

            crAccBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String passwd = passwdET.getText().toString();
                    if (passwd.length() > 0) {
                        // Bit 1 asks to remember the password and bit 2 asks for import mode.
                        // Example: both boxes checked give 3.
                        int initFlags = cbr.isChecked() ? 1 : 0;   // remember password
                        mbImport = icb.isChecked();
                        if (mbImport)
                            initFlags |= 2;                         // import mode

                        // On failure the screen stays as it is. On success with import, the
                        // migration or discovery starts before Render switches to the import
                        // screen.
                        if (!mConnector.InitService(passwd, initFlags)) {
                            Toast.makeText(AuthActivity.this, "Failed to initialize provider service", Toast.LENGTH_LONG).show();
                            return;
                        }
                        else if (mbImport)
                            startImport();

                        Render();
                    }
                }
            });

            final View morePanel = findViewById(R.id.moreLL);
            morePanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopupMenu popup = new PopupMenu(new ContextThemeWrapper(AuthActivity.this, R.style.popupMenuItemStyle), morePanel);
                    // Item 1 switches to Restore mode. Item 2 opens the provider's server
                    // settings.
                    popup.getMenu().add(0, 1, 1, R.string.btnRestoreAccount);
                    popup.getMenu().add(0, 2, 2, R.string.msgChngSrvAddr);

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case 1:
                                    // Restore account
                                    mAuthPrivKey = null;
                                    mConnector.ProbeAuthKey(null);      // Clear used key in provider
                                    mInitMode = Mode.Restore;
                                    Render();   // need to rerender screen
                                    return true;
                                case 2:
                                    try {
                                        Intent ix = new Intent();
                                        // The settings screen is reached by an implicit action.
                                        // The catch covers the case where no activity handles it.
                                        ix.setAction("com.taltaren.provider.SETTINGS_SERVER");
                                        ix.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(ix);
                                    }
                                    catch (Exception e) {
                                        Log.e(TAG, "Failed to start server settings", e);
                                    }
                                default:
                                    return false;
                            }
                        }
                    });
                    popup.show();
                }
            });

            TextView tvt = (TextView) findViewById(R.id.tvPolicy);
            String polText = getString(R.string.msgUsing_taltaren)+" ";
            String lnk = "Privacy Policy";
            String fullText = polText + lnk;
            // The highlight covers only the text appended after the prefix, from its start index
            // to the end of the full string.
            final int highLightStart = polText.length();
            SpannableString ss = new SpannableString(fullText);
            ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorTextHighlight)), highLightStart, fullText.length(), 0);
            tvt.setText(ss);
            tvt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Opens the settings screen in privacy mode. The result comes back with
                        // REQ_SETTINGS and is passed to the superclass.
                        Intent ix = new Intent(AuthActivity.this, SettingsActivity.class);
                        ix.putExtra("mode_privacy", true);
                        AuthActivity.this.startActivityForResult(ix, REQ_SETTINGS);
                    }
                    catch (Exception e) {
                        Log.e(TAG, "Failed to start privacy", e);
                    }
                }
            });
            return;
        }

        if (mbImport) {
            setContentView(R.layout.activity_import);
            View qrView = findViewById(R.id.scanQrIV);
            // With no sender address yet, the device-search panel and the QR scan button are
            // shown. Once an address is known, the data panel is shown instead.
            if (mRemoteAddress == null) {
                findViewById(R.id.findDevLL).setVisibility(View.VISIBLE);
                findViewById(R.id.importDataLL).setVisibility(View.GONE);

                qrView.setVisibility(View.VISIBLE);
                qrView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(AuthActivity.this, ScanQrActivity.class);
                        startActivityForResult(intent, REQ_SCAN_QR);
                    }
                });
            }
            else {
                findViewById(R.id.findDevLL).setVisibility(View.GONE);
                findViewById(R.id.importDataLL).setVisibility(View.VISIBLE);

                qrView.setVisibility(View.GONE);
            }

            // Cancelling clears mbImport, which the worker's cancellation checks read, and closes
            // the client socket to break blocking I/O. The messenger key is reset here only if no
            // worker exists; otherwise DoMigrationWork resets it and rerenders when it exits.
            findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ConfirmDialog.show(AuthActivity.this, getString(R.string.tvMigration), getString(R.string.msgCancelImportCom), new ConfirmDialog.Action() {
                        @Override
                        public void OnConfirmed() {
                            mbImport = false;
                            synchronized (AuthActivity.this) {
                                if (mClientSocket != null) {
                                    try {
                                        mClientSocket.close();
                                    } catch (IOException e) {
                                    }
                                }
                            }
                            if (mImportThread == null) {
                                mConnector.SetKey("messenger", null, true);
                                mbImport = (mConnector.GetServiceStatus() & NetflowEngine.STATUS_IMPORT_PENDING) != 0;
                                Render();
                            }
                        }
                    });
                }
            });
            return;
        }

        // Everything is ok
        Log.i(TAG, "All done finish auth");
        // Reached when the service is open and no import is in progress, so control returns to the
        // caller.
        setResult(RESULT_OK);
        finish();
    }

    private int REQ_SETTINGS = 1;
    private int REQ_SCAN_QR = 4;
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        if (requestCode == REQ_SCAN_QR && resultCode == RESULT_OK) {
            // The scanned text goes through the same validation as a discovery reply. A false
            // result means it was malformed.
            if (!processAddrUrl(data.getStringExtra("data")))
                Toast.makeText(this, "Invalid QR code", Toast.LENGTH_LONG).show();
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onServiceDisconnected() {
    }

    /**
     * Returns the number of dictionary words read, 0 for an empty phrase, or minus the number of
     * words read before the first unknown word (0 if the first word is unknown). Empty tokens from
     * repeated spaces are skipped. Each index is ORed in as 11 bits starting at bit wordCount*11,
     * lowest bits first. Example: the second word with index 1000 has ord 11, shift 3 and byte
     * offset 1; 1000<<3 is 0x1F40, so byte 1 gets 0x40 and byte 2 gets 0x1F.
     */
    private int StringToSeed(String phrase, byte[] seedBytes){

        if (phrase == null || phrase.length() <= 0)
            return 0;

        String [] words = phrase.split(" ");
        for (int k=0; k < seedBytes.length; ++k)
            seedBytes[k] = 0;

        int wordCount = 0;
        int chk = 0;
        for (int i=0; i < words.length; ++i) {

            if (words[i] == null || words[i].length() <= 0)
                continue;

            int ind = -1;
            for (int j=0; j < mSeedDictionary.length; ++j) {
                if (words[i].equalsIgnoreCase(mSeedDictionary[j])) {
                    ind = j;
                    break;
                }
            }

            // The index must fit in 11 bits, so dictionary entries past 2047 count as unknown.
            if (ind < 0 || ind >= 2048) {
                return -wordCount;
            }
            else {
                // Pack 11 bits per word into the seed
                chk ^= ind;
                int ord = wordCount * 11;
                int ishift = ind << (ord & 7);
                int iOffset = ord >> 3;

                // Bits past byte 31 are dropped. With 256 bits, words 0 to 22 fit whole, word 23
                // (ord 253, offset 31, shift 5) keeps only its low 3 bits, and word 24 (offset 33)
                // adds only to the checksum.
                if (ishift > 0 && iOffset < seedBytes.length)
                    seedBytes[iOffset] |= ishift & 0xff;
                ++iOffset;

                ishift >>= 8;
                if (ishift > 0 && iOffset < seedBytes.length)
                    seedBytes[iOffset] |= ishift & 0xff;
                ++iOffset;

                ishift >>= 8;
                if (ishift > 0 && iOffset < seedBytes.length)
                    seedBytes[iOffset] |= ishift & 0xff;

                ++wordCount;
            }
        }

        // With 25 or more words, the XOR of all indices must be zero. Otherwise the result is
        // negative and the seed is rejected.
        if (wordCount >= 25 && chk != 0)
            return -wordCount;

        return wordCount;
    }

    /**
     * Treats runs of non-space characters as tokens, so completion replaces only the word under
     * the cursor.
     */
    private static class SpaceTokenizer implements MultiAutoCompleteTextView.Tokenizer {

        public int findTokenStart(CharSequence text, int cursor) {
            int i = cursor;

            // Walks back to the character after the previous space, then skips any spaces up to
            // the cursor.
            while (i > 0 && text.charAt(i - 1) != ' ') {
                i--;
            }
            while (i < cursor && text.charAt(i) == ' ') {
                i++;
            }

            return i;
        }

        public int findTokenEnd(CharSequence text, int cursor) {
            int i = cursor;
            int len = text.length();

            while (i < len) {
                if (text.charAt(i) == ' ') {
                    return i;
                } else {
                    i++;
                }
            }

            return len;
        }

        public CharSequence terminateToken(CharSequence text) {
            int i = text.length();

            // Trailing spaces are skipped before one space is appended, so the next word starts a
            // new token. Spans are copied so the styling of the completed text is kept.
            while (i > 0 && text.charAt(i - 1) == ' ') {
                i--;
            }

            if (i > 0 && text.charAt(i - 1) == ' ') {
                return text;
            } else {
                if (text instanceof Spanned) {
                    SpannableString sp = new SpannableString(text + " ");
                    TextUtils.copySpansFrom((Spanned) text,
                            0, text.length(),
                            Object.class, sp, 0);
                    return sp;
                } else {
                    return text + " ";
                }
            }
        }
    }

    @Override
    public void onBackPressed() {

        // Back is ignored while an import is active, so the flow cannot be left half-finished.
        if (mbDisableBack || mbImport)
            return;

        // In Restore mode, back returns to Probe with a new random key and rerenders instead of
        // closing the activity.
        if (mInitMode == Mode.Restore) {
            Log.i(TAG, "----- onBack");
            startRandomProbe();
            Render();
            return;
        }
        super.onBackPressed();
    }

}
