/*
 * Declares the service interface that clients call for messages, chains, contacts, groups, calls,
 * keys and server settings, exchanging the Parcelable types of this package. Stub is a Binder base
 * for the implementing side, and asInterface returns the same object cast to ProviderAPI.
 */
package com.taltaren.connector;

import android.os.Binder;
import android.os.IBinder;

import java.util.List;

public interface ProviderAPI{

    
	public abstract class Stub extends Binder implements ProviderAPI {
		/**
		 * asInterface is a plain cast. It works only when the IBinder object itself implements
		 * ProviderAPI, as with a service in the same process; a remote proxy would raise
		 * ClassCastException.
		 */
		public static ProviderAPI asInterface(IBinder service) {
			return ((ProviderAPI) service);
		}
	}
	
	boolean openService(String sbIMEI, boolean bReset);
	
	boolean initService(String sAddress, int Port);
	
	boolean setSrvAddressPort(String sAddress, String sProto, int Port);
	
	boolean setPinCode(String pin, int pinType);
	
	/**
	 * sendMessage and SendMessage differ only in letter case. The first takes network and local
	 * message IDs plus a body. The second takes recipient, text, chain, type, flags and body, and
	 * returns an int.
	 */
	void sendMessage(int networkMsgID, int localMsgID, byte[] body);

	int SendMessage(String sNumber, String sMessage, int chainID, int msgType, int flags, byte[] body);

	void SetChainNotification(int chainID, int bNotify);
	
	void SetChainVibration(int chainID, int bVibrate);
	
	String getMyID();
	
	String getNetworkID();

	byte[] getAuthKey();

	int getActiveChain();
	
	void setActiveChain(int chainID);
	
	String getDraftMessage(int chainID);
	
	void SaveDraftMessage(int chainID, String sMessage);

	byte[] getMessageBody(int msgID);
	
	List<Message> getMessages(int chainID, int fromID, int tillID);

	void DeleteMessage(int msgID);
	
	/**
	 * Results are Chain objects. Chain.isPeer separates peer chains from groups by checking
	 * whether UUID is a valid number.
	 */
	List<Chain> getChains(boolean bPeersOnly, String sSelection);

	List<MsgInfo> getImgMsgIDs(int chainID);

	int CreatePeerChain(String sNumber);
	
	Chain GetChain(int chainID);

	int CreateGroupChain(String sName, String sDescr, byte[] bmAvatar);

	void DeleteChain(int chainID);
	
	String GetOption(String sId);
	
	boolean SetOption(String sId, String sVal);
	
	boolean setMySrvAddressPort(String sAddress, int Port);

	List<CallHistory> getHistoryList();
	
	/**
	 * Callbacks passed here implement IStateChangeListener. IStateChangeManager can hold many of
	 * them and send each event to all of them.
	 */
	boolean addStateListener(IStateChangeListener callback);
	
	boolean delStateListener(IStateChangeListener callback);
	
	boolean haveEarpiece();
	
	int RequestCall(String sNumber, boolean video);

	int AcceptCall();
	
	int GetCallingState();
	
	String GetNumber();
	
	int GetCallingStateTime();
	
	int AbortCall(int nCause);
	
	int CancelCall();
	
	void StopCallTones();
	
	byte[] GetContactPicture(int ContactID, boolean bDefault);

	void SetContactPicture(int contactID, byte[] bmAvatar);

	int getStatus();
	
	
	Contact GetContact(int iID, boolean bGetPicture); 

	boolean SetContact(int iID, String sName, String sNumber, String sNotes, byte[] bmAvatar); 

	boolean DeleteContact(int iID);
	
	Contact GetNumberContact(String sNumber); 
	
	void DeleteHistory(int hisID);
	
	void SetContactFavorite(int contactID, boolean bFavorite);
	
	void SetContactRinging(int contactID, int bRing);
	
	void SetContactVibration(int contactID, int bVibrate);
	
	void ClearChain(int chainID, int upTo);

	List<GroupMember> GetGroupMembers(int chainID, boolean includeLocalNumber);
	
	boolean SendGroupInvitation(int groupID, String sMember);
	
	void HandleInvitation(int chainID, boolean bAccept);
	
	int SetGroupChainParams(int chainID, String sName, String sDescr, byte[] bmAvatar);
	
	boolean SetGroupMemberAccess(int chainID, String sMember, int iAccess);
	
	void DeleteGroupMember(int chainID, String sMember);
	
	long AddGroupMember(int chainID, String sMember);

	int getSrvPort(boolean bPrimary);

	int getGenericFilePayloadLimit(String sPath);

	String getSrvAddress(boolean bPrimary);

	long GetSubscrEnd();
	
	String GetMediaProto();

	boolean generateKeyPair();
	
	String getKey(String sContact);
	
	byte[] getKeyFingerPrint(String sContact);
	
	void setKey(String sContact, String sKey, boolean bForce);

	boolean confirmKey(String sContact);
	
	byte[] SignDataByMyAuthKey(byte[] Data, int MagicPos, int Len);

	boolean CheckSignedByNumber(String sContact, byte[] PreMagicLabel, int PreMagicLabelPos, int PreMagicLabelLen,
			                    byte[] Data, int MagicPos, int Len);
	
	byte[] GetServerID(String sContact);

	boolean sendFileMessage(int MsgID, byte[] FileData);
	
	int ProbeAuthKey(byte[] AuthKey);
	
	/**
	 * pHost is typed Object, so the compiler does not check what callers pass.
	 */
	int MediaCtrl(int Direction, int Flags, int Param, Object pHost);
	
	boolean setPublicInfo(String number, byte[] publicInfo, boolean trusted);

	byte[] getMyPublicInfoSigned(boolean bBinary);

	boolean applyMigrationMetadata(byte[] MetaData);

	boolean checkAccess(String sNumber);

	long[] GetSrvConnectivity();

	String GetLastConnErr();
}
