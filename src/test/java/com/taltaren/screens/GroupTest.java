/*
 * Builds a group through the UI and checks that it reaches a peer, including a later rename. The
 * owner creates the group from New chat with a name and a camera photo. Bob is added by scanning
 * his QR code in the members dialog, and the test waits until Bob accepts the invitation. It then
 * checks locally that the group has an avatar and that Bob is a member. Last, the owner renames
 * the group from its settings, and the test waits for Bob's copy to show the new name and an
 * avatar.
 */
package com.taltaren.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Color;

import com.taltaren.Devices;
import com.taltaren.Host;
import com.taltaren.R;
import com.taltaren.Start;
import com.taltaren.User;
import com.taltaren.connector.Chain;
import com.taltaren.connector.GroupMember;
import com.taltaren.connector.ProviderConnector;
import com.taltaren.messaging.ChatActivity;
import com.taltaren.messaging.GroupActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stub.peer.Peer;

@RunWith(RobolectricTestRunner.class)
public class GroupTest {

	@Rule
	public final Host host = new Host();

	/** New chat → New group with a name and a picture; members from the QR code; the owner renames it. */
	@Test
	public void groupFromNewChatGetsMembersAndIsRenamed() throws Exception {
		// Sets what the camera sees, a plain blue 640×480 image, before any photo is taken.
		Devices.scene(Devices.plain(640, 480, Color.BLUE));
		Activity main = Start.account(host, "secret");
		shadowOf(host.app()).grantPermissions(Manifest.permission.CAMERA);
		ProviderConnector app = Start.connector(host);
		try (Peer bob = Start.peer(host, "Bob")) {

			User.tap(host, main, R.id.addChatIV);
			User.tap(host, host.top(), R.id.newGroupLL);
			Activity form = host.top();
			assertTrue(form instanceof GroupActivity);
			User.type(host, form, R.id.nameET, "Hikers");
			User.tap(host, form, R.id.avatarEditFL);
			User.tap(host, form.getString(R.string.miTakeNewPhoto));
			User.tap(host, host.top(), R.id.photoFullScreenButton);	// focus and take
			User.tap(host, host.top(), R.id.photoFullScreenButton);	// hand it back
			User.tap(host, host.top(), R.id.confirm_button);
			User.tap(host, form, R.id.saveGroupBtn);

			// MainActivity opens the new chat with the members dialog.
			Activity chat = host.top();
			assertTrue(chat instanceof ChatActivity);
			// The members dialog is not an activity, so its scan button is found through the
			// latest dialog Robolectric recorded.
			User.tap(host, ShadowDialog.getLatestDialog().findViewById(R.id.scanQrIV));
			Devices.scan(host, "taltaren://" + bob.number());
			User.tap(host, "Bob");
			// The button's label carries the number of selected members, " (1)" after Bob alone.
			User.tap(host, chat.getString(R.string.tvAddToGroup) + " (1)");
			// A one-element array lets the lambda below store Bob's group ID, because a lambda can
			// only capture effectively final locals.
			String[] gid = new String[1];
			// Passing true accepts the invitation; a non-null return is the group's ID on Bob's
			// side.
			host.waitFor("Bob's invitation", 20000, () -> (gid[0] = bob.answerInvitation(null, true)) != null);
			// The new group is expected to be the account's first chain.
			Chain group = app.getChains(false, null).get(0);
			assertNotNull(app.GetChain(group.ID).Avatar);
			boolean member = false;
			// The |= keeps member true once any member's number matches Bob's.
			for (GroupMember m : app.GetGroupMembers(group.ID, false))
				member |= bob.number().equals(m.Number);
			assertTrue(member);

			User.tap(host, chat, R.id.menuIV);
			User.tap(host, chat.getString(R.string.miChatSettings));
			User.tap(host, host.top(), R.id.edit_button);
			form = host.top();
			assertEquals("Hikers", ((android.widget.TextView) form.findViewById(R.id.nameET)).getText().toString());
			User.type(host, form, R.id.nameET, "Hill walkers");
			User.tap(host, form, R.id.saveGroupBtn);
			// The rename is stored locally as soon as it is saved; Bob's copy changes only after
			// the update travels.
			assertEquals("Hill walkers", app.GetChain(group.ID).Name);
			host.waitFor("the new name at Bob's", 30000, () -> "Hill walkers".equals(bob.chain(gid[0]).Name));
			assertNotNull(bob.chain(gid[0]).Avatar);
		}
	}
}
