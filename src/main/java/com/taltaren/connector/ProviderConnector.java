/*
 * Turns a bound Android service into a plain synchronous client API in which every failure becomes
 * a sentinel return value. Connect binds NetflowEngine through mSvcConn. When Android later calls
 * onServiceConnected, the binder is wrapped as ProviderAPI in mNetAPI, one IStateChangeListener
 * stub is registered with it, and the ConnectivityListener is told. Each forwarding method checks
 * mNetAPI first and maps a missing binding or any exception to null, false, -1, 0 or an empty
 * string, usually with a log line. Service callbacks are reposted to mHandler before they reach
 * the registered listeners, and Disconnect removes the stub before unbinding and clearing mNetAPI.
 */
package com.taltaren.connector;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.taltaren.provider.NetflowEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * All service calls go through mNetAPI, which is non-null only between onServiceConnected and
 * either onServiceDisconnected or Disconnect; callers should wait for
 * ConnectivityListener.onServiceConnected before relying on any other method.
 */
public class ProviderConnector {

	/**
	 * Unlike the other listener interfaces, these two are called straight from mSvcConn without
	 * being reposted through mHandler.
	 */
	public interface ConnectivityListener {
		// provider service has been bound
		void onServiceConnected();
		// provider service connection was lost
		void onServiceDisconnected();
	}

	// callback for conclusion of async auth process
	public interface OnAuthListener {
	    /**
	     * Receives the value the service passed to onAuthFinish, unchanged, on mHandler's thread.
	     */
	    void onAuthFinish(int state);	    
	}
	
	// callback for receiving new info from user, may be used to update UI
	public interface OnPublicInfoChangeListener {
        	/**
        	 * Receives the service's from string unchanged, on mHandler's thread.
        	 */
        	void onPublicInfoChanged(String from);      
    	}	
	
	// callback for receiving notification about new messages
	public interface OnMessagesChangeListener {
    	    	/**
    	    	 * Receives the service's unread flag unchanged, on mHandler's thread.
    	    	 */
    	    	void OnMessagesChange(boolean unReadMessages);        
    	}
    // callback for receiving notification about state call 	
    	public interface OnCallStateChangeListener {
    		/**
    		 * state arrives shifted right by one bit but not masked, whereas GetCallState masks to
    		 * the low 8 bits first; for a raw value of 0x106 this callback gets 131 while
    		 * GetCallState returns 3.
    		 */
    		void OnCallStateChange(String party, int state, int endReason);
    	}
    // callback for receiving notification about media transport change 	
    	public interface OnMediaTransportChangeListener {
    		/**
    		 * The event carries no data, so a listener has to read any current values through the
    		 * connector itself.
    		 */
    		void OnMediaTransportChange();
    	}
	
	/**
	 * Gates the debug-level log lines in the six address, port and ID getters and setters that log
	 * an unbound service with Log.d instead of Log.e.
	 */
	protected final boolean mbDEBUG = true;
	
	private static final String TAG = "ProviderConnector";
	
	protected Context mContext;
	
	/**
	 * A Handler built with no argument attaches to the Looper of the constructing thread, so the
	 * connector has to be created on a thread that has one, and every posted listener call runs on
	 * that thread.
	 */
	private Handler			mHandler = new Handler();
	
	/**
	 * Doubles as the bound flag read by isBinded; it is set in onServiceConnected and cleared by
	 * onServiceDisconnected and by Disconnect.
	 */
	protected ProviderAPI			mNetAPI = null;
	/**
	 * Built lazily on the first onServiceConnected and re-registered on later connections;
	 * Disconnect sets it back to null only after removing it from the service.
	 */
	private IStateChangeListener	mStateChangeInterface = null;
	/**
	 * May be null; both places that use it check first.
	 */
	private ConnectivityListener	mConnectivityListener = null;
	
	/**
	 * Only stores the arguments; nothing is bound until Connect is called.
	 */
	public ProviderConnector(Context context, ConnectivityListener connectivityListener) {
		mContext = context;
		mConnectivityListener = connectivityListener;
	}

	/**
	 * A true result only means Android accepted the bind request; mNetAPI stays null until
	 * onServiceConnected runs later, so isBinded can still be false right after this returns true.
	 */
	public synchronized boolean Connect(){
		Log.i(TAG,"Connect > Binding service");
		// BIND_AUTO_CREATE also starts the service when it is not running.
		Intent partnerIntent = new Intent(mContext,NetflowEngine.class);
		try {
			// a failed bind is logged, the binding is released and the call reports failure
			if (mContext.bindService(partnerIntent, mSvcConn, Context.BIND_AUTO_CREATE) == false) {
				Log.e(TAG,"Connect > Failed to bind service. Possibly it is not running.");
				mContext.unbindService(mSvcConn);
				return false;
			}
			return true;
		} catch (Exception e){
			Log.e(TAG, "Failed to connect", e);
			return false;
		}
	}
	
	/**
	 * The order matters: the state listener is removed while mNetAPI is still usable, then the
	 * binding is released, then mNetAPI is cleared.
	 */
	public synchronized void Disconnect(){
		
		if (mNetAPI != null){
			try {
				if (mStateChangeInterface != null) {
					mNetAPI.delStateListener(mStateChangeInterface);
					mStateChangeInterface = null;
				}
			} catch (Exception e){ // disconnection is not currently handled
				;
			}
		}

		// Unbinds even before onServiceConnected has delivered an interface; an unknown
		// connection is ignored.
		try {
		    mContext.unbindService(mSvcConn);
		} catch (IllegalArgumentException e) {
		    ;
		}
		// Android does not call onServiceDisconnected for a voluntary unbind, so the interface has
		// to be dropped here to make isBinded and the null checks report unbound.
		mNetAPI = null;		
	}
	
	/**
	 * True only after onServiceConnected has run and before either disconnect path clears mNetAPI.
	 */
	public synchronized boolean isBinded(){
		return (mNetAPI != null); 
	}
	
	// store OnAuthListener (may be null)
	//
	private OnAuthListener		  mOnAuthListener = null;	
    /**
     * The posted callbacks read each listener field when they run, not when they are posted, so
     * setting null here also drops deliveries that are already queued, and a listener set in
     * between receives them.
     */
    public synchronized void setOnAuthListener(OnAuthListener listener) {
    	mOnAuthListener = listener;        
    }
    
    // store OnPublicInfoChangeListener (may be null)
	//
	private OnPublicInfoChangeListener		  mOnPublicInfoChangeListener = null;
    public synchronized void setOnPublicInfoChangeListener(OnPublicInfoChangeListener listener) {
    	mOnPublicInfoChangeListener = listener;
    }
    
    // store OnMessagesChangeListener (may be null)
	//
	private OnMessagesChangeListener		  mOnMessagesChangeListener = null;
    public synchronized void setOnMessagesChangeListener(OnMessagesChangeListener listener) {
    	mOnMessagesChangeListener = listener;
    }

    // store OnCallStateChangeListener (may be null)
	//
	private OnCallStateChangeListener		  mOnCallStateChangeListener = null;
    public synchronized void setOnCallStateChangeListener(OnCallStateChangeListener listener) {
    	mOnCallStateChangeListener = listener;
    }        

    // store OnMediaTransportChangeListener (may be null)
	//
	private OnMediaTransportChangeListener		  mOnMediaTransportChangeListener = null;
    public synchronized void setOnMediaTransportChangeListener(OnMediaTransportChangeListener listener) {
    	mOnMediaTransportChangeListener = listener;
    }

    /**
     * Returns the service's status word unchanged; isDbOpened tests bit 0x4 of the same value. -1
     * stands for both unbound and a failed remote call.
     */
    public synchronized int GetServiceStatus(){
    	if (mNetAPI == null) {
    		Log.e(TAG, "GetServiceStatus > Service is not binded yet");
    		return -1;
    	}
    	int status;
    	try { 
    		status = mNetAPI.getStatus();
    	} catch (Exception e){
    		Log.e(TAG, "GetServiceStatus > Failed to init service", e);
    		return -1;
    	}
    	return status;    	
    }
        
    /**
     * Maps the service's integer answer to a boolean: any positive value is true, while zero or a
     * negative value is false, just as an unbound service or a failed call is.
     */
    public synchronized boolean ProbeAuthKey(byte[] key){
    	if (mNetAPI == null) {
    		Log.e(TAG, "ProbeAuthKey > Service is not binded yet");
    		return false;
    	}
    	boolean ret = false;
    	// Replacing null with an empty array means the remote call always receives an array.
    	if (key == null) key = new byte[0];
    	try { 
    		ret = mNetAPI.ProbeAuthKey(key) > 0;
    	} catch (Exception e){
    		Log.e(TAG, "ProbeAuthKey > Failed to init service", e);
    		return false;
    	}    	
    	return ret;    	
    }    
    
    /**
     * null covers an unbound service and a failed call, and is also passed through when the
     * service itself returns null.
     */
    public synchronized byte[] getAuthKey(){
    	if (mNetAPI == null) {
    		Log.e(TAG, "getAuthKey > Service is not bound yet");
    		return null;
    	}
    	byte[] key = null;
    	try { 
    		key = mNetAPI.getAuthKey();
    	} catch (Exception e){
    		Log.e(TAG, "getAuthKey > Failed to init service", e);
    	}    	
    	return key;
    }
    
    /**
     * false covers an unbound service, a failed call and a refusal by the service alike.
     */
    public synchronized boolean CheckAccess(String AccessMethod){
    	if (mNetAPI == null) {
    		Log.e(TAG, "CheckAccess > Service is not bound yet");
    		return false;
    	}
    	boolean ret = false;    	
    	try { 
    		ret = mNetAPI.checkAccess(AccessMethod);
    	} catch (Exception e){
    		Log.e(TAG, "CheckAccess > Failed to init service", e);
    		return false;
    	}    	
    	return ret;
    }
    
    /**
     * Both arguments are forwarded unchanged; false also covers an unbound service and a failed
     * call.
     */
    public synchronized boolean InitService(String AccessMethod, int nNewKeyMethod){    
    	if (mNetAPI == null) {
    		Log.e(TAG, "InitService > Service is not bound yet");
    		return false;
    	}
    	boolean ret;    	
    	try { 
    		ret = mNetAPI.initService(AccessMethod, nNewKeyMethod);
    	} catch (Exception e){
    		Log.e(TAG, "InitService > Failed to init service", e);
    		return false;
    	}
    	return ret;
    }
    
    /**
     * bForseInit is forwarded unchanged; false also covers an unbound service and a failed call.
     */
    public synchronized boolean OpenService(String AccessMethod, boolean bForseInit){    
    	if (mNetAPI == null) {
    		Log.e(TAG, "OpenService > Service is not bound yet");
    		return false;
    	}
    	boolean ret;    	
    	try { 
    		ret = mNetAPI.openService(AccessMethod, bForseInit);
    	} catch (Exception e){
    		Log.e(TAG, "OpenService > Failed to init service", e);
    		return false;
    	}
    	return ret;
    }
    
	/**
	 * pin and type are forwarded unchanged; false covers an unbound service and a failed call as
	 * well as a refusal.
	 */
	public boolean SetPinCode(String pin,int type) {    
    	if (mNetAPI == null) {
    		Log.e(TAG, "SetPinCode > Service is not bound yet");
    		return false;
    	}
    	boolean ret;    	
    	try { 
    		ret = mNetAPI.setPinCode(pin,type);
    	} catch (Exception e){
    		Log.e(TAG, "SetPinCode > Failed to set PIN", e);
    		return false;
    	}
    	return ret;
	}   
        
    /**
     * Unbound is logged only when mbDEBUG is set; a failed call also yields null.
     */
    public synchronized String GetMyUUID(){
    	if (mNetAPI == null) {
    		if (mbDEBUG) Log.d(TAG, "GetMyUUID > Service is not binded yet");
    		return null;
    	}
    	String s = null;
    	try { 
    		s = mNetAPI.getMyID();
    	} catch (Exception e){
    		Log.e(TAG, "GetMyUUID > Failed to get id", e);
    	}
    	return s;
    }
    
    /**
     * Returns an empty string rather than null when unbound or when the call throws, because s
     * starts as empty; a null from the service is still passed through.
     */
    public synchronized String GetNetworkID(){
    	if (mNetAPI == null) {
    		if (mbDEBUG) Log.d(TAG, "GetNetworkID > Service is not bound yet");
    		return "";
    	}
    	String s = "";
    	try { 
    		s = mNetAPI.getNetworkID();
    	} catch (Exception e){
    		Log.e(TAG, "GetNetworkID > Failed to get ID", e);
    	}    	
    	return s;
    }
    
    /**
     * bMine is passed through unchanged; null is returned when unbound or when the call throws.
     */
    public synchronized String GetSrvAddress(boolean bMine){
    	if (mNetAPI == null) {
    		if (mbDEBUG) Log.d(TAG, "GetSrvAddress > Service is not bound yet");
    		return null;
    	}
    	String s = null;
    	try { 
    		s = mNetAPI.getSrvAddress(bMine);
    	} catch (Exception e){
    		Log.e(TAG, "GetNetworkID > Failed to get address", e);
    	}    	
    	return s;
    }
    
    /**
     * -1 marks an unbound service or a failed call, which keeps it apart from any real port value
     * of zero or more.
     */
    public synchronized int GetSrvPort(boolean bMine){
    	if (mNetAPI == null) {
    		if (mbDEBUG) Log.d(TAG, "GetSrvPort > Service is not bound yet");
    		return -1;
    	}
    	int n;
    	try { 
    		n = mNetAPI.getSrvPort(bMine);
    	} catch (Exception e){
    		Log.e(TAG, "GetNetworkID > Failed to get port", e);
    		return -1;
    	}    	
    	return n;    	
    }
    
    /**
     * false covers an unbound service, a failed call and a refusal by the service.
     */
    public synchronized boolean SetMySrvAddressPort(String address, int nPort){
    	if (mNetAPI == null) {
    		if (mbDEBUG) Log.d(TAG, "SetMySrvAddressPort > Service is not bound yet");
    		return false;
    	}
    	boolean ret;    	    	
    	try { 
    		ret = mNetAPI.setMySrvAddressPort(address, nPort);
    	} catch (Exception e){
    		Log.e(TAG, "SetMySrvAddressPort > Failed to set address and port", e);
    		return false;
    	}
    	return ret;    	
    }
    
    /**
     * ID, address and port are forwarded as given; false covers an unbound service, a failed call
     * and a refusal.
     */
    public synchronized boolean SetSrvAddressPort(String ID, String address, int nPort){
    	if (mNetAPI == null) {
    		if (mbDEBUG) Log.d(TAG, "SetSrvAddressPort > Service is not bound yet");
    		return false;
    	}
    	boolean ret;    	    	
    	try { 
    		ret = mNetAPI.setSrvAddressPort(ID, address, nPort);
    	} catch (Exception e){
    		Log.e(TAG, "SetSrvAddressPort > Failed to set address and port", e);
    		return false;
    	} 	
    	return ret;     	
    }
    
    /**
     * -1 marks an unbound service or a failed call; any other value is the service's own long.
     */
    public synchronized long GetSubscrEnd(){
    	if (mNetAPI == null) {
    		Log.e(TAG, "GetSubscrEnd > Service is not bound yet");
    		return -1;
    	}
    	long lSub;    	    	
    	try { 
    		lSub = mNetAPI.GetSubscrEnd();
    	} catch (Exception e){
    		Log.e(TAG, "GetSubscrEnd > Failed to get subscription", e);
    		return -1;
    	}
    	return lSub;    	
    }
    
    /**
     * null is returned when unbound, when the call throws, or when the service itself returns
     * null.
     */
    public synchronized String GetKey(String ID){
    	if (mNetAPI == null) {
    		Log.e(TAG, "GetKey > Service is not bound yet");
    		return null;
    	}      	
    	try { 
    		return mNetAPI.getKey(ID);
    	} catch (Exception e){
    		Log.e(TAG, "GetKey > Failed to get key", e);
    		return null;    		
    	}    	       	
    }
    
    /**
     * Returns nothing, so an unbound service or a failed call shows up only in the log.
     */
    public synchronized void SetKey(String ID, String name, boolean bSecret){
    	if (mNetAPI == null) {
    		Log.e(TAG, "SetKey > Service is not bound yet");
    		return;
    	}    	
    	try { 
    		mNetAPI.setKey(ID, name, bSecret);    		
    	} catch (Exception e){
    		Log.e(TAG, "SetKey > Failed to set encyption key", e);    		
    	}    	       	
    }        
    
    /**
     * false covers an unbound service, a failed call and a refusal by the service.
     */
    public synchronized boolean GenerateKeyPair(){
    	if (mNetAPI == null) {
    		Log.e(TAG, "generateKeyPair > Service is not bound yet");
    		return false;
    	}
    	boolean ret;    	
    	try { 
    		ret = mNetAPI.generateKeyPair();    		
    	} catch (Exception e){
    		Log.e(TAG, "generateKeyPair > Failed to init service", e);
    		return false;
    	}    	
    	return ret;    	
    }
    
    /**
     * bKey is forwarded unchanged; null is returned when unbound or when the call fails.
     */
    public synchronized byte[] GetMyPublicInfoSigned(boolean bKey) {
    	if (mNetAPI == null) {
    		Log.e(TAG, "GetMyPublicInfoSigned > Service is not bound yet");
    		return null;
    	}
    	byte[] ret;    	
    	try { 
    		ret = mNetAPI.getMyPublicInfoSigned(bKey);
    	} catch (Exception e){
    		Log.e(TAG, "GetMyPublicInfoSigned > Failed to get public info", e);
    		return null;
    	}    	    		    	
    	return ret;
    }

    /**
     * A null or empty address is rejected before the binding check, so it returns null without any
     * log line.
     */
    public synchronized byte[] GetServerID(String address) {
		if (address == null || address.length() == 0) return null;
    	if (mNetAPI == null) {
    		Log.e(TAG, "GetServerAddress > Service is not bound yet");
    		return null;
    	}
    	byte key[] = null;
    	try { 
    		key = mNetAPI.GetServerID(address);
    	} catch (Exception e){
    		Log.e(TAG, "GetServerAddress > Failed to get info", e);
    		return null;
    	}    	    		    	
    	return key;
    }

    /**
     * null is returned when unbound or when the call fails, as well as when the service returns
     * null.
     */
    public synchronized byte[] GetKeyFingerPrint(String keyID) {
    	if (mNetAPI == null) {
    		Log.e(TAG, "GetKeyFingerPrint > Service is not bound yet");
    		return null;
    	}
    	byte[] ret;    	
    	try { 
    		ret = mNetAPI.getKeyFingerPrint(keyID);
    	} catch (Exception e){
    		Log.e(TAG, "GetKeyFingerPrint > Failed to get public info", e);
    		return null;
    	}    	    		    	
    	return ret;
    }
    
    /**
     * The null check sits inside the expression, so an unbound service gives false silently; only
     * a thrown exception is logged, and that log omits the exception object.
     */
    public synchronized boolean ApplyMigrationMetadata(byte[] metaData) {
    	try {
    		return ((mNetAPI != null) && mNetAPI.applyMigrationMetadata(metaData));
    	} catch (Exception e) {
    		Log.e(TAG,"Migration metadata was not saved");
    	}
    	return false;
    }
    
	/**
	 * false covers an unbound service, a failed call and a rejected passwd.
	 */
	public synchronized boolean ConfirmKey(String passwd) {
		if (mNetAPI == null) {
    		Log.e(TAG, "ConfirmKey > Service is not bound yet");
    		return false;
    	}
    	boolean ret;    	
    	try { 
    		ret = mNetAPI.confirmKey(passwd);
    	} catch (Exception e){
    		Log.e(TAG, "ConfirmKey > Failed to confirm key", e);
    		return false;
    	}    	    		    	
    	return ret;
	}
    
    
    /**
     * The info bytes and bPrivate are forwarded unchanged; false also covers an unbound service
     * and a failed call.
     */
    public synchronized boolean SetPublicInfo(String ID, byte[] info, boolean bPrivate) {
    	if (mNetAPI == null) {
    		Log.e(TAG, "SetPublicInfo > Service is not bound yet");
    		return false;
    	}
    	boolean ret;    	
    	try { 
    		ret = mNetAPI.setPublicInfo(ID, info, bPrivate);
    	} catch (Exception e){
    		Log.e(TAG, "SetPublicInfo > Failed to set public info", e);
    		return false;
    	}    	    		    	
    	return ret;
    }

    /**
     * null is returned for an unbound service, a failed call or no matching contact.
     */
    public synchronized Contact GetNumberContact(String number) {
    	if (mNetAPI == null) {
    		Log.e(TAG, "GetNumberContact > Service is not bound yet");
    		return null;
    	}
    	try { 
     		return mNetAPI.GetNumberContact(number);
    	} catch (Exception e){
    		Log.e(TAG, "GetNumberContact > failed to find contact", e);
    	}    	    		    	
    	return null;
    }
    
    /**
     * For an exact lookup the contact after id - 1 is fetched first, and only when its ID equals
     * id is it returned; for id 5 with no contact 5, the contact after 4 might have ID 7, so the
     * code falls back to GetContact(5, false). When id is zero or less, or bExact is false, the
     * fallback call is made directly.
     */
    public synchronized Contact GetContact(int id,boolean bExact) {
    	if (mNetAPI == null) {
    		Log.e(TAG, "getContact > Service is not bound yet");
    		return null;
    	}    	
    	try { 
    		if (!bExact || id <= 0) return mNetAPI.GetContact(id,false);
    		// look up the contact following id - 1 and check that it is the requested one
    		Contact c = mNetAPI.GetContact(id - 1,true);
    		if (c != null && c.ID == id) return c;
    		return mNetAPI.GetContact(id,false);    		
    	} catch (Exception e){
    		Log.e(TAG, "getContact > failed to get contact", e);
    	}    	    		    	
    	return null;
    }
    
    /**
     * false covers an unbound service, a failed call and a refusal by the service.
     */
    public synchronized boolean DeleteContact(int ID) {
    	if (mNetAPI == null) {
    		Log.e(TAG, "DeleteContact > Service is not bound yet");
    		return false;
    	}    	
    	try { 
    		return mNetAPI.DeleteContact(ID);
    	} catch (Exception e){
    		Log.e(TAG, "DeleteContact > failed to get contact", e);
    	}    	    		    	
    	return false;
    }
    
	/**
	 * Walks every contact by calling GetContact(ID, true) from ID 0 and using each reply's ID as
	 * the next cursor until a reply carries a negative ID. A null reply discards everything and
	 * returns null, while an exception ends the walk and returns the contacts gathered so far,
	 * still sorted.
	 */
	public synchronized ArrayList<Contact> getContactList(String filter) {
		if (mNetAPI == null) {
			Log.e(TAG, "getContactList > Service is not bound yet");
			return null;						
		}		
	// prepare lk filter
		String lk = filter != null ? filter.toLowerCase() : null;		
		int ID = 0;
		ArrayList<Contact> vResult = new ArrayList<Contact>();
		while (ID >= 0) {
			try {
				Contact c = mNetAPI.GetContact(ID, true);
				if (c == null) { // error getting data
					Log.e(TAG, "getContactList > data from provider not available, possibly it is not opened");
					return null;
				}
				// A negative ID both ends the loop and keeps this terminating reply out of the
				// result.
				ID = c.ID;
			// valid contact
				if (ID >= 0) {
				// if no filter OR case insensitive search of lk is found 
					if (filter == null || filter.length() == 0 || (c.Name != null && c.Name.toLowerCase().indexOf(lk) >= 0)) {
						// With a non-empty filter, a contact whose Name is null is never added.
						vResult.add(c);
					}
				}								
			} catch (Exception e){
				Log.e(TAG, "getContactList > failed to get contact", e);
				// break rather than return keeps the partial list, which is still sorted below.
				break;
			}
		}				           
		// sort result
		Collections.sort(vResult, new ContactComparator());		
		return vResult;
	}			

	// custom comparator for sorting contact list for favorites are always on top
	class ContactComparator implements Comparator<Contact> {
		@Override
		public int compare(Contact p1, Contact p2) {
			// Favorites come first whatever their names; the name rules below only order contacts
			// within the same favorite group.
			if (p1.Favorite && !p2.Favorite) return -1;
			if (!p1.Favorite && p2.Favorite) return 1;
			// Contacts with a null Name sort after named ones, and two null names compare equal.
			if (p1.Name == null) return p2.Name == null ? 0 : 1;
			if (p2.Name == null) return -1;
			// String.compareTo is case-sensitive and compares UTF-16 code units, so "Zoe" sorts
			// before "adam".
			return p1.Name.compareTo(p2.Name); 
		}		
	}
		    		    
	/**
	 * ext is never changed, so the result is false whenever the call throws and the service's own
	 * answer otherwise.
	 */
	public synchronized boolean SetContact(int id, String name, String cat, String info, byte[] number) {
		if (mNetAPI == null) {
			Log.e(TAG, "SetContact > Service is not bound yet");
			return false;
		}
		boolean ext = false;
		try {
			return mNetAPI.SetContact(id, name, cat, info,number);
		} catch (Exception e) {
			Log.e(TAG, "SetContact > failed to set contact", e);
		}
		return ext;
	}        
    
	/**
	 * cmall is forwarded unchanged; null covers an unbound service, a failed call and a service
	 * that has no picture.
	 */
	public synchronized byte[] GetContactPicture(int id, boolean cmall) {
		if (mNetAPI == null) {
			Log.e(TAG, "getContactPicture > Service is not bound yet");
			return null;
		}
		try { 
	    	return mNetAPI.GetContactPicture(id,cmall);
		} catch (Exception e){
			Log.e(TAG, "getContactPicture > failed to get contact picture", e);
		}    	
		return null;
	}        
    
	/**
	 * true only means the remote call returned without throwing; nothing the service reports is
	 * inspected.
	 */
	public synchronized boolean SetContactPicture(int id, byte[] pic) {
		if (mNetAPI == null) {
			Log.e(TAG, "SetContactPicture > Service is not bound yet");
			return false;
		}
		try { 
			mNetAPI.SetContactPicture(id,pic);
	    	return true;
		} catch (Exception e){
			Log.e(TAG, "SetContactPicture > failed to get contact picture", e);
		}    	
		return false;
	}
	
	/**
	 * true only means the remote call returned without throwing.
	 */
	public synchronized boolean SetContactFavorite(int id, boolean favorite) {
		if (mNetAPI == null) {
			Log.e(TAG, "SetContactFavorite > Service is not bound yet");
			return false;
		}
		try { 
			mNetAPI.SetContactFavorite(id,favorite);
	    	return true;
		} catch (Exception e){
			Log.e(TAG, "SetContactFavorite > failed to get contact favorite", e);
		}    	
		return false;		
	}
	
	/**
	 * true only means the remote call returned without throwing; ringing is forwarded as given.
	 */
	public synchronized boolean SetContactRinging(int id, int ringing) {
		if (mNetAPI == null) {
			Log.e(TAG, "SetContactRinging > Service is not bound yet");
			return false;
		}
		try { 
			mNetAPI.SetContactRinging(id,ringing);
	    	return true;
		} catch (Exception e){
			Log.e(TAG, "SetContactRinging > failed to get contact Ringing", e);
		}
		return false;
	}
	
	/**
	 * true only means the remote call returned without throwing; vibration is forwarded as given.
	 */
	public synchronized boolean SetContactVibration(int id, int vibration) {
		if (mNetAPI == null) {
			Log.e(TAG, "SetContactVibration > Service is not bound yet");
			return false;
		}
		try { 
			mNetAPI.SetContactVibration(id,vibration);
	    	return true;
		} catch (Exception e){
			Log.e(TAG, "SetContactVibration > failed to get contact Vibration", e);
		}
		return false;
	}
    
    /**
     * false covers an unbound service, a failed call and a refusal by the service.
     */
    public synchronized boolean SetOption(String opt, String val) {
    	if (mNetAPI == null) {
    		Log.e(TAG, "SetOption > Service is not bound yet");
    		return false;
    	}    	    
    	try {
    		return mNetAPI.SetOption(opt,val);
    	} catch (Exception e){
    		Log.e(TAG, "SetOption > Failed to set option", e);
    	}
    	return false;
    }

    /**
     * null covers an unbound service, a failed call and an option the service does not return.
     */
    public synchronized String GetOption(String opt) {
    	if (mNetAPI == null) {
    		Log.e(TAG, "GetOption > Service is not bound yet");
    		return null;
    	}    	    
    	try {
    		return mNetAPI.GetOption(opt);
    	} catch (Exception e){
    		Log.e(TAG, "GetOption > Failed to get option", e);
    	}
    	return null;    	
    }

    /**
     * Falls back to def for a missing option and for text parseInt rejects: "42" gives 42, while
     * "abc", " 42" or a value beyond the int range all give def. The nested synchronized GetOption
     * call is allowed because the lock is re-entrant.
     */
    public synchronized int GetOptionInt(String opt, int def) {
        String s = GetOption(opt);
        if (s == null) return def;
        int n = def;
        try {
            n = Integer.parseInt(s);
        } catch (Exception e) {}
        return n;
    }

    /**
     * The service's array is returned as is; null covers both an unbound service and a failed
     * call.
     */
    public synchronized long[] GetSrvConnectivity() {
    	if (mNetAPI == null) {
    		Log.e(TAG, "GetSrvConnectivity > Service is not bound yet");
    		return null;
    	}    	    
    	try {
    		return mNetAPI.GetSrvConnectivity();
    	} catch (Exception e){
    		Log.e(TAG, "GetSrvConnectivity > Failed to get option", e);
    	}
    	return null;    	
    }
    
    /**
     * null covers an unbound service, a failed call and the absence of a stored error.
     */
    public synchronized String GetLastConnErr() {
    	if (mNetAPI == null) {
    		Log.e(TAG, "GetLastConnErr > Service is not bound yet");
    		return null;
    	}    	    
    	try {
    		return mNetAPI.GetLastConnErr();
    	} catch (Exception e){
    		Log.e(TAG, "GetLastConnErr > Failed to get option", e);
    	}
    	return null;    	
    }
    
    /**
     * Calls the service's SendMessage with a null payload, three zero numbers and a null last
     * argument; it is a different remote method from the one sendMessage uses.
     */
    public synchronized void ForcePubInfoExchange(String party) {
    	if (mNetAPI == null) {
    		Log.e(TAG, "ForcePubInfoExchange > Service is not bound yet");
    		return;
    	}    	    
    	try {
    		mNetAPI.SendMessage(party, null, 0, 0, 0,null);
    	} catch (Exception e){
    		Log.e(TAG, "ForcePubInfoExchange > Failed to get option", e);
    	}    	
    }
    
    /**
     * Unlike the methods above, this method and those that follow return their sentinel silently
     * when unbound, without a log line.
     */
    public Chain GetChain(int id) {
    	if (mNetAPI == null) return null;    	    
    	try {
    		return mNetAPI.GetChain(id);
    	} catch (Exception e){
    		Log.e(TAG, "GetChain", e);
    	}
    	return null;    	    	
    }
    
    /**
     * The unchecked cast sits inside the try, so a list of another type would be caught, logged
     * and turned into null.
     */
    public ArrayList<Chain> getChains(boolean enrichNames, String filter) {
    	if (mNetAPI == null) return null;    	    
    	try {
    		return (ArrayList<Chain>)mNetAPI.getChains(enrichNames,filter);
    	} catch (Exception e){
    		Log.e(TAG, "GetChain", e);
    	}
    	return null;    	    	
    }
    
    /**
     * -1 covers both an unbound service and a failed call.
     */
    public int getActiveChain() {
    	if (mNetAPI == null) return -1;    	    
    	try {
    		return mNetAPI.getActiveChain();
    	} catch (Exception e){
    		Log.e(TAG, "getActiveChain", e);
    	}
    	return -1;    	    	
    }
    
    /**
     * An unbound service or a failed call leaves the caller with no feedback beyond the log.
     */
    public void setActiveChain(int chainID) {
    	if (mNetAPI == null) return;    	    
    	try {
    		mNetAPI.setActiveChain(chainID);
    	} catch (Exception e){
    		Log.e(TAG, "setActiveChain", e);
    	}
    }    
    
    /**
     * -1 covers an unbound service and a failed call; any other value is the service's answer.
     */
    public int CreatePeerChain(String peer) {
    	if (mNetAPI == null) return -1;    	    	
    	try {
    		return mNetAPI.CreatePeerChain(peer);
    	} catch (Exception e){
    		Log.e(TAG, "CreatePeerChain > Failed to create", e);
    	}
    	return -1;    	    	
    }
    
    /**
     * name, info and image are forwarded unchanged; -1 covers an unbound service and a failed
     * call.
     */
    public int CreateGroupChain(String name,String info, byte[] image) {
    	if (mNetAPI == null) return -1;    	    	
    	try {
    		return mNetAPI.CreateGroupChain(name,info,image);
    	} catch (Exception e){
    		Log.e(TAG, "CreatePeerChain > Failed to create", e);
    	}
    	return -1;    	    	    	
    }
    
    /**
     * -1 covers an unbound service and a failed call; otherwise the service's value is returned.
     */
    public int SetGroupChainParams(int chainID,String name,String info, byte[] image) {
    	if (mNetAPI == null) return -1;    	    	
    	try {
    		return mNetAPI.SetGroupChainParams(chainID,name,info,image);
    	} catch (Exception e){
    		Log.e(TAG, "SetGroupChainParams", e);
    	}
    	return -1;    	    	    	    	
    }
    
    /**
     * The failure sentinel here is 0 rather than the -1 the chain-creating methods use.
     */
    public long AddGroupMember(int chainID,String number) {
    	if (mNetAPI == null) return 0;    	    	
    	try {
    		return mNetAPI.AddGroupMember(chainID,number);
    	} catch (Exception e){
    		Log.e(TAG, "AddGroupMember", e);
    	}
    	return 0;    	    	    	    	
    }
    
    /**
     * The outcome is not reported; failures appear only in the log.
     */
    public void DeleteGroupMember(int chainID,String number) {
    	if (mNetAPI == null) return;    	    	
    	try {
    		mNetAPI.DeleteGroupMember(chainID,number);
    	} catch (Exception e){
    		Log.e(TAG, "DeleteGroupMember", e);
    	}    	    	    	    	    	
    }

    /**
     * toneIndex is forwarded as given and the outcome is not reported.
     */
    public void SetChainNotification(int chainID, int toneIndex) {
    	if (mNetAPI == null) return;    	    	
    	try {
    		mNetAPI.SetChainNotification(chainID,toneIndex);
    	} catch (Exception e){
    		Log.e(TAG, "SetChainNotification", e);
    	}    	    	
    }
    
    /**
     * vibrateIndex is forwarded as given and the outcome is not reported.
     */
    public void SetChainVibration(int chainID, int vibrateIndex) {
    	if (mNetAPI == null) return;    	    	
    	try {
    		mNetAPI.SetChainVibration(chainID,vibrateIndex);
    	} catch (Exception e){
    		Log.e(TAG, "SetChainVibration", e);
    	}    	    	
    }   
    
    /**
     * As in getChains, a failed cast is caught and gives null.
     */
    public ArrayList<GroupMember> GetGroupMembers(int chainID, boolean bEditInfo) {
    	if (mNetAPI == null) return null;    	    	
    	try {
    		return (ArrayList<GroupMember>)mNetAPI.GetGroupMembers(chainID,bEditInfo);
    	} catch (Exception e){
    		Log.e(TAG, "GetGroupMembers", e);
    	}    	    	  
    	return null;
    }
    
    /**
     * false covers an unbound service, a failed call and a refusal by the service.
     */
    public boolean SetGroupMemberAccess(int chainID, String number, int access) {
    	if (mNetAPI == null) return false;    	    	
    	try {
    		return mNetAPI.SetGroupMemberAccess(chainID,number,access);
    	} catch (Exception e){
    		Log.e(TAG, "SetGroupMemberAccess", e);
    	}    	    	
    	return false;    	    	    	    	    	    	
    }    
        
    /**
     * false covers an unbound service, a failed call and a refusal by the service.
     */
    public boolean SendGroupInvitation(int chainID, String phone) {
    	if (mNetAPI == null) return false;    	    	
    	try {
    		return mNetAPI.SendGroupInvitation(chainID,phone);
    	} catch (Exception e){
    		Log.e(TAG, "SendGroupInvitation", e);
    	}    	    	    	    	
    	return false;    	    	    	
    }
    
    /**
     * bAccept is forwarded as given and the outcome is not reported.
     */
    public void HandleInvitation(int chainID, boolean bAccept) {
    	if (mNetAPI == null) return;    	    	
    	try {
    		mNetAPI.HandleInvitation(chainID,bAccept);
    	} catch (Exception e){
    		Log.e(TAG, "HandleInvitation", e);
    	}    	    	    	    	    	
    }
           
    /**
     * The outcome is not reported; failures appear only in the log.
     */
    public void DeleteChain(int chainID) {
    	if (mNetAPI == null) return;    	    	
    	try {
    		mNetAPI.DeleteChain(chainID);
    	} catch (Exception e){
    		Log.e(TAG, "DeleteChain", e);
    	}    	        	
    }
    
    /**
     * The outcome is not reported; failures appear only in the log.
     */
    public void SaveDraftMessage(int chainID, String msg) {
    	if (mNetAPI == null) return;
    	try {
    		mNetAPI.SaveDraftMessage(chainID,msg);
    	} catch (Exception e){
    		Log.e(TAG, "SaveDraftMessage", e);
    	}    	        	    	
    }
    
    /**
     * Returns an empty string when unbound or when the call fails; a null from the service is
     * passed through.
     */
    public String getDraftMessage(int chainID) {
    	if (mNetAPI == null) return "";
    	try {
    		return mNetAPI.getDraftMessage(chainID);
    	} catch (Exception e){
    		Log.e(TAG, "getDraftMessage", e);
    	}    	        	
    	return "";    	    	    	
    }

    /**
     * 0 stands for an unbound service, a failed call and a service limit of zero alike.
     */
    public int getGenericFilePayloadLimit(String type) {
    	if (mNetAPI == null) return 0;    	    	
    	try {
    		return mNetAPI.getGenericFilePayloadLimit(type);
    	} catch (Exception e) {
    		Log.e(TAG, "Cannot query file support", e);
    	}
    	return 0;    	    	    	    	
    }
    
    /**
     * false covers an unbound service, a failed call and a refusal by the service.
     */
    public boolean sendFileMessage(int chatID, byte[] data) {
    	if (mNetAPI == null) return false;    	    	
    	try {
    		return mNetAPI.sendFileMessage(chatID,data);
    	} catch (Exception e) {
    		Log.e(TAG, "Cannot enqueue file", e);
    	}
    	return false;    	    	    	    	
    }
            
    /**
     * Calls the service's lowercase sendMessage, which is a separate method from the SendMessage
     * used by ForcePubInfoExchange.
     */
    public void sendMessage(int chainID, int type, byte[] data) {
    	if (mNetAPI == null) return;    	    	
    	try {
    		mNetAPI.sendMessage(chainID,type,data);
    	} catch (Exception e){
    		Log.e(TAG, "sendMessage", e);
    	}    	    	    	    	    	
    }      
    
    /**
     * from and max are forwarded unchanged; a failed cast or call gives null.
     */
    public ArrayList<Message> getMessages(int chainID,int from,int max) {
    	if (mNetAPI == null) return null;    	    	
    	try {
    		return (ArrayList<Message>)mNetAPI.getMessages(chainID,from,max);
    	} catch (Exception e){
    		Log.e(TAG, "getMessages", e);
    	}    	    	    	    	    	
    	return null;
    }  
    
    /**
     * A failed cast or call gives null, as does an unbound service.
     */
    public ArrayList<MsgInfo> getImgMsgIDs(int chatID) {
    	if (mNetAPI == null) return null;    	    	
    	try {
    		return (ArrayList<MsgInfo>)mNetAPI.getImgMsgIDs(chatID);
    	} catch (Exception e){
    		Log.e(TAG, "getImgMsgIDs", e);
    	}    	        	    	
    	return null;    	    	    	
    }
    
    /**
     * null covers an unbound service, a failed call and a message that has no body.
     */
    public byte[] getMessageBody(int ID) {
    	if (mNetAPI == null) return null;    	    	    	    	    	
    	try {
    		return mNetAPI.getMessageBody(ID);
    	} catch (Exception e){
    		Log.e(TAG, "getMessageBody", e);
    	}    	                	     	    	
    	return null;
    }
    
    /**
     * The outcome is not reported; failures appear only in the log.
     */
    public void DeleteMessage(int ID) {
    	if (mNetAPI == null) return;    	    	    	    	    	
    	try {
    		mNetAPI.DeleteMessage(ID);
    	} catch (Exception e){
    		Log.e(TAG, "DeleteMessage", e);
    	}     	    	    	    	    	
    }
    
    /**
     * maxKeep is forwarded as given and the outcome is not reported.
     */
    public void ClearChain(int chainID,int maxKeep) {
    	if (mNetAPI == null) return;    	    	    	    	    	
    	try {
    		mNetAPI.ClearChain(chainID,maxKeep);
    	} catch (Exception e){
    		Log.e(TAG, "ClearChain", e);
    	}     	    	    	    	    	    
    }
    
    /**
     * Reads the same status word as GetServiceStatus: a status of 6 (binary 110) gives 6 & 4 = 4
     * and so true, while a status of 3 gives 0 and so false.
     */
    public boolean isDbOpened() {
    	if (mNetAPI == null) return false;
    	int status;
    	try {
    		status = mNetAPI.getStatus();
    	} catch (Exception e){
    		Log.e(TAG, "GetServiceStatus > Failed to get state", e);
    		return false;
    	}    
    	// bit 0x4 of the status flags marks an opened database
    	return (status&4) > 0;
    }

    /**
     * GetCallState returns -1 when unbound or on failure, so in those cases isCallState(-1) is
     * true.
     */
    public synchronized boolean isCallState(int sign) {
    	return GetCallState() == sign;
    }

    /**
     * Reads the raw calling state, whose video bit lies above the low 8 bits that GetCallState
     * keeps; a raw value of 0x106 reports video while GetCallState returns 3.
     */
    public synchronized boolean isVideo() {
    	try {
    		int r = mNetAPI.GetCallingState();
    		// bit 0x100 of the calling state marks a video call
    		if (r <= 0 || (r&0x100) <= 0) return false;
    		return true;
    	} catch (Exception e){
    		Log.e(TAG, "GetCallState", e);
    	}
    	return false;    	
    }
    
    /**
     * Keeps the low 8 bits and drops bit 0: a raw value of 0x10A gives 0x0A >> 1 = 5, and the
     * video bit 0x100 is lost.
     */
    public synchronized int GetCallState() {
    	if (mNetAPI == null) return -1;    	    	    	    	    	    	
    	try {
    		int r = mNetAPI.GetCallingState();
    		return (r&0xFF) >> 1;
    	} catch (Exception e){
    		Log.e(TAG, "GetCallState", e);
    	}
    	return -1;    	
    }

    /**
     * null covers both an unbound service and a failed call.
     */
    public synchronized String GetMediaProto() {
    	if (mNetAPI == null) return null;    	    	    	    	    	    	
    	try {
    		return mNetAPI.GetMediaProto();
    	} catch (Exception e){
    		Log.e(TAG, "GetMediaProto", e);
    		return null;
    	}
    }
    
    /**
     * The video flag is forwarded as given; -1 covers an unbound service and a failed call.
     */
    public synchronized int RequestCall(String party,boolean video) {
    	if (mNetAPI == null) return -1;    	    	    	    	    	    	
    	try {
    		return mNetAPI.RequestCall(party,video);
    	} catch (Exception e){
    		Log.e(TAG, "RequestCall", e);
    	}
    	return -1;    	    	
    }

    /**
     * -1 covers an unbound service and a failed call; otherwise the service's value is returned.
     */
    public synchronized int CancelCall() {
    	if (mNetAPI == null) return -1;    	    	    	    	    	    	
    	try {
    		return mNetAPI.CancelCall();
    	} catch (Exception e){
    		Log.e(TAG, "CancelCall", e);
    	}
    	return -1;    	    	
    }
    
    /**
     * -1 covers an unbound service and a failed call; otherwise the service's value is returned.
     */
    public synchronized int AcceptCall() {
    	if (mNetAPI == null) return -1;    	    	    	    	    	    	
    	try {
    		return mNetAPI.AcceptCall();
    	} catch (Exception e){
    		Log.e(TAG, "AcceptCall", e);
    	}
    	return -1;    	    	
    }

    /**
     * Forwards to the service's GetNumber; null covers an unbound service and a failed call.
     */
    public synchronized String getNumber() {
    	if (mNetAPI == null) return null;
    	try {
    		return mNetAPI.GetNumber();
    	} catch (Exception e){
    		Log.e(TAG, "getNumber", e);
    	}
    	return null;    	    	    	    	    	    	    	
    }
    
    /**
     * The outcome is not reported; failures appear only in the log.
     */
    public synchronized void StopCallTones() {
    	if (mNetAPI == null) return;
    	try {
    		mNetAPI.StopCallTones();
    	} catch (Exception e){
    		Log.e(TAG, "StopCallTones", e);
    	} 
    }

    /**
     * All four arguments, including object, are forwarded unchanged; 0 is returned when unbound or
     * when the call fails.
     */
    public int MediaCtrl(int code, int inval, int maxval, Object object) {
    	if (mNetAPI == null) return 0;
    	try {
    		return mNetAPI.MediaCtrl(code,inval,maxval,object);
    	} catch (Exception e){
    		Log.e(TAG, "MediaCtrl", e);
    	}
    	return 0;    	    	    	    	    	    	    	
    }
    
    /**
     * false covers an unbound service and a failed call as well as a negative answer.
     */
    public boolean haveEarpiece() {
    	if (mNetAPI == null) return false;
    	try {
    		return mNetAPI.haveEarpiece();
    	} catch (Exception e){
    		Log.e(TAG, "haveEarpiece", e);
    	}
    	return false;
    }
    
    /**
     * Returns the service's GetCallingStateTime value; the 0 returned when unbound or on failure
     * cannot be told apart from a real zero.
     */
    public int GetStateTimeSec() {
    	if (mNetAPI == null) return 0;
    	try {
    		return mNetAPI.GetCallingStateTime();
    	} catch (Exception e){
    		Log.e(TAG, "GetStateTimeSec", e);
    	}
    	return 0;    	    	    	    	    	    	    	
    }    
          
    /**
     * As with the other list getters, a failed cast or call gives null.
     */
    public ArrayList<CallHistory> getHistoryList() {
    	if (mNetAPI == null) return null;
    	try {
    		return (ArrayList<CallHistory>)mNetAPI.getHistoryList();
    	} catch (Exception e){
    		Log.e(TAG, "getHistoryList", e);
    	}
    	return null;    	    	    	    	    	    	    	
    }
    
    /**
     * The outcome is not reported; failures appear only in the log.
     */
    public void DeleteHistory(int id) {
    	if (mNetAPI == null) return;    	    	    	    	    	
    	try {
    		mNetAPI.DeleteHistory(id);
    	} catch (Exception e){
    		Log.e(TAG, "DeleteHistory", e);
    	}     	        	    	    	    	    	    	
    }       
                              
	/**
	 * Android calls onServiceDisconnected when the hosting process dies while the binding stays in
	 * place, and may later call onServiceConnected again, which is why the listener stub is kept
	 * and re-registered.
	 */
	private ServiceConnection		mSvcConn = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.w(TAG,"Provider unexpectedly disconnected: "+ name .toString());
			// The listener runs before mNetAPI is cleared, so isBinded still returns true inside
			// its onServiceDisconnected callback.
			if (mConnectivityListener != null) mConnectivityListener.onServiceDisconnected();
			mNetAPI = null;		    					
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(TAG,"ServiceConnection > onServiceConnected > Start: "+ name.toString());
			// asInterface returns the local object when the service is in the same process and a
			// proxy otherwise; either way every later call goes through this reference.
			mNetAPI = ProviderAPI.Stub.asInterface(service);
			// set listener notification about interface changes        
    	    if (mStateChangeInterface == null) {
    	    	// Each method below runs on a binder thread and only posts the work to mHandler,
    	    	// so listener code runs on the connector's Looper thread and can touch UI created
    	    	// there.
    	    	mStateChangeInterface = new IStateChangeListener.Stub() {    	    		
					@Override
					public void onAuthFinish(int ret) {
	    	    		mHandler.post(() -> {
	    	    			if (mOnAuthListener != null) {
	    	    				mOnAuthListener.onAuthFinish(ret);
	    	    			}
	    	    		});    	    							   				
					}
					
					@Override
					public void onPublicInfoChanged(String from) {
	    	    		mHandler.post(() -> {
	    	    			if (mOnPublicInfoChangeListener != null) {
	    	    				mOnPublicInfoChangeListener.onPublicInfoChanged(from);
	    	    			}
	    	    		});    	    								   					
					}
					
					@Override
					public void onMessagesChanged(boolean bUnreadMessages) {
	    	    		mHandler.post(() -> {
	    	    			if (mOnMessagesChangeListener != null) {
	    	    				mOnMessagesChangeListener.OnMessagesChange(bUnreadMessages);
	    	    			}
	    	    		});    	    							
					}
					
					@Override
					public void onCallStateChanged(String from, int state, int endReason) {
	    	    		mHandler.post(() -> {
	    	    			if (mOnCallStateChangeListener != null) {
	    	    				// Only the shift is applied here, with no 8-bit mask, which is why
	    	    				// this state can differ from GetCallState for the same raw value.
	    	    				mOnCallStateChangeListener.OnCallStateChange(from, state>>1, endReason);
	    	    			}
	    	    		});    	    							
					}
					
					@Override
					public void onMediaTransportChanged() {
	    	    		mHandler.post(() -> {
	    	    			if (mOnMediaTransportChangeListener != null) {
	    	    				mOnMediaTransportChangeListener.OnMediaTransportChange();
	    	    			}
	    	    		});    	    			
					}
            	};    	    	
            }
    	    
    	    try { 
    	    	// A failed registration is only logged and the connection is still announced
    	    	// below, so calls keep working while no state callbacks arrive.
    	    	mNetAPI.addStateListener(mStateChangeInterface);
    		} catch (Exception e){
    			Log.e(TAG,"onServiceConnected > Failed to set listener",e);
    		}
    		
			// notify listener
			if (mConnectivityListener != null) mConnectivityListener.onServiceConnected();
			
		}
	};
     
}
