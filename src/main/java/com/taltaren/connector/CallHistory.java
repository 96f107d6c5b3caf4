/*
 * Holds one call-history entry in public fields and passes it between Android components as a
 * Parcelable. writeToParcel and the private constructor must keep the same field order.
 */
package com.taltaren.connector;

import android.os.Parcel;
import android.os.Parcelable;

public class CallHistory implements Parcelable {

	public int mID;
	public String mNumber;
	public long mTime;
	public int mType;
	public long mDuration;

	/**
	 * Time and duration arrive as int and are widened to long. The parameter order (type before
	 * time) differs from the field order, so callers must pass type third.
	 */
	public CallHistory(int ID, String number, int type, int time, int duration) {
		mID = ID;
		mNumber = number;
		mTime = time;
		mType = type;
		mDuration = duration;
	}
	
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(mID);
		out.writeString(mNumber);
		out.writeInt(mType);
		out.writeLong(mTime);
		out.writeLong(mDuration);
	}
	
	private CallHistory(Parcel in) {
		mID = in.readInt();
		mNumber = in.readString();
		mType = in.readInt();
		mTime = in.readLong();
		mDuration = in.readLong();
	}

	public static final Parcelable.Creator<CallHistory> CREATOR = 
    		new Parcelable.Creator<CallHistory>() {
	    
		public CallHistory createFromParcel(Parcel in) {
	        return new CallHistory(in);
	    }

	    public CallHistory[] newArray(int size) {
	        return new CallHistory[size];
	    }
	};


}
