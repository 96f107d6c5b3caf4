package com.taltaren.messenger;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.taltaren.R;
import com.taltaren.SingleApplication;
import com.taltaren.connector.Chain;
import com.taltaren.connector.ProviderConnector;
import com.taltaren.utils.CT;

import java.util.ArrayList;

/**
 * Lock screen that SingleApplication puts over the app while a PIN is due. The lock PIN
 * ("pin_open") opens the app; the panic PIN ("pin_panic") clears the messages of every chat first.
 * Anything else is refused, and Back does not get past the screen.
 */
public class PinActivity extends AppCompatActivity implements ProviderConnector.ConnectivityListener
{
    private static final String TAG = "PinActivity";

    private ProviderConnector mConnector;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if( CT.getCurrentTheme(this) > 0 )
            setTheme(R.style.AppThemeDark);

        // Needed only by the panic PIN.
        mConnector = new ProviderConnector(this, this);
        mConnector.Connect();

        setContentView(R.layout.activity_pin);

        final Button openBtn = (Button) findViewById(R.id.openBtn);
        final EditText pinET = (EditText) findViewById(R.id.etPIN);
        openBtn.setEnabled(false);

        pinET.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
                openBtn.setEnabled( s.length() > 0 );
            }

            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });

        openBtn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Stored as SecuredActivity stores it: the SHA-256 hex of the PIN.
                String sHash = CT.getStringSHA256(pinET.getText().toString());
                SharedPreferences sp = getSharedPreferences("pin_prefs", MODE_PRIVATE);
                if( sHash.equals(sp.getString("pin_panic", null)) )
                    ClearChains();
                else if( !sHash.equals(sp.getString("pin_open", null)) )
                {
                    Toast.makeText(PinActivity.this, R.string.msgWrongPin, Toast.LENGTH_LONG).show();
                    pinET.setText("");
                    return;
                }
                SingleApplication.ResetLockState();
                finish();
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // A second lock screen left under the one the PIN was entered in has nothing to guard.
        if( !SingleApplication.mbPinChkRequired )
            finish();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        mConnector.Disconnect();
    }

    private void ClearChains()
    {
        ArrayList<Chain> chains = mConnector.getChains(false, null);
        if( chains == null )
            return;
        for( Chain chain : chains )
            mConnector.ClearChain(chain.ID, 0);
    }

    @Override
    public void onServiceConnected()
    {
    }

    @Override
    public void onServiceDisconnected()
    {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent)
    {
        // Back leaves the app as it is, still locked, instead of uncovering the activity below.
        if( keyCode == KeyEvent.KEYCODE_BACK )
        {
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }
}
