/*
 * Declares the callbacks a client implements to hear about transport, authentication, message,
 * call and public-info changes. Stub has no bodies, so its subclasses must implement all five.
 */
package com.taltaren.connector;

public interface IStateChangeListener {
	
	void onMediaTransportChanged();

	void onAuthFinish(int status);

	void onMessagesChanged(boolean bHasUnread);

	void onCallStateChanged(String sNumber, int callState, int endReason);

	void onPublicInfoChanged(String sNumber);

	public abstract class Stub implements IStateChangeListener {}
	
}
