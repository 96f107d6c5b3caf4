/*
 * Lets the user pick a contact from a searchable list and returns its ID as "contact_id" with
 * RESULT_OK. After the connector binds, Render builds the layout, and each edit of the search
 * field reloads the list through UpdateViews; the adapter reads mContactsList directly. When a
 * search finds nothing but the text is a valid number, one entry for that number is offered, with
 * ID 0 when no contact owns it.
 */
package com.taltaren.messaging;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.taltaren.R;
import com.taltaren.connector.Contact;
import com.taltaren.connector.ProviderConnector;
import com.taltaren.utils.CT;

import java.util.ArrayList;

public class SelectContactActivity extends AppCompatActivity implements ProviderConnector.ConnectivityListener
{
    private static final String     TAG = "MainActivity";
    private static final int        AR_SCAN_QR = 3;
    private static boolean          mbDEBUG = false;

    private ArrayList<Contact>      mContactsList = null;
    private ProviderConnector       mConnector;
    /**
     * Holds the last search text; Render writes it back into the field when it rebuilds the
     * layout.
     */
    private String                  mSearch = null;
    private EditText                mSearchET;

    private boolean     mbDarkTheme = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Setup current theme
        mbDarkTheme = (CT.getCurrentTheme(this) > 0);
        if(mbDarkTheme)
            setTheme(R.style.AppThemeDark);

        // Connector
        mConnector = new ProviderConnector(this, this);

        mSearch = null;

        // Render
        setContentView(R.layout.activity_main_init);

        // Binding for service
        if(mConnector.Connect() == false)
            Log.e(TAG, "Failed to bind messaging service");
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
        Render();
    }

    @Override
    public void onServiceDisconnected() {}

    private void Render()
    {
        // Render needs the bound service for the list query, so it does nothing before binding.
        if(mConnector.isBinded() == false)
            return;

        // Setup contentView
        setContentView(R.layout.activity_select_contact);

        // Setup buttons
        findViewById(R.id.backIV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        final View clearBtn = findViewById(R.id.clearBtn);
        clearBtn.setVisibility(View.GONE);

        // EditText field
        mSearchET = findViewById(R.id.searchET);
        // The saved text is restored before the watcher is attached, so restoring it does not
        // trigger a reload; UpdateViews is called once at the end instead.
        mSearchET.setText(mSearch);
        mSearchET.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable)
            {
                boolean textExists = (editable.length() > 0);
                mSearch = editable.toString();

                clearBtn.setVisibility(textExists? View.VISIBLE : View.GONE);
                UpdateViews();
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}
        });
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Clearing the field fires afterTextChanged, which hides this button and reloads
                // the unfiltered list.
                mSearchET.setText("");
            }
        });

        // Contacts list
        ListView lv = findViewById(R.id.contactsLV);
        lv.setDividerHeight(0);
        lv.setAdapter(mContactsAdapter);

        // Update contactsList & render
        UpdateViews();
    }

    private void UpdateViews()
    {
        // Reload the contact list for the current search and update views
        String temp = (mSearchET != null)? mSearchET.getText().toString() : null;
        // The list is reloaded from the service on every change rather than filtered locally; a
        // null field passes a null search.
        mContactsList = mConnector.getContactList(temp);

        // Only a non-null empty result adds a fallback entry; a null list leaves the adapter with
        // zero rows.
        if(mContactsList != null && mContactsList.size() <= 0)
        {
            if(CT.isValidNumber(temp) == true)
            {
                Contact contact = mConnector.GetNumberContact(temp);
                if(contact == null)
                    contact = new Contact(0, "", temp);

                mContactsList.add(contact);
            }
        }
        mContactsAdapter.notifyDataSetChanged();
    }

    private BaseAdapter mContactsAdapter = new BaseAdapter() {

        @Override
        public int getCount()
        {
            return (mContactsList == null)? 0 : mContactsList.size();
        }

        @Override
        public Object getItem(int i)
        {
            // Rows never use getItem; getView reads mContactsList by position.
            return null;
        }

        @Override
        public long getItemId(int i)
        {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            LayoutInflater inflater = (LayoutInflater)(getSystemService(Context.LAYOUT_INFLATER_SERVICE));

            // Recycled rows are reused, so every field below is set on each call to overwrite old
            // row data.
            if(view == null)
                view = inflater.inflate(R.layout.list_item_contact, null);

            // The bounds check keeps a stale position from failing while the list is being
            // replaced.
            if(mContactsList != null && i < mContactsList.size())
            {
                // The shared contact row layout has extras that this picker hides.
                view.findViewById(R.id.allContTV).setVisibility(View.GONE);
                view.findViewById(R.id.favLL).setVisibility(View.GONE);
                view.findViewById(R.id.voiceCallIV).setVisibility(View.GONE);

                final Contact c = mContactsList.get(i);

                TextView tv = view.findViewById(R.id.nameTV);
                if(c.Name == null || c.Name.length() <= 0)
                    tv.setText(CT.getHexFromNumber(c.Number));
                else
                    tv.setText(c.Name);

                ImageView iv = view.findViewById(R.id.avatarIV);
                Bitmap image = c.getRoundedAvatar(false);
                if(image != null)
                    iv.setImageBitmap(image);
                else
                    iv.setImageResource(mbDarkTheme? R.drawable.avatar_big_on_dark : R.drawable.avatar_big);

                iv = view.findViewById(R.id.stateIV);
                // Only key states 0 to 3 show an icon: 3 shows a lock, 0 to 2 an open lock, and -1
                // or 4 hide it.
                if(c.KeyState < 0 || c.KeyState >= 4)
                    iv.setVisibility(View.INVISIBLE);
                else
                {
                    iv.setVisibility(View.VISIBLE);
                    // 3 = key confirmed
                    if(c.KeyState == 3)
                        iv.setImageResource(R.drawable.ic_locked);
                    else
                        iv.setImageResource(R.drawable.ic_unlocked_on_light);
                }

                // Add click handler
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        Intent intent = new Intent();
                        // The returned ID is 0 for the placeholder entry of an unknown number.
                        intent.putExtra("contact_id", c.ID);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                });
            }
            return view;
        }
    };
}
