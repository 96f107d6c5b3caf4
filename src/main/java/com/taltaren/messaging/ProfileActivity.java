/*
 * Shows one contact's profile (name, hex number, avatar, key state, favorite flag, notes, ringing
 * and vibration settings) and offers call, chat, key fingerprint and contact-management actions.
 * The activity is opened with either an "id" extra for a stored contact or a "number" extra for
 * any number. onCreate binds the ProviderConnector and shows an init layout, and nothing is drawn
 * until onServiceConnected calls Render. Render reloads the contact and rebuilds the whole layout,
 * so it is called again after a favorite toggle and after ContactActivity returns. mID, mNumber
 * and mContact are shared by every click handler and decide which menu entries and settings
 * appear.
 */
package com.taltaren.messaging;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import com.taltaren.R;
import com.taltaren.call.CallCardActivity;
import com.taltaren.connector.Contact;
import com.taltaren.connector.ProviderConnector;
import com.taltaren.ui.ConfirmDialog;
import com.taltaren.ui.ViewImageActivity;
import com.taltaren.utils.CT;

public class ProfileActivity extends AppCompatActivity implements ProviderConnector.ConnectivityListener
{
    private static final String     TAG = "ProfileActivity";
    /**
     * Request code for ContactActivity, matched in onActivityResult for both the edit and the add
     * paths.
     */
    private static final int        RC_CONTACT = 2;

    /**
     * A positive value is a stored contact row; -1 or 0 means the profile was opened by number. It
     * becomes positive once that number is saved as a contact.
     */
    private int                     mID = -1;
    /**
     * Number used by calls, chat and the fingerprint action; Render replaces it with the contact's
     * own number when that one is valid.
     */
    private String                  mNumber = null;
    private Contact                 mContact = null;
    private ProviderConnector       mConnector;
    private boolean                 mbDarkTheme = false;
    private boolean                 mbShowMsgButton = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Setup current theme
        mbDarkTheme = (CT.getCurrentTheme(this) > 0);
        // The theme must be applied before any setContentView call, or the layouts inflate with
        // the default theme.
        if(mbDarkTheme)
            setTheme(R.style.AppThemeDark);

        // Connect to the provider service
        mConnector = new ProviderConnector(this, this);
        // Every lookup needs the bound service, so if binding cannot start the profile closes at
        // once; the return skips inflating a layout for a finishing activity.
        if(mConnector.Connect() == false)
        {
            finish();
            return;
        }
        setContentView(R.layout.activity_main_init);

        // Scan parameters
        Intent intent = getIntent();
        if(intent != null)
        {
            mID = intent.getIntExtra("id", -1);
            mbShowMsgButton = intent.getBooleanExtra("show_msg_button", false);
            // A number is read only when no positive id was passed, so an id always takes
            // precedence over a number.
            if(mID <= 0) mNumber = intent.getStringExtra("number");
        }
        // With no id and no valid number there is nothing to show, e.g. id -1 and number null ends
        // here.
        if(mID <= 0 && CT.isValidNumber(mNumber) == false)
            finish();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        mConnector.Disconnect();
    }

    @Override
    public void onServiceConnected()
    {
        // Rendering waits for this callback because GetContact and GetNumberContact need the bound
        // service.
        Render();
    }

    @Override
    public void onServiceDisconnected()
    {
    }

    /**
     * Looks the contact up by row when mID is positive, otherwise by number. A missing stored
     * contact closes the screen, while a number without a contact still renders with mContact
     * null.
     */
    private void Render()
    {
        // Find contact
        mContact = (mID > 0)? mConnector.GetContact(mID, true) : mConnector.GetNumberContact(mNumber);
        if(mContact == null && mID > 0)
        {
            Toast.makeText(ProfileActivity.this, R.string.msgContactNotFound, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        if(mContact != null)
        {
            if(CT.isValidNumber(mContact.Number))
                mNumber = mContact.Number;
        }

        // Setup contentView
        setContentView(R.layout.activity_profile);

        // Setup buttons
        findViewById(R.id.backCloseIV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        // Render
        TextView tv = findViewById(R.id.nameTV);

        if(mContact != null)
        {
            tv.setText(mContact.Name);
            tv = findViewById(R.id.hashTV);
            // The second text line shows the hex form of the contact's number, as the no-contact
            // branch does in the name field.
            tv.setText(CT.getHexFromNumber(mContact.Number));

            // Avatar
            Bitmap image = mContact.getRoundedAvatar(false);
            // The avatar gets a click handler only when a rounded avatar exists, so a contact
            // without a picture cannot open the image viewer.
            if(image != null)
            {
                ImageView iv = findViewById(R.id.avatarIV);
                iv.setImageBitmap(image);
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        // Row 0 is the own profile, and a number that is no contact comes back
                        // with ID 0, so only a stored contact's picture is looked up.
                        byte[] imageData = mContact.ID > 0 ? mConnector.GetContactPicture(mContact.ID, true) : null;
                        // An empty or missing picture opens nothing rather than an empty viewer.
                        if(imageData != null && imageData.length > 0)
                        {
                            Intent intent = new Intent(ProfileActivity.this, ViewImageActivity.class);
                            intent.putExtra("image_data", imageData);
                            startActivity(intent);
                        }
                    }
                });
            }

            // Encryption state (3 = key confirmed)
            tv = findViewById(R.id.stateTV);
            tv.setText((mContact.KeyState == 3)? R.string.tvIsConfirmed : R.string.tvNotConfirmed);
            tv.setTextColor(getResources().getColor((mContact.KeyState == 3)?
                    R.color.colorTextStateGood : R.color.colorTextStateBad));
            ImageView stateIV = findViewById(R.id.stateIV);
            // Any key state other than 3 hides both call buttons, so calls can only start from a
            // profile with a confirmed key.
            if(mContact.KeyState != 3)
            {
                stateIV.setImageResource(mbDarkTheme? R.drawable.ic_unlocked_on_dark : R.drawable.ic_unlocked_on_light);
                findViewById(R.id.callIV).setVisibility(View.GONE);
                findViewById(R.id.videoCallIV).setVisibility(View.GONE);
            }
            else
            {
                stateIV.setImageResource(R.drawable.ic_locked);

                // Set call buttons
                findViewById(R.id.callIV).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        startCall(mNumber, false);
                    }
                });

                findViewById(R.id.videoCallIV).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        startCall(mNumber, true);
                    }
                });
            }
            // INVISIBLE rather than GONE keeps the star's space so the layout does not shift
            // between favorites and others.
            findViewById(R.id.favIV).setVisibility(mContact.Favorite? View.VISIBLE : View.INVISIBLE);
            tv = findViewById(R.id.notesTV);
            // Notes are hidden entirely when null or empty, instead of showing a blank line.
            if(mContact.Notes != null && mContact.Notes.length() > 0) tv.setText(mContact.Notes);
            else tv.setVisibility(View.GONE);
        }
        else
        {
            // No such contact
            tv.setText(CT.getHexFromNumber(mNumber));
            findViewById(R.id.callIV).setVisibility(View.GONE);
            findViewById(R.id.videoCallIV).setVisibility(View.GONE);
            findViewById(R.id.callIV).setVisibility(View.GONE);
            findViewById(R.id.videoCallIV).setVisibility(View.GONE);
        }

        // Menu button
        findViewById(R.id.menuIV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                showMainMenu(v);
            }
        });

        // Finger print
        findViewById(R.id.fingerPrtLL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Opens the provider's public-key screen through the implicit PUBKEY action with
                // the current number. If no activity handles it, the exception is swallowed and
                // the click does nothing.
                try
                {
                    Intent intent = new Intent();
                    intent.setAction("com.taltaren.provider.PUBKEY");

                    intent.putExtra("number", mNumber);
                    startActivity(intent);

                } catch(Exception ex) {}
            }
        });

        // Message button
        View msgBtn = findViewById(R.id.messageBtn);
        if(mbShowMsgButton == true)
        {
            msgBtn.setVisibility(View.VISIBLE);
            msgBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // The profile closes before the chat for the same number starts, so going back
                    // from the chat skips this profile.
                    finish();

                    // Call chat activity
                    try
                    {
                        Intent intent = new Intent(ProfileActivity.this, ChatActivity.class);
                        intent.putExtra("number", mNumber);
                        startActivity(intent);

                    } catch(Exception ex) {}
                }
            });
        }
        else msgBtn.setVisibility(View.GONE);

        // Notifications
        if(mID > 0) updateSettings();
        else findViewById(R.id.settingsLL).setVisibility(View.GONE);
    }

    /**
     * Ringing and Vibration use -1 for the default, 0 for disabled and above 0 for enabled. Menu
     * ids 1 to 3 minus 2 give -1, 0 and 1, so choosing "Enabled" (id 3) stores 1. After a choice
     * the method calls itself to refresh both labels and reattach the listeners.
     */
    private void updateSettings()
    {
        // Ringing
        final TextView rtv = findViewById(R.id.ringTV);
        if(mContact.Ringing < 0) rtv.setText(R.string.miDefault);
        else rtv.setText((mContact.Ringing > 0)? R.string.miEnabled : R.string.miDisabled);

        findViewById(R.id.ringRL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                PopupMenu popupMenu = new PopupMenu(new ContextThemeWrapper(ProfileActivity.this, R.style.popupMenuItemStyle), rtv);

                popupMenu.getMenu().add(Menu.NONE, 1, 1, R.string.miDefault);
                popupMenu.getMenu().add(Menu.NONE, 2, 2, R.string.miDisabled);
                popupMenu.getMenu().add(Menu.NONE, 3, 3, R.string.miEnabled);

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        // The field is updated locally before the service call so the relabel in
                        // updateSettings shows the new value without reloading the contact.
                        mContact.Ringing = item.getItemId() - 2;
                        mConnector.SetContactRinging(mContact.ID, mContact.Ringing);
                        updateSettings();
                        return true;
                    }
                });
                popupMenu.show();
            }
        });

        // Vibration
        final TextView vtv = findViewById(R.id.vibrationTV);
        if(mContact.Vibration < 0) vtv.setText(R.string.miDefault);
        else vtv.setText((mContact.Vibration > 0)? R.string.miEnabled : R.string.miDisabled);

        findViewById(R.id.vibrationRL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                PopupMenu popupMenu = new PopupMenu(new ContextThemeWrapper(ProfileActivity.this, R.style.popupMenuItemStyle), vtv);

                popupMenu.getMenu().add(Menu.NONE, 1, 1, R.string.miDefault);
                popupMenu.getMenu().add(Menu.NONE, 2, 2, R.string.miDisabled);
                popupMenu.getMenu().add(Menu.NONE, 3, 3, R.string.miEnabled);

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        // Same id-to-value mapping as ringing: id 2 ("Disabled") stores 0.
                        mContact.Vibration = item.getItemId() - 2;
                        mConnector.SetContactVibration(mContact.ID, mContact.Vibration);
                        updateSettings();
                        return true;
                    }
                });
                popupMenu.show();
            }
        });
    }

    /**
     * Stored contacts get edit, favorite toggle and remove (ids 1 to 3); a bare number gets only
     * add (id 12). The favorite label reflects the current Favorite flag.
     */
    private void showMainMenu(View v)
    {
        // Context menu for contact
        PopupMenu popupMenu = new PopupMenu(new ContextThemeWrapper(this, R.style.popupMenuItemStyle), v);

        if(mID > 0)
        {
            popupMenu.getMenu().add(Menu.NONE, 1, 1, R.string.miContactEdit);
            popupMenu.getMenu().add(Menu.NONE, 2, 2, mContact.Favorite? R.string.miWithdrawFav : R.string.miMarkFav);
            popupMenu.getMenu().add(Menu.NONE, 3, 3, R.string.miRemoveContact);
        }
        else popupMenu.getMenu().add(Menu.NONE, 12, 12, R.string.miAddToContact);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                switch(item.getItemId())
                {
                case 1:     // Edit
                    {
                        Intent intent = new Intent(ProfileActivity.this, ContactActivity.class);
                        intent.putExtra("id", mID);
                        startActivityForResult(intent, RC_CONTACT);
                    }
                    return true;
                case 2:     // Add/remove favorite
                    // The flag is inverted, and Render reloads the contact from the service so the
                    // star and the menu label show the new state.
                    mConnector.SetContactFavorite(mID, mContact.Favorite == false);
                    Render();
                    return true;
                case 3:     // Remove contact
                    {
                        final String name;
                        // An unnamed contact is named in the dialog and toast by the hex form of
                        // its number.
                        if(mContact.Name == null || mContact.Name.length() <= 0)
                            name = CT.getHexFromNumber(mContact.Number);
                        else
                            name = mContact.Name;

                        ConfirmDialog.show(ProfileActivity.this, String.format(getString(R.string.msgDeleteContact), name),
                                getString(R.string.msgDeleteContactCom), new ConfirmDialog.Action() {
                                    @Override
                                    public void OnConfirmed()
                                    {
                                        // The screen closes whether or not the deletion succeeded;
                                        // the confirmation toast appears only when DeleteContact
                                        // returns true.
                                        if(mConnector.DeleteContact(mID) == true)
                                        {
                                            if(mContact != null)
                                            {
                                                Toast.makeText(ProfileActivity.this, String.format(getString(R.string.msgContactDeleted), name), Toast.LENGTH_LONG).show();
                                            }
                                        }
                                        finish();
                                    }
                                });
                    }
                    return true;
                case 12:    // Create or edit contact
                    {
                        Intent intent = new Intent(ProfileActivity.this, ContactActivity.class);
                        // ContactActivity gets the number instead of an id, so it can create a new
                        // contact for it.
                        intent.putExtra("number", mNumber);
                        startActivityForResult(intent, RC_CONTACT);
                    }
                    return true;
                }
                return false;
            }
        });
        popupMenu.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Runs whatever the result code. For a number-only profile the number is looked up again;
        // if it now belongs to a stored row, that ID is adopted. For example, an added contact
        // with ID 7 sets mID to 7, and the next Render shows the stored-contact menu and settings.
        switch (requestCode)
        {
            case RC_CONTACT:
                if(mID <= 0)    // Check if number was added as new contact
                {
                    mContact = mConnector.GetNumberContact(mNumber);
                    if(mContact != null && mContact.ID > 0)
                        mID = mContact.ID;
                }
                Render();
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    //
    // Call helpers

    private void startCall(String number, boolean videoCapable)
    {
        try
        {
            // Starts CallCardActivity with the number and a video flag. CLEAR_TOP with SINGLE_TOP
            // reuses a call screen already in the task, delivering the intent to it and closing
            // activities above it, instead of stacking a second one.
            Log.i(TAG, "Starting " + (videoCapable? "video" : "voice") + " call");
            Intent callIntent = new Intent(ProfileActivity.this, CallCardActivity.class);
            callIntent.putExtra("number", number);
            callIntent.putExtra("video", videoCapable);

            callIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            startActivity(callIntent);

        }
        catch(Exception ex)
        {
            // A failed start is logged and reported with the no-voice message rather than crashing
            // the profile.
            Log.e(TAG, "Failed to start call activity", ex);
            Toast.makeText(ProfileActivity.this, getString(R.string.msgNoVoice), Toast.LENGTH_LONG).show();
        }
    }
}
