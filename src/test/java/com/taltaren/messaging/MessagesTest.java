package com.taltaren.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.taltaren.Host;
import com.taltaren.R;
import com.taltaren.User;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.peer.Peer;

/** Texts and drafts from the app's start, with Pat on the other side. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	@Rule
	public final Host host = new Host();

	@Test
	public void textsTravelBothWaysAndADraftWaits() throws Exception {
		Peer pat = Chats.pat(host);
		Activity chat = Chats.open(host, pat, "Hi, it's Pat");
		User.type(host, chat, R.id.messageET, "Hello Pat");
		User.tap(host, chat, R.id.sendIV);
		assertNotNull(pat.awaitMessage(Chats.number(host), m -> "Hello Pat".equals(new String(m.Body)), 10000));

		// an unsent text stays as the chat's draft, in the chat list and back in the chat
		User.type(host, chat, R.id.messageET, "See you");
		User.tap(host, chat, R.id.backIV);
		assertTrue(host.top() instanceof MainActivity);
		assertNotNull(User.find(chat.getString(R.string.msgDraft) + ": See you"));
		User.tap(host, "Pat");
		Activity again = host.top();
		assertEquals("See you", ((TextView) again.findViewById(R.id.messageET)).getText().toString());
		assertEquals(View.VISIBLE, again.findViewById(R.id.sendIV).getVisibility());
		pat.close();
	}
}
