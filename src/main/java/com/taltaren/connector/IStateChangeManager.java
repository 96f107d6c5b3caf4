/*
 * Is itself an ArrayList of listeners and passes each event to every listener in registration
 * order. All methods synchronise on the list, so callbacks run while the lock is held.
 */
package com.taltaren.connector;

import java.util.ArrayList;

public class IStateChangeManager extends ArrayList<IStateChangeListener> {

	public synchronized void register(IStateChangeListener listener){
		// Duplicates are not checked. A listener added twice gets each event twice, and unregister
		// removes one occurrence per call.
		add(listener);
	}

	public synchronized void unregister(IStateChangeListener listener){
		remove(listener);
	}

	public synchronized void onMediaTransportChanged() {
		// Registering or unregistering from inside a callback changes the list mid-loop, which
		// makes the for-each throw ConcurrentModificationException.
		for (IStateChangeListener listener : this)
			listener.onMediaTransportChanged();
	}

	public synchronized void onAuthFinish(int status) {
		for (IStateChangeListener listener : this)
			listener.onAuthFinish(status);
	}

	public synchronized void onMessagesChanged(boolean bHasUnread) {
		for (IStateChangeListener listener : this)
			listener.onMessagesChanged(bHasUnread);
	}

	public synchronized void onCallStateChanged(String sNumber, int callState, int endReason) {
		for (IStateChangeListener listener : this)
			listener.onCallStateChanged(sNumber, callState, endReason);
	}

	public synchronized void onPublicInfoChanged(String sNumber) {
		for (IStateChangeListener listener : this)
			listener.onPublicInfoChanged(sNumber);
	}
}
