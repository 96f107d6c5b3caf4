/*
 * Robolectric tests of voice and video calls between the app and a stub peer over the relay, each
 * starting from a fresh account made through the app's own screens. accountAndPeer must run first:
 * it creates the account, grants the microphone, stores the account's number and returns a peer
 * that has exchanged keys. Tests then drive a call from the chat screen or from the peer, and wait
 * on the call screen's state text, the peer's call state and the incoming-call notification. Call
 * records are messages whose State is 4096 plus a Calls constant, checked on the peer's side and
 * in the app's chat.
 */
package com.taltaren.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.telecom.Connection;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.taltaren.Devices;
import com.taltaren.Host;
import com.taltaren.R;
import com.taltaren.Start;
import com.taltaren.User;
import com.taltaren.call.CallCardActivity;
import com.taltaren.call.TaltarenConnectionService;
import com.taltaren.connector.Message;
import com.taltaren.connector.ProviderConnector;
import com.taltaren.messaging.ChatActivity;
import com.taltaren.provider.NetflowEngine;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stub.netengine.Calls;
import stub.peer.Peer;

/** Calls between the app and the peer through the relay, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {

	/**
	 * Every helper and test launches screens, settles and waits through this one rule.
	 */
	@Rule
	public final Host host = new Host();

	/**
	 * Set by accountAndPeer; peer.call and peerRecord read it, so it is null until accountAndPeer
	 * has run.
	 */
	private String mNumber;

	/** The account, with the microphone allowed, and a peer that has exchanged keys with it. */
	private Peer accountAndPeer() throws Exception {
		Start.account(host, "secret");
		shadowOf(host.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		mNumber = Start.number(host);
		return Start.peer(host, "Pat");
	}

	/** Opens the chat with number and taps its voice call; returns the call screen. */
	private Activity callFromChat(String number) {
		return callFromChat(number, R.id.callIV);
	}

	/** Opens the chat with number and taps its call button; returns the call screen. */
	private Activity callFromChat(String number, int button) {
		// The chat is launched directly with its "number" extra rather than reached through the
		// lists.
		Activity chat = host.launch(new Intent(host.app(), ChatActivity.class).putExtra("number", number));
		User.tap(host, chat, button);
		// The call screen must be on top once the tap has settled, without a wait.
		assertTrue(host.top() instanceof CallCardActivity);
		return host.top();
	}

	/** The incoming-call notification, once the engine has posted it. */
	private Notification incoming() {
		NotificationManager manager = (NotificationManager) host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The engine posts the incoming call under notification id 10; polling covers the delay
		// before it does.
		host.waitFor("the incoming call notification", 15000, () -> shadowOf(manager).getNotification(10) != null);
		Notification n = shadowOf(manager).getNotification(10);
		assertEquals("taltaren_calls", n.getChannelId());
		return n;
	}

	private static String state(Activity card) {
		return ((TextView) card.findViewById(R.id.stateTV)).getText().toString();
	}

	private void waitForState(Activity card, int text) {
		// The resolved string is both the wait's label and the text compared, so a timeout names
		// the state expected.
		host.waitFor(card.getString(text), 15000, () -> card.getString(text).equals(state(card)));
	}

	/** The call screen has closed after showing how the call ended. */
	private void waitForEnd(Activity card, int text) {
		waitForState(card, text);
		// Either flag counts as closed, since the screen may still be finishing when checked.
		host.waitFor("the call screen closing", 10000, () -> card.isFinishing() || card.isDestroyed());
		// Settling lets the screen beneath come to the top; the offline-notice test reads
		// host.top() as the chat right after this.
		host.settle();
	}

	/** Waits for the chat with number to show a call record starting with the record's text. */
	private void chatShows(String number, int record) {
		chatShows(number, record, R.string.st_call_voice);
	}

	/** Waits for the chat with number to show a call record of the kind (voice or video); returns its text. */
	private String chatShows(String number, int record, int kind) {
		Activity chat = host.launch(new Intent(host.app(), ChatActivity.class).putExtra("number", number));
		// The record string takes the kind as its format argument, so a voice and a video record
		// of the same outcome give different prefixes.
		String prefix = chat.getString(record, chat.getString(kind));
		host.waitFor(prefix, 10000, () -> User.text(chat.getWindow().getDecorView(), prefix) != null);
		return User.text(chat.getWindow().getDecorView(), prefix);
	}

	/** The call record of the peer's chat with the app, once there is one. */
	private Message peerRecord(Peer peer) throws InterruptedException {
		// Records lie in 4096 to 4111, 4096 plus one of sixteen Calls values; callers subtract
		// 4096 to compare with Calls.
		Message record = peer.awaitMessage(mNumber, m -> m.State >= 4096 && m.State < 4112, 10000);
		assertNotNull(record);
		return record;
	}

	@Test
	public void callFromTheAppRingsIsAnsweredTalksAndShowsAsMade() throws Exception {
		Peer peer = accountAndPeer();
		Activity card = callFromChat(peer.number());
		assertTrue(peer.awaitCallState(Calls.RINGING, 10000));
		waitForState(card, R.string.msgWaitAnswerSt);

		assertEquals(0, peer.answer());
		waitForState(card, R.string.msgCallSt);
		// the media works: its transport shows
		host.waitFor("the transport", 10000, () -> "TCP/SERVER".contentEquals(((TextView) card.findViewById(R.id.protoTV)).getText()));
		assertEquals(Connection.STATE_ACTIVE, TaltarenConnectionService.getActiveConnection().getState());
		// the microphone's tone reaches the peer, and stops once muted
		host.waitFor("the app's voice at the peer", 10000, () -> peer.heard() > 25);
		User.tap(host, card, R.id.muteBtn);
		assertTrue(card.findViewById(R.id.muteBtn).isActivated());
		// Each try sleeps 300 ms and compares counts; waitFor retries until one span hears
		// nothing, since audio already in flight can still arrive after the mute.
		host.waitFor("silence at the peer", 5000, () -> Start.silent(peer));
		User.tap(host, card, R.id.hangupBtn);
		assertTrue(peer.awaitCallState(Calls.IDLE, 10000));
		waitForEnd(card, R.string.call_card_ended);
		// The same call is RECEIVED at the peer and MADE in the app.
		assertEquals(Calls.RECEIVED, peerRecord(peer).State - 4096);

		// the peer's voice reached the app: its record keeps the call's media statistics
		ProviderConnector connector = Start.connector(host);
		Message record = null;
		for (Message m : connector.getMessages(connector.CreatePeerChain(peer.number()), 0, 0)) {
			// Keeps the last message whose State is 4096 + MADE in the order getMessages returns
			// them.
			record = m.State == 4096 + Calls.MADE ? m : record;
		}
		// With a body like "audio 40 sent, 31 received", group 2 is 31, which passes the check
		// against 25.
		Matcher audio = Pattern.compile("audio (\\d+) sent, (\\d+) received").matcher(new String(record.Body));
		assertTrue(audio.find());
		assertTrue(Integer.parseInt(audio.group(2)) > 25);

		// back from the chat to the lists
		host.top().onBackPressed();
		host.settle();
		Activity main = host.top();
		((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
		host.settle();
		ListView calls = main.findViewById(R.id.historyLV);
		// Exactly one row, since this test made one call.
		assertEquals(1, calls.getAdapter().getCount());
		View row = calls.getAdapter().getView(0, null, calls);
		assertEquals(R.drawable.ic_outgoing_call, shadowOf(((ImageView) row.findViewById(R.id.pic1IV)).getDrawable()).getCreatedFromResId());
		// The duration shown ends with the seconds string and a closing parenthesis.
		assertTrue(((TextView) row.findViewById(R.id.timeTV)).getText().toString().endsWith(host.app().getString(R.string.st_call_sec) + ")"));
		peer.close();
	}

	@Test
	public void videoCallWithoutTheHardwareCodecCarriesBothPictures() throws Exception {
		Peer peer = accountAndPeer();
		shadowOf(host.app()).grantPermissions(Manifest.permission.CAMERA);
		// Settings, then calls, then the option labelled tvSCallVideoSysCodec, found by its text,
		// before a video call is placed.
		User.tap(host, host.top(), R.id.settingsLL);
		User.tap(host, host.top(), R.id.msgCallLL);
		User.tap(host, host.app().getString(R.string.tvSCallVideoSysCodec));
		Activity card = callFromChat(peer.number(), R.id.videoCallIV);
		assertTrue(peer.awaitCallState(Calls.RINGING, 10000));
		assertEquals(0, peer.answer());
		waitForState(card, R.string.msgCallSt);
		// the camera's frames reach the peer, the peer's picture shows on the call screen
		host.waitFor("the app's video at the peer", 10000, () -> peer.seen() > 10);
		SurfaceView remote = card.findViewById(R.id.remoteVideoSV);
		host.waitFor("the peer's picture", 10000, () -> {
			Bitmap shown = Devices.shown(remote);
			// Compares the centre pixel of what the remote surface shows with the peer's picture
			// colour, within near's tolerance.
			return shown != null && near(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2), Peer.PICTURE_COLOR);
		});
		// video off, the camera turned, video on: the frames go again
		User.tap(host, card, R.id.videoBtn);
		User.tap(host, card, R.id.flipBtn);
		// Taken after video off and the flip, so the next wait needs ten frames beyond this count.
		int seen = peer.seen();
		User.tap(host, card, R.id.videoBtn);
		host.waitFor("the app's video again at the peer", 10000, () -> peer.seen() > seen + 10);
		User.tap(host, card, R.id.hangupBtn);
		waitForEnd(card, R.string.call_card_ended);
		String record = chatShows(peer.number(), R.string.st_call_made, R.string.st_call_video);
		// The record must end in a space, digits, a space and the seconds string.
		assertTrue(record, record.matches(".* \\d+ " + host.app().getString(R.string.st_call_sec)));
		peer.close();
	}

	/** Each of the two colours' channels within 12 of the other's (YUV and RGB565 on the way). */
	private static boolean near(int a, int b) {
		// Shifts 0, 8 and 16 cover blue, green and red; alpha is not compared. For 0xFF102030 and
		// 0xFF0F2A30, blue differs by 0, green by 10 and red by 1, so the colours count as near.
		for (int shift = 0; shift < 24; shift += 8) {
			if (Math.abs((a >> shift & 0xff) - (b >> shift & 0xff)) > 12) {
				return false;
			}
		}
		return true;
	}

	@Test
	public void callFromThePeerRingsInTheAppIsAcceptedAndEndedByThePeer() throws Exception {
		Peer peer = accountAndPeer();
		assertEquals(0, peer.call(mNumber, false));
		Notification n = incoming();
		// Launches the intent the full-screen PendingIntent wraps, as the system would show an
		// incoming call.
		host.launch(shadowOf(n.fullScreenIntent).getSavedIntent());
		Activity card = host.top();
		assertTrue(card instanceof CallCardActivity);
		// The incoming state shows at once, before any wait.
		assertEquals(card.getString(R.string.msgInCallSt), state(card));
		assertTrue(peer.awaitCallState(Calls.WAITING, 10000));

		User.tap(host, card, R.id.acceptBtn);
		waitForState(card, R.string.msgCallSt);
		host.waitFor("the app's voice at the peer", 10000, () -> peer.heard() > 25);
		assertEquals(0, peer.hangUp());
		waitForEnd(card, R.string.call_card_ended);
		// The peer placed this call, so its record is MADE while the app's chat shows it as
		// received.
		assertEquals(Calls.MADE, peerRecord(peer).State - 4096);
		chatShows(peer.number(), R.string.st_call_received);
		peer.close();
	}

	@Test
	public void callDeclinedFromTheNotificationShowsAsDeclinedOnBothSides() throws Exception {
		Peer peer = accountAndPeer();
		assertEquals(0, peer.call(mNumber, false));
		Notification n = incoming();
		// Sends the notification's decline action directly, without opening the call screen.
		n.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class).send();
		host.settle();
		assertTrue(peer.awaitCallState(Calls.IDLE, 10000));
		// Declined by the app, the call is DECLINED_OUT at the peer and declined_in in the app's
		// chat.
		assertEquals(Calls.DECLINED_OUT, peerRecord(peer).State - 4096);
		chatShows(peer.number(), R.string.st_call_declined_in);
		peer.close();
	}

	@Test
	public void callToAnOfflinePeerLeavesItAMissedCall() throws Exception {
		Peer peer = accountAndPeer();
		peer.offline();
		Activity card = callFromChat(peer.number());
		waitForEnd(card, R.string.call_card_end_offline);
		chatShows(peer.number(), R.string.st_call_missed_out);

		peer.online();
		// The missed call reaches the peer only once it is back online; here the 4096 offset is
		// added to the constant rather than subtracted from the State.
		assertEquals(4096 + Calls.MISSED_IN, peerRecord(peer).State);
		peer.close();
	}

	@Test
	public void withTheOfflineNoticeOffNoMissedCallIsLeft() throws Exception {
		Peer peer = accountAndPeer();
		// Setting call_offline_notify to "0" through the engine turns off the missed-call notice
		// that the previous test sees.
		Start.connector(host).SetOption("call_offline_notify", "0");
		peer.offline();
		waitForEnd(callFromChat(peer.number()), R.string.call_card_end_offline);
		Activity chat = host.top();
		User.type(host, chat, R.id.messageET, "Call me");
		User.tap(host, chat, R.id.sendIV);

		peer.online();
		// what the relay kept for the peer comes in order: the text, and nothing before it
		assertNotNull(peer.awaitMessage(mNumber, m -> "Call me".equals(new String(m.Body)), 10000));
		// With a timeout of 0 this does not wait: once the text has arrived, no record with State
		// 4096 or above is among what came before it.
		assertNull(peer.awaitMessage(mNumber, m -> m.State >= 4096, 0));
		peer.close();
	}

	@Test
	public void callToABusyPeerEndsAsBusy() throws Exception {
		Peer peer = accountAndPeer();
		Peer other = new Peer(host.app(), "Sam");
		// Sam calls the peer and the peer answers, so the peer is in a call (CONV_IN) before the
		// app tries.
		assertEquals(0, other.call(peer.number(), false));
		assertTrue(peer.awaitCallState(Calls.RINGING, 10000));
		assertEquals(0, peer.answer());
		assertTrue(other.awaitCallState(Calls.CONV_OUT, 10000));

		waitForEnd(callFromChat(peer.number()), R.string.call_card_end_busy);
		chatShows(peer.number(), R.string.st_call_missed_out);
		// The app's attempt leaves the peer's own call in progress.
		assertEquals(Calls.CONV_IN, peer.callState());
		other.close();
		peer.close();
	}

	@Test
	public void callsAreRefusedUntilTheirMediaIsPrepared() throws Exception {
		Peer peer = accountAndPeer();
		ProviderConnector connector = Start.connector(host);
		// RequestCall returns -1 before the media is prepared, and the peer's call state stays 0,
		// so nothing reached it.
		assertEquals(-1, connector.RequestCall(peer.number(), false));
		assertEquals(0, peer.callState());

		assertEquals(0, peer.call(mNumber, false));
		// GetCallState returns 1 while the app is ringing.
		host.waitFor("the app ringing", 10000, () -> connector.GetCallState() == 1);
		// AcceptCall is refused the same way until prepareCallMedia succeeds, then returns 0 and
		// the peer moves to CONV_OUT.
		assertEquals(-1, connector.AcceptCall());
		assertTrue(NetflowEngine.getInstance().prepareCallMedia(false, peer.number()));
		assertEquals(0, connector.AcceptCall());
		assertTrue(peer.awaitCallState(Calls.CONV_OUT, 10000));
		peer.close();
	}
}
