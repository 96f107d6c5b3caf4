/*
 * Validates a WebRTC session description and rebuilds it so that only one DataChannel media
 * section, host candidates on private LAN addresses and exactly one fingerprint, ICE username and
 * password, and SCTP port survive. sanitize checks size and characters first, then walks the
 * lines, rewriting candidates through candidate, which relies on isPrivateHost and number. Every
 * rejection throws the IOException from invalid. diagnosticSummary counts the same features
 * without throwing, for logging. All members are static and share no state.
 */
package com.taltaren.companion;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** Restricts WebRTC session descriptions to a single LAN DataChannel subset. */
public final class CompanionRtcSdp {
    /**
     * Applied to the input's character and UTF-8 byte length, and again to the rebuilt output.
     */
    public static final int MAX_SDP_BYTES = 32 * 1024;

    /**
     * Reports only counts and flags, never line contents. mFormat and fpFormat start true and are
     * only ANDed, so they stay true when no m= or fingerprint line exists.
     */
    static String diagnosticSummary(String sdp) {
        if (sdp == null) return "null";
        String[] lines = sdp.split("\\r?\\n");
        int mBlocks = 0;
        boolean rejectedApplication = false;
        int candidates = 0;
        int acceptedCandidates = 0;
        int fingerprints = 0;
        int ufrags = 0;
        int passwords = 0;
        int sctpPorts = 0;
        int messageSizes = 0;
        boolean firstMedia = true;
        boolean fingerprintShape = true;
        for (String line : lines) {
            if (line.startsWith("m=")) {
                mBlocks++;
                firstMedia &= line.matches("m=application [0-9]+ UDP/DTLS/SCTP webrtc-datachannel");
                rejectedApplication |= line.startsWith("m=application 0 ");
            }
            if (line.startsWith("a=candidate:")) {
                candidates++;
                // Uses the same candidate filter as sanitize, so "allowed" shows how many
                // candidates would pass that filter.
                if (candidate(line.substring(12)) != null) {
                    acceptedCandidates++;
                }
            }
            if (line.startsWith("a=fingerprint:")) {
                fingerprints++;
                fingerprintShape &= line.substring(14).matches(
                        "(?i)sha-256 [0-9a-f]{2}(?::[0-9a-f]{2}){31}");
            }
            if (line.startsWith("a=ice-ufrag:")) ufrags++;
            if (line.startsWith("a=ice-pwd:")) passwords++;
            if (line.startsWith("a=sctp-port:")) sctpPorts++;
            if (line.startsWith("a=max-message-size:")) messageSizes++;
        }
        return "bytes=" + sdp.getBytes(StandardCharsets.UTF_8).length
                + ",m=" + mBlocks + ",mFormat=" + firstMedia
                + ",rejectedMedia=" + rejectedApplication
                + ",candidates=" + candidates + ",allowed=" + acceptedCandidates
                + ",fp=" + fingerprints + ",fpFormat=" + fingerprintShape
                + ",ufrag=" + ufrags + ",pwd=" + passwords
                + ",sctp=" + sctpPorts + ",maxSize=" + messageSizes;
    }

    public static String sanitize(String sdp) throws IOException {
        // The character check runs first because UTF-8 length is never below the char count, so it
        // rejects oversize input before encoding.
        if (sdp == null || sdp.length() > MAX_SDP_BYTES
                || sdp.getBytes(StandardCharsets.UTF_8).length > MAX_SDP_BYTES) {
            throw invalid();
        }
        // Only printable ASCII, tab, CR and LF are allowed. A CR must be followed by LF, so
        // "v=0\r" at the very end throws.
        for (int i = 0; i < sdp.length(); i++) {
            char character = sdp.charAt(i);
            if (character != '\r' && character != '\n' && character != '\t'
                    && (character < 0x20 || character > 0x7e)) throw invalid();
            if (character == '\r' && (i + 1 == sdp.length()
                    || sdp.charAt(i + 1) != '\n')) throw invalid();
        }
        StringBuilder accepted = new StringBuilder();
        int datachannels = 0;
        int maxMessageSizes = 0;
        int fingerprints = 0;
        int ufrags = 0;
        int passwords = 0;
        int sctpPorts = 0;
        int acceptedCandidates = 0;
        boolean first = true;
        // The -1 limit keeps trailing empty strings, which the next line skips along with blank
        // lines.
        for (String raw : sdp.split("\r?\n", -1)) {
            if (raw.isEmpty()) continue;
            if (raw.length() < 2 || raw.charAt(0) < 'a'
                    || raw.charAt(0) > 'z' || raw.charAt(1) != '=') throw invalid();
            // The first non-empty line must be exactly v=0. Dropped lines also clear first, so
            // this applies only once.
            if (first && !raw.equals("v=0")) throw invalid();
            String line = raw;
            // Attribute names are matched case-insensitively through lower, while m= and c= are
            // matched case-sensitively on the raw line.
            String lower = raw.toLowerCase(Locale.ROOT);
            if (line.startsWith("m=")) {
                String[] parts = line.substring(2).split("[ \\t]+", -1);
                // The pre-increment makes any second m= line fail. Port 0, a rejected section,
                // fails the 1 to 65535 range.
                if (++datachannels != 1 || parts.length != 4
                        || !parts[0].equals("application")
                        || !number(parts[1], 1, 65535)
                        || !parts[2].equals("UDP/DTLS/SCTP")
                        || !parts[3].equals("webrtc-datachannel")) {
                    throw invalid();
                }
            } else if (lower.startsWith("a=candidate:")) {
                // Candidates, sctp-port and max-message-size are only accepted after the m= line.
                // Fingerprint and ICE credentials may appear before it.
                if (datachannels != 1) throw invalid();
                line = candidate(line.substring(12));
                if (line == null) {
                    // Candidates outside the accepted host subset are skipped.
                    first = false;
                    continue;
                }
                // At most 32 rewritten candidates are kept.
                if (++acceptedCandidates > 32) throw invalid();
            } else if (lower.startsWith("a=remote-candidates:")) {
                // Remote candidate lists are dropped.
                first = false;
                continue;
            } else if (lower.startsWith("a=fingerprint:")) {
                // Requires a single sha-256 fingerprint of 32 colon-separated hex bytes, in any
                // letter case.
                if (++fingerprints != 1 || !line.substring(14).matches(
                        "(?i)sha-256 [0-9a-f]{2}(?::[0-9a-f]{2}){31}")) {
                    throw invalid();
                }
            } else if (lower.startsWith("a=ice-ufrag:")) {
                if (++ufrags != 1 || !line.substring(12).matches(
                        "[A-Za-z0-9+/]{4,256}")) throw invalid();
            } else if (lower.startsWith("a=ice-pwd:")) {
                if (++passwords != 1 || !line.substring(10).matches(
                        "[A-Za-z0-9+/]{22,256}")) throw invalid();
            } else if (lower.startsWith("a=sctp-port:")) {
                if (datachannels != 1 || ++sctpPorts != 1
                        || !number(line.substring(12), 1, 65535)) throw invalid();
            } else if (lower.startsWith("a=max-message-size:")) {
                if (datachannels != 1) throw invalid();
                if (++maxMessageSizes != 1
                        || !messageSize(line.substring(19))) throw invalid();
            } else if (line.startsWith("c=")) {
                if (!line.matches("c=IN IP[46] [^ \\t]+")) throw invalid();
                // The advertised connection address is replaced with a fixed placeholder.
                line = "c=IN IP4 0.0.0.0";
            }
            // Any other line, such as o=, s=, t= or a=setup, is copied unchanged. Every kept line
            // ends in CRLF.
            accepted.append(line).append("\r\n");
            first = false;
        }
        // The output length is checked again because it can grow. LF-only lines gain a CR each,
        // and a short c= value like "IP6 ::1" becomes the longer IPv4 placeholder.
        if (datachannels != 1 || fingerprints != 1 || ufrags != 1
                || passwords != 1 || sctpPorts != 1 || acceptedCandidates == 0
                || accepted.length() > MAX_SDP_BYTES) throw invalid();
        return accepted.toString();
    }

    static String candidate(String value) {
        String[] items = value.split("[ \\t]+", -1);
        if (items.length < 8 || !items[0].matches("[A-Za-z0-9+/]{1,32}")
                || !items[1].equals("1") || !items[2].equalsIgnoreCase("udp")
                || !number(items[3], 1, 0xffff_ffffL) || !isPrivateHost(items[4])
                || !number(items[5], 1, 65535)
                || !items[6].equalsIgnoreCase("typ")
                || !items[7].equalsIgnoreCase("host")) {
            return null;
        }
        return "a=candidate:" + items[0] + " 1 udp " + items[3] + " " + items[4] + " "
                + items[5] + " typ host";
    }

    /**
     * Accepts .local names, IPv4 10/8, 172.16/12, 192.168/16 and 169.254/16, and the IPv6 forms
     * checked by privateIpv6.
     */
    public static boolean isPrivateHost(String host) {
        if (host == null || host.isEmpty() || host.length() > 253) return false;
        String value = host.toLowerCase(Locale.ROOT);
        if (value.endsWith(".local")) {
            // Every label, including the one before "local", must be 1 to 63 letters, digits or
            // inner hyphens, so ".local" fails on its empty label.
            String[] labels = value.split("\\.", -1);
            if (labels.length < 2) return false;
            for (String label : labels) {
                if (!label.matches("[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?")) return false;
            }
            return true;
        }
        if (host.indexOf(':') >= 0) return privateIpv6(host);
        String[] octetText = host.split("\\.", -1);
        if (octetText.length != 4) return false;
        int[] octets = new int[4];
        for (int i = 0; i < octetText.length; i++) {
            // Octets with leading zeros, such as "010", are rejected.
            if (!number(octetText[i], 0, 255)
                    || (octetText[i].length() > 1 && octetText[i].charAt(0) == '0')) {
                return false;
            }
            octets[i] = Integer.parseInt(octetText[i]);
        }
        return octets[0] == 10 || (octets[0] == 172 && octets[1] >= 16 && octets[1] <= 31)
                || (octets[0] == 192 && octets[1] == 168)
                || (octets[0] == 169 && octets[1] == 254);
    }

    private static boolean privateIpv6(String host) {
        // Only hex digits and colons are allowed, so embedded IPv4 and zone suffixes fail, and
        // "::" may occur at most once.
        if (!host.matches("[0-9a-fA-F:]+")
                || host.indexOf("::") != host.lastIndexOf("::")) return false;
        int compression = host.indexOf("::");
        if (compression < 0 && (host.startsWith(":") || host.endsWith(":"))) {
            return false;
        }
        String[] pieces = compression < 0 ? new String[] { host } :
                new String[] { host.substring(0, compression),
                        host.substring(compression + 2) };
        int groups = 0;
        for (String piece : pieces) {
            if (piece.isEmpty()) continue;
            for (String group : piece.split(":", -1)) {
                if (!group.matches("[0-9a-fA-F]{1,4}")) return false;
                groups++;
            }
        }
        // Uncompressed addresses need exactly 8 groups, and compressed ones fewer than 8.
        if ((compression < 0 && groups != 8) || (compression >= 0 && groups >= 8)) {
            return false;
        }
        // A leading "::" leaves no first group to classify, so it is rejected.
        if (host.startsWith(":")) return false;
        int first = Integer.parseInt(host.substring(0, host.indexOf(':')), 16);
        // fc00::/7 and fe80::/10. For example, "fe80::1" gives 0xfe80 & 0xffc0 = 0xfe80, and
        // "fd12::1" gives 0xfd12 & 0xfe00 = 0xfc00.
        return (first & 0xfe00) == 0xfc00 || (first & 0xffc0) == 0xfe80;
    }

    private static boolean number(String value, long minimum, long maximum) {
        // At most 10 digits keeps Long.parseLong from overflowing. Leading zeros are allowed here.
        if (value.isEmpty() || value.length() > 10 || !value.matches("[0-9]+")) {
            return false;
        }
        try {
            long parsed = Long.parseLong(value);
            return parsed >= minimum && parsed <= maximum;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    private static boolean messageSize(String value) {
        // Accepts 0, or a decimal from 65535 up to the unsigned 64-bit maximum.
        if (!value.matches("[0-9]{1,20}")) return false;
        // Strips leading zeros but keeps one digit. Equal-length decimal strings then compare
        // lexicographically in numeric order. For example, "0065536" becomes "65536", which is at
        // least "65535", so it is accepted, while "1200" fails on length.
        String unsigned = value.replaceFirst("^0+(?!$)", "");
        if (unsigned.equals("0")) return true;
        if (unsigned.length() < 5) return false;
        if (unsigned.length() == 5 && unsigned.compareTo("65535") < 0) return false;
        return unsigned.length() < 20
                || unsigned.compareTo("18446744073709551615") <= 0;
    }

    private static IOException invalid() {
        // All failures share one message, so callers cannot tell which rule failed.
        return new IOException("Invalid LAN DataChannel description");
    }

    private CompanionRtcSdp() {
    }
}
