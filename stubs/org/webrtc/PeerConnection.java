// Stand-in for org.webrtc (Android WebRTC SDK): a peer connection inside one process. It opens no socket and
// uses no address: the offer and answer each carry the ICE ufrag of their side, and the two peer
// connections whose descriptions name each other's ufrag are joined, together with their negotiated data
// channels of the same id. Candidates are mDNS-style ".local" names and are never resolved.
package org.webrtc;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }
    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }
    public enum TcpCandidatePolicy { ENABLED, DISABLED }
    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public static class IceServer {
    }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) { }
    }

    private static final Pattern UFRAG = Pattern.compile("(?m)^a=ice-ufrag:(\\S+)\\r?$");
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Every peer connection that has a local description, by its own ufrag. */
    private static final Map<String, PeerConnection> BY_UFRAG = new HashMap<>();

    private final Observer mObserver;
    private final ExecutorService mEvents = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "webrtc-peer");
        thread.setDaemon(true);
        return thread;
    });
    private final String mUfrag = random(8);
    private final String mPassword = random(24);
    private final String mCandidate = "candidate:1 1 udp 2122260223 " + UUID.randomUUID() + ".local "
            + (49152 + RANDOM.nextInt(16384)) + " typ host generation 0";
    private final List<DataChannel> mChannels = new ArrayList<>();
    private SessionDescription mLocal;
    private SessionDescription mRemote;
    private String mRemoteUfrag;
    private PeerConnection mPeer;
    private boolean mGathered;
    private boolean mClosed;

    PeerConnection(Observer observer) { mObserver = observer; }

    /** The stand-in carries no media. */
    public void setAudioPlayout(boolean playout) { }
    public void setAudioRecording(boolean recording) { }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel channel = new DataChannel(init);
        synchronized (PeerConnection.class) {
            if (mClosed) return null;
            mChannels.add(channel);
            if (mPeer != null) join(this, mPeer);
        }
        return channel;
    }

    public void createOffer(SdpObserver observer, MediaConstraints constraints) {
        // The constraints are ignored, in createAnswer too.
        post(() -> observer.onCreateSuccess(new SessionDescription(
                SessionDescription.Type.OFFER, description("actpass"))));
    }

    public void createAnswer(SdpObserver observer, MediaConstraints constraints) {
        post(() -> {
            if (remoteDescription() == null) observer.onCreateFailure("No remote offer");
            else observer.onCreateSuccess(new SessionDescription(
                    SessionDescription.Type.ANSWER, description("active")));
        });
    }

    public void setLocalDescription(SdpObserver observer, SessionDescription description) {
        post(() -> {
            synchronized (PeerConnection.class) {
                // The description is stored without checking its type or the signalling state, and
                // onSignalingChange is never called, unlike WebRTC, which rejects an out-of-order
                // description and reports each signalling change.
                mLocal = description;
                BY_UFRAG.put(mUfrag, this);
            }
            observer.onSetSuccess();
            mObserver.onIceGatheringChange(IceGatheringState.GATHERING);
            mObserver.onIceCandidate(new IceCandidate("0", 0, mCandidate));
            synchronized (PeerConnection.class) { mGathered = true; }
            mObserver.onIceGatheringChange(IceGatheringState.COMPLETE);
            link();
        });
    }

    public void setRemoteDescription(SdpObserver observer, SessionDescription description) {
        post(() -> {
            Matcher ufrag = UFRAG.matcher(description.description);
            // Only the ICE ufrag line is required here; the fingerprint, setup role and other
            // lines go unchecked, unlike in WebRTC.
            if (!ufrag.find()) {
                observer.onSetFailure("No ICE ufrag");
                return;
            }
            synchronized (PeerConnection.class) {
                mRemote = description;
                mRemoteUfrag = ufrag.group(1);
            }
            observer.onSetSuccess();
            link();
        });
    }

    /** The local description, with the gathered candidate once gathering is complete. */
    public SessionDescription getLocalDescription() {
        synchronized (PeerConnection.class) {
            if (mLocal == null || !mGathered) return mLocal;
            return new SessionDescription(mLocal.type, mLocal.description
                    + "a=" + mCandidate + "\r\na=end-of-candidates\r\n");
        }
    }

    public void close() {
        List<DataChannel> channels;
        synchronized (PeerConnection.class) {
            if (mClosed) return;
            mClosed = true;
            if (BY_UFRAG.get(mUfrag) == this) BY_UFRAG.remove(mUfrag);
            channels = new ArrayList<>(mChannels);
        }
        for (DataChannel channel : channels) channel.close();
    }

    public void dispose() {
        close();
        mEvents.shutdown();
    }

    private SessionDescription remoteDescription() {
        synchronized (PeerConnection.class) { return mRemote; }
    }

    /** Joins this peer connection to the one that the remote description names, once both agree. */
    private void link() {
        PeerConnection other;
        synchronized (PeerConnection.class) {
            if (mClosed || mPeer != null || mLocal == null || mRemoteUfrag == null) return;
            other = BY_UFRAG.get(mRemoteUfrag);
            if (other == null || other == this || other.mClosed || other.mLocal == null
                    || !mUfrag.equals(other.mRemoteUfrag)) return;
            mPeer = other;
            other.mPeer = this;
            join(this, other);
        }
        other.post(() -> other.mObserver.onIceConnectionChange(IceConnectionState.CONNECTED));
        post(() -> mObserver.onIceConnectionChange(IceConnectionState.CONNECTED));
    }

    /** Opens each unopened negotiated channel that has a partner of the same id. */
    private static void join(PeerConnection first, PeerConnection second) {
        for (DataChannel local : first.mChannels) {
            // A channel that is not negotiated never opens in this stub and onDataChannel is never
            // called, whereas WebRTC announces such channels to the other side in band.
            if (!local.negotiated() || local.state() != DataChannel.State.CONNECTING) continue;
            for (DataChannel remote : second.mChannels) {
                if (remote.negotiated() && remote.id() == local.id()
                        && remote.state() == DataChannel.State.CONNECTING) {
                    local.open(remote);
                    remote.open(local);
                    break;
                }
            }
        }
    }

    private String description(String setup) {
        StringBuilder fingerprint = new StringBuilder();
        byte[] digest = new byte[32];
        // The fingerprint is random bytes drawn afresh for each description, not the digest of a
        // DTLS certificate as in WebRTC.
        RANDOM.nextBytes(digest);
        for (byte value : digest) {
            if (fingerprint.length() > 0) fingerprint.append(':');
            fingerprint.append(String.format(Locale.ROOT, "%02X", value & 0xff));
        }
        return "v=0\r\no=- " + (RANDOM.nextLong() & Long.MAX_VALUE) + " 2 IN IP4 0.0.0.0\r\n"
                + "s=-\r\nt=0 0\r\na=group:BUNDLE 0\r\n"
                + "m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\nc=IN IP4 0.0.0.0\r\n"
                + "a=ice-ufrag:" + mUfrag + "\r\na=ice-pwd:" + mPassword + "\r\n"
                + "a=fingerprint:sha-256 " + fingerprint + "\r\na=setup:" + setup + "\r\n"
                + "a=mid:0\r\na=sctp-port:5000\r\na=max-message-size:262144\r\n";
    }

    private void post(Runnable task) {
        try {
            mEvents.execute(task);
        } catch (RejectedExecutionException disposed) {
            // A disposed peer connection reports nothing more.
        }
    }

    private static String random(int length) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder value = new StringBuilder(length);
        for (int i = 0; i < length; i++) value.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return value.toString();
    }
}
