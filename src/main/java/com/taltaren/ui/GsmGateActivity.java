/*
 * An activity tied to a ProviderConnector: it connects in onStart and disconnects in onStop, and
 * finishes if Connect returns false. When the service connects, the activity finishes unless the
 * status has bit 4 set. Otherwise it logs its own UUID and calls Render.
 */
package com.taltaren.ui;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.taltaren.connector.ProviderConnector;

public class GsmGateActivity
        extends AppCompatActivity
        implements ProviderConnector.ConnectivityListener
        {

    private static String TAG = "GsmGateActivity";
    private ProviderConnector mConnector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity serves as both the context and the connectivity listener that receives
        // onServiceConnected.
        mConnector = new com.taltaren.connector.ProviderConnector(this, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if(!mConnector.Connect()) {
            Log.e(TAG, "no provider");
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mConnector.Disconnect();
    }

    @Override
    public void onServiceConnected() {
        // The status is tested as a bit mask, and the activity only goes on when the bit with
        // value 4 is set.
        if((mConnector.GetServiceStatus() & 4) == 0) {
            finish();
            return;
        }

        String szMyUUID = mConnector.GetMyUUID();
        Log.i(TAG, "My number: " + szMyUUID);

        Render();
    }
    private void Render() {

    }

    @Override
    public void onServiceDisconnected() {

    }
}
