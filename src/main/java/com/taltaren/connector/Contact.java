/*
 * Holds a contact's details and avatar bytes, turns them into a bitmap for display and parcels the
 * stored fields. getAvatar decodes and scales the bytes or, on request, draws a placeholder.
 * getRoundedAvatar rounds that result through BitmapHelper and keeps it in a per-object cache. The
 * cache is not parcelled, so an unparcelled copy starts without one.
 */
package com.taltaren.connector;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.taltaren.ui.BitmapHelper;

public class Contact implements Parcelable {
	
	public int ID;
	public String Name;
	public boolean bPublicName;
	public String Number;
	public String Notes;
	public byte[] Avatar;
	public int KeyState;
	public boolean Favorite;
	public int Ringing;
	public int Vibration;
	public String Sound;
	
	public Contact(int iID, String sName, String sNumber) {
		this.ID = iID;
		this.Name = sName;
		this.bPublicName = false;
		this.Number = sNumber;
		this.Avatar = null;
		this.KeyState = 0;
		this.cachedAvatar = null;
		this.Favorite = false;
		this.Notes = null;
		this.Ringing = -1;
		this.Vibration = -1;
		this.Sound = null;
	}
	
	public static final int AvatarSize = 128;

	/**
	 * Returns the stored avatar scaled to 128x128. When no bytes give a bitmap and bDefault is
	 * true, it draws a circle with the name's first letter instead. With bDefault false it returns
	 * null in that case.
	 */
	public Bitmap getAvatar(boolean bDefault) {
		Bitmap bitmap = null;
		try {
			if (Avatar != null) {
				bitmap = BitmapFactory.decodeByteArray(Avatar, 0, Avatar.length);
				bitmap = Bitmap.createScaledBitmap(bitmap, AvatarSize, AvatarSize, true);
			}
		} catch (Exception e) {
			Log.e("getAvatar", "failed decode", e);
		}
		
		if (bitmap == null && bDefault) {
			bitmap = Bitmap.createBitmap(AvatarSize, AvatarSize, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setDither(true);

			int[] colors = {
					0xFF404040,
					0xFF707070,
					0xFFA0A0A0,
					0xFFC0C0C0,
			};
			
			if (Name != null && Name.length() > 0) {
				// The low two bits of the upper-cased first character pick the grey. For example,
				// 'A' (65) gives 65 & 3 = 1, the second colour, and 'B' (66) gives 2.
				paint.setColor(colors[Name.toUpperCase().charAt(0) & 3 ]);
				canvas.drawOval(new RectF(0, 0, AvatarSize, AvatarSize), paint);
				paint.setColor(Color.WHITE);
				paint.setTextSize((int) (AvatarSize * 0.54f));
				paint.setTypeface(Typeface.create("Roboto-Regular", Typeface.NORMAL));
				String text = Name.toUpperCase().substring(0, 1);
				float textWidth = paint.measureText(text);
				// Centres the letter. x is half the space left after the measured text width. y
				// moves the vertical midline by half of descent plus ascent, which works because
				// ascent is negative.
				canvas.drawText(
						text, 
						0, 1,
						(AvatarSize - textWidth) / 2, 
						canvas.getHeight() / 2 - (paint.descent() + paint.ascent()) / 2,
						paint);
			} else {
				paint.setColor(Color.BLACK);
				canvas.drawOval(new RectF(0, 0, AvatarSize, AvatarSize), paint);
			}
			
		}
		return bitmap;
	}
	
	private Bitmap cachedAvatar = null;
	
	/**
	 * Once a rounded bitmap is cached, every later call returns it, whatever bDefault is and even
	 * if Avatar changes. A null from getAvatar is not cached, so the next call tries again.
	 */
	public Bitmap getRoundedAvatar(boolean bDefault) {
		if (cachedAvatar != null)
			return cachedAvatar;
		
		Bitmap  avatar = getAvatar(bDefault);
		if (avatar == null)
			return null;
		
		cachedAvatar = BitmapHelper.roundBitmap(avatar);
		return cachedAvatar;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(ID);
		out.writeString(Name);
		out.writeInt(bPublicName ? 1 : 0);
		out.writeString(Number);
		out.writeString(Notes);
		out.writeInt(Favorite? 1 : 0);
		out.writeInt(KeyState);
		out.writeInt(Ringing);
		out.writeInt(Vibration);
		out.writeString(Sound);
		int nSize = (Avatar != null? Avatar.length : 0);
		out.writeInt(nSize);
		if (nSize > 0 )
			out.writeByteArray(Avatar);
	}
	
	private Contact(Parcel in) {
		ID = in.readInt();
		Name = in.readString();
		bPublicName = in.readInt() > 0;
		Number = in.readString();
		Notes = in.readString();
		Favorite = (in.readInt() > 0);
		KeyState = in.readInt();
		Ringing = in.readInt();
		Vibration = in.readInt();
		Sound = in.readString();
		int nSize = in.readInt();
		if (nSize > 0) {
			Avatar = new byte[nSize];
			in.readByteArray(Avatar);
		}
	}

	public static final Parcelable.Creator<Contact> CREATOR = 
    		new Parcelable.Creator<Contact>() {
	    
		public Contact createFromParcel(Parcel in) {
	        return new Contact(in);
	    }

	    public Contact[] newArray(int size) {
	        return new Contact[size];
	    }
	};

	private static final String TAG = "Contact"; 
}
