/*
 * Drives the app's chat list as a user would, under Robolectric: each test makes an account with
 * Start.account, brings in peers that write to it or get written to, then taps, types and checks
 * views and toasts. The Host rule is passed to every helper and peer. waitFor gives background
 * delivery a time limit before a check. settle is called after back presses and long clicks,
 * before the next check. The static row helper is also used by ContactsTest to reach list items.
 */
package com.taltaren.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.taltaren.Devices;
import com.taltaren.Host;
import com.taltaren.R;
import com.taltaren.Start;
import com.taltaren.User;
import com.taltaren.connector.ProviderConnector;
import com.taltaren.utils.CT;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.peer.Peer;

/** The chat list from the app's start: open, search and delete chats; new chats by number and by QR code. */
@RunWith(RobolectricTestRunner.class)
public class ChatListTest {

	/**
	 * A JUnit rule, so each test gets its own Host and every helper, peer and activity lookup goes
	 * through it.
	 */
	@Rule
	public final Host host = new Host();

	/** The list row that shows text. */
	static View row(String text) {
		// Starts at whatever view shows the text; when the text is not shown, null comes back at
		// once.
		View view = User.find(text);
		// Climbs until the parent is an AdapterView, so the result is the list item itself, which
		// callers can long-click or search for the row's other views.
		while (view != null && !(view.getParent() instanceof AdapterView)) {
			view = (View) view.getParent();
		}
		return view;
	}

	@Test
	public void chatsOpenFilterBySearchAndDelete() throws Exception {
		Activity main = Start.account(host, "secret");
		String number = Start.connector(host).GetMyUUID();
		Peer pat = Start.peer(host, "Pat");
		Peer kim = Start.peer(host, "Kim");
		// Both peers write first, so two chats exist before any tap. Their texts double as the
		// labels that User.find and User.tap look up.
		pat.sendText(number, "Lunch at noon?");
		kim.sendText(number, "Call me later");
		host.waitFor("both chats", 10000, () -> User.find("Lunch at noon?") != null && User.find("Call me later") != null);

		User.tap(host, "Lunch at noon?");
		assertTrue(host.top() instanceof ChatActivity);
		host.waitFor("the chat's text", 5000, () -> User.find("Lunch at noon?") != null);
		// Back must return to the very same main activity instance, which assertEquals checks by
		// identity of the top activity.
		host.top().onBackPressed();
		host.settle();
		assertEquals(main, host.top());

		// Search narrows the list by the typed text: "noon" keeps Pat's chat and hides Kim's, and
		// leaving search brings Kim's back.
		User.tap(host, main, R.id.searchIV);
		User.type(host, main, R.id.searchET, "noon");
		assertNotNull(User.find("Lunch at noon?"));
		assertNull(User.find("Call me later"));
		User.tap(host, main, R.id.exitSearchIV);
		assertNotNull(User.find("Call me later"));

		// A long click on Kim's row selects it, and the header then shows msgChainSelected
		// formatted with a count of 1.
		row("Call me later").performLongClick();
		host.settle();
		assertEquals(main.getString(R.string.msgChainSelected, 1), ((TextView) main.findViewById(R.id.selectedTV)).getText().toString());
		// a new chat comes in above the selected one
		Peer lee = Start.peer(host, "Lee");
		host.pass(1100);
		lee.sendText(number, "Still there?");
		host.waitFor("Lee's chat", 10000, () -> User.find("Still there?") != null);
		// Delete must act on the chat selected before Lee's arrived: Kim's text goes, Pat's stays.
		User.tap(host, main, R.id.deleteIV);
		// The confirm dialog is answered by tapping the text of its OK button.
		User.tap(host, main.getString(android.R.string.ok));
		assertNull(User.find("Call me later"));
		assertNotNull(User.find("Lunch at noon?"));
		pat.close();
		kim.close();
		lee.close();
	}

	@Test
	public void newChatWithATypedNumber() throws Exception {
		Activity main = Start.account(host, "secret");
		// Pat is made with new Peer, not Start.peer, so no chat with Pat exists yet and the number
		// has to be typed.
		Peer pat = new Peer(host.app(), "Pat");
		User.tap(host, main, R.id.addChatIV);
		Activity add = host.top();
		EditText search = add.findViewById(R.id.searchET);
		// One character shows the clear button and hides the new-group entry; clearing empties the
		// field.
		search.append("x");
		host.settle();
		assertTrue(add.findViewById(R.id.clearBtn).isShown());
		assertFalse(add.findViewById(R.id.newGroupLL).isShown());
		User.tap(host, add, R.id.clearBtn);
		assertEquals("", search.getText().toString());
		// The number goes in one key at a time, and the search field must stay shown after each
		// key.
		for (char key : pat.number().toCharArray()) {
			search.append(String.valueOf(key));
			assertTrue(search.isShown());
		}
		host.settle();
		tapOnlyRow(add);
		// no server known for the number yet: the main server is taken
		User.tap(host, main.getString(android.R.string.ok));

		Activity chat = host.top();
		assertTrue(String.valueOf(chat), chat instanceof ChatActivity);
		User.type(host, chat, R.id.messageET, "Hello Pat");
		User.tap(host, chat, R.id.sendIV);
		// The app's own number is the sender Pat looks under; Pat is given 20000 ms for a message
		// whose body bytes read "Hello Pat".
		String number = Start.connector(host).GetMyUUID();
		assertNotNull(pat.awaitMessage(number, m -> "Hello Pat".equals(new String(m.Body)), 20000));
		pat.close();
	}

	@Test
	public void newChatWithAScannedQrCode() throws Exception {
		Activity main = Start.account(host, "secret");
		Peer pat = new Peer(host.app(), "Pat");
		// Camera permission is granted before the scan button is tapped.
		shadowOf(host.app()).grantPermissions(Manifest.permission.CAMERA);
		User.tap(host, main, R.id.addChatIV);
		Activity add = host.top();
		User.tap(host, add, R.id.scanQrIV);
		Devices.scan(host, "taltaren://" + pat.number() + "?srv_address=127.0.0.1&srv_port=" + Start.connector(host).GetSrvPort(true));
		assertEquals(add, host.top());
		tapOnlyRow(add);

		Activity chat = host.top();
		assertTrue(String.valueOf(chat), chat instanceof ChatActivity);
		ProviderConnector connector = Start.connector(host);
		byte[] server = connector.GetServerID(pat.number());
		assertEquals("127.0.0.1", new String(server, 4, CT.getInt32(server, 0)));
		pat.close();
	}

	@Test
	public void scannedCodesThatAreNotAnAccountAreRefused() throws Exception {
		Activity main = Start.account(host, "secret");
		shadowOf(host.app()).grantPermissions(Manifest.permission.CAMERA);
		User.tap(host, main, R.id.addChatIV);
		Activity add = host.top();
		User.tap(host, add, R.id.scanQrIV);
		Devices.scan(host, "https://example.org/");
		assertEquals("Not taltaren QR code read", ShadowToast.getTextOfLatestToast());
		User.tap(host, add, R.id.scanQrIV);
		Devices.scan(host, "taltaren://12345");
		assertEquals("Invalid number in taltaren QR code", ShadowToast.getTextOfLatestToast());
		assertEquals(add, host.top());
		assertEquals("", ((TextView) add.findViewById(R.id.searchET)).getText().toString());
	}

	/** Taps the one contact that AddChatActivity lists for the number searched. */
	private void tapOnlyRow(Activity add) {
		// Exactly one entry must match the search before the first child is tapped.
		ListView list = add.findViewById(R.id.contactsLV);
		assertEquals(1, list.getAdapter().getCount());
		User.tap(host, list.getChildAt(0));
	}
}
