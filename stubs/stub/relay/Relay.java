// Stand-in for the messaging server that the native engine connects to (not in the sources): a
// relay on 127.0.0.1. It authenticates a client by its signature of a challenge with the account
// key (the number is the key), stores messages and public info by number and forwards them until
// the receiver acknowledges them, and keeps uploaded logs in memory. Call signals go to the
// callee's online links at once (a request to a number that is not online is answered as
// offline); call media goes between the links that joined the same media session.
// Start: java -cp target/classes stub.relay.Relay [port]  (default: src/main/assets/settings.xml)
package stub.relay;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

import stub.netengine.Crypto;

public final class Relay {
    public static final String SETTINGS = "src/main/assets/settings.xml";

    private static Relay sRelay;

    private final ServerSocket mServer;
    private final Map<String, Set<Conn>> mOnline = new HashMap<>();
    private final Map<String, LinkedHashMap<Long, Frame>> mQueues = new HashMap<>();
    private final Map<String, Set<Conn>> mSessions = new HashMap<>();
    private final List<String> mLogs = new ArrayList<>();
    private long mSeq;

    private Relay(int port) throws IOException {
        mServer = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::accept, "relay-accept");
        t.setDaemon(true);
        t.start();
    }

    /** Starts the relay on the port of settings.xml once; null when another one holds the port. */
    public static synchronized Relay start() throws Exception {
        return start(settingsPort(new File(SETTINGS)));
    }

    public static synchronized Relay start(int port) throws IOException {
        if (sRelay == null) {
            try {
                sRelay = new Relay(port);
            } catch (BindException e) {
                System.err.println("relay: port " + port + " is taken, using the relay there");
            }
        }
        return sRelay;
    }

    /** The server element of a settings.xml, as NetflowEngine reads it. */
    public static Element server(InputStream settings) throws Exception {
        try (InputStream in = settings) {
            return (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(in).getDocumentElement().getElementsByTagName("server").item(0);
        }
    }

    static int settingsPort(File settings) throws Exception {
        return Integer.parseInt(server(new FileInputStream(settings)).getAttribute("port"));
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : settingsPort(new File(SETTINGS));
        Relay relay = start(port);
        if (relay == null) System.exit(1);
        System.out.println("relay: listening on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }

    /** The log uploads so far, each as "number: text". */
    public synchronized List<String> logs() {
        return new ArrayList<>(mLogs);
    }

    private void accept() {
        while (true) {
            try {
                Socket s = mServer.accept();
                Thread t = new Thread(new Conn(s), "relay-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private synchronized void handle(Conn c, Frame f) throws IOException {
        switch (f.op) {
            case Frame.AUTH:
                byte[] signed = Frame.authSigned(c.mChallenge);
                boolean ok = f.sig != null && Crypto.verify(f.from, signed, 0, signed.length, f.sig, 0, f.sig.length);
                Frame result = new Frame(Frame.AUTH_RESULT);
                result.from = f.from;
                result.flags = ok ? 1 : 0;
                c.send(result);
                if (c.mNumber != null) online(c.mNumber).remove(c);
                c.mNumber = ok ? f.from : null;
                if (c.mNumber != null) {
                    online(c.mNumber).add(c);
                    for (Frame queued : queue(c.mNumber).values()) c.send(queued);
                }
                break;
            case Frame.MESSAGE:
            case Frame.PUBINFO:
                if (c.mNumber == null || Crypto.xOf(f.to) == null) break;
                f.from = c.mNumber;
                f.seq = ++mSeq;
                queue(f.to).put(f.seq, f);
                if (f.id != 0) {
                    Frame accepted = new Frame(Frame.ACCEPTED);
                    accepted.to = f.to;
                    accepted.id = f.id;
                    c.send(accepted);
                }
                for (Conn receiver : online(f.to)) receiver.send(f);
                break;
            case Frame.CALL:
                if (c.mNumber == null || f.to == null) break;
                f.from = c.mNumber;
                if (!online(f.to).isEmpty()) {
                    for (Conn receiver : online(f.to)) receiver.send(f);
                } else if (f.mtype == Frame.CALL_REQUEST) {
                    Frame offline = new Frame(Frame.CALL);
                    offline.from = f.to;
                    offline.to = c.mNumber;
                    offline.seq = f.seq;
                    offline.mtype = Frame.CALL_END;
                    offline.id = 258;
                    c.send(offline);
                }
                break;
            case Frame.MEDIA_JOIN:
                if (f.group == null || c.mSession != null) break;
                c.mSession = f.group;
                Set<Conn> members = mSessions.computeIfAbsent(f.group, g -> new HashSet<>());
                members.add(c);
                joined(members);
                break;
            case Frame.MEDIA:
                if (c.mSession == null) break;
                for (Conn member : mSessions.get(c.mSession)) {
                    if (member != c) member.send(f);
                }
                break;
            case Frame.ACK:
                if (c.mNumber != null) queue(c.mNumber).remove(f.seq);
                break;
            case Frame.LOGS:
                mLogs.add(c.mNumber + ": " + new String(f.body == null ? new byte[0] : f.body, "UTF-8"));
                Frame done = new Frame(Frame.LOGS_RESULT);
                done.seq = f.seq;
                done.flags = 1;
                c.send(done);
                break;
            default:
                break;
        }
    }

    /** Tells the members of a media session how many they are. */
    private static void joined(Set<Conn> members) {
        for (Conn member : members) {
            Frame count = new Frame(Frame.MEDIA_JOIN);
            count.group = member.mSession;
            count.flags = members.size();
            member.send(count);
        }
    }

    private Set<Conn> online(String number) {
        return mOnline.computeIfAbsent(number, n -> new HashSet<>());
    }

    private LinkedHashMap<Long, Frame> queue(String number) {
        return mQueues.computeIfAbsent(number, n -> new LinkedHashMap<>());
    }

    private final class Conn implements Runnable {
        final Socket mSocket;
        final byte[] mChallenge = Crypto.random(32);
        DataOutputStream mOut;
        String mNumber;
        String mSession;

        Conn(Socket socket) {
            mSocket = socket;
        }

        synchronized void send(Frame f) {
            try {
                f.write(mOut);
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                mSocket.close();
            } catch (IOException e) {
                // already closed
            }
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(mSocket.getInputStream()));
                mOut = new DataOutputStream(new BufferedOutputStream(mSocket.getOutputStream()));
                Frame hello = new Frame(Frame.CHALLENGE);
                hello.body = mChallenge;
                send(hello);
                while (true) handle(this, Frame.read(in));
            } catch (IOException e) {
                // the client went away
            } finally {
                synchronized (Relay.this) {
                    if (mNumber != null) online(mNumber).remove(this);
                    Set<Conn> members = mSession == null ? null : mSessions.get(mSession);
                    if (members != null) {
                        members.remove(this);
                        if (members.isEmpty()) mSessions.remove(mSession);
                        else joined(members);
                    }
                }
                close();
            }
        }
    }
}
