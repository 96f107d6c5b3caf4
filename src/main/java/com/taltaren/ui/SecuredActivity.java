/*
 * Guards a settings screen behind a password and then shows one of four screens chosen by the
 * "mode" extra: the seed phrase, the migration toggle with a QR code of the device's IPv4
 * addresses, or the block or panic PIN setup. Control runs from onCreate, which picks the mode, to
 * onStart, which connects the ProviderConnector, to onServiceConnected, which checks the status
 * and calls Render. Render runs again whenever mbAuthorized or mMode changes, and it replaces the
 * whole content view each time. The help modes are reached only from the seed and migration
 * screens, and handleBack returns from them. Pausing finishes the activity in every mode but
 * Migration, so each new instance starts unauthorized.
 */
package com.taltaren.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.taltaren.R;
import com.taltaren.SingleApplication;
import com.taltaren.connector.ProviderConnector;
import com.taltaren.utils.CT;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class SecuredActivity extends AppCompatActivity implements ProviderConnector.ConnectivityListener
{
    private static final int RES_PERMISSIONS_REQUEST = 132;
    private static String TAG = "SecuredActivity";
    /**
     * These are the screens Render can show; SeedHelp and MigrationHelp are entered only from Seed
     * and Migration, never from the intent extra.
     */
    enum Mode
    {
        Block, Panic, Seed, SeedHelp, Migration, MigrationHelp,
    }

    /**
     * Set only by the password check in Render's password form; while it is false, Render shows
     * that form whatever the mode.
     */
    private boolean mbAuthorized = false;
    private Mode mMode = Mode.Block;
    /**
     * Created in onCreate, connected in onStart and disconnected in onStop; its connect callback
     * drives the first Render.
     */
    private ProviderConnector mConnector;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mConnector = new ProviderConnector(this, this);

        // A missing intent or "mode" extra closes the activity; the accepted values are seed,
        // block, panic and migration, and any other value is logged and also closes it.
        String sMode = null;
        Intent i = getIntent();
        if( i != null )
            sMode = i.getStringExtra("mode");

        if( sMode == null )
        {
            finish();
            return;
        }

        if( sMode.equals("seed") )
            mMode = Mode.Seed;
        else if( sMode.equals("block") )
            mMode = Mode.Block;
        else if( sMode.equals("panic") )
            mMode = Mode.Panic;
        else if( sMode.equals("migration") )
            mMode = Mode.Migration;
        else
        {
            Log.e(TAG, "onCreate > unsupported execution way " + sMode);
            finish();
            return;
        }

        // Every new instance starts unauthorized, so the password form is shown first.
        mbAuthorized = false;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // If the connector cannot connect, the activity closes; otherwise rendering waits for
        // onServiceConnected.
        if( ! mConnector.Connect() )
        {
            Log.e(TAG, "no provider");
            finish();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Finishing on pause, with no transition animation, means that coming back needs a fresh
        // instance and so a fresh password check; only the migration screen survives being paused.
        if( mMode != Mode.Migration )
        {
            overridePendingTransition(0, 0);
            finish();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        mConnector.Disconnect();
    }

    @Override
    public void onServiceDisconnected()
    {
        /* nothing to do */
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        /* nothing to do */
    }

    @Override
    public void onServiceConnected()
    {
        // Rendering proceeds only when the status value has the bit with value 4 set; otherwise
        // the activity closes without showing anything.
        if( (mConnector.GetServiceStatus() & 4) == 0 )
        {
            finish();
            return;
        }
        Render();
    }


    /**
     * Rebuilds the whole content view for the current state: the password form until mbAuthorized
     * is true, then the layout for mMode. Each call inflates new views and attaches new listeners,
     * so callers set mbAuthorized or mMode first and then call Render.
     */
    private void Render()
    {
        if( !mbAuthorized )
        {
            setContentView(R.layout.activity_secured_auth);


            final Button openBtn = (Button) findViewById(R.id.openBtn);
            final EditText passwdET = (EditText) findViewById(R.id.etPassword);

            passwdET.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void afterTextChanged(Editable s)
                {
                    // The open button is enabled only while the password field is non-empty.
                    openBtn.setEnabled( s.length() > 0 );
                }

                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            });

            openBtn.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    String sPasswd = passwdET.getText().toString();
                    if( sPasswd.length() <= 0 )
                        return;

                    // The connector checks the password; on failure Render inflates the form again
                    // with a new password field.
                    mbAuthorized = mConnector.CheckAccess(sPasswd);
                    if( !mbAuthorized )
                        Toast.makeText(SecuredActivity.this, "Invalid password", Toast.LENGTH_LONG).show();
                    else
                    {
                        // apply theme

                        int iTheme = getSharedPreferences("ui_prefs", Activity.MODE_PRIVATE).getInt("theme", 0);
                        // The theme is set before the following Render calls setContentView, so
                        // the unlocked layout is inflated with it; a stored "theme" above 0
                        // selects the dark theme, and 0 or a missing value selects the default.
                        if (iTheme > 0)
                            setTheme(R.style.AppThemeDark);
                        else
                            setTheme(R.style.AppTheme);
                    }
                    Render();
                }
            });

            findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    finish();
                }
            });
            // Returning here skips the back-icon wiring at the end, which only the unlocked
            // screens get.
            return;
        }

        if( mMode == Mode.Seed )
        {
            setContentView(R.layout.activity_settings_seed);

            TextView tv = (TextView) findViewById(R.id.seedTV);
            // The seed text comes from the pass_phrase_set word array and the connector's auth
            // key; it is held in a final variable so the copy listener puts the same string on the
            // clipboard.
            final String sSeed = CT.seedToString( getResources().getStringArray(R.array.pass_phrase_set), mConnector.getAuthKey() );
            tv.setText(sSeed);

            findViewById(R.id.helpIV).setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    mMode = Mode.SeedHelp;
                    Render();
                }
            });

            findViewById(R.id.copySeed).setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip( ClipData.newPlainText("taltaren seed", sSeed) );

                    Toast.makeText(SecuredActivity.this, "Seed phrase has been copied to the clipboard", Toast.LENGTH_SHORT).show();

                }
            });
        }
        else if( mMode == Mode.SeedHelp )
            setContentView(R.layout.activity_settings_seedhelp);
        else if( mMode == Mode.Migration )
        {
            setContentView(R.layout.activity_settings_migration);
            final Switch   migrationSwitch = (Switch) findViewById(R.id.migrationSwitch);
            // Any stored value above 0 counts as on, and a missing option reads as 0.
            int migrationOption =mConnector.GetOptionInt("migration", 0);

            // update status
            migrationSwitch.setChecked(migrationOption > 0);
            findViewById(R.id.migrationLL).setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // The new state is the inverse of what the switch shows and is applied only
                    // after SetOption succeeds, so a failed write leaves both the option and the
                    // switch unchanged.
                    boolean bTurnOn = !migrationSwitch.isChecked();
                    if( !mConnector.SetOption("migration", bTurnOn ? "1" : "0") )
                    {
                        Log.e(TAG, "Failed to change migration mode");
                        return;
                    }

                    migrationSwitch.setChecked(bTurnOn);
                    // The address block and QR code are shown only while migration is on; turning
                    // it on rebuilds the QR code from the current addresses.
                    View migrAddr = findViewById(R.id.migrAddrLL );
                    if( bTurnOn )
                    {
                        migrAddr.setVisibility(View.VISIBLE);
                        buildQrImage();
                    }
                    else
                        migrAddr.setVisibility(View.GONE);
                }
            });

            // Initial visibility follows the stored option in the same way the click handler does.
            View migrAddr = findViewById(R.id.migrAddrLL );
            if( migrationOption > 0 )
            {
                migrAddr.setVisibility(View.VISIBLE);
                buildQrImage();
            }
            else
                migrAddr.setVisibility(View.GONE);

            findViewById(R.id.helpIV).setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    mMode = Mode.MigrationHelp;
                    Render();
                }
            });
        }
        else if( mMode == Mode.MigrationHelp )
            setContentView(R.layout.activity_settings_migrationhelp);
        else if( mMode == Mode.Block || mMode == Mode.Panic )
        {
            setContentView(R.layout.activity_set_pin);

            SharedPreferences sp = getSharedPreferences("pin_prefs",MODE_PRIVATE);
            // Block and Panic share this layout and differ only in the preference key (pin_open or
            // pin_panic) and the title; a PIN counts as existing when the stored value is
            // non-empty.
            final boolean pinExists = sp.getString( mMode == Mode.Block ? "pin_open" : "pin_panic", "" ).length() > 0;

            final Button crtPIN = (Button) findViewById(R.id.createPIN);
            // At first the button offers to remove an existing PIN, and it is disabled when there
            // is none to remove.
            crtPIN.setText( pinExists ? R.string.msgRemovePIN : R.string.btnDone );
            crtPIN.setEnabled( pinExists );

            ((TextView) findViewById(R.id.saTitleTV)).setText( mMode == Mode.Block ? R.string.tvSetupBlockPin : R.string.tvSetupPanicPin );
            final EditText pinET    = (EditText) findViewById(R.id.etPIN);
            final EditText pinRptET = (EditText) findViewById(R.id.etRptPIN);

            pinET.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void afterTextChanged(Editable s)
                {
                    // With both fields empty and a PIN stored, the button removes it; otherwise it
                    // says done and is enabled only for matching entries of at least 4 characters,
                    // so "1234"/"1234" enables it while "123"/"123" or "1234"/"1235" do not.
                    boolean isEquals = s.toString().equals(pinRptET.getText().toString());
                    if( isEquals && s.length() == 0 && pinExists )
                    {
                        crtPIN.setText(R.string.msgRemovePIN);
                        crtPIN.setEnabled( true );
                    }
                    else
                    {
                        crtPIN.setText(R.string.btnDone);
                        crtPIN.setEnabled(s.length() > 3 && isEquals);
                    }
                }

                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }

            });

            pinRptET.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void afterTextChanged(Editable s)
                {
                    // Applies the same rule as the first watcher when the repeat field changes.
                    boolean isEquals = s.toString().equals(pinET.getText().toString());
                    if( isEquals && s.length() == 0 && pinExists )
                    {
                        crtPIN.setText(R.string.msgRemovePIN);
                        crtPIN.setEnabled( true );
                    }
                    else
                    {
                        crtPIN.setText(R.string.btnDone);
                        crtPIN.setEnabled(s.length() > 3 && isEquals);
                    }
                }

                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            });

            crtPIN.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    String sPIN = pinET.getText().toString();
                    // Only a PIN of 4 or more characters or an empty one is acted on; an empty PIN
                    // can only arrive from the remove state, and it deletes the key.
                    if( sPIN.length() >= 4 || sPIN.length() == 0 )
                    {
                        SharedPreferences settings = getSharedPreferences("pin_prefs", MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();

                        String sOptionName = mMode == Mode.Block ? "pin_open" : "pin_panic";
                        // A PIN of 4 or more characters is stored under the mode's key as the
                        // value returned by CT.getStringSHA256.
                        if (sPIN.length() > 3)
                            editor.putString(sOptionName, CT.getStringSHA256(sPIN));
                        else
                            editor.remove(sOptionName);

                        // commit writes synchronously, so UpdateLockSettings on the application
                        // sees the new value before the screen closes.
                        editor.commit();
                        ((SingleApplication) getApplication()).UpdateLockSettings();
                        finish();
                    }
                }
            });
        }
        else
        {
            finish();
            return;
        }

        // Every unlocked screen, the help screens included, sends its back icon through the same
        // logic as the hardware back key.
        findViewById(R.id.backIV).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                handleBack();
            }
        });

    }

    /**
     * Encodes the device's addresses as a QR code in migrQrIV, sized to the display width.
     */
    private void buildQrImage()
    {
        String sQRData = "taltaren_migrate_src_v2://";
        boolean bFirst = true;
        try
        {
            for( Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
            {
                NetworkInterface intf = en.nextElement();
                for( Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
                {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if( !inetAddress.isLoopbackAddress() && inetAddress.getAddress().length == 4 )
                    {
                        if( bFirst )
                            bFirst = false;
                        else
                            sQRData += ",";
                        sQRData += inetAddress.getHostAddress();
                    }
                }
            }
        }
        catch (SocketException ex)
        {
            // If listing the interfaces fails, the addresses already collected are still encoded.
            Log.e("SocketException", ex.toString());
        }

        Log.i(TAG, "Encoding as QR: " + sQRData);

        final ImageView qrIV = (ImageView) findViewById(R.id.migrQrIV);
        try
        {
            MultiFormatWriter writer = new MultiFormatWriter();

            int width = 0;
            try
            {
                // use display width
                Display d = getWindowManager().getDefaultDisplay();
                Point p = new Point();
                d.getSize(p);
                width = p.x;
            }
            catch (Exception e) { }
            // The square size is clamped to 200..1000 pixels, so a 1440-pixel-wide display gives
            // 1000 and a failed display query (width 0) gives 200.
            if( width < 200 ) width = 200;
            if( width > 1000 ) width = 1000;

            BitMatrix bm = writer.encode(sQRData, BarcodeFormat.QR_CODE, width, width);
            int m_Width = bm.getWidth();
            int m_Height = bm.getHeight();

            // The bit matrix is copied row by row into an ARGB array at index y*width+x, with set
            // bits black and the rest white.
            int[] pixels = new int[m_Width * m_Height];
            for (int i = 0; i < m_Height; i++)
            {
                int offset = i * m_Width;
                for (int j = 0; j < m_Width; j++)
                    pixels[offset + j] = bm.get(j, i) ? Color.BLACK : Color.WHITE;
            }

            Bitmap bitmap = Bitmap.createBitmap(m_Width, m_Height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, m_Width, 0, 0, m_Width, m_Height);
            qrIV.setImageBitmap(bitmap);
        }
        catch (Exception e)
        {
            // Any encoding or bitmap failure is printed and leaves the image view unchanged.
            e.printStackTrace();
        }
    }

    /**
     * A help screen steps back to the screen it came from; any other screen closes the activity.
     */
    private void handleBack()
    {
        if( mMode == Mode.SeedHelp )
        {
            mMode = Mode.Seed;
            Render();
            return;
        }
        if( mMode == Mode.MigrationHelp )
        {
            mMode = Mode.Migration;
            Render();
            return;
        }
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent)
    {
        // The back key goes through handleBack and is consumed, so it does not close the activity
        // from a help screen.
        if( keyCode == KeyEvent.KEYCODE_BACK )
        {
            handleBack();
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }
}
