/*
 * Represents one member of a group chain by number and access level. ID, Number, Access and
 * KeyState are parcelled in that order.
 */
package com.taltaren.connector;

import android.os.Parcel;
import android.os.Parcelable;

public class GroupMember implements Parcelable {
	
	public int ID;
	public String Number;
	public int Access;
	public int KeyState;
	/**
	 * ContactInfo is untyped and is not written to the parcel, so a member rebuilt from a Parcel
	 * always has it null.
	 */
	public Object ContactInfo;
	
	public GroupMember(int iID, String sNumber, int iAccess) {
		this.ID = iID;
		this.Number = sNumber;
		this.Access = iAccess;
		this.KeyState = 0;
		this.ContactInfo = null;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(ID);
		out.writeString(Number);
		out.writeInt(Access);
		out.writeInt(KeyState);
	}
	
	private GroupMember(Parcel in) {
		ID = in.readInt();
		Number = in.readString();
		Access = in.readInt();
		KeyState = in.readInt();
	}

	public static final Parcelable.Creator<GroupMember> CREATOR = 
    		new Parcelable.Creator<GroupMember>() {
	    
		public GroupMember createFromParcel(Parcel in) {
	        return new GroupMember(in);
	    }

	    public GroupMember[] newArray(int size) {
	        return new GroupMember[size];
	    }
	};

}
