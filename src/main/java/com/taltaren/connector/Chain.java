/*
 * Describes a conversation chain, which is either a peer chat whose UUID is a valid number or a
 * group, together with its counters, settings and an optional last message. It is serialised as a
 * Parcelable. The parcel layout is one fixed sequence shared by writeToParcel and the private
 * constructor. The avatar bytes carry a length prefix and the nested Message carries a presence
 * marker.
 */
package com.taltaren.connector;

import android.os.Parcel;
import android.os.Parcelable;

import com.taltaren.utils.CT;

public class Chain implements Parcelable {

	public int ID;
	public String UUID;
	public String Name;
	public int MsgCount;
	public int NewMsgCount;
	public int bNotifications;
	public int bVibration;
	public int Access;
	public String Description;
	public byte[] Avatar;
	public int State;
	public Message LastMessage;
	public int MemberCount;
	
	public Chain(int iID, String sUUID, int iMsgCount, int iNewMsgCount, String sName) {
		this.ID = iID;
		this.UUID = sUUID;
		this.MsgCount = iMsgCount;
		this.NewMsgCount = iNewMsgCount;
		this.Name = sName;
		// Access starts at -1, so a freshly built chain counts as deletable under isDeletable
		// until a real access level is stored.
		this.State = -1;
		this.LastMessage = null;
		this.MemberCount = 0;
		this.Access = -1;
		this.Description = null;
		this.Avatar = null;
		this.bNotifications = -1;
		this.bVibration = -1;
	}
	
	public boolean isPeer() {
		return CT.isValidNumber(this.UUID);
	}

	/**
	 * A peer chain can always be deleted. For other chains Access decides: a negative value allows
	 * deletion, 0 allows it only while MemberCount is 0 or 1, and any positive value forbids it.
	 */
	public boolean isDeletable() {
		if (CT.isValidNumber(this.UUID))
			return true;
		if (this.Access < 0)
			return true;
		if (this.Access == 0)
			return (this.MemberCount <= 1);
		return false;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(ID);
		out.writeString(UUID);
		out.writeInt(MsgCount);
		out.writeInt(NewMsgCount);
		out.writeString(Name);
		out.writeInt(bNotifications);
		out.writeInt(bVibration);
		out.writeInt(Access);
		out.writeString(Description);
		// The avatar is written as a length followed by the bytes. A null array and an empty array
		// both become length 0 and read back as null.
		int nSize = (Avatar != null? Avatar.length : 0);
		out.writeInt(nSize);
		if (nSize > 0 )
			out.writeByteArray(Avatar);
		out.writeInt(State);
		out.writeInt(MemberCount);
		// A 1/0 marker tells the reader whether a Message follows. The reader then builds it with
		// Message's public Parcel constructor from the same stream.
		if (LastMessage != null) {
			out.writeInt(1);
			LastMessage.writeToParcel(out, flags);
		} else {
			out.writeInt(0);
		}
	}
	
	private Chain(Parcel in) {
		ID = in.readInt();
		UUID = in.readString();
		MsgCount = in.readInt();
		NewMsgCount = in.readInt();
		Name = in.readString();
		bNotifications = in.readInt();
		bVibration = in.readInt();
		Access = in.readInt();
		Description = in.readString();
		int nSize = in.readInt();
		if (nSize > 0) {
			Avatar = new byte[nSize];
			in.readByteArray(Avatar);
		}
		State = in.readInt();
		MemberCount = in.readInt();
		if (in.readInt() > 0)
			LastMessage = new Message(in);
	}

	public static final Parcelable.Creator<Chain> CREATOR = 
    		new Parcelable.Creator<Chain>() {
	    
		public Chain createFromParcel(Parcel in) {
	        return new Chain(in);
	    }

	    public Chain[] newArray(int size) {
	        return new Chain[size];
	    }
	};
}
