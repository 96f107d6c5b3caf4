/*
 * A small record of a message ID and its two time values, parcelled as three ints in the order ID,
 * TTime, CTime. The private constructor reads them back in that same order.
 */
package com.taltaren.connector;

import android.os.Parcel;
import android.os.Parcelable;

public class MsgInfo implements Parcelable {
	public int ID;
	public int TTime;
	public int CTime;

	public MsgInfo(int iID, int iTTime, int iCTime) {
		this.ID = iID;
		this.TTime = iTTime; 
		this.CTime = iCTime; 
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(ID);
		out.writeInt(TTime);
		out.writeInt(CTime);
	}
	
	private MsgInfo(Parcel in) {
		ID = in.readInt();
		TTime = in.readInt();
		CTime = in.readInt();
	}

	/**
	 * CREATOR is the public static field Android looks up to rebuild MsgInfo objects and arrays
	 * from a Parcel.
	 */
	public static final Parcelable.Creator<MsgInfo> CREATOR = 
    		new Parcelable.Creator<MsgInfo>() {
	    
		public MsgInfo createFromParcel(Parcel in) {
	        return new MsgInfo(in);
	    }

		public MsgInfo[] newArray(int size) {
	        return new MsgInfo[size];
	    }
	};
}
