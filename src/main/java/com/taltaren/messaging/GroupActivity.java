/*
 * Edits or creates a group chat through ProviderConnector. onCreate picks the theme, connects the
 * connector, reads the chain id and shows a placeholder layout. onServiceConnected then builds the
 * form in Render, which loads the chain when editing. The photo menu starts CutPhotoActivity or
 * SelectFromGallery, and onActivityResult keeps the returned image in mPicture and previews it.
 * saveGroup sends the form to the connector and finishes only on success, and mConnector is
 * disconnected in onDestroy.
 */
package com.taltaren.messaging;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import com.taltaren.R;
import com.taltaren.connector.Chain;
import com.taltaren.connector.ProviderConnector;
import com.taltaren.ui.BitmapHelper;
import com.taltaren.ui.CutPhotoActivity;
import com.taltaren.ui.SelectFromGallery;
import com.taltaren.utils.CT;

/**
 * Form for a group's name, description and picture. Without extras it creates the group and
 * returns its "chain_id"; with "id" (a chain id) it edits that group.
 */
public class GroupActivity extends AppCompatActivity
    implements ProviderConnector.ConnectivityListener
{
	private static final String TAG = "GroupActivity";
	
	/**
	 * Created and connected in onCreate and disconnected in onDestroy; Render and saveGroup call
	 * it in between.
	 */
	private ProviderConnector mConnector;
	private boolean mbDarkTheme = false;

	/**
	 * A value above 0 selects edit mode; -1, 0 and any negative id all mean create.
	 */
	private int mID = -1;

	private EditText mNameET, mDescrET;
	private ImageView mAvatar;

	/**
	 * The picture chosen here, or null to keep the group's own.
	 */
	private byte[] mPicture = null;
	
	/**
	 * Used both as popup item ids and as request codes, so a menu choice and its result share one
	 * constant.
	 */
	private static final int AR_TAKE_PHOTO = 1;
	private static final int AR_SELECT_PHOTO = 2;
	
	private void Render()
	{
		// Replaces the placeholder set in onCreate.
		setContentView(R.layout.activity_group);
		
		final TextView tvTitle = (TextView)findViewById(R.id.titleTV);
		final TextView btSave = (TextView)findViewById(R.id.saveGroupBtn);
		mNameET = (EditText)findViewById(R.id.nameET);
		mDescrET = (EditText)findViewById(R.id.descrET);
		mAvatar = (ImageView)findViewById(R.id.avatarIV);
		// The default avatar goes in first and stays if the chain has no avatar or its bytes do
		// not decode.
		mAvatar.setImageResource(mbDarkTheme ? R.drawable.avatar_group_on_dark_big : R.drawable.avatar_group_big);
		
		if(mID > 0)
		{
			tvTitle.setText(R.string.msgEditGroupTitle);
			btSave.setText(R.string.btnGroupSave);
			
			// This needs the connected service, which is why the form is built from
			// onServiceConnected and not from onCreate.
			Chain chain = mConnector.GetChain(mID);
			if(chain == null)
			{
				// An id that matches no chain closes the form instead of showing an empty edit
				// screen.
				Toast.makeText(this, "Group not found", Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			mNameET.setText(chain.Name);
			mDescrET.setText(chain.Description);
			if(chain.Avatar != null)
			{
				// decodeByteArray gives null for bytes it cannot decode, and in that case the
				// default avatar is kept.
				Bitmap bmp = BitmapFactory.decodeByteArray(chain.Avatar, 0, chain.Avatar.length);
				if(bmp != null)
					mAvatar.setImageBitmap(BitmapHelper.roundBitmap(bmp));
			}
		}
		else
		{
			tvTitle.setText(R.string.msgNewGroupTitle);
			btSave.setText(R.string.btnGroupCreate);
		}
		// The group needs a name.
		btSave.setEnabled(mNameET.getText().length() > 0);
		
		// Keeps the save button enabled only while the name is non-empty, as the user edits it.
		mNameET.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable editable)
			{
				btSave.setEnabled(editable.length() > 0);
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
		
		findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener()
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
				saveGroup();
			}
		});
		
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
		// The wrapper applies the popup item style to the menu.
		PopupMenu popupMenu = new PopupMenu(new ContextThemeWrapper(this, R.style.popupMenuItemStyle), v);

		popupMenu.getMenu().add(Menu.NONE, AR_TAKE_PHOTO, 1, R.string.miTakeNewPhoto);
		popupMenu.getMenu().add(Menu.NONE, AR_SELECT_PHOTO, 2, R.string.miSelectNewPhoto);
		
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				switch(item.getItemId())
				{
				case AR_TAKE_PHOTO:
				{
					Intent intent = new Intent(GroupActivity.this, CutPhotoActivity.class);
					startActivityForResult(intent, AR_TAKE_PHOTO);
				}
					return true;
				case AR_SELECT_PHOTO:
				{
					Intent intent = new Intent(GroupActivity.this, SelectFromGallery.class);
					// Names CutPhotoActivity as the post-process activity for the gallery pick;
					// both paths report back through onActivityResult.
					intent.putExtra("post_process_activity", CutPhotoActivity.class.getName());
					startActivityForResult(intent, AR_SELECT_PHOTO);
				}
					return true;
				}
				
				// Any other item is left unhandled.
				return false;
			}
		});

		popupMenu.show();
	}

	private void saveGroup()
	{
		// The button's enabled state ensures the name is non-empty here; the description may be
		// empty.
		String name = mNameET.getText().toString();
		String descr = mDescrET.getText().toString();
		
		// A failure keeps the form open.
		if(mID > 0)
		{
			// 0 means nothing changed, which is not a failure.
			if(mConnector.SetGroupChainParams(mID, name, descr, mPicture) < 0)
			{
				Toast.makeText(this, R.string.msgGroupSaveFailed, Toast.LENGTH_LONG).show();
				return;
			}
			setResult(Activity.RESULT_OK);
		}
		else
		{
			// mPicture is null when no photo was chosen; a chain id of 0 or below counts as
			// failure.
			int chainId = mConnector.CreateGroupChain(name, descr, mPicture);
			if(chainId <= 0)
			{
				Toast.makeText(this, R.string.msgGroupSaveFailed, Toast.LENGTH_LONG).show();
				return;
			}
			// AddChatActivity hands this on to MainActivity, which opens the chat to add members.
			Intent data = new Intent();
			data.putExtra("chain_id", chainId);
			setResult(Activity.RESULT_OK, data);
		}
		finish();
	}
	
	@Override
	public void onServiceConnected()
	{
		// The form is built only here, once the connector can answer GetChain.
		Render();
	}
	
	@Override
	public void onServiceDisconnected() {}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The theme is set before any setContentView so that the layouts pick up the dark theme.
		mbDarkTheme = CT.getCurrentTheme(this) > 0;
		if(mbDarkTheme)
			setTheme(R.style.AppThemeDark);
		
		mConnector = new ProviderConnector(this, this);
		// Without a connection the form can neither load nor save, so it closes at once.
		if(!mConnector.Connect())
		{
			finish();
			return;
		}
		
		// Here "id" is a chain id, not a contact id.
		Intent intent = getIntent();
		if(intent != null)
			mID = intent.getIntExtra("id", -1);
		
		// Replaced by Render once the service connects.
		setContentView(R.layout.activity_main_init);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Pairs with the Connect call in onCreate.
		mConnector.Disconnect();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
		case AR_TAKE_PHOTO:
		case AR_SELECT_PHOTO:
			// Only an OK result with a "status" of 0 is used; a missing status reads as -1 and is
			// ignored.
			if(resultCode == Activity.RESULT_OK && data.getIntExtra("status", -1) == 0)
			{
				// The raw image is what saveGroup sends; the preview below is derived from it.
				mPicture = data.getByteArrayExtra("image");

				// mAvatar is null until Render has run, so the preview is skipped before the
				// service connects while mPicture is still kept.
				byte[] bitmap = BitmapHelper.generateAvatar(mPicture);
				if(bitmap != null && mAvatar != null)
				{
					Bitmap bmp = BitmapFactory.decodeByteArray(bitmap, 0, bitmap.length);
					mAvatar.setImageBitmap(BitmapHelper.roundBitmap(bmp));
					bmp.recycle();
				}
			}
			return;
		}
		
		// Other request codes go to the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}
}
