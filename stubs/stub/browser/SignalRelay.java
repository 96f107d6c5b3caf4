// Stand-in for the browser companion's signalling relay, the server that the pairing code names as its
// relayOrigin: an HTTP server on 127.0.0.1 that passes, for each pairing session id, the browser's SDP
// offer to the phone and the phone's SDP answer back. POST /<session>/<offer|answer> stores the text;
// GET waits up to 30 s for it and takes it. Run alone: java -cp target/classes stub.browser.SignalRelay [port]
package stub.browser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SignalRelay implements AutoCloseable {
    private static final int MAX_BYTES = 32 * 1024;
    private static final long WAIT_MS = 30_000;
    private final HttpServer mServer;
    private final ExecutorService mThreads = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "signal-relay");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<String, String> mValues = new HashMap<>();

    /** Port 0 takes a free port. */
    public SignalRelay(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(mThreads);
        mServer.start();
    }

    public String origin() { return "http://127.0.0.1:" + mServer.getAddress().getPort(); }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String[] path = exchange.getRequestURI().getPath().split("/");
            if (path.length != 3 || !path[1].matches("[A-Za-z0-9_-]{22}") || !path[2].matches("offer|answer")) {
                reply(exchange, 404, null);
                return;
            }
            String key = path[1] + "/" + path[2];
            if ("POST".equals(exchange.getRequestMethod())) {
                String text = read(exchange.getRequestBody());
                synchronized (mValues) {
                    mValues.put(key, text);
                    mValues.notifyAll();
                }
                reply(exchange, 204, null);
            } else if ("GET".equals(exchange.getRequestMethod())) {
                String text;
                long until = System.currentTimeMillis() + WAIT_MS;
                synchronized (mValues) {
                    long wait;
                    while (!mValues.containsKey(key) && (wait = until - System.currentTimeMillis()) > 0) {
                        mValues.wait(wait);
                    }
                    text = mValues.remove(key);
                }
                reply(exchange, text == null ? 404 : 200, text);
            } else {
                reply(exchange, 405, null);
            }
        } catch (InterruptedException stopped) {
            reply(exchange, 503, null);
        } finally {
            exchange.close();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            if (out.size() + n > MAX_BYTES) throw new IOException("Too long");
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    @Override
    public void close() {
        mServer.stop(0);
        mThreads.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        SignalRelay relay = new SignalRelay(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Signalling relay at " + relay.origin());
        Thread.currentThread().join();
    }
}
