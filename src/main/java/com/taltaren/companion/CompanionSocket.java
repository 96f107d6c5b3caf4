package com.taltaren.companion;

import java.io.IOException;

/** Framed connection to a companion browser: each frame is one whole message of 1 to 65535 bytes. */
public final class CompanionSocket {
    public interface Connection {
        byte[] read() throws IOException;

        void write(byte[] frame) throws IOException;

        void close();
    }

    private CompanionSocket() {
    }
}
