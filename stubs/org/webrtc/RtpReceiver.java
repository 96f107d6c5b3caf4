// Stand-in for org.webrtc (Android WebRTC SDK): the stand-in carries no media, so a receiver is only a type.
package org.webrtc;

public class RtpReceiver {
}
