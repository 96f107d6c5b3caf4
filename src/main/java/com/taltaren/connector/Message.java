/*
 * Holds one message of a chain with its state, two time values, type, sender member and raw body,
 * and parcels all of them except the image preview. The Parcel constructor is public so that Chain
 * can read a nested last message from its own stream.
 */
package com.taltaren.connector;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class Message implements Parcelable {
	
	public int chainID;
	public int ID;
	public int State;
	public int TTime;
	public int CTime;
	public int MType;
	public int MemberID;
	public byte[] Body;
	/**
	 * ImgPreview is never parcelled, so it is null after unparcelling.
	 */
	public Bitmap ImgPreview;
	
	public Message(int iChainID, int iID, int iState, int iTTime, int iCTime, int iMemberID, int iMType) {
		this.chainID = iChainID;
		this.ID = iID;
		this.State = iState;
		this.TTime = iTTime;
		this.CTime = iCTime;
		this.MType = iMType;
		this.MemberID = iMemberID;
		this.Body = null;
		this.ImgPreview = null;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(chainID);
		out.writeInt(ID);
		out.writeInt(State);
		out.writeInt(TTime);
		out.writeInt(CTime);
		out.writeInt(MType);
		out.writeInt(MemberID);
		// The body is written length-first. A null body and an empty body both write length 0 and
		// read back as null.
		int nSize = (Body != null? Body.length : 0);
		out.writeInt(nSize);
		if (nSize > 0 )
			out.writeByteArray(Body);
	}
	
	public Message(Parcel in) {
		chainID = in.readInt();
		ID = in.readInt();
		State = in.readInt();
		TTime = in.readInt();
		CTime = in.readInt();
		MType = in.readInt();
		MemberID = in.readInt();
		int nSize = in.readInt();
		if (nSize > 0) {
			Body = new byte[nSize];
			in.readByteArray(Body);
		}
	}

	public static final Parcelable.Creator<Message> CREATOR = 
    		new Parcelable.Creator<Message>() {
	    
		public Message createFromParcel(Parcel in) {
	        return new Message(in);
	    }

	    public Message[] newArray(int size) {
	        return new Message[size];
	    }
	};
}
