// Stand-in for another Taltaren user: a second account on the relay (stub.relay.Relay), driven
// from Java by the tests, the start and tries. It speaks the engine's protocol (stub.netengine),
// keeps its chats and groups in a messaging database of its own (the app's messaging DB class on
// its own file), exchanges public info, sends texts, images, files and group messages, reads what
// it receives, answers group invitations and runs groups of its own (members, access). It places
// and answers calls (stub.netengine.Calls), speaking a tone (and in video calls showing a plain
// picture) into the call's media and counting what it hears and sees, keeps its call history with
// its messages, and can leave the relay and come back.
package stub.peer;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import com.taltaren.connector.Chain;
import com.taltaren.connector.GroupMember;
import com.taltaren.connector.Message;
import com.taltaren.messaging.DB;
import com.taltaren.messaging.FileAttachment;
import com.taltaren.provider.PublicInfoCapabilities;
import com.taltaren.utils.CT;

import org.w3c.dom.Element;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stub.media.MediaSession;
import stub.netengine.Calls;
import stub.netengine.Crypto;
import stub.netengine.Link;
import stub.relay.Frame;
import stub.relay.Relay;

public final class Peer implements AutoCloseable {
    private static final String TAG = "Peer";
    /** The colour of the picture it sends in video calls. */
    public static final int PICTURE_COLOR = 0xff2e7d32;
    // NetflowEngine.vStates: the stored state for onMessageReceived's flags & 3
    private static final int[] STATES = {3, 6, 4, 0};
    private static final Pattern GID = Pattern.compile("gid=\"([^\"]*)\"");
    private static final Pattern GHASH = Pattern.compile("ghash=\"([0-9a-fA-F]*)\"");

    // RSA-4096 generation takes seconds: one pair serves every peer of this JVM.
    private static byte[][] sRsa;

    private final byte[] mAuthKey;
    private final String mNumber;
    private final String mName;
    private final byte[][] mRsa;
    private final String mAddress;
    private final int mPort;
    private volatile Link mLink;
    private final PeerDB mDb;
    private final int mInfoTS = (int) (System.currentTimeMillis() / 1000);
    private final Map<String, PublicInfoCapabilities.Parsed> mInfos = new ConcurrentHashMap<>();
    private final Set<String> mSeen = ConcurrentHashMap.newKeySet();
    private final Map<Integer, byte[]> mForged = new ConcurrentHashMap<>();
    private volatile boolean mClosed;
    private long mSignal;
    private final PeerCalls mCalls = new PeerCalls();

    /** A new account named name on the server of the app's settings.xml. */
    public Peer(Context context, String name) throws Exception {
        mAuthKey = Crypto.random(32);
        mNumber = Crypto.numberOf(mAuthKey);
        mName = name;
        synchronized (Peer.class) {
            if (sRsa == null) sRsa = Crypto.generateRsa();
            mRsa = sRsa;
        }
        Element server = Relay.server(context.getAssets().open("settings.xml"));
        mAddress = server.getAttribute("address");
        mPort = Integer.parseInt(server.getAttribute("port"));

        mDb = new PeerDB(new ContextWrapper(context) {
            @Override
            public File getDatabasePath(String dbName) {
                return super.getDatabasePath("peer-" + mNumber.replace('+', '_') + "-" + dbName);
            }
        });
        // DB.open checks the static DB_FILE (the app's file) before opening its own; point it at
        // the peer's file meanwhile.
        synchronized (DB.class) {
            File appFile = DB.DB_FILE;
            DB.DB_FILE = mDb.mContext.getDatabasePath(DB.DB_NAME);
            try {
                if (!mDb.open(CT.bytesToHex(Crypto.random(16)))) throw new IOException("peer database");
            } finally {
                DB.DB_FILE = appFile;
            }
        }
        mDb.setSettingValue("my_uuid", mNumber);

        online();
        start("peer-sender", this::sendLoop);
        Log.i(TAG, "Peer " + name + " is " + mNumber);
    }

    private static void start(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    public String number() {
        return mNumber;
    }

    /** Back on the relay after offline(): what waited there for it comes. */
    public void online() throws IOException {
        Link link = new Link(mAddress, mPort);
        if (!link.authenticate(mAuthKey)) {
            link.close();
            throw new IOException("relay refused the peer");
        }
        mLink = link;
        start("peer-reader", () -> readLoop(link));
    }

    /** Leaves the relay: messages to it wait there, calls to it find it offline. */
    public void offline() {
        Link link = mLink;
        mLink = null;
        if (link != null) link.close();
    }

    private Link link() throws IOException {
        Link link = mLink;
        if (link == null) throw new IOException("offline");
        return link;
    }

    /** Its RSA public key (PKCS#1), as its public info carries it. */
    public byte[] publicKey() {
        return mRsa[0].clone();
    }

    /** Sends its public info to number and asks for theirs; true once theirs came. */
    public boolean exchangeInfo(String number, long timeoutMs) throws Exception {
        mInfos.remove(number);
        link().send(Link.publicInfo(number, 0, publicInfo(), true));
        long end = System.currentTimeMillis() + timeoutMs;
        while (!mInfos.containsKey(number) && System.currentTimeMillis() < end) Thread.sleep(50);
        return mInfos.containsKey(number);
    }

    /** The public info of number as this peer stored it, or null. */
    public PublicInfoCapabilities.Parsed info(String number) {
        return mInfos.get(number);
    }

    public boolean sendText(String to, String text) {
        return send(to, 0, text.getBytes(StandardCharsets.UTF_8), null);
    }

    public boolean sendImage(String to, byte[] picture) {
        return send(to, 1, picture, null);
    }

    public boolean sendFile(String to, String name, String mime, byte[] data) {
        return send(to, 16, FileAttachment.encode(name, mime, data, PublicInfoCapabilities.MAX_PAYLOAD_BYTES), null);
    }

    /** A text signed with another key than the one its number names. */
    public boolean sendForgedText(String to, String text) {
        return send(to, 0, text.getBytes(StandardCharsets.UTF_8), Crypto.random(32));
    }

    /** A text to a group (chat UUID = the group id) this peer is a member of. */
    public boolean sendGroupText(String gid, String text) {
        Chain chain = chain(gid);
        return chain != null && queue(chain.ID, 0, text.getBytes(StandardCharsets.UTF_8), null);
    }

    private boolean send(String to, int mtype, byte[] body, byte[] signKey) {
        int chainId = mDb.CreatePeerChain(to);
        return chainId > 0 && queue(chainId, mtype, body, signKey);
    }

    private boolean queue(int chainId, int mtype, byte[] body, byte[] signKey) {
        synchronized (this) {
            if (!mDb.addMessageToSend(chainId, mtype, body)) return false;
            if (signKey != null) {
                List<Message> last = mDb.getMessages(chainId, 0, 1);
                mForged.put(last.get(last.size() - 1).ID, signKey);
            }
            signal();
        }
        return true;
    }

    /** Answers the pending group invitation of gid (or the first one when gid is null). */
    public String answerInvitation(String gid, boolean accept) {
        for (Chain chain : mDb.getChains(false, null)) {
            Chain full = mDb.GetChain(chain.ID);
            if (full != null && full.Access >= 256 && (gid == null || gid.equals(full.UUID))) {
                synchronized (this) {
                    mDb.HandleInvitation(full.ID, accept);
                    signal();
                }
                return full.UUID;
            }
        }
        return null;
    }

    /** A new group owned by this peer; returns its id (the chat UUID), or null. */
    public String createGroup(String name, String description) {
        Chain chain = mDb.GetChain(mDb.CreateGroupChain(name, description, null));
        return chain == null ? null : chain.UUID;
    }

    /** Adds number to group gid and sends it the invitation, as NetflowEngine.AddGroupMember. */
    public boolean invite(String gid, String number) {
        Chain chain = chain(gid);
        synchronized (this) {
            if (chain == null || mDb.AddGroupMember(chain.ID, number) <= 0
                    || !mDb.SendGroupInvitation(chain.ID, number)) return false;
            signal();
        }
        return true;
    }

    /** Sets a member's access (0 removes; null number with 0 leaves), as ChatSettingsActivity. */
    public boolean setAccess(String gid, String number, int access) {
        Chain chain = chain(gid);
        synchronized (this) {
            if (chain == null || !mDb.SetGroupMemberAccess(chain.ID, number, access)) return false;
            signal();
        }
        return true;
    }

    /** The members of group gid as this peer sees them (owner first). */
    public List<GroupMember> members(String gid) {
        Chain chain = chain(gid);
        return chain == null ? new ArrayList<>() : mDb.GetGroupMembers(chain.ID, true);
    }

    public Chain chain(String uuid) {
        for (Chain chain : mDb.getChains(false, null)) {
            if (uuid.equals(chain.UUID)) return mDb.GetChain(chain.ID);
        }
        return null;
    }

    /** The messages of the chat with a number or a group id, oldest first. */
    public List<Message> messages(String uuid) {
        Chain chain = chain(uuid);
        return chain == null ? new ArrayList<>() : mDb.getMessages(chain.ID, 0, 0);
    }

    /** A message's whole body (pictures, voice and files come without it in messages()). */
    public byte[] body(Message message) {
        return mDb.getMessageBody(message.ID);
    }

    /** Waits for a message in the chat with a number or a group id that test accepts. */
    public Message awaitMessage(String uuid, Predicate<Message> test, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            for (Message m : messages(uuid)) {
                if (test.test(m)) return m;
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** Calls number; 0 when the call started. */
    public int call(String number, boolean video) {
        return mCalls.request(number, video);
    }

    public int answer() {
        return mCalls.accept();
    }

    /** Hangs up, declines or cancels. */
    public int hangUp() {
        return mCalls.cancel();
    }

    /** The call's state (NetflowEngine.CALL_STATE_*), 0 without a call. */
    public int callState() {
        return mCalls.state() & 0xff;
    }

    public boolean awaitCallState(int state, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (callState() != state && System.currentTimeMillis() < end) Thread.sleep(20);
        return callState() == state;
    }

    /** The frames it heard in the call's media that were not silence. */
    public int heard() {
        return mCalls.mHeard;
    }

    /** The video frames it received in the call's media. */
    public int seen() {
        return mCalls.mSeenFrames;
    }

    @Override
    public void close() {
        mClosed = true;
        offline();
        signal();
        mCalls.close();
        mDb.close();
    }

    private byte[] publicInfo() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        u32(out, mInfoTS);
        block(out, mRsa[0]);
        block(out, mName.getBytes(StandardCharsets.UTF_8));
        block(out, new byte[0]);
        block(out, mAddress.getBytes(StandardCharsets.UTF_8));
        u32(out, mPort);
        return PublicInfoCapabilities.appendSignedTail(mNumber, out.toByteArray(), true,
                digest -> Crypto.sign(digest, 0, digest.length, mAuthKey));
    }

    private static void u32(ByteArrayOutputStream out, int value) {
        for (int shift = 0; shift < 32; shift += 8) out.write(value >>> shift);
    }

    private static void block(ByteArrayOutputStream out, byte[] data) {
        u32(out, data.length);
        out.write(data, 0, data.length);
    }

    private void readLoop(Link link) {
        try {
            while (!mClosed) {
                Frame f = link.read();
                if (f.op == Frame.MESSAGE || f.op == Frame.PUBINFO) {
                    if (receive(link, f)) {
                        Frame ack = new Frame(Frame.ACK);
                        ack.seq = f.seq;
                        link.send(ack);
                    }
                } else if (f.op == Frame.CALL) {
                    mCalls.received(f);
                } else if (f.op == Frame.ACCEPTED) {
                    synchronized (this) {
                        mDb.setSendMessageResult(f.to, f.id, false, 0);
                        signal();
                    }
                }
            }
        } catch (Exception e) {
            if (!mClosed && mLink == link) Log.e(TAG, "Peer link lost", e);
        }
    }

    private boolean receive(Link link, Frame f) throws IOException {
        if (f.op == Frame.PUBINFO) {
            if (f.body != null && f.body.length > 0) {
                try {
                    mInfos.put(f.from, PublicInfoCapabilities.parse(f.from, f.body,
                            (id, digest, sig) -> Crypto.verify(id, digest, 0, digest.length, sig, 0, sig.length)));
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "Public info of " + f.from + " refused", e);
                }
            }
            if ((f.flags & Frame.WANT_REPLY) != 0) link.send(Link.publicInfo(f.from, 0, publicInfo(), false));
            return true;
        }
        String seen = f.from + "/" + f.id + "/" + f.ctime;
        if (mSeen.contains(seen)) return true;
        Link.Opened o = Link.open(f, mRsa[1]);
        String gid = null;
        byte[] hash = null;
        if (f.group != null) {
            Matcher m = GID.matcher(f.group);
            if (m.find()) gid = m.group(1);
            m = GHASH.matcher(f.group);
            if (m.find()) hash = CT.hexToBytes(m.group(1));
        }
        // Type 255 without a group is a missed call, as NetflowEngine records it.
        boolean missed = f.group == null && f.mtype == 255;
        DB.ReceiveResult r = mDb.ReceiveMessage(f.from, gid, missed ? 0 : f.mtype, o.body, f.id, f.ctime,
                missed ? 4097 : STATES[o.flags(mInfos.containsKey(f.from))], hash);
        if (!r.acknowledged) return false;
        mSeen.add(seen);
        signal();
        return true;
    }

    private void sendLoop() {
        while (!mClosed) {
            DB.SendMessage msg;
            long signal;
            synchronized (this) {
                signal = mSignal;
                msg = mDb.isOpen() ? mDb.getMessageToSend() : null;
                if (msg == null) {
                    try {
                        wait(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                    continue;
                }
            }
            try {
                Frame f;
                if (msg.ToGroup == null && msg.MType == 0 && (msg.Body == null || msg.Body.length == 0)) {
                    f = Link.publicInfo(msg.ToNumber, msg.ID, publicInfo(), true);
                } else {
                    String group = null;
                    if (msg.ToGroup != null && msg.ToGroup.length() > 0) {
                        group = "<cb gid=\"" + msg.ToGroup + "\""
                                + (msg.GroupSyncHash != null ? " ghash=\"" + CT.bytesToHex(msg.GroupSyncHash) + "\"" : "")
                                + " />";
                    }
                    PublicInfoCapabilities.Parsed info = mInfos.get(msg.ToNumber);
                    byte[] signKey = mForged.remove(msg.ID);
                    f = Link.message(msg.ToNumber, group, msg.ID, msg.CTime, msg.MType, msg.Body,
                            signKey != null ? signKey : mAuthKey, info == null ? null : info.publicKey());
                }
                link().send(f);
            } catch (Exception e) {
                if (mClosed) return;
                Log.e(TAG, "Peer send failed", e);
            }
            // As NetflowEngine's sender: the relay's answer or 20 s, then the next (or the same).
            synchronized (this) {
                try {
                    if (signal == mSignal) wait(20000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    // Wakes the sender; mSignal keeps a wake-up that comes before the sender waits.
    private synchronized void signal() {
        mSignal++;
        notifyAll();
    }

    private final class PeerDB extends DB {
        final Context mContext;

        PeerDB(Context context) {
            super(context);
            mContext = context;
        }

        @Override
        protected byte[] SignDataByMyAuthKey(byte[] data, int offset, int size) {
            return Crypto.sign(data, offset, size, mAuthKey);
        }

        @Override
        protected boolean CheckSignatureByNumber(String number, byte[] data, int dataOffset, int dataSize,
                                                 byte[] signature, int signatureOffset, int signatureSize) {
            return Crypto.verify(number, data, dataOffset, dataSize, signature, signatureOffset, signatureSize);
        }

        @Override
        protected int getPubInfoTS(String number) {
            PublicInfoCapabilities.Parsed info = mInfos.get(number);
            return info == null ? 0 : info.timestamp;
        }
    }

    /**
     * Its calls: a tone goes into the media every 20 ms, and in a video call a picture of
     * PICTURE_COLOR at its video level (640x360, 24 frames a second) as YV12, the raw frames that
     * the media stand-in carries to an app without the system codec; what comes is counted.
     */
    private final class PeerCalls extends Calls {
        private volatile MediaSession mSession;
        volatile int mHeard, mSeenFrames;

        @Override
        protected Link link() {
            return mLink;
        }

        @Override
        protected byte[] privateKey() {
            return mRsa[1];
        }

        @Override
        protected byte[] publicKey(String number) {
            PublicInfoCapabilities.Parsed info = mInfos.get(number);
            return info == null ? null : info.publicKey();
        }

        @Override
        protected int videoLevel() {
            return 1;
        }

        @Override
        protected byte[] srvId(byte[] key) {
            return MediaSession.srvId(key, mAddress, mPort);
        }

        @Override
        protected void changed(int state, int previous, String number, boolean video, int reason, long generation) {
            Log.i(TAG, "Peer call " + number + ": state " + state + " reason " + reason);
        }

        @Override
        protected boolean startMedia(byte[] srvId, long generation) {
            mHeard = 0;
            mSeenFrames = 0;
            MediaSession session = MediaSession.open(srvId, new MediaSession.Listener() {
                @Override
                public void onState(int state) {
                }

                @Override
                public void onAudio(short[] samples) {
                    for (short sample : samples) {
                        if (sample != 0) {
                            mHeard++;
                            return;
                        }
                    }
                }

                @Override
                public void onVideo(byte[] data, int qualityRotation, int width, int height) {
                    mSeenFrames++;
                }

                @Override
                public void onFailure() {
                }
            });
            mSession = session;
            start("peer-speaker", () -> {
                short[] tone = new short[960];
                for (int i = 0; i < tone.length; i++) tone[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 48000));
                while (mSession == session) {
                    session.sendAudio(tone);
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            });
            if ((state() & 0x100) != 0) {
                start("peer-camera", () -> {
                    byte[] picture = picture(640, 360);
                    while (mSession == session) {
                        session.sendVideo(picture, videoLevel(), 640, 360);
                        try {
                            Thread.sleep(1000 / 24);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                });
            }
            return session != null;
        }

        /** A plain picture of PICTURE_COLOR in YV12: Y, then V and U at half size (BT.601). */
        private byte[] picture(int width, int height) {
            int r = (PICTURE_COLOR >> 16) & 0xff, g = (PICTURE_COLOR >> 8) & 0xff, b = PICTURE_COLOR & 0xff;
            int luma = width * height;
            byte[] yv12 = new byte[luma * 3 / 2];
            Arrays.fill(yv12, 0, luma, (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
            Arrays.fill(yv12, luma, luma + luma / 4, (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
            Arrays.fill(yv12, luma + luma / 4, yv12.length, (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
            return yv12;
        }

        @Override
        protected String stopMedia() {
            MediaSession session = mSession;
            mSession = null;
            session.close();
            return session.statistics();
        }

        @Override
        protected void history(String number, int status, int durationMs, String stats) {
            int callTime = (int) ((System.currentTimeMillis() - durationMs) / 1000);
            synchronized (Peer.this) {
                mDb.AddNewMessage(number, null, 0, stats.getBytes(), 0, callTime, status + 4096, null);
            }
        }
    }
}
