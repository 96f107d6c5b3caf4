package com.taltaren.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import com.taltaren.R;
import com.taltaren.connector.Contact;
import com.taltaren.connector.ProviderConnector;
import com.taltaren.utils.Base64Coder;
import com.taltaren.utils.CT;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

public class PubKeyActivity extends AppCompatActivity implements ProviderConnector.ConnectivityListener {
    private static final String TAG = "PubKeyActivity";

    /**
     * A null value means the screen shows the user's own key. isMyKey and every connector call
     * pass this value.
     */
    private String mNumber = null;

    private ProviderConnector mConnector;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mConnector = new ProviderConnector(this, this);
        // The listener is not guaranteed to run on the UI thread, so Render is posted there.
        mConnector.setOnPublicInfoChangeListener((number)->{
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Render();
                }
            });
        });

        // The launch intent goes through the same validation as later intents. Render returns at
        // once here while the service is unbound, and onServiceConnected draws the real content
        // later.
        onNewIntent(getIntent());

        // A placeholder layout is set until Render replaces it with a key layout.
        setContentView(R.layout.activity_main_init);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if(intent == null)
            return;

        mNumber = intent.getStringExtra("number");
        if(mNumber != null) {
            // A number that is present but invalid closes the activity. An absent number shows the
            // user's own key.
            if (!CT.isValidNumber(mNumber)) {
                Log.e(TAG, "Invalid number: " + mNumber);
                finish();
                return;
            }
        }

        Render();
    }

    private boolean isMyKey() {
        return mNumber == null;
    }

    /**
     * Returns without touching the views until the connector is bound. Each call sets a fresh
     * layout, so every listener is attached again.
     */
    protected void Render() {
        if(!mConnector.isBinded())
            return;

        setContentView(isMyKey() ? R.layout.activity_mypubkey : R.layout.activity_pubkey);

        String sAddress = null;
        // This is null when no key exists. For the user's own key, it decides the menu wording and
        // whether the hash row is hidden.
        byte[] bPubKeyHash = mConnector.GetKeyFingerPrint(mNumber);

        String dialName = null;
        byte[] pubInfo = null;


        TextView nameTV = (TextView) findViewById(R.id.nameTV);
        int sPort = 0;
        TextView hashTV = (TextView) findViewById(R.id.hashTV);
        if(!isMyKey()){
            dialName = mNumber;
            Contact contact = mConnector.GetNumberContact(mNumber);
            if(contact != null){
                nameTV.setText(contact.Name);
                hashTV.setText(CT.getHexFromNumber(mNumber));
            }else{
                hashTV.setVisibility(View.GONE);
                nameTV.setText(CT.getHexFromNumber(mNumber));
            }

            byte[] srvId = mConnector.GetServerID(mNumber);
            if(srvId != null){
                try {
                    // The server id holds a 4-byte length, that many address bytes, then a 4-byte
                    // port. Example: length 11 means the address is bytes 4 to 14 and the port
                    // starts at byte 15. On a parse error the port stays 0.
                    int s1 = CT.getInt32(srvId, 0);
                    sAddress = new String(srvId, 4, s1);
                    sPort = CT.getInt32(srvId, 4 + s1);
                }catch (Exception e){
                    Log.e(TAG, "parse server id", e);
                }
            }

            Button doBtn = (Button) findViewById(R.id.doBtn);
            TextView keyHatTV = (TextView)findViewById(R.id.keyDescrTV);

            // With no contact or a KeyState below 2, the panel and the button are hidden. State 3
            // hides only the button. Any other state offers confirmation.
            if(contact == null || contact.KeyState < 2){
                keyHatTV.setText(R.string.msgKeyMissing);
                findViewById(R.id.optPanelLL).setVisibility(View.GONE);
                doBtn.setVisibility(View.GONE);
            }else if(contact.KeyState == 3){
                doBtn.setVisibility(View.GONE);
            }else{
                doBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ConfirmDialog.show(PubKeyActivity.this,
                                getString(R.string.msgConfirmKeyTitle),
                                getString(R.string.msgConfirmDescr),
                                new ConfirmDialog.Action() {
                            @Override
                            public void OnConfirmed() {
                                mConnector.ConfirmKey(mNumber);
                                // Renders again so that the changed key state picks its branch
                                // above.
                                Render();
                            }
                        });
                    }
                });
                doBtn.setText(R.string.msgConfKey);
                keyHatTV.setText(R.string.msgConfirmDescr);
            }

            // Final copies let the menu listener capture the parsed server values.
            final String _sAddress = sAddress;
            final int _sPort = sPort;
            findViewById(R.id.moreIV).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopupMenu popup = new PopupMenu(new ContextThemeWrapper(PubKeyActivity.this, R.style.popupMenuItemStyle), view);
                    popup.getMenu().add(Menu.NONE,1, 1, R.string.msgReqPubInfo);
                    popup.getMenu().add(Menu.NONE,2, 2, R.string.msgChngSrvAddr);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            // Item 1 returns true. Item 2 opens the dialog, breaks and falls
                            // through to false.
                            switch(menuItem.getItemId()){
                                case 1:{
                                    mConnector.ForcePubInfoExchange(mNumber);
                                    Toast.makeText(PubKeyActivity.this, getString(R.string.msgPubInfoReqSent),
                                            Toast.LENGTH_LONG).show();
                                    return true;
                                }
                                case 2:{
                                    ShowServerDialog(_sAddress, _sPort); break;
                                }
                            }
                            return false;
                        }
                    });
                    popup.show();
                }
            });
        }else{
            // For the user's own key, the number shown and encoded is the connector's UUID.
            dialName = mConnector.GetMyUUID();
            pubInfo = mConnector.GetMyPublicInfoSigned(false);
            if(pubInfo != null){
                try{
                    // Skips the first int plus 12 bytes, then skips three length-prefixed fields,
                    // each taking its length plus 4 bytes. Then it reads the address length, the
                    // address and the port. Example: a first int of 32 gives offset 44, and a
                    // field_size of 10 moves it to 58.
                    int offset = CT.getInt32(pubInfo,0) + 12;
                    int field_size = CT.getInt32(pubInfo, offset);
                    offset += field_size + 4;
                    int ext_size = CT.getInt32(pubInfo, offset);
                    offset += ext_size + 4;
                    int neighbors_sz = CT.getInt32(pubInfo, offset);
                    offset += neighbors_sz+4;
                    int sz = CT.getInt32(pubInfo, offset);
                    offset += 4;
                    sAddress = new String(pubInfo, offset, sz);
                    offset += sz;
                    sPort = CT.getInt32(pubInfo, offset);
                }catch (Exception e){
                    Log.e(TAG, "publinfo", e);
                }
            }

            hashTV.setText(CT.getHexFromNumber(dialName));

            // With no key, item 1 generates a pair at once. An existing key needs confirmation
            // before it is replaced.
            final boolean bNoKey = bPubKeyHash == null;
            findViewById(R.id.moreIV).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopupMenu popup = new PopupMenu(new ContextThemeWrapper(PubKeyActivity.this, R.style.popupMenuItemStyle), view);
                    popup.getMenu().add(Menu.NONE,1, 1, bNoKey ?  R.string.msgGenKeyPair : R.string.msgGenNewKeyPair);
                    popup.getMenu().add(Menu.NONE,2, 2, R.string.msgChngSrvAddr);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            switch(menuItem.getItemId()){
                                case 1:{
                                    if(!bNoKey){
                                        ConfirmDialog.show(PubKeyActivity.this,
                                                getString(R.string.msgGenerateKeyTitle),
                                                getString(R.string.msgGenerateKeyDescr),
                                                new ConfirmDialog.Action() {
                                                    @Override
                                                    public void OnConfirmed() {
                                                        new KeyPairGenerator().execute();
                                                    }
                                                });
                                    }else{
                                        new KeyPairGenerator().execute();
                                    }
                                    return true;
                                }
                                case 2:{
                                    try {
                                        Intent intent = new Intent();
                                        // Opens server settings through an action intent. A
                                        // failure to start, such as when no activity handles the
                                        // action, is only logged.
                                        intent.setAction("com.taltaren.provider.SETTINGS_SERVER");
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                                        startActivity(intent);
                                    }catch (Exception e){
                                        Log.e(TAG, "Failed to start server settings", e);
                                    }
                                    break;
                                }
                            }
                            return false;
                        }
                    });
                    popup.show();
                }
            });
        }

        // Hidden in both branches, whatever the key state branch did.
        findViewById(R.id.optPanelLL).setVisibility(View.GONE);
        TextView serverTV = (TextView) findViewById(R.id.serverTV);
            if(serverTV != null){
                if(sAddress == null || sAddress.length() == 0) {
                    serverTV.setText("--");
                }else{
                    String srv = sAddress;
                    // The port is left out when it is 0 (unset) or 443. Example: port 8443 gives
                    // "host:8443".
                    if(sPort != 0 && sPort != 443){
                        srv += ":";
                        srv += String.valueOf(sPort);
                    }
                    serverTV.setText(srv);
                }
            }

        final String clipNumber = dialName;
        TextView numberTV = (TextView) findViewById(R.id.fullNumberTV);
        numberTV.setText(CT.numberToSections(dialName));
        numberTV.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the raw dial name, not the sectioned text that is shown.
                ClipData clip = ClipData.newPlainText("taltaren number", clipNumber);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(PubKeyActivity.this, R.string.msgNumToClip, Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        findViewById(R.id.closeIV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Signed public info longer than 8 bytes is appended in Base64. Failing that, a known
        // server is appended as query parameters, and the port is added under the same 0/443 rule.
        String qrText = "taltaren://" + dialName;
        if(pubInfo != null && pubInfo.length > 8){
            qrText += "?";
            qrText += new String(Base64Coder.encode(pubInfo));
        }else if(sAddress != null && sAddress.length() > 0){
            qrText += "?srv_address=" + sAddress;

            if(sPort != 0 && sPort != 443){
                qrText += "&srv_port=" +String.valueOf(sPort);
            }
        }

        ImageView qrimg = (ImageView) findViewById(R.id.qrIV);
        try
        {
            MultiFormatWriter qrCodeWriter = new MultiFormatWriter();
            int wd = 0;
            try{
                Point size = new Point();
                // A failed size lookup leaves 0, which the clamp raises to 200. Wider screens are
                // capped at 1000 pixels.
                getWindowManager().getDefaultDisplay().getSize(size);
                wd = size.x;
            }catch (Exception e){}
            if(wd < 200)
                wd = 200;
            if(wd > 1000)
                wd = 1000;
            BitMatrix byteMatrix = qrCodeWriter.encode(qrText, BarcodeFormat.QR_CODE, wd, wd);
            int width = byteMatrix.getWidth();
            int height = byteMatrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++)
            {
                int offset = y * width;
                for (int x = 0; x < width; x++)
                {
                    // Set modules become opaque black and all others opaque white.
                    pixels[offset + x] = byteMatrix.get(x, y) ? 0xff000000 : 0xffffffff;
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            qrimg.setImageBitmap(bitmap);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        TextView tvKeyHex = (TextView) findViewById(R.id.pubKeyHash);
        // A missing fingerprint hides the view instead of showing an empty value.
        if(bPubKeyHash != null)
            tvKeyHex.setText(CT.bytesToHexHuman(bPubKeyHash, 8));
        else
            tvKeyHex.setVisibility(View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Connect and Disconnect are paired with onStart and onStop, so a restart binds again and
        // triggers onServiceConnected.
        if(!mConnector.Connect())
            Log.e(TAG, "no provider");
    }

    @Override
    protected void onStop() {
        super.onStop();

        mConnector.Disconnect();
    }

    /**
     * The constructor runs on the calling UI thread, so the wait dialog is up before execute.
     * onPostExecute closes it and renders again whatever the returned result is.
     */
    private class KeyPairGenerator extends AsyncTask<Void, Void, Boolean> {
        public KeyPairGenerator(){
            showWaitDialog(getString(R.string.msgGeneratingKey));
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return mConnector.GenerateKeyPair();
        }

        @Override
        protected void onPostExecute(Boolean v) {
            closeWaitDialog();
            Render();
        }
    }

    @Override
    public void onServiceConnected() {
        // This is the first point where Render passes its binding check.
        Render();
    }

    @Override
    public void onServiceDisconnected() {

    }
    /**
     * The current address and port are shown as hints, not text, so the fields start empty.
     */
    private void ShowServerDialog(String sAddr, int nPort){
        final Dialog srvDlg = new Dialog(this);

        srvDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        srvDlg.setContentView(R.layout.dialog_chng_server);

        srvDlg.setCancelable(true);


        EditText etAddress = (EditText)srvDlg.findViewById(R.id.addressET);
        if(sAddr != null)
            etAddress.setHint(sAddr);

        EditText etPort = (EditText)srvDlg.findViewById(R.id.portET);
        if(nPort > 0)
            etPort.setHint(String.valueOf(nPort));

        srvDlg.findViewById(R.id.buttonOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String sNewAddr = etAddress.getText().toString();
                int nNewPort = 0;
                if(sNewAddr.length() > 0){
                    try{
                        // The port is parsed only when an address was typed. Text that does not
                        // parse leaves 0.
                        nNewPort = Integer.parseInt(etPort.getText().toString());
                    }catch (Exception e){}
                }

                // The connector is called only when an address was typed and it or the port differs
                // from the shown values; empty fields keep the current server.
                if(sNewAddr.length() > 0 && (!sNewAddr.equals(sAddr) ||  nNewPort != nPort)){
                    mConnector.SetSrvAddressPort(mNumber, sNewAddr, nNewPort);
                }

                srvDlg.dismiss();
            }
        });

        srvDlg.findViewById(R.id.buttonCancel).setOnClickListener((view)->{
            srvDlg.dismiss();
        });

        srvDlg.show();

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(srvDlg.getWindow().getAttributes());
        // Set after show, sizing the dialog to 90% of the display width.
        params.width = (int) (metrics.widthPixels * 0.9f);
        srvDlg.getWindow().setAttributes(params);
    }

    private ProgressDialog waitDialog;
    protected void showWaitDialog(String msg){
        // Any earlier dialog is closed first, so only one wait dialog is tracked.
        closeWaitDialog();
        waitDialog = new ProgressDialog(this);
        waitDialog.setMessage(msg);
        waitDialog.setCancelable(false);
        waitDialog.show();
    }

    /**
     * The reference is always cleared, even when the dialog was already dismissed.
     */
    protected synchronized void closeWaitDialog(){
        if(waitDialog != null){
            if(waitDialog.isShowing()){
                waitDialog.dismiss();
            }
        }
        waitDialog = null;
    }
}
