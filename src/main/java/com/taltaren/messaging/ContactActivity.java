/*
 * Runs a screen for adding a new contact or editing an existing one, backed by a
 * ProviderConnector. onCreate reads the id and number extras, shows a placeholder layout and
 * connects to the provider. Once the connector calls onServiceConnected, a prefilled number is
 * vetted and Render builds the real form. The fields mID (edit when positive) and mNumber decide
 * which buttons and fields are active. Photo and QR results come back through onActivityResult
 * into mPicture and the number field, and saveContact validates them and writes everything with
 * SetContact.
 */
package com.taltaren.messaging;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.text.style.MetricAffectingSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import com.taltaren.R;
import com.taltaren.connector.Contact;
import com.taltaren.connector.ProviderConnector;
import com.taltaren.ui.BitmapHelper;
import com.taltaren.ui.CutPhotoActivity;
import com.taltaren.ui.ScanQrActivity;
import com.taltaren.ui.SelectFromGallery;
import com.taltaren.utils.Base64Coder;
import com.taltaren.utils.CT;

/**
 * Acts as its own connectivity listener, so the form is only built after the provider connection
 * is up.
 */
public class ContactActivity extends AppCompatActivity
    implements ProviderConnector.ConnectivityListener
{
	private static final String TAG = "ContactActivity";
	
	private ProviderConnector mConnector;
	private boolean mbDarkTheme = false;

	/**
	 * Contact ID from the intent; a value above zero selects edit mode, while the default -1 or
	 * zero selects add mode.
	 */
	private int mID = -1;
	/**
	 * Number prefilled from the intent; onCreate resets it to null unless CT.isValidNumber accepts
	 * it, and when set it locks the number field and hides QR scanning.
	 */
	private String mNumber = null;
	byte[] mPubInfo = null;

	private EditText mNameET, mNumberET, mNotesET;
	private ImageView mAvatar;

	/**
	 * Avatar bytes handed to SetContact: image bytes from the photo activities, an empty array
	 * after deleting a displayed picture, or null otherwise.
	 */
	private byte[] mPicture = null;
	/**
	 * Set only when an existing contact's avatar loads in Render; it controls whether the delete
	 * item appears in the photo menu.
	 */
	private boolean mbHasPicture = false;
	
    /**
     * These request codes double as the popup menu item IDs in showPhotoMenu.
     */
    private static final int AR_TAKE_PHOTO = 1;
    private static final int AR_SELECT_PHOTO = 2;
    private static final int AR_SCAN_QR = 3;

	
	/**
	 * Inflates and wires the form; called from onServiceConnected, so mConnector is ready for
	 * GetContact.
	 */
	private void Render()
	{
		setContentView(R.layout.activity_contact);
		
    	final TextView tvTitle = (TextView)findViewById(R.id.titleTV);
    	final View btSave = findViewById(R.id.saveContactBtn);
    	final View btAdd = findViewById(R.id.addContactBtn);
    	final View btScanQr = findViewById(R.id.scanQrIV);
    	final ImageView ivCross = (ImageView)findViewById(R.id.backCloseIV);
    	mNameET = (EditText)findViewById(R.id.nameET);
    	mNumberET = (EditText)findViewById(R.id.numberET);
    	mNotesET = (EditText)findViewById(R.id.notesET);
    	mAvatar = (ImageView)findViewById(R.id.avatarIV);

    	// Index 0 (back image) is used in edit mode and index 1 (close image) in add mode; each
    	// branch below recycles the array after reading it.
    	TypedArray theme_ta = getTheme().obtainStyledAttributes(new int[]{R.attr.buttonBackImage, R.attr.buttonCloseImage});
    	
    	// While a field has focus its underline and caption use the accent colour, otherwise
    	// theme-dependent separator and secondary colours; the number and notes fields repeat this
    	// pattern.
    	mNameET.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				findViewById(R.id.nameLineV).setBackgroundColor(getResources().getColor(hasFocus ? R.color.colorAccent : (mbDarkTheme ? R.color.colorDarkSeparatorLine : R.color.colorSeparatorLine)));
				TextView tvCom = (TextView)findViewById(R.id.nameComTV);
				tvCom.setTextColor(getResources().getColor(hasFocus ? R.color.colorAccent : (mbDarkTheme ? R.color.colorDarkTextSecondary : R.color.colorTextSecondary)));
			}
		});
    	mNameET.setImeOptions(EditorInfo.IME_ACTION_NEXT);
    	mNameET.setRawInputType(InputType.TYPE_CLASS_TEXT);

    	mNumberET.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				findViewById(R.id.numberLineV).setBackgroundColor(getResources().getColor(hasFocus ? R.color.colorAccent : (mbDarkTheme ? R.color.colorDarkSeparatorLine : R.color.colorSeparatorLine)));
				TextView tvCom = (TextView)findViewById(R.id.numberComTV);
				tvCom.setTextColor(getResources().getColor(hasFocus ? R.color.colorAccent : (mbDarkTheme ? R.color.colorDarkTextSecondary : R.color.colorTextSecondary)));
			}
		});

    	mNotesET.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				findViewById(R.id.notesLineV).setBackgroundColor(getResources().getColor(hasFocus ? R.color.colorAccent : (mbDarkTheme ? R.color.colorDarkSeparatorLine : R.color.colorSeparatorLine)));
				TextView tvCom = (TextView)findViewById(R.id.notesComTV);
				tvCom.setTextColor(getResources().getColor(hasFocus ? R.color.colorAccent : (mbDarkTheme ? R.color.colorDarkTextSecondary : R.color.colorTextSecondary)));
			}
		});
    	
    	// Edit mode: the number cannot change, and Save is shown but disabled until a watcher or
    	// photo change enables it.
    	if(mID > 0)
    	{
    		tvTitle.setText(getString(R.string.msgEditContactTitle));
    		mNumberET.setEnabled(false);
    		btSave.setVisibility(View.VISIBLE);
    		btSave.setEnabled(false);
    		btAdd.setVisibility(View.GONE);
    		btScanQr.setVisibility(View.GONE);
        	ivCross.setImageResource(theme_ta.getResourceId(0, 0));
        	theme_ta.recycle();

        	// If the contact is gone, the activity finishes and the return skips all listener
        	// setup below.
        	Contact contact = mConnector.GetContact(mID, false);
        	if(contact == null)
        	{
        		Toast.makeText(this, "Contact not found", Toast.LENGTH_LONG).show();
        		finish();
        		return;
        	}
        	
    		mNameET.setText(contact.Name);
    		mNumberET.setText(contact.Number);
    		mNotesET.setText(contact.Notes);
    		
    		// A loaded avatar sets mbHasPicture, which makes the delete option available in the
    		// photo menu.
    		Bitmap bmpAvatar = contact.getRoundedAvatar(false);
    		if(bmpAvatar != null)
    		{
    			mAvatar.setImageBitmap(bmpAvatar);
    			mbHasPicture = true;
    		}
    	}
    	else
    	{
    		tvTitle.setText(getString(R.string.msgAddContactTitle));
    		btSave.setVisibility(View.GONE);
    		btScanQr.setVisibility(View.VISIBLE);
    		btAdd.setVisibility(View.VISIBLE);
    		ivCross.setImageResource(theme_ta.getResourceId(1, 0));
    		theme_ta.recycle();
    		
    		// With a prefilled number, Add is enabled only for exactly 44 characters, the same
    		// length saveContact demands.
    		if(mNumber != null)
    		{
    			mNumberET.setText(mNumber);
    			btAdd.setEnabled(mNumber.length() == 44);
    		}
    	}
    	
    	ivCross.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
    	
    	btSave.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				saveContact();
			}
		});
    	
    	btAdd.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				saveContact();
			}
		});
    	
    	// A prefilled number hides the scan button and attaches no scan listener.
    	if(mNumber != null)
    	{
    		btScanQr.setVisibility(View.GONE);
    	}
    	else
    	{
        	btScanQr.setOnClickListener(new View.OnClickListener()
    		{
    			@Override
    			public void onClick(View v)
    			{
    				Intent intent = new Intent(ContactActivity.this, ScanQrActivity.class);
    				startActivityForResult(intent, AR_SCAN_QR);
    			}
    		});
    	}
    	
    	// Strips size-changing spans so pasted styled text cannot alter the field's metrics, then
    	// enables Add and Save by whether the number field (not the name) is non-empty.
    	mNameET.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable editable)
			{
				// Remove all MetricAffectingSpan (e.g. AbsoluteSizeSpan) spans from the input
				int length = editable.length();
				CharacterStyle spans[] = editable.getSpans(0, length, MetricAffectingSpan.class);
				for(int i = 0; i < spans.length; i++)
				{
					editable.removeSpan(spans[i]);
				}
				
				int len = mNumberET.getText().length();
				btAdd.setEnabled(len > 0);
				btSave.setEnabled(len > 0);
			}
		
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
		
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
		});
    	
    	// Any notes edit re-enables Add and Save when the number field is non-empty.
    	mNotesET.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
				int len = mNumberET.getText().length();

				btAdd.setEnabled(len > 0);
				btSave.setEnabled(len > 0);				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
			}
		});

    	// A prefilled number is locked; otherwise Add and Save follow whether the number field is
    	// empty, and the 44-character and validity checks wait for saveContact.
    	if(mNumber != null)
    		mNumberET.setEnabled(false);
    	else
    	{
	    	mNumberET.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void afterTextChanged(Editable editable)
				{
					boolean bEn = editable.length() > 0;
					btAdd.setEnabled(bEn);
					btSave.setEnabled(bEn);
				}
			
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}
			
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
				}
			});
    	}
    	
    	findViewById(R.id.avatarEditFL).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showPhotoMenu(v);
			}
		});
	}
	
	private void showPhotoMenu(View v)
	{
		// The theme wrapper applies the popup item style to the menu.
		PopupMenu popupMenu = new PopupMenu(new ContextThemeWrapper(this, R.style.popupMenuItemStyle), v);

		popupMenu.getMenu().add(Menu.NONE, AR_TAKE_PHOTO, 1, R.string.miTakeNewPhoto);
		popupMenu.getMenu().add(Menu.NONE, AR_SELECT_PHOTO, 2, R.string.miSelectNewPhoto);
		// The delete item's ID equals AR_SCAN_QR (3), so the listener below handles it under that
		// case, not as a scan.
		if(mbHasPicture)
			popupMenu.getMenu().add(Menu.NONE, AR_SCAN_QR, 3, R.string.miDeletePhoto);
		
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				switch(item.getItemId())
				{
				case AR_TAKE_PHOTO:
				{
					Intent intent = new Intent(ContactActivity.this, CutPhotoActivity.class);
					startActivityForResult(intent, AR_TAKE_PHOTO);
				}
					return true;
				case AR_SELECT_PHOTO:
				{
					Intent intent = new Intent(ContactActivity.this, SelectFromGallery.class);
					intent.putExtra("post_process_activity", CutPhotoActivity.class.getName());
					startActivityForResult(intent, AR_SELECT_PHOTO);
				}
					return true;
				case AR_SCAN_QR:
					// Deleting a displayed picture stores an empty array and enables Save so the
					// removal can be written; with no picture shown mPicture becomes null; either
					// way the default avatar is shown.
					if(mbHasPicture)
					{
						mPicture = new byte[0];
						findViewById(R.id.saveContactBtn).setEnabled(true);
					}
					else
					{
						mPicture = null;
					}
					mAvatar.setImageResource(R.drawable.avatar_big);
					return true;
				}
				
				return false;
			}
		});

		popupMenu.show();
	}

	/**
	 * Validates the number, checks for duplicates in add mode, writes the contact and finishes;
	 * returns false when the activity stays open.
	 */
	private boolean saveContact()
	{
		String name = null;
		String number = mNumberET.getText().toString();
		String notes = mNotesET.getText().toString();

		// The length check runs first: a 43-character number gets this error without the focus
		// request the validity check makes.
		if(number.length() != 44)
		{
			mNumberET.setError("Should be 44 character length");
			return false;
		}

		if(!CT.isValidNumber(number))
		{
			mNumberET.setError("Invalid taltaren number");
			mNumberET.requestFocus();
			return false;
		}
		
		// In add mode, an existing contact with this number (ID > 0) triggers a dialog offering to
		// open its profile; returning false keeps this screen open unless OK is chosen.
		if(mID <= 0)
		{
			Contact contactExist = mConnector.GetNumberContact(number);
			if(contactExist != null && contactExist.ID > 0)
			{
				// Offer to open the existing contact
				final int contactId = contactExist.ID;
				final Dialog dialog = new Dialog(this);
			    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			    dialog.setContentView(R.layout.dialog_open_contact);
			    dialog.setCancelable(true);
			    
			    dialog.findViewById(R.id.buttonOK).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
						Intent intent = new Intent(ContactActivity.this, ProfileActivity.class);
						intent.putExtra("id", contactId);
						intent.putExtra("show_msg_button", true);
						startActivity(intent);
						finish();
					}
				});

			    dialog.findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
					}
				});

			    dialog.show();

				return false;
			}
		}
		
		name = mNameET.getText().toString();
		
		// mID is passed as is, so add mode sends -1 or 0. The toast appears only on a successful
		// add, naming the number when the name is empty; the activity finishes whether or not
		// SetContact succeeds.
		if(mConnector.SetContact(mID, name, number, notes, mPicture))
		{
			if(mID <= 0)
			{
				String msgName = name != null && name.length() > 0 ? name : number;
				Toast.makeText(this, String.format(getString(R.string.msgContactAdded), msgName), Toast.LENGTH_LONG).show();
			}
		}
		
		finish();
		return true;
	}
	
	/**
	 * With a valid prefilled number, the screen finishes with a toast when the number is the
	 * user's own UUID or already belongs to a contact. A null UUID is treated as a provider
	 * failure; otherwise the form is rendered.
	 */
	@Override
	public void onServiceConnected()
	{
		if(CT.isValidNumber(mNumber))
		{
			String myUUID = mConnector.GetMyUUID();
			if(myUUID == null)
			{
				Log.e(TAG, "failed to communicate with provider");
				finish();
				return;
			}
			
			if(myUUID.equals(mNumber))
			{
				Toast.makeText(this, "Cannot add myself", Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			
			Contact contactExist = mConnector.GetNumberContact(mNumber);
			if(contactExist != null && contactExist.ID > 0)
			{
				Toast.makeText(this, "Contact is already exist", Toast.LENGTH_LONG).show();
				finish();
				return;
			}
		}
				
		Render();
	}
	
	@Override
	public void onServiceDisconnected() {}

	/**
	 * The dark theme is applied before any layout is set. A failed Connect finishes at once, and
	 * intent extras are read only while mPubInfo and mNumber are both null.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
        mbDarkTheme = CT.getCurrentTheme(this) > 0;
        if(mbDarkTheme)
        	setTheme(R.style.AppThemeDark);
		
    	mConnector = new ProviderConnector(this, this);
    	if(!mConnector.Connect())
    	{
    		finish();
    		return;
    	}
    		
    	Intent intent = getIntent();
    	if(intent != null)
    	{
    		if(mPubInfo == null && mNumber == null)
    		{
	    		mID = intent.getIntExtra("id", -1);
	    		mNumber = intent.getStringExtra("number");
    		}
    		if(!CT.isValidNumber(mNumber))
    			mNumber = null;
    	}
		
	    // Placeholder layout shown until onServiceConnected calls Render.
	    setContentView(R.layout.activity_main_init);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Also runs after onCreate's early finish on a failed Connect, since mConnector is
		// assigned before that check.
		mConnector.Disconnect();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
		case AR_TAKE_PHOTO:
		case AR_SELECT_PHOTO:
			// Both photo requests need RESULT_OK and a status extra of 0. The raw image is kept in
			// mPicture for saving, while a generated avatar is decoded, rounded and shown, and the
			// unrounded bitmap is recycled afterwards.
			if(resultCode == Activity.RESULT_OK && data.getIntExtra("status", -1) == 0)
			{
				mPicture = data.getByteArrayExtra("image");

				byte[] bitmap = BitmapHelper.generateAvatar(mPicture);
				if(bitmap != null && mAvatar != null)
				{
					Bitmap bmp = BitmapFactory.decodeByteArray(bitmap, 0, bitmap.length);
					Bitmap round_bmp = BitmapHelper.roundBitmap(bmp);
					
					mAvatar.setImageBitmap(round_bmp);
					bmp.recycle();
					
					// Save is enabled for edit mode; in add mode the button is hidden, so this has
					// no visible effect.
					findViewById(R.id.saveContactBtn).setEnabled(true);
				}
			}
			return;
		case AR_SCAN_QR:
			if(resultCode != Activity.RESULT_OK)
				return;
			String addr = data.getStringExtra("data");
			if(addr == null || !addr.startsWith("taltaren://"))
			{
				Toast.makeText(this, "Not taltaren QR code read", Toast.LENGTH_LONG).show();
				return;
			}
			addr = addr.substring(11);
			
			String number = null;
			String query = null;
			
			int qc = addr.indexOf('?');
			if(qc < 0)
				number = addr;
			else
				number = addr.substring(0, qc);
			if(!CT.isValidNumber(number))
			{
				Toast.makeText(this, "Invalid number in taltaren QR code", Toast.LENGTH_LONG).show();
				return;
			}
			
			// The query is first parsed as a server address and port; failing that, it is
			// Base64-decoded as public info, and a failed SetPublicInfo only warns while the
			// number is still filled in.
			if(qc > 0)
			{
				query = addr.substring(qc + 1);
				CT.SrvAddressPort sp = new CT.SrvAddressPort();
				if(CT.ParseAddressPortFromQuery(query, sp))
				{
					mConnector.SetSrvAddressPort(number, sp.sAddress, sp.nPort);
				}
				else
				{
					byte[] pubInfo = Base64Coder.decode(query);
					if(pubInfo != null && !mConnector.SetPublicInfo(number, pubInfo, false))
					{
						Toast.makeText(this, "Failed to set public info. Using this number may be dangerous.", Toast.LENGTH_LONG).show();
					}
				}
			}
			
			// Setting the text fires the number watcher, which enables Add because the text is
			// non-empty.
			mNumberET.setText(number);
		}
		
		// The photo cases and every rejected scan return early, so only completed scans and
		// unknown request codes reach the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}
}
