/*
 * One Robolectric test: a text typed into a chat but not sent is kept as a draft, shown in the
 * main list with the draft label, put back into the input field when the chat reopens, and cleared
 * from the list once sent.
 */
package com.taltaren.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.taltaren.Host;
import com.taltaren.R;
import com.taltaren.User;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.peer.Peer;

/** Drafts from the app's start, with Pat on the other side. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	@Rule
	public final Host host = new Host();

	/** (EngineTest sends and receives texts through a chat.) */
	@Test
	public void unsentTextWaitsAsTheDraftThenGoes() throws Exception {
		Peer pat = Chats.pat(host);
		Activity chat = Chats.open(host, pat, "Hi, it's Pat");
		User.type(host, chat, R.id.messageET, "See you");
		// Leaving with the back arrow returns to MainActivity, whose entry for the chat reads the
		// draft label, ": " and the typed text.
		User.tap(host, chat, R.id.backIV);
		assertTrue(host.top() instanceof MainActivity);
		assertNotNull(User.find(chat.getString(R.string.msgDraft) + ": See you"));

		User.tap(host, "Pat");
		Activity again = host.top();
		assertEquals("See you", ((TextView) again.findViewById(R.id.messageET)).getText().toString());
		// Sending the restored draft delivers exactly "See you" to the peer; back in the list the
		// draft entry is gone while the plain text is still found.
		User.tap(host, again, R.id.sendIV);
		assertNotNull(Chats.atPat(host, pat, m -> "See you".equals(new String(m.Body))));
		User.tap(host, again, R.id.backIV);
		assertNull(User.find(chat.getString(R.string.msgDraft) + ": See you"));
		assertNotNull(User.find("See you"));
		pat.close();
	}
}
