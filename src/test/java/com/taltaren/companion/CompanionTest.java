/*
 * Drives the companion feature end to end under Robolectric. Every test creates an account from
 * the app's start and opens Settings → Companion sessions. It then pairs a stub browser through a
 * local signal relay by entering the browser's code, matching the comparison code and approving.
 * The paired browser sends JSON commands for sync, history, messages, calls and files over that
 * channel, while a stub peer on the same host answers, sends and checks what arrives. The helpers
 * all act on the Host rule's top activity, so the tests call them in one order: account, then
 * sessions, then pair.
 */
package com.taltaren.companion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltaren.Host;
import com.taltaren.R;
import com.taltaren.Start;
import com.taltaren.User;
import com.taltaren.call.CallCardActivity;
import com.taltaren.connector.Message;
import com.taltaren.connector.ProviderAPI;
import com.taltaren.messaging.ChatActivity;
import com.taltaren.messaging.FileAttachment;
import com.taltaren.provider.NetflowEngine;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import stub.browser.CompanionBrowser;
import stub.browser.SignalRelay;
import stub.netengine.Calls;
import stub.peer.Peer;

@RunWith(RobolectricTestRunner.class)
public class CompanionTest {
    /**
     * The account's password, set in account() and typed again at the login after the restart in
     * sessionComesBackExpiredAfterRestart.
     */
    private static final String PASSWORD = "companion";

    /**
     * One Host per test runs the app, its services and activities; the helpers tap on whatever
     * activity host.top() returns.
     */
    @Rule
    public final Host host = new Host();

    /**
     * From the app's start, Settings → Companion sessions: a wrong and an expired code are refused;
     * the browser's code pairs once the comparison codes match and the user approves; the browser
     * reads the chat with the peer and sends to it, the phone staying in the foreground meanwhile;
     * revoking the session ends its access.
     */
    @Test
    public void browserPairsReadsSendsAndLosesAccessWhenRevoked() throws Exception {
        Activity screen = sessions(account());
        // The engine's API gives the account's own id, which the peer uses as the address for its
        // info, texts and message lookups.
        ProviderAPI api = api();
        String me = api.getMyID();
        // Try-with-resources closes the late browser, the browser, the relay and the peer in
        // reverse order, even when an assertion fails; the late browser writes to a null stream,
        // so its log is dropped.
        try (Peer peer = new Peer(host.app(), "Peer");
             SignalRelay relay = new SignalRelay(0);
             CompanionBrowser browser = new CompanionBrowser(relay.origin(), System.out);
             CompanionBrowser late = new CompanionBrowser(relay.origin(), new PrintStream(PrintStream.nullOutputStream()))) {
            // The peer exchanges info before it texts, and the wait for a non-empty chain list
            // makes sure the chat exists before the browser syncs.
            assertTrue(peer.exchangeInfo(me, 20000));
            assertTrue(peer.sendText(me, "Hello from the peer"));
            host.waitFor("the peer's chat", 20000, () -> !api.getChains(true, null).isEmpty());

            String refused = screen.getString(R.string.companion_action_failed);
            enter("not a pairing code");
            assertEquals(refused, ShadowToast.getTextOfLatestToast());
            // With the toast reset, the next assertion can only pass on a new toast from the
            // expired code, not on the one left by the bad code.
            ShadowToast.reset();
            // A negative lifetime, compared with the 60_000 used in pair(), gives a code that has
            // already expired when it is entered.
            enter(late.start(-1000));
            assertEquals(refused, ShadowToast.getTextOfLatestToast());

            LinearLayout list = pair(screen, browser);
            // The foreground service must be running as soon as pairing ends; its end is awaited
            // after the revocation.
            assertNotNull(host.service(CompanionForegroundService.class));

            // sync.begin returns a snapshotHandle and a first page token named next, and sync.page
            // needs both of them to return rows.
            JSONObject snapshot = browser.command("sync.begin", new JSONObject().put("stream", "messaging"))
                    .getJSONObject("result");
            JSONArray rows = browser.command("sync.page", new JSONObject().put("stream", "messaging")
                    .put("snapshotHandle", snapshot.getString("snapshotHandle"))
                    .put("pageToken", snapshot.getString("next"))).getJSONObject("result").getJSONArray("rows");
            // The row whose peerId equals the peer's number holds the chat id; if no row matches,
            // chat stays null and the next assertion fails.
            String chat = null;
            for (int i = 0; i < rows.length(); i++) {
                if (peer.number().equals(rows.getJSONObject(i).optString("peerId"))) chat = rows.getJSONObject(i).getString("id");
            }
            assertNotNull(chat);
            JSONArray messages = browser.command("history.page", new JSONObject().put("conversationId", chat))
                    .getJSONObject("result").getJSONArray("messages");
            // The peer's text is the only message in the chat at this point, so it sits at index
            // 0.
            assertEquals("Hello from the peer", messages.getJSONObject(0).getString("text"));
            JSONObject sent = browser.command("message.send", new JSONObject().put("conversationId", chat)
                    .put("content", new JSONObject().put("kind", "text").put("text", "Hello from the browser")));
            // A sent message reports committed, while the call commands further on report
            // completed.
            assertEquals("committed", sent.getString("status"));
            // The match decodes the body as UTF-8, so the test passes only on the exact text the
            // browser sent.
            assertNotNull(peer.awaitMessage(me, m -> "Hello from the browser".equals(
                    new String(m.Body, StandardCharsets.UTF_8)), 20000));

            // Revoking takes two taps: the first row's revoke button, then the confirmation button
            // found by its text.
            User.tap(host, list.getChildAt(0).findViewById(R.id.companionSessionRevoke));
            User.tap(host, screen.getString(R.string.companion_disconnect));
            // The row must show revoked before the test waits for the foreground service to stop.
            host.waitFor("the revocation", 20000, () -> state(list)
                    .equals(screen.getString(R.string.companion_session_revoked)));
            host.waitFor("the end of the foreground", 20000, () -> host.service(CompanionForegroundService.class) == null);
            // After revocation the phone has closed the channel, so the next command has to throw
            // an IOException instead of returning history.
            try {
                browser.command("history.page", new JSONObject().put("conversationId", chat));
                fail("A revoked session still reads");
            } catch (java.io.IOException closed) {
                // The phone closed the channel.
            }
        }
    }

    /** The metadata of a session outlives the process; the grant does not, so it comes back expired. */
    @Test
    public void sessionComesBackExpiredAfterRestart() throws Exception {
        Activity screen = sessions(account());
        try (SignalRelay relay = new SignalRelay(0);
             CompanionBrowser browser = new CompanionBrowser(relay.origin(), System.out)) {
            pair(screen, browser);
            // The kill ends the app's process state; the launch starts the app again at its login
            // screen.
            host.kill();
            host.launch();
            host.waitFor("the login", 20000, () -> host.top().findViewById(R.id.openBtn) != null);
            Activity login = host.top();
            User.type(host, login, R.id.etPassword, PASSWORD);
            User.tap(host, login, R.id.openBtn);
            host.waitFor("the main lists", 20000, () -> host.top().findViewById(R.id.tabs) != null);
            screen = sessions(host.top());
            LinearLayout list = screen.findViewById(R.id.companionSessionList);
            // Exactly one row, marked expired and with its revoke button gone, shows that the
            // session's metadata survived the restart without being duplicated.
            assertEquals(1, list.getChildCount());
            assertEquals(screen.getString(R.string.companion_session_expired), state(list));
            assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.companionSessionRevoke).getVisibility());
        }
    }

    /**
     * A paired browser calls the peer, which answers: each hears the other, call.mute silences the
     * browser at the peer and call.hangup ends the call.
     */
    @Test
    public void browserCallsThePeer() throws Exception {
        Activity screen = sessions(account());
        try (Peer peer = Start.peer(host, "Peer");
             SignalRelay relay = new SignalRelay(0);
             CompanionBrowser browser = new CompanionBrowser(relay.origin(), System.out)) {
            pair(screen, browser);
            // call.dial goes through command(), while mute and hangup go through browser.call();
            // each of them expects the status completed.
            assertEquals("completed", browser.command("call.dial", new JSONObject().put("peerId", peer.number()))
                    .getString("status"));
            assertTrue(peer.awaitCallState(Calls.RINGING, 10000));
            assertEquals(0, peer.answer());
            // Media has to flow both ways: the test waits until each side's heard() count is above
            // 25.
            host.waitFor("the peer's voice in the browser", 10000, () -> browser.heard() > 25);
            host.waitFor("the browser's voice at the peer", 10000, () -> peer.heard() > 25);
            assertTrue(browser.call("call.mute", new JSONObject().put("muted", true))
                    .getJSONObject("result").getBoolean("muted"));
            // After call.mute the peer must fall silent, which Start.silent checks.
            host.waitFor("silence at the peer", 5000, () -> Start.silent(peer));
            assertEquals("completed", browser.call("call.hangup", new JSONObject()).getString("status"));
            assertTrue(peer.awaitCallState(Calls.IDLE, 10000));
        }
    }

    /**
     * A browser call that the peer declines ends before its media starts and leaves the phone free:
     * the browser accepts the peer's next call and each hears the other until the peer hangs up;
     * then the phone's chat shows both calls and the phone calls the peer from it.
     */
    @Test
    public void browserAcceptsThePeersCall() throws Exception {
        Activity screen = sessions(account());
        // Microphone permission is granted before any call in this test starts.
        shadowOf(host.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        String me = api().getMyID();
        try (Peer peer = Start.peer(host, "Peer");
             SignalRelay relay = new SignalRelay(0);
             CompanionBrowser browser = new CompanionBrowser(relay.origin(), System.out)) {
            pair(screen, browser);
            browser.command("call.dial", new JSONObject().put("peerId", peer.number()));
            assertTrue(peer.awaitCallState(Calls.RINGING, 10000));
            // The peer hangs up while the call is still ringing, so the browser's call ends before
            // any media and call.state returns 0.
            assertEquals(0, peer.hangUp());
            host.waitFor("the end of the browser's call", 10000, () -> callState(browser) == 0);

            assertEquals(0, peer.call(me, false));
            // The peer's call must show in the browser as state 1 (incoming) before call.accept is
            // sent.
            host.waitFor("the peer's call in the browser", 10000, () -> callState(browser) == 1);
            assertEquals("completed", browser.call("call.accept", new JSONObject()).getString("status"));
            host.waitFor("the peer's voice in the browser", 10000, () -> browser.heard() > 25);
            host.waitFor("the browser's voice at the peer", 10000, () -> peer.heard() > 25);
            assertEquals(0, peer.hangUp());
            host.waitFor("the end of the peer's call", 10000, () -> callState(browser) == 0);

            Activity chat = host.launch(new Intent(host.app(), ChatActivity.class).putExtra("number", peer.number()));
            // Each call record's text is built from its format string with st_call_voice:
            // declined-out for the first call and received for the second.
            for (int record : new int[]{R.string.st_call_declined_out, R.string.st_call_received}) {
                String text = chat.getString(record, chat.getString(R.string.st_call_voice));
                host.waitFor(text, 10000, () -> User.text(chat.getWindow().getDecorView(), text) != null);
            }
            // Tapping the call icon in the chat must open the call card and make the peer ring,
            // which shows the earlier calls left the phone free.
            User.tap(host, chat, R.id.callIV);
            assertTrue(host.top() instanceof CallCardActivity);
            assertTrue(peer.awaitCallState(Calls.RINGING, 10000));
        }
    }

    /** A file of the browser's reaches the peer; a file of the peer's downloads to the browser with equal bytes. */
    @Test
    public void browserSendsAndDownloadsFiles() throws Exception {
        Activity screen = sessions(account());
        String me = api().getMyID();
        // The two payloads have different sizes and are filled from an unseeded Random, so their
        // content changes on every run.
        byte[] notes = new byte[40000], report = new byte[50000];
        new Random().nextBytes(notes);
        new Random().nextBytes(report);
        try (Peer peer = Start.peer(host, "Peer");
             SignalRelay relay = new SignalRelay(0);
             CompanionBrowser browser = new CompanionBrowser(relay.origin(), System.out)) {
            pair(screen, browser);
            // The upload returns a handle that message.send uses. This send names the peer by
            // peerId instead of a conversationId, and its result returns the conversationId that
            // is used later.
            String upload = browser.upload("notes.bin", "application/octet-stream", notes).getString("uploadHandle");
            String chat = browser.command("message.send", new JSONObject().put("peerId", peer.number())
                    .put("content", new JSONObject().put("kind", "file").put("uploadHandle", upload)))
                    .getJSONObject("result").getString("conversationId");
            // The peer waits for a message of type 16, the same type fileFrom looks for; its body
            // is a container that data() unpacks.
            Message got = peer.awaitMessage(me, m -> m.MType == 16, 20000);
            assertNotNull(got);
            assertArrayEquals(notes, data(peer.body(got)));

            assertTrue(peer.sendFile(me, "report.pdf", "application/pdf", report));
            // fileFrom is polled until the peer's file shows up in the chat's history; the id it
            // returns is then used to download the file.
            host.waitFor("the peer's file", 20000, () -> fileFrom(browser, chat) != null);
            assertArrayEquals(report, data(browser.download(fileFrom(browser, chat))));
        }
    }

    /** Creates the account from the app's start; the pairing proof needs its key pair, made in the background. */
    private Activity account() {
        Activity main = Start.account(host, PASSWORD);
        // Waits up to 60 s for bit 128 of the engine status, which the doc comment ties to the
        // account's key pair.
        host.waitFor("the account's key pair", 60000, () -> (api().getStatus() & 128) != 0);
        return main;
    }

    private ProviderAPI api() {
        // Binds to the running NetflowEngine through onBind with an empty Intent and casts the
        // binder to ProviderAPI.
        return (ProviderAPI) host.service(NetflowEngine.class).onBind(new Intent());
    }

    /** Opens Settings → Companion sessions from the main lists. */
    private Activity sessions(Activity main) {
        User.tap(host, main, R.id.settingsLL);
        User.tap(host, host.top(), R.id.companionSessionsLL);
        // Fails at once if the tap opened any screen other than the companion sessions list.
        assertTrue(host.top() instanceof CompanionSessionsActivity);
        return host.top();
    }

    /** Enters the browser's code, checks the comparison code, approves; returns the session list. */
    private LinearLayout pair(Activity screen, CompanionBrowser browser) throws Exception {
        // Clearing toasts first lets the null check prove that entering a valid, unexpired code
        // raised no error toast.
        ShadowToast.reset();
        enter(browser.start(60_000));
        assertNull(ShadowToast.getTextOfLatestToast());
        // The browser asks for all six scopes and gets back its comparison code, which must equal
        // the code shown in the approval panel.
        String code = browser.handshake("history.read", "messages.send", "files.read", "files.write",
                "calls.control", "calls.media");
        host.waitFor("the approval", 20000, () ->
                screen.findViewById(R.id.companionApprovalPanel).getVisibility() == View.VISIBLE);
        assertEquals(code, ((TextView) screen.findViewById(R.id.companionApprovalCode)).getText().toString());
        User.tap(host, screen, R.id.companionCompare);
        User.tap(host, screen, R.id.companionApprove);
        // browser.pair() runs after Compare and Approve are tapped; the session then has to appear
        // as the only row and show connected.
        browser.pair();
        LinearLayout list = screen.findViewById(R.id.companionSessionList);
        host.waitFor("the session", 20000, () -> list.getChildCount() == 1 && state(list)
                .equals(screen.getString(R.string.companion_session_connected)));
        return list;
    }

    /** Types code in the manual entry dialog and connects. */
    private void enter(String code) {
        User.tap(host, host.top(), R.id.companionEnter);
        // The dialog's decor view is searched for the first text field, because the field is
        // reached by walking the views, not by an id.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText(code);
        User.tap(host, host.top().getString(R.string.companion_connect));
    }

    /**
     * A depth-first search over the children in order returns the first EditText it finds, or null
     * if the tree has none.
     */
    private static EditText find(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The call's state as the browser reads it with call.state (0 none, 1 incoming). */
    private static int callState(CompanionBrowser browser) {
        try {
            return browser.command("call.state", new JSONObject()).getJSONObject("result").getInt("state");
        } catch (Exception e) {
            // Any failure becomes an unchecked AssertionError, so callers inside waitFor
            // conditions need no try block.
            throw new AssertionError(e);
        }
    }

    /** The id of the file the peer sent in the chat, as history.page lists it; null while there is none. */
    private static String fileFrom(CompanionBrowser browser, String chat) {
        try {
            JSONArray messages = browser.command("history.page", new JSONObject().put("conversationId", chat))
                    .getJSONObject("result").getJSONArray("messages");
            for (int i = 0; i < messages.length(); i++) {
                JSONObject m = messages.getJSONObject(i);
                // Only incoming messages of type 16 count, so the file the browser sent earlier in
                // the same chat is skipped.
                if (m.getInt("nativeType") == 16 && "in".equals(m.getString("direction"))) return m.getString("id");
            }
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The file's bytes in a file container. */
    private static byte[] data(byte[] container) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The container is parsed as a FileAttachment, and only its file bytes are written out for
        // the comparison.
        FileAttachment.parse(container).writeTo(out);
        return out.toByteArray();
    }

    private static String state(LinearLayout list) {
        // Reads only the first row's state, because every test that calls this has exactly one
        // session.
        return ((TextView) list.getChildAt(0).findViewById(R.id.companionSessionState)).getText().toString();
    }
}
