package com.taltaren.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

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
import com.taltaren.connector.ProviderAPI;
import com.taltaren.provider.NetflowEngine;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import stub.browser.CompanionBrowser;
import stub.browser.SignalRelay;
import stub.peer.Peer;

@RunWith(RobolectricTestRunner.class)
public class CompanionTest {
    private static final String PASSWORD = "companion";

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
        ProviderAPI api = api();
        String me = api.getMyID();
        try (Peer peer = new Peer(host.app(), "Peer");
             SignalRelay relay = new SignalRelay(0);
             CompanionBrowser browser = new CompanionBrowser(relay.origin(), System.out);
             CompanionBrowser late = new CompanionBrowser(relay.origin(), new PrintStream(PrintStream.nullOutputStream()))) {
            assertTrue(peer.exchangeInfo(me, 20000));
            assertTrue(peer.sendText(me, "Hello from the peer"));
            host.waitFor("the peer's chat", 20000, () -> !api.getChains(true, null).isEmpty());

            String refused = screen.getString(R.string.companion_action_failed);
            enter("not a pairing code");
            assertEquals(refused, ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
            enter(late.start(-1000));
            assertEquals(refused, ShadowToast.getTextOfLatestToast());

            LinearLayout list = pair(screen, browser);
            assertNotNull(host.service(CompanionForegroundService.class));

            JSONObject snapshot = browser.command("sync.begin", new JSONObject().put("stream", "messaging"))
                    .getJSONObject("result");
            JSONArray rows = browser.command("sync.page", new JSONObject().put("stream", "messaging")
                    .put("snapshotHandle", snapshot.getString("snapshotHandle"))
                    .put("pageToken", snapshot.getString("next"))).getJSONObject("result").getJSONArray("rows");
            String chat = null;
            for (int i = 0; i < rows.length(); i++) {
                if (peer.number().equals(rows.getJSONObject(i).optString("peerId"))) chat = rows.getJSONObject(i).getString("id");
            }
            assertNotNull(chat);
            JSONArray messages = browser.command("history.page", new JSONObject().put("conversationId", chat))
                    .getJSONObject("result").getJSONArray("messages");
            assertEquals("Hello from the peer", messages.getJSONObject(0).getString("text"));
            JSONObject sent = browser.command("message.send", new JSONObject().put("conversationId", chat)
                    .put("content", new JSONObject().put("kind", "text").put("text", "Hello from the browser")));
            assertEquals("committed", sent.getString("status"));
            assertNotNull(peer.awaitMessage(me, m -> "Hello from the browser".equals(
                    new String(m.Body, StandardCharsets.UTF_8)), 20000));

            User.tap(host, list.getChildAt(0).findViewById(R.id.companionSessionRevoke));
            User.tap(host, screen.getString(R.string.companion_disconnect));
            host.waitFor("the revocation", 20000, () -> state(list)
                    .equals(screen.getString(R.string.companion_session_revoked)));
            host.waitFor("the end of the foreground", 20000, () -> host.service(CompanionForegroundService.class) == null);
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
            host.kill();
            host.launch();
            host.waitFor("the login", 20000, () -> host.top().findViewById(R.id.openBtn) != null);
            Activity login = host.top();
            User.type(host, login, R.id.etPassword, PASSWORD);
            User.tap(host, login, R.id.openBtn);
            host.waitFor("the main lists", 20000, () -> host.top().findViewById(R.id.tabs) != null);
            screen = sessions(host.top());
            LinearLayout list = screen.findViewById(R.id.companionSessionList);
            assertEquals(1, list.getChildCount());
            assertEquals(screen.getString(R.string.companion_session_expired), state(list));
            assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.companionSessionRevoke).getVisibility());
        }
    }

    /** Creates the account from the app's start; the pairing proof needs its key pair, made in the background. */
    private Activity account() {
        Activity main = Start.account(host, PASSWORD);
        host.waitFor("the account's key pair", 60000, () -> (api().getStatus() & 128) != 0);
        return main;
    }

    private ProviderAPI api() {
        return (ProviderAPI) host.service(NetflowEngine.class).onBind(new Intent());
    }

    /** Opens Settings → Companion sessions from the main lists. */
    private Activity sessions(Activity main) {
        User.tap(host, main, R.id.settingsLL);
        User.tap(host, host.top(), R.id.companionSessionsLL);
        assertTrue(host.top() instanceof CompanionSessionsActivity);
        return host.top();
    }

    /** Enters the browser's code, checks the comparison code, approves; returns the session list. */
    private LinearLayout pair(Activity screen, CompanionBrowser browser) throws Exception {
        ShadowToast.reset();
        enter(browser.start(60_000));
        assertNull(ShadowToast.getTextOfLatestToast());
        String code = browser.handshake("history.read", "messages.send");
        host.waitFor("the approval", 20000, () ->
                screen.findViewById(R.id.companionApprovalPanel).getVisibility() == View.VISIBLE);
        assertEquals(code, ((TextView) screen.findViewById(R.id.companionApprovalCode)).getText().toString());
        User.tap(host, screen, R.id.companionCompare);
        User.tap(host, screen, R.id.companionApprove);
        browser.pair();
        LinearLayout list = screen.findViewById(R.id.companionSessionList);
        host.waitFor("the session", 20000, () -> list.getChildCount() == 1 && state(list)
                .equals(screen.getString(R.string.companion_session_connected)));
        return list;
    }

    /** Types code in the manual entry dialog and connects. */
    private void enter(String code) {
        User.tap(host, host.top(), R.id.companionEnter);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText(code);
        User.tap(host, host.top().getString(R.string.companion_connect));
    }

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

    private static String state(LinearLayout list) {
        return ((TextView) list.getChildAt(0).findViewById(R.id.companionSessionState)).getText().toString();
    }
}
