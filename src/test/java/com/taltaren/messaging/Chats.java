package com.taltaren.messaging;

import android.app.Activity;

import com.taltaren.Host;
import com.taltaren.Start;
import com.taltaren.User;

import stub.peer.Peer;

/** An account from the app's first start and the peer Pat, whose first text opens a chat. */
final class Chats {

	private Chats() {
	}

	/** The app's number once an account exists. */
	static String number(Host host) {
		return Start.connector(host).GetMyUUID();
	}

	/** Creates the account and Pat; Pat's public info has reached the app and the app's Pat. */
	static Peer pat(Host host) throws Exception {
		Start.account(host, "secret");
		String number = number(host);
		Peer peer = new Peer(host.app(), "Pat");
		host.waitFor("public info exchanged with Pat", 30000, () -> {
			try {
				return peer.exchangeInfo(number, 300);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		return peer;
	}

	/** Pat writes first; the user opens the chat from the chat list. */
	static Activity open(Host host, Peer peer, String text) {
		peer.sendText(number(host), text);
		host.waitFor("Pat's chat in the list", 10000, () -> User.find("Pat") != null);
		User.tap(host, "Pat");
		host.waitFor("the chat", 10000, () -> host.top() instanceof ChatActivity && User.find(text) != null);
		return host.top();
	}
}
