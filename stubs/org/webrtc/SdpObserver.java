// Stand-in for org.webrtc (Android WebRTC SDK): callbacks of the SDP steps.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription description);
    void onSetSuccess();
    void onCreateFailure(String error);
    void onSetFailure(String error);
}
