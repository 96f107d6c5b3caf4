/*
 * Drives the call screen. Intent extras set a pending dial or answer, and once the
 * ProviderConnector binds, Render reads the engine's current call, fills in the peer's name,
 * avatar and video views, and hands over to RunPending. RunPending places or accepts the call only
 * after the microphone permission (and the camera permission for video) is granted. Engine events
 * arrive through the connector's listeners into OnCallState and ShowState, which redraw the
 * buttons and status text; an end state shows a reason and closes the screen two seconds later.
 * Between onStart and onStop a one-second task refreshes the elapsed time, and onStop detaches the
 * video views and unbinds, so every start connects again.
 */
package com.taltaren.call;

import android.Manifest;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.taltaren.R;
import com.taltaren.connector.Contact;
import com.taltaren.connector.ProviderConnector;
import com.taltaren.provider.NetflowEngine;
import com.taltaren.utils.CT;

import java.util.ArrayList;

/**
 * The call screen. With "number" it places a call; otherwise it shows the engine's current call,
 * which "auto_action" 1 answers at once, and closes when "call_session" is no longer current.
 */
public class CallCardActivity extends AppCompatActivity implements ProviderConnector.ConnectivityListener
{
    private static final String     TAG = "CallCardActivity";
    /**
     * Request code checked in onRequestPermissionsResult, so only this screen's request resumes
     * the pending action.
     */
    private static final int        RC_CALL_PERMISSIONS = 1;

    private ProviderConnector       mConnector;
    /**
     * Runs the timer and finish tasks; both are removed by reference, so they can be cancelled on
     * stop, on a new intent or on destroy.
     */
    private final Handler           mHandler = new Handler();
    /**
     * Peer number, taken from the dial intent or, when no dial is pending, from the engine's
     * current call in Render; it can stay null, and then no contact is looked up.
     */
    private String                  mNumber = null;
    /**
     * Engine session id from its intent; when it is set, Render keeps the screen open only while
     * that session is the current call.
     */
    private String                  mCallSession = null;
    private boolean                 mbVideo = false;
    /**
     * Set by a "number" extra. It is cleared when RunPending consumes it, when a call is already
     * active, on hang-up or on refused permissions. While it is set, Render does not replace
     * mNumber with the engine's number.
     */
    private boolean                 mbDialPending = false;
    private boolean                 mbAcceptPending = false;
    /**
     * Stops a second permission request while one is open, since both Render and the accept button
     * can reach RunPending.
     */
    private boolean                 mbAskingPermissions = false;
    /**
     * True once the video views have been handed to the connector; onStop hands them back and
     * clears it, so the next Render attaches them again.
     */
    private boolean                 mbSurfacesSet = false;
    /**
     * Last state shown; 0 means no call, which blanks the timer and fails the picture-in-picture
     * check.
     */
    private int                     mState = 0;

    /**
     * Ticks once a second from onStart until onStop, reposting itself after each update.
     */
    private final Runnable mTimerTask = new Runnable()
    {
        @Override
        public void run()
        {
            UpdateTime();
            mHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Delayed close after a call ends; onNewIntent and onDestroy cancel it.
     */
    private final Runnable mFinishTask = new Runnable()
    {
        @Override
        public void run()
        {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The theme is chosen before setContentView so that the inflated views use it.
        if(CT.getCurrentTheme(this) > 0)
            setTheme(R.style.AppThemeDark);

        // An incoming call shows over the lock screen and wakes the display
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
        {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        setContentView(R.layout.activity_call_card);

        // The connector reports binding through onServiceConnected, which is where Render first
        // runs; the two listeners route engine events into this screen.
        mConnector = new ProviderConnector(this, this);
        // Only the state and the end reason are used; the party argument is ignored.
        mConnector.setOnCallStateChangeListener((party, state, endReason) -> OnCallState(state, endReason));
        mConnector.setOnMediaTransportChangeListener(() -> UpdateTransport());

        findViewById(R.id.acceptBtn).setOnClickListener(v -> {
            mbAcceptPending = true;
            RunPending();
        });
        findViewById(R.id.hangupBtn).setOnClickListener(v -> HangUp());
        // Each media button sends a toggle through the connector and is shown as activated when
        // the returned value is nonzero.
        findViewById(R.id.muteBtn).setOnClickListener(v -> v.setActivated(mConnector.MediaCtrl(0, 1, 0, null) != 0));
        findViewById(R.id.speakerBtn).setOnClickListener(v -> v.setActivated(mConnector.MediaCtrl(1, 1, 0, null) != 0));
        findViewById(R.id.videoBtn).setOnClickListener(v -> {
            // For video the return value is read the other way round: a nonzero value deactivates
            // the button and hides the camera preview.
            boolean off = mConnector.MediaCtrl(2, 1, 0, null) != 0;
            v.setActivated(!off);
            findViewById(R.id.localVideoTV).setVisibility(off ? View.GONE : View.VISIBLE);
        });
        findViewById(R.id.flipBtn).setOnClickListener(v -> v.setActivated(mConnector.MediaCtrl(2, 3, 0, null) != 0));

        // Extras are read before the connector binds; the pending flags wait until Render can act
        // on them.
        ScanIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Stored so that the removeExtra calls in RunPending act on the intent that is now
        // current.
        setIntent(intent);
        // A new call arriving while the previous call's end message is showing keeps the screen
        // open.
        mHandler.removeCallbacks(mFinishTask);
        ScanIntent(intent);
        // If the connector is not bound yet, onServiceConnected will render instead.
        if(mConnector.isBinded())
            Render();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        mConnector.Connect();
        mHandler.post(mTimerTask);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        mHandler.removeCallbacks(mTimerTask);
        // The video views are handed back before the connector disconnects, and the flag is
        // cleared so that the next Render attaches them again.
        if(mbSurfacesSet)
        {
            mConnector.MediaCtrl(2, 2, 0, null);
            mConnector.MediaCtrl(3, 1, 0, null);
            mbSurfacesSet = false;
        }
        mConnector.Disconnect();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        mHandler.removeCallbacks(mFinishTask);
    }

    @Override
    public void onServiceConnected()
    {
        Render();
    }

    @Override
    public void onServiceDisconnected()
    {
    }

    // The callers' intents carry "number" and "video"; the engine's carry its call session
    private void ScanIntent(Intent intent)
    {
        // Every extra is read fresh, so a new intent without "number" drops an earlier dial. A
        // missing "auto_action" gives -1, which leaves answering to the user.
        mbVideo = intent.getBooleanExtra("video", false);
        mCallSession = intent.getStringExtra("call_session");
        mNumber = intent.getStringExtra("number");
        mbDialPending = mNumber != null;
        mbAcceptPending = intent.getIntExtra("auto_action", -1) == 1;
    }

    private void Render()
    {
        NetflowEngine engine = NetflowEngine.getInstance();
        // Without the engine there is no call to show or place, so the screen closes.
        if(engine == null)
        {
            finish();
            return;
        }
        // Example: dialling 123 while a call with 123 is active simply shows that call; dialling
        // 456 shows the same call but adds the busy toast.
        if(mbDialPending && engine.hasActiveCall())
        {
            // One call at a time: the screen shows the current call instead
            mbDialPending = false;
            if(!mNumber.equals(engine.getCurrentCallNumber()))
                Toast.makeText(this, R.string.call_card_busy, Toast.LENGTH_LONG).show();
        }
        if(!mbDialPending)
        {
            // With a session id only that call keeps the screen open; without one, any active call
            // will do. A finished or replaced call closes the screen.
            if(mCallSession != null ? !engine.isCurrentCall(mCallSession) : !engine.hasActiveCall())
            {
                finish();
                return;
            }
            mNumber = engine.getCurrentCallNumber();
            // Falls back to the connector's number when the engine reports none for its call.
            if(mNumber == null)
                mNumber = mConnector.getNumber();
            mbVideo = engine.isCurrentCallVideo();
        }

        Contact contact = (mNumber != null)? mConnector.GetNumberContact(mNumber) : null;
        TextView tv = findViewById(R.id.nameTV);
        // The name shown is the contact's name if it is non-empty, otherwise CT.getHexFromNumber
        // of mNumber, which may be null when no number is known.
        if(contact != null && contact.Name != null && !contact.Name.isEmpty())
            tv.setText(contact.Name);
        else
            tv.setText(CT.getHexFromNumber(mNumber));
        Bitmap avatar = (contact != null)? contact.getRoundedAvatar(false) : null;
        ImageView iv = findViewById(R.id.avatarIV);
        if(avatar != null)
            iv.setImageBitmap(avatar);
        else
            iv.setImageResource(R.drawable.avatar_big);

        // Video: the remote picture fills the screen, the camera preview sits in a corner
        findViewById(R.id.remoteVideoSV).setVisibility(mbVideo ? View.VISIBLE : View.GONE);
        findViewById(R.id.videoBtn).setVisibility(mbVideo ? View.VISIBLE : View.GONE);
        findViewById(R.id.flipBtn).setVisibility(mbVideo ? View.VISIBLE : View.GONE);
        // The speaker button is offered only when the connector reports an earpiece.
        findViewById(R.id.speakerBtn).setVisibility(mConnector.haveEarpiece() ? View.VISIBLE : View.GONE);
        // The views are attached once per start; mbSurfacesSet keeps repeated Renders from
        // attaching them again.
        if(mbVideo && !mbSurfacesSet)
        {
            mConnector.MediaCtrl(2, 2, 0, findViewById(R.id.localVideoTV));
            mConnector.MediaCtrl(3, 1, 0, findViewById(R.id.remoteVideoSV));
            mbSurfacesSet = true;
        }

        // Render ends by drawing the state and transport and then trying any pending action, which
        // needs the binding Render runs under.
        ShowState(mConnector.GetCallState());
        UpdateTransport();
        RunPending();
    }

    /**
     * Places or answers the call. The engine's call foreground needs the microphone (and the
     * camera for video), so they are asked for first.
     */
    private void RunPending()
    {
        // With nothing pending, or before binding, this returns; Render calls it again after
        // onServiceConnected.
        if(!(mbDialPending || mbAcceptPending) || !mConnector.isBinded())
            return;

        ArrayList<String> missing = new ArrayList<>();
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            missing.add(Manifest.permission.RECORD_AUDIO);
        if(mbVideo && ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            missing.add(Manifest.permission.CAMERA);
        // While a request is open, a second call just waits; onRequestPermissionsResult runs
        // RunPending again once everything is granted.
        if(!missing.isEmpty())
        {
            if(!mbAskingPermissions)
            {
                mbAskingPermissions = true;
                ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), RC_CALL_PERMISSIONS);
            }
            return;
        }

        // The flags are cleared before acting, so a later Render or accept tap cannot start the
        // same action twice.
        boolean dial = mbDialPending;
        mbDialPending = false;
        mbAcceptPending = false;
        // A recreated screen must not dial or answer again
        getIntent().removeExtra("number");
        getIntent().removeExtra("auto_action");
        // An answer goes ahead only while the connector still reports ringing; otherwise the
        // consumed accept request is dropped silently.
        if(!dial && mConnector.GetCallState() != MediaCallEngine.STATE_RINGING)
            return;

        NetflowEngine engine = NetflowEngine.getInstance();
        int res = -1;
        // The engine must prepare media first; if it refuses, res stays -1 and the generic failure
        // message is shown.
        if(engine != null && engine.prepareCallMedia(mbVideo, mNumber))
        {
            if(dial)
            {
                res = mConnector.RequestCall(mNumber, mbVideo);
            }
            else
            {
                mConnector.StopCallTones();
                res = mConnector.AcceptCall();
            }
        }
        Log.i(TAG, (dial ? "RequestCall" : "AcceptCall") + " result " + res);
        // -3 shows the no-video message, -2 the busy message and any other negative value the
        // generic one. A failed dial closes the screen, while a failed answer leaves the ringing
        // call so it can still be rejected.
        if(res < 0)
        {
            Toast.makeText(this, (res == -3)? R.string.call_card_no_video :
                    (res == -2)? R.string.call_card_busy : R.string.msgNoVoice, Toast.LENGTH_LONG).show();
            if(dial)
                finish();
            return;
        }
        ShowState(mConnector.GetCallState());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode != RC_CALL_PERMISSIONS)
            return;
        mbAskingPermissions = false;
        // An empty result, as when the request is cancelled, counts as denied; otherwise every
        // entry must be granted.
        boolean granted = grantResults.length > 0;
        for(int result : grantResults)
            granted &= (result == PackageManager.PERMISSION_GRANTED);
        if(granted)
        {
            RunPending();
            return;
        }
        Toast.makeText(this, R.string.call_card_no_permission, Toast.LENGTH_LONG).show();
        // An incoming call keeps ringing, so it can still be declined
        if(mbDialPending)
            finish();
        mbDialPending = false;
        mbAcceptPending = false;
    }

    private void HangUp()
    {
        // Pending actions are cleared first, so a later Render does not dial or answer again.
        mbDialPending = false;
        mbAcceptPending = false;
        mConnector.StopCallTones();
        // When the cancel succeeds on an active call, the screen stays until OnCallState shows the
        // end and schedules the close.
        NetflowEngine engine = NetflowEngine.getInstance();
        // Without a call to end there is no end state to wait for
        if(mConnector.CancelCall() < 0 || engine == null || !engine.hasActiveCall())
            finish();
    }

    // state is shifted as MediaCallEngine.STATE_*; endReason is one of MediaCallEngine.ERROR_*
    private void OnCallState(int state, int endReason)
    {
        // Any positive state is a live call; zero or below means the call ended.
        if(state > 0)
        {
            ShowState(state);
            return;
        }
        // An end reported while a dial is still pending is ignored, and the pending dial still
        // runs.
        if(mbDialPending)
            return;
        // ShowState(0) hides the accept button and the media row and blanks the timer; the hang-up
        // button is then hidden too.
        ShowState(0);
        findViewById(R.id.hangupBtn).setVisibility(View.GONE);
        TextView tv = findViewById(R.id.stateTV);
        if(endReason == MediaCallEngine.ERROR_OK || endReason == MediaCallEngine.ERROR_REMOTE_HANGUP)
            tv.setText(R.string.call_card_ended);
        else if(endReason == MediaCallEngine.ERROR_ABONENT_BUSY)
            tv.setText(R.string.call_card_end_busy);
        else if(endReason == MediaCallEngine.ERROR_ABONENT_OFFLINE)
            tv.setText(R.string.call_card_end_offline);
        else if(endReason == MediaCallEngine.ERROR_NOT_ANSWERED)
            tv.setText(R.string.call_card_end_no_answer);
        else if(endReason == MediaCallEngine.ERROR_NO_VIDEO_SUPPORT || endReason == MediaCallEngine.ERROR_ABONENT_HAS_NO_VIDEO)
            tv.setText(R.string.call_card_no_video);
        else
            tv.setText(getString(R.string.call_card_failed, endReason));
        // The end message stays for two seconds before the screen closes.
        mHandler.postDelayed(mFinishTask, 2000);
    }

    private void ShowState(int state)
    {
        mState = state;
        TextView tv = findViewById(R.id.stateTV);
        if(state == MediaCallEngine.STATE_RINGING)
            tv.setText(R.string.msgInCallSt);
        else if(state == MediaCallEngine.STATE_CALLING)
            tv.setText(R.string.msgLookingSt);
        else if(state == MediaCallEngine.STATE_WAITING)
            tv.setText(R.string.msgWaitAnswerSt);
        else if(state == MediaCallEngine.STATE_CONV)
            tv.setText(R.string.msgCallSt);
        else
            tv.setText(mbVideo ? R.string.msgVideoCall : R.string.msgVoiceCall);

        // Ringing shows accept next to a reject button; other states show hang-up, and nonzero
        // states also show the media row.
        boolean ringing = (state == MediaCallEngine.STATE_RINGING);
        findViewById(R.id.acceptBtn).setVisibility(ringing ? View.VISIBLE : View.GONE);
        TextView hangup = findViewById(R.id.hangupBtn);
        hangup.setVisibility(View.VISIBLE);
        hangup.setText(ringing ? R.string.btnReject : R.string.call_card_hang_up);
        findViewById(R.id.mediaLL).setVisibility((ringing || state == 0)? View.GONE : View.VISIBLE);

        // Button states are read back from the connector each time: bit 4 for the first two
        // buttons, and bits 0x10 and 0x20 of the video value. The camera preview shows only on a
        // video call in a live state with 0x10 clear.
        findViewById(R.id.muteBtn).setActivated((mConnector.MediaCtrl(0, 0, -1, null) & 4) != 0);
        findViewById(R.id.speakerBtn).setActivated((mConnector.MediaCtrl(1, 0, -1, null) & 4) != 0);
        int videoMode = mConnector.MediaCtrl(2, 0, -1, null);
        findViewById(R.id.videoBtn).setActivated((videoMode & 0x10) == 0);
        findViewById(R.id.flipBtn).setActivated((videoMode & 0x20) != 0);
        findViewById(R.id.localVideoTV).setVisibility((mbVideo && state > 0 && (videoMode & 0x10) == 0)? View.VISIBLE : View.GONE);
        UpdateTime();
    }

    private void UpdateTime()
    {
        TextView tv = findViewById(R.id.timeTV);
        // Time shows only while the state is positive; for example, 75 seconds becomes "01:15".
        tv.setText((mState > 0)? DateUtils.formatElapsedTime(mConnector.GetStateTimeSec()) : "");
    }

    private void UpdateTransport()
    {
        String proto = mConnector.GetMediaProto();
        TextView tv = findViewById(R.id.protoTV);
        // A null protocol clears the label.
        tv.setText((proto != null)? proto : "");
    }

    // A video call in conversation goes on in a small window when the user leaves
    @Override
    protected void onUserLeaveHint()
    {
        super.onUserLeaveHint();
        // Picture-in-picture needs API 26 and is used only for a video call in conversation.
        if(mbVideo && mState == MediaCallEngine.STATE_CONV && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            enterPictureInPictureMode(new PictureInPictureParams.Builder().build());
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig)
    {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        // In the small window only the video stays; peer details and controls are hidden and come
        // back when it expands.
        findViewById(R.id.peerLL).setVisibility(isInPictureInPictureMode ? View.GONE : View.VISIBLE);
        findViewById(R.id.controlsLL).setVisibility(isInPictureInPictureMode ? View.GONE : View.VISIBLE);
    }
}
