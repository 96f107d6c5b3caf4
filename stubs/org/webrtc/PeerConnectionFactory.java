// Stand-in for org.webrtc (Android WebRTC SDK): makes the in-process peer connections of PeerConnection.
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {
    public static class InitializationOptions {
        final Context context;

        private InitializationOptions(Context context) { this.context = context; }

        public static Builder builder(Context context) { return new Builder(context); }

        public static class Builder {
            private final Context context;

            Builder(Context context) { this.context = context; }
            public Builder setEnableInternalTracer(boolean enable) { return this; }
            public InitializationOptions createInitializationOptions() { return new InitializationOptions(context); }
        }
    }

    public static class Builder {
        Builder() { }
        public Builder setFieldTrials(String fieldTrials) { return this; }
        public PeerConnectionFactory createPeerConnectionFactory() { return new PeerConnectionFactory(); }
    }

    private volatile boolean mDisposed;

    private PeerConnectionFactory() { }

    /** The stand-in has no native library to load. */
    public static void initialize(InitializationOptions options) { }

    public static Builder builder() { return new Builder(); }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration,
                                               PeerConnection.Observer observer) {
        // The configuration is ignored here, whereas in WebRTC it sets the ICE servers and
        // policies.
        return mDisposed ? null : new PeerConnection(observer);
    }

    public void dispose() { mDisposed = true; }
}
