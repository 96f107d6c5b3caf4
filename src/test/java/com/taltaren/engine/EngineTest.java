/*
 * Checks the messaging engine end to end under Robolectric. Each test gets an account and a peer
 * named Pat from accountAndPeer, then drives the app's screens while the stub peer sends or
 * receives. Chat rows are found by their text with row(), and info() reads the status or time line
 * of such a row. Every test closes its peer as its last step.
 */
package com.taltaren.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.taltaren.Host;
import com.taltaren.R;
import com.taltaren.Start;
import com.taltaren.User;
import com.taltaren.connector.Message;
import com.taltaren.messaging.ChatActivity;
import com.taltaren.ui.PubKeyActivity;
import com.taltaren.utils.CT;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.security.MessageDigest;

import stub.peer.Peer;

/** The messaging engine with the relay and the peer, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {

	@Rule
	public final Host host = new Host();

	/**
	 * Set by accountAndPeer; the peer sends to this number and looks up messages by it.
	 */
	private String mNumber;

	/** Creates the account; returns its number once the relay has it and the peer knows its key. */
	private Peer accountAndPeer() throws Exception {
		Start.account(host, "secret");
		mNumber = Start.number(host);
		return Start.peer(host, "Pat");
	}

	private Activity chat(String number) {
		return host.launch(new Intent(host.app(), ChatActivity.class).putExtra("number", number));
	}

	/** The chat row that shows text. */
	private View row(String text) {
		View view = User.find(text);
		// Climbs from the text's view to the view whose parent is the AdapterView, which is the
		// chat row; gives null if the text is not shown.
		while (view != null && !(view.getParent() instanceof AdapterView)) {
			view = (View) view.getParent();
		}
		return view;
	}

	private String info(String text) {
		return ((TextView) row(text).findViewById(R.id.message_info)).getText().toString().trim();
	}

	@Test
	public void connectsAndExchangesPublicInfoWithThePeer() throws Exception {
		Peer peer = accountAndPeer();
		NotificationManager manager = (NotificationManager) host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id 1 must have the connected-to-server title once the account is online.
		assertEquals(host.app().getString(R.string.msgConnectedToServer),
				shadowOf(manager).getNotification(1).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

		Activity main = host.top();
		((TabLayout) main.findViewById(R.id.tabs)).getTabAt(3).select();
		host.settle();
		assertNotNull(User.find(CT.getHexFromNumber(mNumber)));

		Activity keys = host.launch(new Intent(host.app(), PubKeyActivity.class).putExtra("number", peer.number()));
		// The screen must show the SHA-256 of the peer's public key, formatted by
		// CT.bytesToHexHuman with 8.
		byte[] fingerprint = MessageDigest.getInstance("SHA-256").digest(peer.publicKey());
		assertEquals(CT.bytesToHexHuman(fingerprint, 8), ((TextView) keys.findViewById(R.id.pubKeyHash)).getText().toString());
		peer.close();
	}

	@Test
	public void textFromTheChatReachesThePeerAndShowsSent() throws Exception {
		Peer peer = accountAndPeer();
		Activity chat = chat(peer.number());
		User.type(host, chat, R.id.messageET, "Hello Pat");
		User.tap(host, chat, R.id.sendIV);

		assertNotNull(peer.awaitMessage(mNumber, m -> "Hello Pat".equals(new String(m.Body)), 10000));
		// The row's info line has to stop showing sending before its status mark is tapped; the
		// tap must then show the sent toast.
		host.waitFor("the sent state", 10000, () -> !chat.getString(R.string.msgSending).equals(info("Hello Pat")));
		User.tap(host, row("Hello Pat").findViewById(R.id.error_sendind));
		assertEquals(chat.getString(R.string.msgSent), ShadowToast.getTextOfLatestToast());
		peer.close();
	}

	@Test
	public void textFromThePeerIsNotifiedAndShownWithItsTime() throws Exception {
		Peer peer = accountAndPeer();
		assertTrue(peer.sendText(mNumber, "Hi from Pat"));
		NotificationManager manager = (NotificationManager) host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// A one-element array lets the waitFor lambda keep the notification it found, so it can be
		// opened afterwards.
		Notification[] shown = new Notification[1];
		host.waitFor("the message notification", 10000, () -> {
			for (Notification n : shadowOf(manager).getAllNotifications()) {
				if ("taltaren_msg".equals(n.getChannelId())
						&& "Hi from Pat".contentEquals(n.extras.getCharSequence(Notification.EXTRA_TEXT))) {
					shown[0] = n;
				}
			}
			return shown[0] != null;
		});
		// a longer text is cut after 50 bytes, where a character begins
		assertTrue(peer.sendText(mNumber, "\u00e9".repeat(30)));
		// 30 copies of é take 60 UTF-8 bytes; the cut at 50 bytes falls on a character boundary,
		// which leaves 25 copies followed by "...".
		host.waitFor("the long text's notification", 10000, () -> shadowOf(manager).getAllNotifications().stream()
				.anyMatch(n -> ("\u00e9".repeat(25) + "...").contentEquals(n.extras.getCharSequence(Notification.EXTRA_TEXT))));

		// The saved intent behind the notification's content intent must open the chat.
		host.launch(shadowOf(shown[0].contentIntent).getSavedIntent());
		assertTrue(host.top() instanceof ChatActivity);
		Message sent = peer.awaitMessage(mNumber, m -> "Hi from Pat".equals(new String(m.Body)), 0);
		// CTime is in seconds, so it is multiplied by 1000 for DateFormat, which uses the 24-hour
		// or the 12-hour pattern to match the device setting.
		String time = DateFormat.format(DateFormat.is24HourFormat(host.app()) ? "kk:mm" : "h:mm aa", sent.CTime * 1000L).toString();
		assertEquals(time, info("Hi from Pat"));
		// signed by the key of a confirmed number: no mark
		assertEquals(View.INVISIBLE, row("Hi from Pat").findViewById(R.id.error_sendind).getVisibility());
		peer.close();
	}

	@Test
	public void textWhoseSignatureIsNotItsSendersShowsAsSuch() throws Exception {
		Peer peer = accountAndPeer();
		assertTrue(peer.sendForgedText(mNumber, "Not really Pat"));
		Activity chat = chat(peer.number());
		host.waitFor("the forged text", 10000, () -> User.find("Not really Pat") != null);
		User.tap(host, row("Not really Pat").findViewById(R.id.error_sendind));
		// Tapping the forged row's mark must show the bad-signature toast.
		assertEquals(chat.getString(R.string.msgReceivedBadSignature), ShadowToast.getTextOfLatestToast());
		peer.close();
	}

	@Test
	public void textsWaitAtTheRelayWhileTheAppIsDown() throws Exception {
		Peer peer = accountAndPeer();
		// The app is killed before the peer sends, so the relay holds the text and the peer can
		// see its stored state.
		host.kill();
		assertTrue(peer.sendText(mNumber, "While you were away"));
		// sent state: the relay has it while nobody can take it
		assertNotNull(peer.awaitMessage(mNumber, m -> m.State == 16, 10000));

		// Start.open brings up the login, and the chat then has to show the text that was held at
		// the relay.
		Activity login = Start.open(host);
		User.type(host, login, R.id.etPassword, "secret");
		User.tap(host, login, R.id.openBtn);
		chat(peer.number());
		host.waitFor("the text sent while the app was down", 10000, () -> User.find("While you were away") != null);
		peer.close();
	}
}
