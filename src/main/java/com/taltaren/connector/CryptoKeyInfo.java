/*
 * Carries a key pair or a public key with its timestamp, a confirmation flag, and optional name
 * and avatar strings. It is parcelled in a fixed field order that the private constructor reads
 * back identically.
 */
package com.taltaren.connector;

import android.os.Parcel;
import android.os.Parcelable;

public class CryptoKeyInfo implements Parcelable {

	public String PubKey;
	public String PrivKey;
	public int KeyTS;
	public boolean Confirmed;
	public String Name;
	public String Avatar;
	
	public CryptoKeyInfo() {
		this.PubKey = null;
		this.PrivKey = null;
		this.KeyTS = 0;
		this.Confirmed = false;
		this.Name = null;
		this.Avatar = null;
	}
	
	/**
	 * None of the key constructors set Name or Avatar, so both stay null. This is the only key
	 * constructor that stores a private key; the others set PrivKey to null.
	 */
	public CryptoKeyInfo(int iTS, String sPubKey, String sPrivKey) {
		this.PubKey = sPubKey;
		this.PrivKey = sPrivKey;
		this.KeyTS = iTS;
		this.Confirmed = false;
	}

	/**
	 * This is the only constructor that can create the key already marked as confirmed.
	 */
	public CryptoKeyInfo(int iTS, String sPubKey, boolean bConfirmed) {
		this.PubKey = sPubKey;
		this.PrivKey = null;
		this.KeyTS = iTS;
		this.Confirmed = bConfirmed;
	}

	public CryptoKeyInfo(int iTS, String sPubKey) {
		this.PubKey = sPubKey;
		this.PrivKey = null;
		this.KeyTS = iTS;
		this.Confirmed = false;
	}
	
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(PubKey);
		out.writeString(PrivKey);
		out.writeInt(KeyTS);
		// Confirmed is written as 1 or 0 and read back as true for any positive value.
		out.writeInt(Confirmed ? 1 : 0);
		out.writeString(Name);
		out.writeString(Avatar);
	}
	
	private CryptoKeyInfo(Parcel in) {
		PubKey = in.readString();
		PrivKey = in.readString();
		KeyTS = in.readInt();
		Confirmed = in.readInt() > 0;
		Name = in.readString();
		Avatar = in.readString();
	}

	public static final Parcelable.Creator<CryptoKeyInfo> CREATOR = 
    		new Parcelable.Creator<CryptoKeyInfo>() {
	    
		public CryptoKeyInfo createFromParcel(Parcel in) {
	        return new CryptoKeyInfo(in);
	    }

	    public CryptoKeyInfo[] newArray(int size) {
	        return new CryptoKeyInfo[size];
	    }
	};

}
