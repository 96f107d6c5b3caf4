package com.taltaren.messaging;

import android.app.Activity;

import com.taltaren.Host;
import com.taltaren.Start;
import com.taltaren.User;
import com.taltaren.connector.Message;

import java.util.function.Predicate;

import stub.peer.Peer;

/** An account from the app's first start and the peer Pat, whose first text opens a chat. */
final class Chats {

	private Chats() {
	}

	/** The app's number once an account exists. */
	static String number(Host host) {
		return Start.number(host);
	}

	/** Creates the account and Pat; Pat's public info has reached the app and the app's Pat. */
	static Peer pat(Host host) throws Exception {
		Start.account(host, "secret");
		return Start.peer(host, "Pat");
	}

	/** Waits, with the app running, for a message from the app at Pat that test accepts. */
	static Message atPat(Host host, Peer pat, Predicate<Message> test) {
		String number = number(host);
		Message[] got = new Message[1];
		host.waitFor("the message at Pat", 30000, () -> {
			for (Message m : pat.messages(number)) {
				if (test.test(m)) got[0] = m;
			}
			return got[0] != null;
		});
		return got[0];
	}

	/** Pat writes first; the user opens the chat from the chat list. */
	static Activity open(Host host, Peer peer, String text) {
		peer.sendText(number(host), text);
		host.waitFor("Pat's chat in the list", 30000, () -> User.find("Pat") != null);
		User.tap(host, "Pat");
		host.waitFor("the chat", 10000, () -> host.top() instanceof ChatActivity && User.find(text) != null);
		return host.top();
	}
}
