/*
 * Tests group chats between the app and stub peers. The app creates a group and invites, or
 * accepts or declines a peer's invitation. As owner it changes members' access, removes members,
 * deletes the group and edits its name and notifications. Every peer comes from accountAndPeer,
 * which makes the app's account only on the first call and keeps its number in mNumber. Checks go
 * both ways: the app's screens, dialogs and notifications, and what each peer stored (its
 * messages, its chain's Access and its member list), with waits of 10 to 15 seconds for messages
 * to travel.
 */
package com.taltaren.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.taltaren.Host;
import com.taltaren.R;
import com.taltaren.Start;
import com.taltaren.User;
import com.taltaren.connector.Chain;
import com.taltaren.connector.GroupMember;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;

import stub.peer.Peer;

/** Groups from the app's start, with peers on the other side. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

	/**
	 * A JUnit rule, so each test gets its own Host.
	 */
	@Rule
	public final Host host = new Host();

	/**
	 * The app's own number, set on the first accountAndPeer call and used for invitations, access
	 * lookups and direct texts.
	 */
	private String mNumber;

	/** Creates the account; returns a peer that knows the app's key and whose key the app knows. */
	private Peer accountAndPeer(String name) throws Exception {
		// Only the first call makes the account, so a second peer in the same test meets the same
		// account.
		if (mNumber == null) {
			Start.account(host, "secret");
			mNumber = Start.number(host);
		}
		return Start.peer(host, name);
	}

	/** New group from the chat list's add button; returns the chat with the member picker open. */
	private ChatActivity newGroup(String name) {
		// Starts from the activity on top, so the chat list must be showing.
		User.tap(host, host.top(), R.id.addChatIV);
		User.tap(host, host.top(), R.id.newGroupLL);
		Activity form = host.top();
		User.type(host, form, R.id.nameET, name);
		User.tap(host, form, R.id.saveGroupBtn);
		// Saving the form lands in the new group's chat, and the member picker is then
		// ShadowDialog's latest dialog.
		assertTrue(String.valueOf(host.top()), host.top() instanceof ChatActivity);
		return (ChatActivity) host.top();
	}

	/** Picks the numbers in the open member picker and adds them. */
	private void addMembers(Peer... peers) {
		Dialog picker = ShadowDialog.getLatestDialog();
		for (Peer peer : peers) {
			((TextView) picker.findViewById(R.id.searchET)).setText(peer.number());
			host.settle();
			User.tap(host, picker.findViewById(R.id.search_results).findViewById(R.id.nameTV));
		}
		User.tap(host, picker.findViewById(R.id.addToGroupBtn));
	}

	private static boolean has(Peer peer, String uuid, String text) {
		// Bodies are decoded as UTF-8 and must equal text exactly; messages without a body are
		// skipped.
		for (com.taltaren.connector.Message m : peer.messages(uuid)) {
			if (m.Body != null && text.equals(new String(m.Body, StandardCharsets.UTF_8))) return true;
		}
		return false;
	}

	/** A group made in the app with the peers in it; returns its id once they are members. */
	private String groupWith(String name, Peer... peers) {
		newGroup(name);
		addMembers(peers);
		String[] gid = new String[1];
		for (Peer peer : peers) {
			// The first peer answers with gid null and returns the group's id, which later peers
			// pass on; each peer must then reach Access 2 in its chain, the value the wait calls
			// membership.
			host.waitFor("the invitation at " + peer.number(), 10000, () -> (gid[0] = peer.answerInvitation(gid[0], true)) != null);
			host.waitFor("the membership of " + peer.number(), 15000, () -> {
				Chain c = peer.chain(gid[0]);
				return c != null && c.Access == 2;
			});
		}
		return gid[0];
	}

	/** The chat's own settings screen, from its menu. */
	private ChatSettingsActivity settings(Activity chat) {
		User.tap(host, chat, R.id.menuIV);
		User.tap(host, chat.getString(R.string.miChatSettings));
		return (ChatSettingsActivity) host.top();
	}

	/** Picks item in the action menu of the member shown as name. */
	private void memberMenu(String name, int item) {
		// Walks up from the name's view to the first ancestor that holds an action button, that
		// member's row.
		View row = User.find(name);
		while (row.findViewById(R.id.action_button) == null) row = (View) row.getParent();
		User.tap(host, row.findViewById(R.id.action_button));
		User.tap(host, host.app().getString(item));
	}

	private static int access(Peer peer, String gid) {
		return peer.chain(gid).Access;
	}

	/** Opens the chat that the chat list shows under name. */
	private ChatActivity openChat(String name) {
		// Waits until the name shows in the list, then taps it.
		host.waitFor("the chat " + name, 15000, () -> User.find(name) != null);
		User.tap(host, name);
		return (ChatActivity) host.top();
	}

	/** The app accepts owner's invitation to the group gid in its chat; returns the chat once it is in. */
	private ChatActivity join(Peer owner, String gid, String name) {
		// The owner invites mNumber; the group's chat appears in the list under its name and must
		// show an invitation panel before accept is tapped.
		assertTrue(owner.invite(gid, mNumber));
		ChatActivity chat = openChat(name);
		host.waitFor("the invitation", 15000, () -> chat.findViewById(R.id.invitationLL).isShown());
		User.tap(host, chat, R.id.acceptTV);
		// Joining is done once the owner lists the app with access 2 and the app shows
		// msgYouAdded.
		host.waitFor("the app's membership at the owner", 15000, () -> Integer.valueOf(2).equals(accessAt(owner, gid, mNumber)));
		host.waitFor("the owner's sync", 15000, () -> User.find(chat.getString(R.string.msgYouAdded)) != null);
		return chat;
	}

	/** The access of number in the group gid as the peer sees it, or null when not a member. */
	private static Integer accessAt(Peer peer, String gid, String number) {
		// Returns the access of the first member entry with the number; null when no entry has it.
		for (GroupMember m : peer.members(gid)) {
			if (number.equals(m.Number)) return m.Access;
		}
		return null;
	}

	/** Picks item in the chat's menu and confirms it. */
	private void chatMenuConfirmed(Activity chat, int item) {
		User.tap(host, chat, R.id.menuIV);
		User.tap(host, chat.getString(item));
		// The confirm dialog is the latest dialog, and its OK is tapped.
		User.tap(host, ShadowDialog.getLatestDialog().findViewById(R.id.buttonOK));
	}

	/** The sender name shown above the chat row that shows text, or null when none shows. */
	private static String sender(String text) {
		View row = User.find(text);
		while (row.findViewById(R.id.fromNumberTV) == null) row = (View) row.getParent();
		TextView from = row.findViewById(R.id.fromNumberTV);
		return from.isShown() ? from.getText().toString() : null;
	}

	/** The notification that shows text, or null. */
	private Notification notification(String text) {
		NotificationManager manager = (NotificationManager) host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(manager).getAllNotifications()) {
			// Matches the notification's EXTRA_TEXT exactly against text.
			if (text.contentEquals(n.extras.getCharSequence(Notification.EXTRA_TEXT))) return n;
		}
		return null;
	}

	@Test
	public void appInvitesThePeerAndBothTalkInTheGroup() throws Exception {
		Peer peer = accountAndPeer("Pat");
		// groupWith returns with the group chat still on top, so the cast holds.
		String gid = groupWith("Hikers", peer);
		ChatActivity chat = (ChatActivity) host.top();
		assertNotNull(User.find(chat.getString(R.string.msgInvitationSentTo) + " Pat"));
		host.waitFor("the acceptance", 15000, () -> User.find(chat.getString(R.string.msgInvAccepted)) != null);
		// The app as creator and Pat make two members.
		assertEquals("2 member(s)", ((TextView) chat.findViewById(R.id.groupTV)).getText().toString());

		User.type(host, chat, R.id.messageET, "Hello hikers");
		User.tap(host, chat, R.id.sendIV);
		host.waitFor("the group text at the peer", 15000, () -> has(peer, gid, "Hello hikers"));

		assertTrue(peer.sendGroupText(gid, "Hi from Pat"));
		host.waitFor("the peer's group text", 15000, () -> User.find("Hi from Pat") != null);
		peer.close();
	}

	@Test
	public void ownerAssignsModeratorAndWriteRights() throws Exception {
		Peer peer = accountAndPeer("Pat");
		String gid = groupWith("Hikers", peer);
		ChatActivity chat = (ChatActivity) host.top();
		ChatSettingsActivity settings = settings(chat);
		// The settings screen names the app as creator.
		assertNotNull(User.find(settings.getString(R.string.msgCreatorMe)));

		memberMenu("Pat", R.string.miAssignModerator);
		// Each choice changes the Access in Pat's chain: 1 as moderator, 2 again when that is
		// removed, 3 once writing is forbidden, 2 when it is allowed again.
		host.waitFor("the moderator at the peer", 15000, () -> access(peer, gid) == 1);
		assertNotNull(User.find(settings.getString(R.string.msgAccModerator)));
		memberMenu("Pat", R.string.miRemoveModerator);
		host.waitFor("the moderator withdrawn at the peer", 15000, () -> access(peer, gid) == 2);

		memberMenu("Pat", R.string.miProhibitWrite);
		host.waitFor("the reader at the peer", 15000, () -> access(peer, gid) == 3);
		assertNotNull(User.find(settings.getString(R.string.msgAccReader)));
		// While Pat may only read, its group text is still sent, but the app must never show it.
		assertTrue(peer.sendGroupText(gid, "Read only?"));
		// its next text to the app comes after the group text on the same link
		assertTrue(peer.sendText(mNumber, "Read after"));
		// Once the direct text's notification is there, the group text before it has been handled
		// too.
		host.waitFor("the text after it", 15000, () -> notification("Read after") != null);
		memberMenu("Pat", R.string.miAllowWrite);
		host.waitFor("the writer at the peer", 15000, () -> access(peer, gid) == 2);
		assertTrue(peer.sendGroupText(gid, "Writing again"));

		settings.finish();
		host.waitFor("the text written again", 15000, () -> User.find("Writing again") != null);
		// Only the text sent after writing was allowed again shows in the chat.
		assertNull(User.find("Read only?"));
		peer.close();
	}

	@Test
	public void ownerRemovesAMemberAndTheAppLeavesTheirGroup() throws Exception {
		Peer peer = accountAndPeer("Pat");
		String mine = groupWith("Hikers", peer);
		ChatActivity chat = (ChatActivity) host.top();
		ChatSettingsActivity settings = settings(chat);
		// Removing Pat drops the count shown to one member at once, before Pat hears of it.
		memberMenu("Pat", R.string.miDeleteMemeber);
		assertEquals("1 " + chat.getString(R.string.msgMemberCnt1), ((TextView) settings.findViewById(R.id.lmemberTV)).getText().toString());
		host.waitFor("the removal at the peer", 15000, () -> has(peer, mine, chat.getString(R.string.msgYouDeleted)));
		// After removal, Pat's chain holds access -1.
		assertEquals(-1, access(peer, mine));
		settings.finish();
		host.settle();
		chat.onBackPressed();
		host.settle();

		// Pat's own group with an empty description, which the app joins and then leaves.
		String theirs = peer.createGroup("Book club", "");
		ChatActivity club = join(peer, theirs, "Book club");
		chatMenuConfirmed(club, R.string.miLeaveGroup);
		// After leaving, the message panel is hidden.
		assertTrue(!club.findViewById(R.id.msgPanelLL).isShown());
		host.waitFor("the leave at the peer", 15000, () -> has(peer, theirs, club.getString(R.string.msgMemberLeft)));
		assertEquals(Integer.valueOf(-1), accessAt(peer, theirs, mNumber));
		// the app's own notice, not one from the owner
		assertTrue(!"Pat".equals(sender(club.getString(R.string.msgYouLeft))));
		peer.close();
	}

	@Test
	public void ownerDeletesTheGroupForItsMembers() throws Exception {
		Peer peer = accountAndPeer("Pat");
		String gid = groupWith("Hikers", peer);
		ChatActivity chat = (ChatActivity) host.top();
		// Deleting needs the confirm dialog; Pat then stores msgYouDeleted and its chain holds
		// access -1.
		chatMenuConfirmed(chat, R.string.miRemoveGroup);
		host.waitFor("the removal at the peer", 15000, () -> has(peer, gid, chat.getString(R.string.msgYouDeleted)));
		assertEquals(-1, access(peer, gid));
		peer.close();
	}

	@Test
	public void moderatorAddsAMemberAndTextsReachEveryMember() throws Exception {
		Peer owner = accountAndPeer("Pat");
		// The second call reuses the account, so Sam meets the same app as Pat.
		Peer other = accountAndPeer("Sam");
		String gid = owner.createGroup("Book club", "");
		ChatActivity chat = join(owner, gid, "Book club");
		// The owner makes the app moderator (access 1); the settings screen's add button shows
		// once that change arrives.
		assertTrue(owner.setAccess(gid, mNumber, 1));
		ChatSettingsActivity settings = settings(chat);
		host.waitFor("the moderator's add button", 15000, () -> settings.findViewById(R.id.add_button).isShown());
		User.tap(host, settings, R.id.add_button);
		addMembers(other);
		settings.finish();
		// Sam accepts, and then both the owner's member list and Sam's own chain must show access
		// 2.
		host.waitFor("the invitation at the new member", 15000, () -> other.answerInvitation(gid, true) != null);
		host.waitFor("the new member at the owner", 15000, () -> Integer.valueOf(2).equals(accessAt(owner, gid, other.number())));
		host.waitFor("the new member's membership", 15000, () -> access(other, gid) == 2);

		User.type(host, chat, R.id.messageET, "Welcome Sam");
		User.tap(host, chat, R.id.sendIV);
		host.waitFor("the app's text at the owner and the new member", 15000,
				() -> has(owner, gid, "Welcome Sam") && has(other, gid, "Welcome Sam"));
		assertTrue(other.sendGroupText(gid, "Thanks"));
		host.waitFor("the new member's text at the app and the owner", 15000,
				() -> User.find("Thanks") != null && has(owner, gid, "Thanks"));
		owner.close();
		other.close();
	}

	@Test
	public void groupSettingsEditTheGroupAndItsNotifications() throws Exception {
		Peer peer = accountAndPeer("Pat");
		String gid = groupWith("Hikers", peer);
		ChatSettingsActivity settings = settings(host.top());

		User.tap(host, settings, R.id.edit_button);
		Activity form = host.top();
		// The edit form opens with the current name.
		assertEquals("Hikers", ((TextView) form.findViewById(R.id.nameET)).getText().toString());
		User.type(host, form, R.id.nameET, "Hill walkers");
		User.type(host, form, R.id.descrET, "Sundays");
		User.tap(host, form, R.id.saveGroupBtn);
		View list = settings.findViewById(R.id.groupLV);
		assertEquals("Hill walkers", ((TextView) list.findViewById(R.id.nameTV)).getText().toString());
		// Name and description must both reach Pat's chain.
		host.waitFor("the new name at the peer", 15000, () -> "Hill walkers".equals(peer.chain(gid).Name)
				&& "Sundays".equals(peer.chain(gid).Description));

		// With vibration disabled, the next notification has no DEFAULT_VIBRATE bit.
		User.tap(host, list.findViewById(R.id.vibrationRL));
		User.tap(host, settings.getString(R.string.miDisabled));
		assertTrue(peer.sendGroupText(gid, "Quietly"));
		host.waitFor("the quiet notification", 15000, () -> notification("Quietly") != null);
		assertEquals(0, notification("Quietly").defaults & Notification.DEFAULT_VIBRATE);

		// With notifications disabled, the group text makes none, which is checked only after the
		// later direct text has shown.
		User.tap(host, list.findViewById(R.id.notificationRL));
		User.tap(host, settings.getString(R.string.miDisabled));
		assertTrue(peer.sendGroupText(gid, "Silently"));
		// its next text to the app comes after the group text on the same link
		assertTrue(peer.sendText(mNumber, "After that"));
		host.waitFor("the text after it", 15000, () -> notification("After that") != null);
		assertNull(notification("Silently"));
		peer.close();
	}

	@Test
	public void peerInvitesTheAppAndItAccepts() throws Exception {
		Peer peer = accountAndPeer("Pat");
		// The description shows in the invitation text on its own line under the quoted name.
		String gid = peer.createGroup("Book club", "Monthly");
		ChatActivity chat = join(peer, gid, "Book club");
		assertNotNull(User.find(chat.getString(R.string.msgInvited) + " 'Book club'\nMonthly"));
		// Pat already holds msgInvAccepted by the time join returns, so no wait is needed.
		assertTrue(has(peer, gid, chat.getString(R.string.msgInvAccepted)));
		// After joining, the message panel shows.
		assertTrue(chat.findViewById(R.id.msgPanelLL).isShown());

		User.type(host, chat, R.id.messageET, "Count me in");
		User.tap(host, chat, R.id.sendIV);
		host.waitFor("the app's group text at the peer", 15000, () -> has(peer, gid, "Count me in"));
		peer.close();
	}

	@Test
	public void declinedInvitationsBothWays() throws Exception {
		Peer peer = accountAndPeer("Pat");
		ChatActivity mine = newGroup("Hikers");
		addMembers(peer);
		// Pat declines with null as the group id, as groupWith does for its first peer.
		host.waitFor("the invitation at the peer", 10000, () -> peer.answerInvitation(null, false) != null);
		host.waitFor("the refusal", 15000, () -> User.find(mine.getString(R.string.msgInvDeclined)) != null);
		// After the refusal the group stays at one member.
		assertEquals("1 member(s)", ((TextView) mine.findViewById(R.id.groupTV)).getText().toString());
		mine.onBackPressed();
		host.settle();

		String gid = peer.createGroup("Book club", "");
		assertTrue(peer.invite(gid, mNumber));
		ChatActivity theirs = openChat("Book club");
		host.waitFor("the invitation", 15000, () -> theirs.findViewById(R.id.invitationLL).isShown());
		User.tap(host, theirs, R.id.declineTV);
		// Declining hides both the invitation and the message panel; Pat then stores
		// msgInvDeclined and lists the app with access -1.
		assertTrue(!theirs.findViewById(R.id.invitationLL).isShown() && !theirs.findViewById(R.id.msgPanelLL).isShown());
		host.waitFor("the refusal at the peer", 15000, () -> has(peer, gid, theirs.getString(R.string.msgInvDeclined)));
		assertEquals(Integer.valueOf(-1), accessAt(peer, gid, mNumber));
		peer.close();
	}
}
