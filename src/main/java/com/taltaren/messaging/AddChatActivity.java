/*
 * Lets the user pick a peer to start a chat with, once the provider service behind
 * ProviderConnector is connected. The screen has a searchable contact list, a QR scanner entry and
 * a new-group entry. Search text filters the list through the connector; if nothing matches but
 * the text is a valid number, one row for that number is added. Tapping a row checks whether a
 * server is known for that number and, if the stored ID is empty, asks for an address and port
 * first. A peer chain is then created and its id is returned to the caller as "chain_id", while a
 * result from GroupActivity is passed straight back.
 */
package com.taltaren.messaging;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.taltaren.R;
import com.taltaren.connector.Contact;
import com.taltaren.connector.ProviderConnector;
import com.taltaren.ui.ScanQrActivity;
import com.taltaren.utils.Base64Coder;
import com.taltaren.utils.CT;

import java.util.ArrayList;

public class AddChatActivity extends AppCompatActivity implements ProviderConnector.ConnectivityListener {
    private static final String TAG = "MainActivity";
    /**
     * Request codes that onActivityResult uses to tell the scanner result from the group-creation
     * result.
     */
    private static final int AR_SCAN_QR = 3;
    private static final int AR_NEW_GROUP = 30;
    private static boolean mbDEBUG = false;

    /**
     * Created in onCreate with this activity as both context and listener; all contact, server and
     * chain data goes through it.
     */
    private ProviderConnector mConnector;
    /**
     * Current filtered list, rebuilt by UpdateViews and read by mContactsAdapter; null until the
     * first UpdateViews, which the adapter treats as empty.
     */
    private ArrayList<Contact> mContactsList = null;
    private EditText mSearchET;
    /**
     * Last search text, kept so that Render can restore it when it rebuilds the layout on a later
     * service connection.
     */
    private String mSearch = null;
    private boolean mbDarkTheme = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mConnector = new ProviderConnector(this, this);


        // The theme is chosen before any setContentView so both layouts inflate with it.
        mbDarkTheme = CT.getCurrentTheme(this) > 0;
        if (mbDarkTheme) {
            setTheme(R.style.AppThemeDark);
        }
        mSearch = null;
        // Placeholder layout shown until the service connects and Render replaces it.
        setContentView(R.layout.activity_main_init);
        // The outcome arrives later through onServiceConnected, not from this call.
        mConnector.Connect();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the Connect call in onCreate.
        mConnector.Disconnect();
    }

    @Override
    public void onServiceConnected() {
        // Runs on each connection callback, so the layout and all listeners are rebuilt every
        // time.
        Render();
    }

    @Override
    public void onServiceDisconnected() {
    }

    private void Render() {

        // Without a bound service no contact data can be read, so the placeholder layout stays.
        if (!mConnector.isBinded())
            return;

        setContentView(R.layout.activity_add_chat);

        (findViewById(R.id.backIV)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        View ctrlLL = findViewById(R.id.ctrlLL);
        View clearBtn = findViewById(R.id.clearBtn);
        // Initial state for an empty search: clear button hidden, QR button shown;
        // afterTextChanged flips both.
        clearBtn.setVisibility(View.GONE);

        View qrBtn = findViewById(R.id.scanQrIV);
        qrBtn.setVisibility(View.VISIBLE);

        mSearchET = findViewById(R.id.searchET);
        // The watcher is attached only after this, so restoring the text does not itself run
        // UpdateViews; the call at the end of Render does.
        mSearchET.setText(mSearch);
        mSearchET.addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any non-empty text shows the clear button and hides the QR button and control
                // row; typing "a" hides them, and deleting it brings them back.
                boolean bSearch = (editable.length() > 0);
                mSearch = editable.toString();
                clearBtn.setVisibility(bSearch ? View.VISIBLE : View.GONE);
                qrBtn.setVisibility(bSearch ? View.GONE : View.VISIBLE);
                ctrlLL.setVisibility(bSearch ? View.GONE : View.VISIBLE);
                UpdateViews();
            }
        });

        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting empty text fires afterTextChanged, which restores the buttons and
                // reloads the unfiltered list.
                mSearchET.setText("");
            }
        });

        qrBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent it = new Intent(AddChatActivity.this, ScanQrActivity.class);
                // Handled under AR_SCAN_QR in onActivityResult.
                startActivityForResult(it, AR_SCAN_QR);
            }
        });

        findViewById(R.id.newGroupLL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent it = new Intent(AddChatActivity.this, GroupActivity.class);
                    // Handled under AR_NEW_GROUP in onActivityResult.
                    startActivityForResult(it, AR_NEW_GROUP);
                } catch (Exception ex) {
                }
            }
        });

        ListView contactsListView = findViewById(R.id.contactsLV);
        contactsListView.setDividerHeight(0);
        contactsListView.setAdapter(mContactsAdapter);

        UpdateViews();
    }

    /**
     * Adapter over mContactsList: each row shows a name or hex number, an avatar and a key-state
     * icon, and a tap starts a chat with that contact.
     */
    private BaseAdapter mContactsAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            if (mContactsList == null) {
                return 0;
            }
            return mContactsList.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            {
                LayoutInflater inflater = (LayoutInflater)
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Reuses the recycled row when one is given and inflates only otherwise.
                if (view == null) {
                    view = inflater.inflate(R.layout.list_item_contact, null);
                }
            }

            // A position outside the list returns the row unfilled.
            if (mContactsList == null || i >= mContactsList.size()) {
                return view;
            }

            // Hides row parts that this picker does not use.
            view.findViewById(R.id.allContTV).setVisibility(View.GONE);
            view.findViewById(R.id.favLL).setVisibility(View.GONE);
            view.findViewById(R.id.voiceCallIV).setVisibility(View.GONE);

            final Contact c = mContactsList.get(i);
            TextView nameTV = view.findViewById(R.id.nameTV);
            if (c.Name != null && c.Name.length() > 0) {
                nameTV.setText(c.Name);
            } else {
                // With no name, the number is shown through CT.getHexFromNumber.
                nameTV.setText(CT.getHexFromNumber(c.Number));
            }

            ImageView avatarView = view.findViewById(R.id.avatarIV);
            Bitmap bmp = c.getRoundedAvatar(false);
            if (bmp  != null) {
                avatarView.setImageBitmap(bmp);
            } else {
                // Default avatar chosen to match the current theme.
                avatarView.setImageResource(mbDarkTheme ? R.drawable.avatar_big_on_dark : R.drawable.avatar_big);
            }

            ImageView iv = view.findViewById(R.id.stateIV);
            // KeyState 0 to 3 shows an icon, locked only for 3; other values such as -1 or 4 make
            // it INVISIBLE, so it still keeps its space.
            if (c.KeyState >= 0 && c.KeyState < 4) {
                iv.setVisibility(View.VISIBLE);
                if (c.KeyState == 3) {
                    iv.setImageResource(R.drawable.ic_locked);
                } else {
                    iv.setImageResource(R.drawable.ic_unlocked_on_light);
                }
            } else {
                iv.setVisibility(View.INVISIBLE);
            }


            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An empty server ID means no server is known yet for this number: ask for one
                    byte[] bdata= mConnector.GetServerID(c.Number);
                    // A null ID only logs and leaves the screen open; a non-empty ID creates the
                    // chain at once.
                    if (bdata == null) {
                        Log.e(TAG, "Failed to get server address");
                    }
                    else if (bdata.length == 0) {
                        ShowServerDialog(c.Number);
                    } else {
                        CreateAndFinish(c.Number);
                    }
                }
            });

            return view;
        }
    };

    private void UpdateViews() {
        String sFilter = (mSearchET != null) ? mSearchET.getText().toString() : null;
        mContactsList = mConnector.getContactList(sFilter);

        // Only when the connector returned a non-null empty list and the text passes
        // CT.isValidNumber; the row then comes from GetNumberContact or, failing that, a new
        // Contact with id 0 and an empty name. That row shows the hex number, so a full number
        // typed in is still tappable.
        if (mContactsList != null && mContactsList.size() <= 0 && CT.isValidNumber(sFilter)) {
            Contact c = mConnector.GetNumberContact(sFilter);
            if (c == null) {
                c = new Contact(0,"", sFilter);
            }
            mContactsList.add(c);
        }


        // Makes the list reread getCount and redraw from the new mContactsList.
        mContactsAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == AR_SCAN_QR) {
            // A cancelled scan leaves the screen unchanged.
            if (resultCode != RESULT_OK) return;

            String sData = data.getStringExtra("data");
            String sQrPrefix = "taltaren://";
            if (sData == null || !sData.startsWith(sQrPrefix)) {
                //Сообщение, не правильный QR код
                Toast.makeText(this, "Not taltaren QR code read", Toast.LENGTH_LONG).show();
                return;
            }
            // Format: taltaren://<number>[?<query>]
            String sDataWithoutPrefix = sData.substring(sQrPrefix.length());
            int nQuestPos = sDataWithoutPrefix.indexOf('?');
            String sNumber = (nQuestPos >= 0) ? sDataWithoutPrefix.substring(0, nQuestPos) : sDataWithoutPrefix;
            // The number must be exactly 44 characters, or the scan is rejected with a toast.
            if (sNumber.length() != 44) {
                Toast.makeText(this, "Invalid number in taltaren QR code", Toast.LENGTH_LONG).show();
                return;
            }

            // The query is first parsed as a server address and port; only if that fails is it
            // Base64-decoded and stored as public info, and a null decode result is ignored
            // without a message.
            if (nQuestPos >= 0) {
                String sQuery = sDataWithoutPrefix.substring(nQuestPos + 1);
                CT.SrvAddressPort srvInfo = new CT.SrvAddressPort();
                if (CT.ParseAddressPortFromQuery(sQuery, srvInfo)) {
                    mConnector.SetSrvAddressPort(sNumber, srvInfo.sAddress, srvInfo.nPort);
                } else {
                    byte[] byCat = Base64Coder.decode(sQuery);
                    if (byCat != null) {
                        if (!mConnector.SetPublicInfo(sNumber, byCat, false)) {
                            Toast.makeText(this, "Failed to set public info. Using this number may be dangerous.", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            // Filling the search field fires afterTextChanged and then UpdateViews, so a row for
            // the scanned number appears, from the valid-number fallback if it is not a contact.
            mSearchET.setText(sNumber);
        }

        // Any result from the group screen also closes this one, and only RESULT_OK forwards its
        // data.
        if (requestCode == AR_NEW_GROUP) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK, data);
            }
            finish();
        }
    }

    private void CreateAndFinish(String sNumber) {
        int nChainId = mConnector.CreatePeerChain(sNumber);
        // A non-positive id means no chain was made; the activity stays open with no message.
        if (nChainId <= 0) return;

        Intent wndData = new Intent();
        wndData.putExtra("chain_id", nChainId);
        setResult(RESULT_OK, wndData);
        finish();
    }


    /**
     * Asks for a server for a number whose stored server ID is empty, then creates the chain for
     * it.
     */
    private void ShowServerDialog(final String sNumber) {

        final Dialog srvDlg = new Dialog(this);
        srvDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        srvDlg.setContentView(R.layout.dialog_chng_server);
        srvDlg.setCancelable(true);

        ((TextView)srvDlg.findViewById(R.id.tvSrvComment))
                .setText(R.string.tvSetSrvSettingsCom);

        // The main server settings act as the field hints and as fallbacks for blank or invalid
        // input.
        final String sMainAddr = mConnector.GetSrvAddress(false);
        final int nMainPort = mConnector.GetSrvPort(false);

        final EditText etAddr = (EditText)srvDlg.findViewById(R.id.addressET);
        etAddr.setHint(sMainAddr);
        final EditText etPort = (EditText)srvDlg.findViewById(R.id.portET);
        if (nMainPort > 0) {
            etPort.setHint(String.valueOf(nMainPort));
        }

        srvDlg.findViewById(R.id.buttonOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String sAddr = etAddr.getText().toString();
                int nPort = 0;
                // The port is read only when an address was typed. A blank address gives the main
                // address and port whatever the port field says, and "host" with port "abc" parses
                // to 0 and falls back to the main port.
                if (sAddr.length() > 0) {
                    try {
                        nPort = Integer.parseInt(etPort.getText().toString());
                    } catch (Exception ex) {
                    }
                }

                if (sAddr.length() == 0) {
                    sAddr = sMainAddr;
                }

                if (nPort <= 0) {
                    nPort = nMainPort;
                }

                // The server is stored for this number before the chain is created, so
                // CreatePeerChain sees it.
                mConnector.SetSrvAddressPort(sNumber, sAddr, nPort);
                srvDlg.dismiss();
                CreateAndFinish(sNumber);
            }
        });

        srvDlg.findViewById(R.id.buttonCancel).setOnClickListener(v -> {
               // Cancelling only closes the dialog; no chain is created.
               srvDlg.dismiss();
        });
        srvDlg.show();

        // After the dialog is shown, its width is set to 90% of the screen width, so a
        // 1080-pixel-wide screen gives 972 pixels.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(srvDlg.getWindow().getAttributes());
        params.width = (int)(((float)metrics.widthPixels) * 0.9f);
        srvDlg.getWindow().setAttributes(params);
   }
}
