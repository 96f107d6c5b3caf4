// Stand-in for org.webrtc (Android WebRTC SDK): constraints carry nothing in the in-process stand-in.
package org.webrtc;

public class MediaConstraints {
    public MediaConstraints() { }
}
