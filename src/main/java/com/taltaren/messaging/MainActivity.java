/*
 * Drives the app's main screen: a one-time startup check list, then a four-page tab pager for
 * settings, chains, call history and contacts, fed by a ProviderConnector. onCreate either walks
 * the check list, where each info screen ends by calling ProcessCheckList again, or connects at
 * once. When the connector reports onServiceConnected, checkProviderAuth may launch the provider's
 * auth screen, and UpdateLists pulls chains, contacts and history and fills mNumberCache. On its
 * first successful run UpdateLists builds the tabs through RenderMessaging; later runs refresh
 * them through UpdateViews and the three adapters. Connector callbacks, search fields and
 * returning child screens all lead back to UpdateLists, which is the only place the lists and the
 * cache are rebuilt.
 */
package com.taltaren.messaging;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.NotificationManagerCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.taltaren.R;
import com.taltaren.call.CallCardActivity;
import com.taltaren.connector.CallHistory;
import com.taltaren.connector.Chain;
import com.taltaren.connector.Contact;
import com.taltaren.connector.Message;
import com.taltaren.connector.ProviderConnector;
import com.taltaren.provider.NetflowEngine;
import com.taltaren.ui.BitmapHelper;
import com.taltaren.ui.ConfirmDialog;
import com.taltaren.utils.CT;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * The activity implements ConnectivityListener, so the connector reports binding through
 * onServiceConnected and onServiceDisconnected. onCreate passes the activity itself twice to the
 * ProviderConnector constructor.
 */
public class MainActivity extends AppCompatActivity
    implements ProviderConnector.ConnectivityListener
{
    static private final String TAG = "MainActivity";
    static private boolean mbDEBUG;

    /**
     * Request codes for startActivityForResult, which onActivityResult dispatches on. RC_PUBKEY
     * has no branch of its own there, so its result falls through to the superclass.
     */
    private static final int RC_AUTH        = 1;            // auth dialog
    private static final int RC_CONTACT     = 2;            // add/edit contact
    private static final int RC_PROFILE     = 3;            // contact profile
    private static final int RC_SETTINGS    = 4;            // edit settings
    private static final int RC_NEW_CHAT    = 5;            // add new chat
    private static final int RC_CHAT        = 6;            // message list
    private static final int RC_PUBKEY      = 7;            // public key card
    private static final int RC_CHECKUP     = 8;            // check list settings screens
    /**
     * Request code for the runtime notification permission. It is matched in
     * onRequestPermissionsResult, not in onActivityResult.
     */
    private static final int REQ_POST_NOTIFICATIONS = 100;

    //--------------------------------------------------------

    private static final int CHK_BATTERY            = 0x01; // battery optimization status
    /**
     * Bit flags combined in mChkPending. Each is a distinct power of two, so any one can be set
     * with | or cleared with &~ without touching the others.
     */
    private static final int CHK_NOTIFICATION       = 0x02; // permission to send notification granted
    private static final int CHK_FULL_SCREEN_INTENT = 0x04;

    /**
     * Theme read in onCreate. Any value above 0 selects the dark theme and the dark drawable
     * variants in the adapters. onActivityResult compares this value with the current setting to
     * decide whether to recreate the activity.
     */
    private int mCurTheme = 0;

    // GUI states

    enum MSG_WORKING_MODE
    {
        /**
         * NORMAL shows the chains title bar, DELETE shows the selection bar and hides the tab
         * strip, and SEARCH shows the search bar. UpdateViews switches the three header panels on
         * this value.
         */
        NORMAL,
        DELETE,
        SEARCH
    }

    /**
     * Created first thing in onCreate and disconnected in onDestroy. Most methods test isBinded(),
     * and often isDbOpened(), before querying it.
     */
    private ProviderConnector mConnector;

    /**
     * While this is true, the check-list screens own the content view. UpdateLists loads data but
     * draws nothing, switchToPanel ignores intents, and the back key re-runs ProcessCheckList.
     */
    private boolean mChkMode = true;        // show check notification (bat optimization status, notifications enabled)
    /**
     * Each set bit is a check not yet passed or skipped. ProcessCheckList clears a bit when its
     * condition holds or the user skips it, and leaves the bit set while its info screen is
     * showing.
     */
    private int mChkPending = CHK_BATTERY | CHK_NOTIFICATION | CHK_FULL_SCREEN_INTENT; // set of pending states check

    /**
     * Changed only through setMsgWorkMode, which keeps mSelectedChanList in step with the mode.
     */
    private MSG_WORKING_MODE mMsgWorkingMode = MSG_WORKING_MODE.NORMAL;
    /**
     * Recomputed on every UpdateLists call. In SEARCH mode it holds the text of the chains search
     * field; otherwise it is null. The chains adapter uses it to highlight matches and passes it
     * on to the chat screen.
     */
    private String mLastChainSearch = null;
    /**
     * Parallel to mChainList by index, with one flag per row, and non-null only in DELETE mode.
     * remapSelection rebuilds it by chain ID after each reload, so a selection follows its chain
     * when positions move.
     */
    private ArrayList<Boolean> mSelectedChanList = null;
    /**
     * Number of true entries in mSelectedChanList. updateSelCount recomputes it, and the delete
     * confirmation text shows it.
     */
    private int mDelChainCnt = 0;
    /**
     * Sum of NewMsgCount over the loaded chains, shown as the badge on the Messages tab.
     */
    private int mNewMsgCount = 0;
    /**
     * null means the contacts search bar is closed; an empty string means it is open with no text.
     * UpdateViews, the back key and the contact query all depend on this difference.
     */
    private String mLastContactSearch = null;

    // data cache (addresses)

    static class NumberCacheItem
    {
        /**
         * Per-number snapshot of a contact's display name, rounded avatar and key state. Adapter
         * rows read it, so they need no connector lookups while scrolling.
         */
        String mName;
        Bitmap mAvatar;
        int mKeyState;

        public NumberCacheItem( String name, Bitmap avatar, int key_state )
        {
            mName = name;
            mAvatar = avatar;
            mKeyState = key_state;
        }
    }

    /**
     * Keyed by contact Number, by peer chain UUID, or by call-history number, and cleared and
     * rebuilt on each UpdateLists. A key may map to null when no contact exists for it. The
     * adapters treat such a null the same as a missing key.
     */
    TreeMap<String, NumberCacheItem> mNumberCache = new TreeMap<>();

    // main list

    private ArrayList<Chain> mChainList;
    /**
     * UpdateLists loads these from the connector and the three adapters read them. Any of them may
     * be null, and the adapters then report zero rows.
     */
    private ArrayList<Contact> mContactsList;
    private ArrayList<CallHistory> mHistoryList;

    /**
     * Stays null until RenderMessaging runs. isRendered() takes a non-null value as the sign that
     * the tab UI exists.
     */
    private TabLayout mTabLayout = null;
    /**
     * These arrays and mTabFragments are indexed by tab position, which equals the pager page: 0
     * settings, 1 messages, 2 calls, 3 contacts.
     */
    private final int mTabTitles[] = new int[]{ R.string.msgTabSettings,  R.string.msgTabMessages,  R.string.msgTabCalls,  R.string.msgTabContacts  };
    private final int mTabImages[] = new int[]{ R.drawable.tab_settings,  R.drawable.tab_messages,  R.drawable.tab_calls,  R.drawable.tab_contacts };
    private final int mTabImagesInact[] = new int[]{ R.drawable.tab_settings_inactive,  R.drawable.tab_messages_inactive,  R.drawable.tab_calls_inactive,  R.drawable.tab_contacts_inactive };
    /**
     * Pages inflated once in RenderMessaging and handed to the pager. UpdateViews and
     * updateSelCount find controls inside them by index.
     */
    private final ViewGroup mTabFragments[] = new ViewGroup[4];

    // auth progress

    private boolean mbAuthInProgress = false;

    //--------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The connector is created before the theme and the check list, so every later path has a
        // non-null mConnector when onDestroy calls Disconnect. That includes the early finish()
        // below.
        super.onCreate( savedInstanceState );

        mConnector = new ProviderConnector( this, this );

        // setTheme must run before any setContentView call, so the check screens and the tab
        // layout inflate with the dark theme.
        mCurTheme = CT.getCurrentTheme( this );
        if( mCurTheme > 0 )
            setTheme( R.style.AppThemeDark );

        // The firstrun flag makes the check list run only on the first launch. Later launches skip
        // it and connect straight away.
        SharedPreferences ui_prefs = getSharedPreferences( "ui_prefs", Context.MODE_PRIVATE );
        if( ui_prefs.getBoolean("firstrun", true) )
        {
            // Do first run stuff here then set 'firstrun' as false
            ui_prefs.edit().putBoolean("firstrun", false).commit();
            // First run: connecting waits until ProcessCheckList has cleared every pending bit.
            mChkMode = true;
            mChkPending = CHK_BATTERY | CHK_NOTIFICATION | CHK_FULL_SCREEN_INTENT;
        }
        else
        {
            // skipping check
            mChkMode = false;
            // Later launches: with mChkPending at 0, the ProcessCheckList call below skips every
            // check and goes straight to its final step.
            mChkPending = 0;
            if( !mConnector.Connect() )
            {
                Log.e(TAG, "Failed to bind service");
                Toast.makeText(this, "Failed to bind to service", Toast.LENGTH_LONG).show();
                // Returning here stops the listeners below from being registered on a connector
                // that failed to bind.
                finish();
                return;
            }
        }

        // All three listeners refresh the UI. Public-info and message changes reload everything
        // through UpdateLists; call-state changes only toggle the active-call button.
        mConnector.setOnPublicInfoChangeListener((String uuid) ->
        {
            UpdateLists();
        });

        mConnector.setOnMessagesChangeListener( ( changed ) ->
        {
            // TODO: handle this in more smart way!
            UpdateLists();
        });

        mConnector.setOnCallStateChangeListener( ( number, call_state, end_reason ) ->
        {
            UpdateCallButton();
        });

        // On first run this shows the first failing check screen. Otherwise it shows the init
        // layout that waits for the service.
        ProcessCheckList();
    }

    // startup check list
    private void ProcessCheckList()
    {
        // Runs the checks in a fixed order: battery optimization, notifications, then full-screen
        // intent. Each check either passes and clears its bit, or shows an info screen and
        // returns. The skip button clears the bit and re-enters here. The do button opens system
        // settings; the RC_CHECKUP result re-enters here with the bit still set, so the condition
        // is tested again. packageName is captured by the click listeners below.
        String packageName = getPackageName();

        if( (mChkPending & CHK_BATTERY) > 0 )
        {
            PowerManager powerManager = (PowerManager) getSystemService( Context.POWER_SERVICE );
            // isIgnoringBatteryOptimizations exists only from API 23 (M). On older versions, or
            // without a PowerManager, the check counts as passed.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                powerManager != null &&
                !powerManager.isIgnoringBatteryOptimizations( packageName ) )
            {
                Log.w(TAG, "Battery optimization is ON. Try to switch OFF.");
                setContentView(R.layout.activity_main_bat_info);
                findViewById(R.id.skipBtn).setOnClickListener(new View.OnClickListener()
                {
                    public void onClick( View v )
                    {
                        mChkPending &= ~CHK_BATTERY;
                        ProcessCheckList();
                    }
                });
                findViewById( R.id.doBtn ).setOnClickListener( new View.OnClickListener()
                {
                    public void onClick( View v )
                    {
                        Intent intent = new Intent();
                        // Asks the system to exempt this package from battery optimization. The
                        // result comes back as RC_CHECKUP.
                        intent.setAction( Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS );
                        Uri uri = Uri.parse( "package:" + packageName );
                        intent.setData( uri );

                        startActivityForResult( intent, RC_CHECKUP );
                    }
                } );
                return;
            }
            // Reached when the package is already exempt or the check does not apply, so the bit
            // is cleared and the next check runs.
            mChkPending &= ~CHK_BATTERY;
        }

        // From Android 13 the notification check is a runtime permission request. Earlier versions
        // test whether notifications are enabled and, if not, show an info screen with a link to
        // the app's notification settings.
        if( (mChkPending & CHK_NOTIFICATION) > 0 )
        {
            // Check notification permission at runtime (required in Android 13+)
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU )
            {
                // This is Android 13+, request runtime permission
                int permissionStatus = checkSelfPermission( Manifest.permission.POST_NOTIFICATIONS );

                // Not granted: request the permission and return. onRequestPermissionsResult
                // clears the bit whatever the answer and resumes the list.
                if( permissionStatus != PackageManager.PERMISSION_GRANTED )
                {
                    // Permission not granted yet, request it
                    Log.d( TAG, "Requesting POST_NOTIFICATIONS permission" );
                    requestPermissions(
                        new String[]{ Manifest.permission.POST_NOTIFICATIONS },
                        REQ_POST_NOTIFICATIONS );
                    return;
                }

                // Permission granted, continue with check
                mChkPending &= ~CHK_NOTIFICATION;
                // Fall through to continue checking other conditions
            }
            else
            {
                // pre-Android 13
                NotificationManager ntf_manager = (NotificationManager)getSystemService( Context.NOTIFICATION_SERVICE );
                // Before Android 13 there is no runtime permission, so the check reads the app's
                // notification-enabled state through NotificationManagerCompat.
                NotificationManagerCompat notManCompat = NotificationManagerCompat.from( this );
                boolean areNotificationsEnabled = notManCompat.areNotificationsEnabled();
                if( !areNotificationsEnabled )
                {
                    setContentView(R.layout.activity_main_ntf_info);
                    findViewById(R.id.skipBtn).setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick( View v )
                        {
                            mChkPending &= ~CHK_NOTIFICATION;
                            ProcessCheckList();
                        }
                    });
                    findViewById(R.id.doBtn).setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick( View v )
                        {
                            Log.d( TAG, "Opening notification settings (pre-Android 13)" );
                            Intent toSettings;
                            Uri uri;

                            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
                            {
                                // Use APP_NOTIFICATION_SETTINGS for Android 8.0 (API 26) and higher
                                toSettings = new Intent( Settings.ACTION_APP_NOTIFICATION_SETTINGS )
                                    .putExtra( Settings.EXTRA_APP_PACKAGE, packageName );
                            }
                            else
                            {
                                // Fall back to APPLICATION_DETAILS_SETTINGS for older Android versions
                                uri = Uri.parse( "package:" + packageName );
                                toSettings = new Intent( Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri );
                            }

                            // Opening settings does not clear the bit, so on return through
                            // RC_CHECKUP the enabled state is checked again.
                            startActivityForResult( toSettings, RC_CHECKUP );
                        }
                    });
                    return;
                }
            }
            // Reached when the permission was already granted (13+) or notifications are enabled
            // (earlier versions).
            mChkPending &= ~CHK_NOTIFICATION;
        }

        if( (mChkPending & CHK_FULL_SCREEN_INTENT) > 0 )
        {
            // canUseFullScreenIntent is available only from API 34, so older versions pass this
            // check.
            if( Build.VERSION.SDK_INT >= 34 )
            {
                NotificationManager ntf_manager = (NotificationManager)getSystemService( Context.NOTIFICATION_SERVICE );
                if( !ntf_manager.canUseFullScreenIntent() )
                {
                    // Reuses the notification info layout and, when infoTV exists, replaces its
                    // text with the full-screen-intent explanation.
                    setContentView( R.layout.activity_main_ntf_info );

                    TextView textView = (TextView)findViewById( R.id.infoTV );
                    if( textView != null )
                        textView.setText( R.string.msgFullScreenIntentInfo );

                    findViewById(R.id.skipBtn).setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick( View v )
                        {
                            mChkPending &= ~CHK_FULL_SCREEN_INTENT;
                            ProcessCheckList();
                        }
                    });
                    findViewById(R.id.doBtn).setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick( View v )
                        {
                            Intent toSettings = new Intent( Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT );
                            toSettings.setData( Uri.parse("package:" + getPackageName()) );
                            startActivityForResult( toSettings, RC_CHECKUP );
                        }
                    });
                    return;
                }
            }
            mChkPending &= ~CHK_FULL_SCREEN_INTENT;
        }

        // All checks are done. Leaving check mode lets UpdateLists render once the service binds.
        mChkMode = false;
        if( !mConnector.Connect() )
        {
            Log.e("MainActivity", "Failed to bind service");
            Toast.makeText(this, "Failed to bind to service", Toast.LENGTH_LONG).show();
            finish();
        }

        // just wait for service connection
        setContentView( R.layout.activity_main_init );
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Runs on every exit path, including the finish() calls after failed binding or failed
        // auth.
        mConnector.Disconnect();
    }

    @Override
    public void onServiceConnected()
    {
        // The auth check runs first so its screen can start. UpdateLists then renders the tabs,
        // and RenderMessaging applies the current intent through switchToPanel. Last, a launcher
        // intent is redirected to an ongoing call.
        checkProviderAuth();
        UpdateLists();
        returnToActiveCall( getIntent() );
    }

    @Override
    public void onServiceDisconnected()
    {
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent( intent );
        // After setIntent, getIntent() returns this intent, so a render that happens later handles
        // it instead of the launch intent.
        setIntent( intent );
        // A launcher start during an ongoing call goes to the call screen and skips panel
        // switching.
        if( returnToActiveCall( intent ) )
            return;
        if( !isRendered() )
        {
            // binding is in progress, onServiceConnected will handle this intent
            return;
        }
        switchToPanel( intent );
    }

    private void switchToPanel( Intent intent )
    {
        // Ignored in check mode. A positive chain_id opens that chat directly. Otherwise the
        // target component's class name picks the tab, and on the messages tab an active chain
        // kept by the connector is reopened. Any exception is swallowed, leaving the current tab
        // as it was.
        if( intent != null && !mChkMode )
        {
            try
            {
                int chain_id = intent.getIntExtra("chain_id", -1);
                if (chain_id > 0)
                {
                    Intent send_message_intent = new Intent(this, ChatActivity.class);
                    send_message_intent.putExtra("chain_id", chain_id);
                    // With CLEAR_TOP and SINGLE_TOP, a chat activity already in the task is
                    // brought forward with the activities above it cleared, instead of a second
                    // copy being started.
                    send_message_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivityForResult(send_message_intent, RC_CHAT);
                    return;
                }

                String name = intent.getComponent().getClassName();

                Log.d(TAG, "Current component name: " + name);

                if (mTabLayout != null)
                {
                    // The tests use contains(), so the first matching substring in this order
                    // decides the tab: MainActivity gives 1, CallsActivity 2, ContactsActivity 3.
                    if( name.contains( "MainActivity" ) )
                        mTabLayout.getTabAt( 1 ).select();
                    else if( name.contains( "CallsActivity" ) )
                        mTabLayout.getTabAt( 2 ).select();
                    else if( name.contains( "ContactsActivity" ) )
                        mTabLayout.getTabAt( 3 ).select();

                    // auto-run chat activity for active chain
                    if (mTabLayout.getSelectedTabPosition() == 1 && mConnector.isBinded())
                    {
                        // onActivityResult resets the active chain to 0 when RC_CHAT returns. A
                        // positive value here therefore names a chain whose chat has not returned
                        // through that path.
                        int active_chain = mConnector.getActiveChain();
                        if (active_chain > 0)
                        {
                            Intent send_message_intent = new Intent(this, ChatActivity.class);
                            send_message_intent.putExtra("chain_id", active_chain);
                            send_message_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivityForResult(send_message_intent, RC_CHAT);
                            return;
                        }
                    }
                }
            }
            catch(Exception e)
            {}
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Refreshes data that may have changed while the activity was stopped. Before binding
        // completes, onServiceConnected does the first load instead.
        if( mConnector.isBinded() )
            UpdateLists();
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        // Back is consumed in stages. In check mode it re-runs the current check; its bit is still
        // set, so the same screen returns unless the condition now holds. Next it closes the
        // DELETE or SEARCH mode and the contacts search, then it moves from the settings tab to
        // messages. Only when none of these apply does the default back handling run.
        if( keyCode == KeyEvent.KEYCODE_BACK )
        {
            if( mChkMode )
            {
                ProcessCheckList();
                return true;
            }

            if( mMsgWorkingMode != MSG_WORKING_MODE.NORMAL || mLastContactSearch != null )
            {
                // Clearing the contacts filter reloads contacts unfiltered when chains are in
                // NORMAL mode. Otherwise setMsgWorkMode below refreshes the views.
                if( mLastContactSearch != null )
                {
                    mLastContactSearch = null;
                    if( mMsgWorkingMode == MSG_WORKING_MODE.NORMAL )
                        UpdateLists();
                }
                setMsgWorkMode( MSG_WORKING_MODE.NORMAL );
                return true;
            }

            if( mTabLayout != null )
            {
                if( mTabLayout.getSelectedTabPosition() == 0 )
                {
                    mTabLayout.getTabAt(1).select();
                    return true;
                }
            }
        }

        return super.onKeyDown( keyCode, event );
    }

    /**
     * Does nothing until the service is bound and its database is open; onServiceConnected and
     * onStart call it again later. It reloads chains, contacts and history, rebuilds mNumberCache
     * and recounts new messages. It then either builds the tab UI once or refreshes the views and
     * adapters.
     */
    private void UpdateLists()
    {
        if( !mConnector.isBinded() )
        {
            if( mbDEBUG )
                Log.w(TAG, "UpdateChains > Service not ready");
            return;
        }

        if( !mConnector.isDbOpened() )
        {
            if( mbDEBUG )
                Log.w(TAG, "UpdateChains > DB is not opened");
            return;
        }

        // The chains filter is read straight from the search field, and only in SEARCH mode. In
        // other modes chains load unfiltered even if the field still holds text.
        mLastChainSearch = null;
        if( mMsgWorkingMode == MSG_WORKING_MODE.SEARCH )
        {
            ViewGroup chain_fragment =  mTabFragments[1];
            if( chain_fragment != null )
            {
                TextView searchET = (TextView)chain_fragment.findViewById( R.id.searchET );
                if( searchET != null )
                {
                    mLastChainSearch = searchET.getText().toString();
                }
            }
        }

        // Cleared before reloading, so names and avatars of deleted or renamed contacts do not
        // linger.
        mNumberCache.clear();

        // The old list is kept so remapSelection can carry DELETE-mode selections over to the new
        // order by chain ID.
        ArrayList<Chain> prev_chains = mChainList;
        mChainList = mConnector.getChains( true, mLastChainSearch );
        if( mSelectedChanList != null )
            remapSelection( prev_chains );
        // Filtered by mLastContactSearch, which may be null (search closed) or empty (search open,
        // nothing typed).
        mContactsList = mConnector.getContactList( mLastContactSearch );
        mHistoryList = mConnector.getHistoryList( );

        // Contacts are cached first. The peer and history loops below look up only numbers whose
        // cache value is still null.
        if( mContactsList != null )
        {
            for( int i = 0; i < mContactsList.size(); i++ )
            {
                Contact c = mContactsList.get( i );
                mNumberCache.put( c.Number, new NumberCacheItem(c.Name, c.getRoundedAvatar(false), c.KeyState) );
            }
        }
        mNewMsgCount = 0;

        // count new messages and cache peer contacts
        if( mChainList != null )
        {
            for( int i = 0; i < mChainList.size(); i++ )
            {
                Chain chain = mChainList.get( i );
                mNewMsgCount += chain.NewMsgCount;

                // Peer chains get a cache entry keyed by UUID. Any other chain gets its State set
                // to 3 and no cache entry.
                if( chain.isPeer() )
                {
                    if( mNumberCache.get(chain.UUID) == null )
                    {
                        Contact c = mConnector.GetNumberContact( chain.UUID );
                        mNumberCache.put( chain.UUID, c != null ? new NumberCacheItem(c.Name, c.getRoundedAvatar(false), c.KeyState) : null );
                    }
                }
                else
                    chain.State = 3;
            }
        }
        // Call-history numbers are added the same way, so history rows show contact names and
        // avatars for numbers with no chain.
        if( mHistoryList != null )
        {
            for( int i = 0; i < mHistoryList.size(); i++ )
            {
                CallHistory callrec = mHistoryList.get( i );
                if( mNumberCache.get(callrec.mNumber) == null )
                {
                    Contact c = mConnector.GetNumberContact( callrec.mNumber );
                    mNumberCache.put( callrec.mNumber, c != null ? new NumberCacheItem(c.Name, c.getRoundedAvatar(false), c.KeyState) : null );
                }
            }
        }

        // In check mode the data is loaded but nothing is drawn, because the check screens own the
        // content view.
        if( !mChkMode )
        {
            // The first successful load builds the tab UI. Later loads refresh the views and all
            // three adapters.
            if( !isRendered() )
            {
                RenderMessaging();
            }
            else
            {
                UpdateViews();
                mChainsAdapter.notifyDataSetChanged();
                mContactsAdapter.notifyDataSetChanged();
                mHistoryAdapter.notifyDataSetChanged();
            }
        }
    }

    private void UpdateViews()
    {
        // Pushes the state that is not in the lists into the pages: own identity on settings,
        // empty-state panels, header panels per mode, and the unread badge. It needs both the tab
        // UI and a bound service, because it reads the own contact and UUID from the connector.
        if( !isRendered() || !mConnector.isBinded() )
            return;

        // The tab strip is hidden while in DELETE mode and shown in the other modes.
        mTabLayout.setVisibility( mMsgWorkingMode == MSG_WORKING_MODE.DELETE ? View.GONE : View.VISIBLE );

        View page_fragment = mTabFragments[0];
        if( page_fragment != null )
        {
            TextView nameTV = (TextView)page_fragment.findViewById( R.id.nameTV );
            TextView numberTV = (TextView)page_fragment.findViewById( R.id.numberTV );

            // The contact from GetContact(0, true) fills the header. With a non-empty name, the
            // hex number goes on its own line; otherwise the hex number takes the name line and
            // the number line is hidden but keeps its space.
            Contact my_contact = mConnector.GetContact( 0, true );
            if( my_contact != null && my_contact.Name != null && my_contact.Name.length() > 0 )
            {
                nameTV.setText( my_contact.Name );
                numberTV.setText( CT.getHexFromNumber( mConnector.GetMyUUID() ) );
                numberTV.setVisibility( View.VISIBLE );
            }
            else
            {
                String number = CT.getHexFromNumber( mConnector.GetMyUUID() );
                nameTV.setText( number );
                numberTV.setVisibility( View.INVISIBLE );
            }

            ImageView avatarIV = (ImageView)page_fragment.findViewById( R.id.avatarIV );
            Bitmap avatar = my_contact != null ? my_contact.getRoundedAvatar(false) : null;
            if( avatar != null )
            {
                avatarIV.setImageBitmap( avatar );
            }
            else
            {
                avatarIV.setImageResource( R.drawable.big_in_menu_symbol );
            }

            TextView networkTV = (TextView)page_fragment.findViewById( R.id.networkTV );
            networkTV.setText( mConnector.GetNetworkID() );

            TextView versionTV = (TextView)page_fragment.findViewById( R.id.versionTV );
            // If package info cannot be read, the exception is swallowed and the version text is
            // left unset.
            try
            {
                PackageInfo manager_pkg_info = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionTV.setText( getString( R.string.tvVersion) + " " + manager_pkg_info.versionName );
            }
            catch( Exception e )
            {
            }
        }

        page_fragment = mTabFragments[1];
        if( page_fragment != null )
        {
            // The empty-state panel shows when the chain list is null or empty, and likewise for
            // calls and contacts below.
            page_fragment.findViewById( R.id.noChainLL ).setVisibility( mChainList != null && mChainList.size() > 0 ? View.GONE : View.VISIBLE );

            // Exactly one of the three chains header panels is visible, chosen by mMsgWorkingMode.
            page_fragment.findViewById( R.id.titlePanelLL ).setVisibility( mMsgWorkingMode == MSG_WORKING_MODE.NORMAL ? View.VISIBLE : View.INVISIBLE );
            page_fragment.findViewById( R.id.chainDeletePanelLL ).setVisibility( mMsgWorkingMode == MSG_WORKING_MODE.DELETE ? View.VISIBLE : View.INVISIBLE );
            page_fragment.findViewById( R.id.chainSearchPanelLL ).setVisibility( mMsgWorkingMode == MSG_WORKING_MODE.SEARCH ? View.VISIBLE : View.INVISIBLE );
        }
        page_fragment = mTabFragments[2];
        if( page_fragment != null )
        {
            page_fragment.findViewById( R.id.noCallsLL ).setVisibility( mHistoryList != null && mHistoryList.size() > 0 ? View.GONE : View.VISIBLE );
        }
        page_fragment = mTabFragments[3];
        if( page_fragment != null )
        {
            page_fragment.findViewById( R.id.noContactLL ).setVisibility( mContactsList != null && mContactsList.size() > 0 ? View.GONE : View.VISIBLE );

            // The contacts header follows mLastContactSearch: null shows the title bar, and any
            // string, even an empty one, shows the search bar.
            page_fragment.findViewById( R.id.titlePanelLL ).setVisibility( mLastContactSearch == null ? View.VISIBLE : View.INVISIBLE );
            page_fragment.findViewById( R.id.contSearchPanelLL ).setVisibility( mLastContactSearch != null ? View.VISIBLE : View.INVISIBLE );
        }

        // Extract the custom view from the Messages tab
        View customView = mTabLayout.getTabAt(1).getCustomView();
        if( customView != null )
        {
            // newCounterTV in the Messages tab's custom view shows the summed unread count; a
            // count of 0 hides it.
            TextView counterTV = (TextView) customView.findViewById( R.id.newCounterTV );
            if( mNewMsgCount > 0 )
            {
                counterTV.setVisibility( View.VISIBLE );
                counterTV.setText( String.valueOf(mNewMsgCount) );
            }
            else
                counterTV.setVisibility( View.INVISIBLE );
        }
    }

    private boolean isRendered()
    {
        return mTabLayout != null;
    }

    private void RenderMessaging()
    {
        // Returns early unless the check list is done and the connector is bound with its database
        // open. UpdateLists calls this only while isRendered() is false, so the pages and their
        // listeners are built once per activity instance.
        if( mChkMode || !mConnector.isBinded() || !mConnector.isDbOpened() )
            return;

        setContentView(R.layout.activity_main_lists);

        // Only the selected tab shows a title and the active icon. An unselected tab falls back to
        // the inactive icon and no text.
        mTabLayout = findViewById(R.id.tabs);
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();

                tab.setText(mTabTitles[position]);
                tab.setIcon(mTabImages[position]);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                tab.setIcon(mTabImagesInact[position]);
                tab.setText(null);

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        ViewPager view_pager = (ViewPager) findViewById(R.id.viewpager);
        LayoutInflater inflater = LayoutInflater.from(this);

        // settings fragment

        mTabFragments[0] = (ViewGroup) inflater.inflate(R.layout.fragment_settings, view_pager, false);
        // Settings-page actions start provider screens by action string. Any exception while
        // starting them, such as an action nothing handles, is caught, so the tap does nothing.
        mTabFragments[0].findViewById(R.id.myFingerPrtLL).setOnClickListener( new View.OnClickListener()
        {
            public void onClick( View v )
            {
                try
                {
                    Intent intent = new Intent();
                    intent.setAction("com.taltaren.provider.PUBKEY");
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivityForResult(intent, RC_PUBKEY);
                }
                catch (Exception e)
                {
                }
            }
        } );
        mTabFragments[0].findViewById(R.id.avatarIV).setOnClickListener( new View.OnClickListener()
        {
            public void onClick( View v )
            {
                try
                {
                    Intent intent = new Intent();
                    intent.setAction("com.taltaren.provider.SETTINGS" );
                    intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
                    startActivityForResult( intent, RC_SETTINGS );
                }
                catch(Exception e)
                {
                    Log.e(TAG, "Failed to start settings", e );
                }
            }
        } );
        mTabFragments[0].findViewById(R.id.settingsLL).setOnClickListener( new View.OnClickListener()
        {
            public void onClick( View v )
            {
                try
                {
                    Intent intent = new Intent();
                    intent.setAction("com.taltaren.provider.SETTINGS" );
                    intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
                    startActivityForResult( intent, RC_SETTINGS );
                }
                catch(Exception e)
                {
                    Log.e(TAG, "Failed to start settings", e );
                }
            }
        } );
        mTabFragments[0].findViewById(R.id.aboutLL).setOnClickListener( new View.OnClickListener()
        {
            public void onClick( View view )
            {
                try
                {
                    Intent intent = new Intent();
                    intent.setAction("com.taltaren.provider.SETTINGS_ABOUT" );
                    intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
                    startActivityForResult( intent, RC_SETTINGS );
                }
                catch(Exception e)
                {
                    Log.e(TAG, "Failed to start settings", e );
                }
            }
        } );
        mTabFragments[0].findViewById(R.id.inviteLL).setOnClickListener( new View.OnClickListener()
        {
            public void onClick( View view )
            {
                try
                {
                    // The share text is msgInvFriends1, a space, the own UUID, then
                    // msgInvFriends2, offered through the system chooser.
                    String msg = getString(R.string.msgInvFriends1) + ' ' + mConnector.GetMyUUID();
                    msg += getString(R.string.msgInvFriends2);

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                    sendIntent.setType("text/plain");

                    startActivity(Intent.createChooser(sendIntent, getString(R.string.tvInvFrends)));
                }
                catch(Exception e)
                {
                    Log.e(TAG, "Failed to start invite", e );
                }
            }
        } );

        // chains fragment

        mTabFragments[1] = (ViewGroup) inflater.inflate(R.layout.fragment_messages, view_pager, false);
        // Both the header icon and the empty-state button start the new-chat flow.
        mTabFragments[1].findViewById(R.id.addChatIV).setOnClickListener( new View.OnClickListener()
        {
            public void onClick( View view )
            {
                addNewChat();
            }
        } );
        mTabFragments[1].findViewById(R.id.startChatBtn).setOnClickListener( new View.OnClickListener()
        {
            public void onClick( View view )
            {
                addNewChat();
            }
        } );

        mTabFragments[1].findViewById(R.id.exitDeleteIV).setOnClickListener( new View.OnClickListener()
        {
            public void onClick( View view )
            {
                setMsgWorkMode(MSG_WORKING_MODE.NORMAL);
            }
        } );
        mTabFragments[1].findViewById(R.id.deleteIV).setOnClickListener( new View.OnClickListener()
        {
            public void onClick( View view )
            {
                showDeleteChainDialog();
            }
        } );

        // The field is cleared before the watcher is attached, so this reset does not trigger
        // UpdateLists.
        final EditText searchET = (EditText)mTabFragments[1].findViewById(R.id.searchET );
        searchET.setText("");
        final View clearSearch = mTabFragments[1].findViewById(R.id.clearBtn);
        clearSearch.setVisibility( View.GONE );
        searchET.addTextChangedListener( new TextWatcher()
        {
            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count ) {}
            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after ) {}
            @Override
            public void afterTextChanged( Editable s )
            {
                // Every edit reloads the chains. UpdateLists reads the new text from this same
                // field while in SEARCH mode.
                clearSearch.setVisibility( s.length() > 0 ? View.VISIBLE : View.GONE );
                UpdateLists();
            }
        } );
        clearSearch.setOnClickListener( new View.OnClickListener()
        {
            public void onClick( View view )
            {
                // Clearing the text fires afterTextChanged, which hides this button and reloads.
                searchET.setText("");
            }
        } );
        mTabFragments[1].findViewById(R.id.searchIV).setOnClickListener( new View.OnClickListener()
        {
            public void onClick( View view )
            {
                // Entering SEARCH mode reloads the chains filtered by the field's current text;
                // the field then gets focus and the soft keyboard.
                setMsgWorkMode(MSG_WORKING_MODE.SEARCH);
                searchET.requestFocus();
                InputMethodManager imm = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE );
                imm.showSoftInput( searchET, 1 );
            }
        } );
        mTabFragments[1].findViewById(R.id.exitSearchIV).setOnClickListener( new View.OnClickListener()
        {
            public void onClick( View view )
            {
                // Leaving SEARCH reloads the chains unfiltered and hides the keyboard. The field
                // keeps its text for the next search.
                setMsgWorkMode( MSG_WORKING_MODE.NORMAL );
                InputMethodManager imm = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE );
                imm.hideSoftInputFromWindow( searchET.getWindowToken(), 0 );
            }
        } );

        // The adapter reads mChainList when rows are drawn, so it can be attached before data
        // arrives and redrawn later by notifyDataSetChanged.
        ListView chains_lv = (ListView)mTabFragments[1].findViewById(R.id.chainsLV );
        chains_lv.setDividerHeight(0);
        chains_lv.setAdapter( mChainsAdapter );

        // calls fragment

        mTabFragments[2] = (ViewGroup) inflater.inflate(R.layout.fragment_calls, view_pager, false);
        ListView calls_lv = (ListView)mTabFragments[2].findViewById(R.id.historyLV );
        calls_lv.setDividerHeight(0);
        calls_lv.setAdapter( mHistoryAdapter );

        // contacts

        mTabFragments[3] = (ViewGroup) inflater.inflate(R.layout.fragment_contacts, view_pager, false);
        mTabFragments[3].findViewById(R.id.addContactIV).setOnClickListener( new View.OnClickListener()
        {
            public void onClick( View view )
            {
                try
                {
                    Intent intent = new Intent(MainActivity.this, ContactActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivityForResult(intent, RC_CONTACT);
                }
                catch(Exception e)
                {
                }
            }
        } );
        mTabFragments[3].findViewById(R.id.startContactBtn).setOnClickListener( new View.OnClickListener()
        {
            public void onClick( View view )
            {
                try
                {
                    Intent intent = new Intent(MainActivity.this, ContactActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivityForResult(intent, RC_CONTACT);
                }
                catch(Exception e)
                {
                }
            }
        } );

        // The field is reset before its watcher is attached, as with the chains field, so
        // mLastContactSearch stays null here.
        final EditText searchContET = (EditText)mTabFragments[3].findViewById(R.id.searchET );
        searchContET.setText("");
        final View clearSearchCont = mTabFragments[3].findViewById(R.id.clearBtn);
        clearSearchCont.setVisibility( View.GONE );
        searchContET.addTextChangedListener( new TextWatcher()
        {
            @Override public void onTextChanged( CharSequence s, int start, int before, int count ) {}
            @Override public void beforeTextChanged( CharSequence s, int start, int count, int after ) {}
            @Override
            public void afterTextChanged( Editable s )
            {
                // Unlike the chains field, the contacts filter is stored in mLastContactSearch,
                // and UpdateLists passes it to the contact query.
                mLastContactSearch = s.toString();
                clearSearchCont.setVisibility( s.length() > 0 ? View.VISIBLE : View.GONE );
                UpdateLists();
            }
        } );
        clearSearchCont.setOnClickListener( new View.OnClickListener()
        {
            public void onClick( View view )
            {
                searchContET.setText("");
            }
        } );
        mTabFragments[3].findViewById(R.id.searchIV).setOnClickListener( new View.OnClickListener()
        {
            public void onClick( View view )
            {
                // An empty string opens the search bar, since UpdateViews tests for non-null,
                // without filtering any contacts.
                mLastContactSearch = "";
                UpdateLists();
                searchContET.requestFocus();
                InputMethodManager imm = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE );
                imm.showSoftInput( searchContET, 1 );
            }
        } );
        mTabFragments[3].findViewById(R.id.exitSearchIV).setOnClickListener( new View.OnClickListener()
        {
            public void onClick( View view )
            {
                // null closes the search bar and reloads contacts unfiltered.
                mLastContactSearch = null;
                UpdateLists();
                InputMethodManager imm = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE );
                imm.hideSoftInputFromWindow( searchContET.getWindowToken(), 0 );
            }
        } );

        ListView contacts_lv = (ListView)mTabFragments[3].findViewById(R.id.contactsLV );
        contacts_lv.setDividerHeight(0);
        contacts_lv.setAdapter( mContactsAdapter );

        // create a simple PagerAdapter to inflate the main fragments

        PagerAdapter pager_adapter = new PagerAdapter()
        {
            // Serves the prebuilt pages. instantiateItem attaches the stored view and returns that
            // view as its own key, so isViewFromObject is an identity test and destroyItem only
            // detaches it. The pages are never re-inflated.
            @Override
            public Object instantiateItem( ViewGroup container, int position )
            {
                ViewGroup fragment = mTabFragments[ position ];
                container.addView( fragment );
                return fragment;
            }

            @Override
            public void destroyItem( ViewGroup container, int position, Object object )
            {
                container.removeView( (View) object );
            }

            @Override
            public int getCount()
            {
                return mTabFragments.length;
            }

            @Override
            public float getPageWidth( int index )
            {
                // The settings page is 70% of the pager width, so part of the neighbouring page
                // stays visible beside it.
                return index == 0 ? 0.7f : 1.f;
            }

            @Override
            public boolean isViewFromObject( View view, Object object )
            {
                return view == object;
            }
        };
        view_pager.setAdapter( pager_adapter );

        // create a TabLayout.Tab to match each of the main sections

        for( int i = 0; i < mTabImages.length; i++ )
        {
            // Tabs start with inactive icons and no title; the selection listener fills in the
            // selected one.
            TabLayout.Tab tab = mTabLayout.newTab().setCustomView(R.layout.tab_main);
            mTabLayout.addTab( tab.setIcon( mTabImagesInact[i] ) );
        }

        // Connect TabLayout with its ViewPager and vice-versa
        view_pager.addOnPageChangeListener( new TabLayout.TabLayoutOnPageChangeListener(mTabLayout) );
        // Together with the page-change listener above, this keeps tab selection and pager page in
        // sync in both directions.
        mTabLayout.setOnTabSelectedListener( new TabLayout.ViewPagerOnTabSelectedListener(view_pager) );

        // Pages moving away from the center fade toward 30% opacity and shrink toward 90% size as
        // they reach a full page away. Example: position -0.5 gives alpha 0.65 and scale 0.95, and
        // position 0.25 gives alpha 0.825 and scale 0.975. At 0, or outside the open range (-1,
        // 1), the page is reset to full size and opacity.
        ViewPager.PageTransformer fade_slide_page_transformer = new ViewPager.PageTransformer()
        {
            @Override
            public void transformPage(View view, float position)
            {
                float alpha = 1;

                if (position < 0 && position > -1) { // (-1,0)
                    // sliding out from left, fade out
                    alpha = position * .7f + 1;
                    view.setAlpha(alpha);
                    float scale = position * 0.1f + 1;
                    view.setScaleY(scale);
                    view.setScaleX(scale);
                } else if (position > 0 && position < 1) { // (0,1)
                    // sliding in from right, fade in
                    alpha = 1 - (position * .7f);
                    view.setAlpha(alpha);
                    float scale = 1 - (position * 0.1f);
                    view.setScaleY(scale);
                    view.setScaleX(scale);
                } else {
                    view.setAlpha(1);
                    view.setScaleY(1);
                    view.setScaleX(1);
                }
            }
        };
        view_pager.setPageTransformer( false, fade_slide_page_transformer );

        // Opens on the messages page; the page listener then selects tab 1 to match.
        view_pager.setCurrentItem( 1 );

        // Runs only after the pager and tabs exist, because switchToPanel selects tabs by index.
        switchToPanel( getIntent() );

        // The active-call view is found only once this layout is set. Earlier calls from the
        // call-state listener return early while it is absent.
        UpdateCallButton();
        UpdateViews();
    }

    /**
     * Only a plain launcher start (ACTION_MAIN with CATEGORY_LAUNCHER) is redirected, and only
     * while the engine instance exists and reports an active call. Returns true after starting the
     * call screen, so callers skip their own navigation.
     */
    private boolean returnToActiveCall( Intent intent )
    {
        if( intent != null && Intent.ACTION_MAIN.equals(intent.getAction()) &&
            intent.hasCategory( Intent.CATEGORY_LAUNCHER ) )
        {
            NetflowEngine engine = NetflowEngine.getInstance();
            if( engine != null && engine.hasActiveCall() )
            {
                startActivity( engine.currentCallIntent(false) );
                return true;
            }
        }
        return false;
    }

    private void UpdateCallButton()
    {
        View button_ll = findViewById( R.id.active_call );
        if( button_ll == null )
            return;

        // A call state of 0, or an unbound connector, hides the button; any other state shows it.
        // The click listener is set again on each call, replacing the previous one.
        if( !mConnector.isBinded() || mConnector.GetCallState() == 0 )
            button_ll.setVisibility( View.GONE );
        else
        {
            button_ll.setVisibility( View.VISIBLE );
            button_ll.setOnClickListener( new View.OnClickListener()
            {
                public void onClick( View v )
                {
                    Intent intent = new Intent(MainActivity.this, CallCardActivity.class);
                    intent.putExtra("video", mConnector.isVideo() );
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
            } );
        }
    }

    //--------------------------------------------------------

    private BaseAdapter mChainsAdapter = new BaseAdapter()
    {
        // Rows are built by reading mChainList at the given position. getItemId simply returns the
        // position.
        @Override
        public Object getItem( int index )
        {
            return null;
        }

        @Override
        public long getItemId( int index )
        {
            return index;
        }

        @Override
        public int getCount()
        {
            return mChainList == null ? 0 : mChainList.size();
        }

        @Override
        public View getView( int position, View rowView, ViewGroup parent )
        {
            LayoutInflater mInflater = (LayoutInflater)getSystemService( Context.LAYOUT_INFLATER_SERVICE );

            // A row is inflated only when the ListView has none to recycle. A recycled row still
            // carries the previous chain's values, which is why the code below sets each view's
            // state for both branches of its conditions.
            if( rowView == null )
                rowView = mInflater.inflate( R.layout.list_item_chain, null );

            if( mChainList != null && position < mChainList.size() )
            {
                final Chain chain_item = mChainList.get( position );
                String chain_name = chain_item.Name;

                // Only peer chains have a cache entry, keyed by UUID. Group chains use their own
                // name and avatar fields.
                NumberCacheItem cache_item = chain_item.isPeer() ? mNumberCache.get( chain_item.UUID ) : null;

                // The highlighted background is used only in DELETE mode, and only when the index
                // lies inside mSelectedChanList and is marked.
                if( mMsgWorkingMode == MSG_WORKING_MODE.DELETE &&
                        mSelectedChanList != null && position < mSelectedChanList.size() &&
                        mSelectedChanList.get(position) )
                    rowView.setBackgroundResource( mCurTheme > 0 ? R.drawable.bkg_li_panel_selected_d : R.drawable.bkg_li_panel_selected_l );
                else
                    rowView.setBackgroundResource( mCurTheme > 0 ? R.drawable.bkg_li_panel_d : R.drawable.bkg_li_panel_l );

                View chattype_iv = rowView.findViewById(R.id.chatTypeIV);
                chattype_iv.setVisibility( chain_item.isPeer() ? View.GONE : View.VISIBLE );

                TextView user_name = rowView.findViewById( R.id.user_name );
                // Title priority: the cached contact name, then the chain's own name, then its
                // UUID, shown as hex for peers and as stored for groups.
                if( cache_item != null && cache_item.mName != null && cache_item.mName.length() > 0 )
                {
                    chain_name = cache_item.mName;
                    user_name.setText( chain_name );
                }
                else if( chain_name != null && chain_name.length() > 0 )
                {
                    user_name.setText( chain_name );
                }
                else
                {
                    String number_txt = chain_item.isPeer() ? CT.getHexFromNumber(chain_item.UUID) : chain_item.UUID;
                    user_name.setText( number_txt );
                }

                TextView new_msg_tv = rowView.findViewById( R.id.newCounterTV );
                if( chain_item.NewMsgCount > 0 )
                {
                    new_msg_tv.setVisibility( View.VISIBLE );
                    new_msg_tv.setText( String.valueOf(chain_item.NewMsgCount) );
                }
                else
                    new_msg_tv.setVisibility( View.GONE );

                ImageView avatarimg = rowView.findViewById( R.id.avatarIV );
                if( chain_item.isPeer() )
                {
                    Bitmap avatar = cache_item != null ? cache_item.mAvatar : null;
                    if( avatar != null )
                        avatarimg.setImageBitmap( avatar );
                    else
                        avatarimg.setImageResource( mCurTheme > 0 ? R.drawable.avatar_big_on_dark : R.drawable.avatar_big );

                    ImageView stateIV = rowView.findViewById( R.id.stateIV );
                    stateIV.setVisibility(View.VISIBLE);
                    // A cached key state of 3 shows the locked icon. Any other value, or no cache
                    // entry, shows the unlocked icon in the theme's variant.
                    if( cache_item != null && cache_item.mKeyState == 3 )
                        stateIV.setImageResource( R.drawable.ic_locked );
                    else
                        stateIV.setImageResource( mCurTheme > 0 ? R.drawable.ic_unlocked_on_dark : R.drawable.ic_unlocked_on_light );
                }
                else
                {
                    try
                    {
                        // The group avatar is decoded from the chain's byte array and rounded. If
                        // Avatar is null, reading its length throws, and the catch shows the
                        // default group icon in the theme's variant.
                        Bitmap bmp = BitmapFactory.decodeByteArray(chain_item.Avatar, 0, chain_item.Avatar.length);
                        avatarimg.setImageBitmap( BitmapHelper.roundBitmap(bmp) );
                        bmp.recycle();
                    }
                    catch(Exception e)
                    {
                        avatarimg.setImageResource( mCurTheme > 0 ? R.drawable.avatar_group_on_dark_big : R.drawable.avatar_group_big );
                    }
                    rowView.findViewById( R.id.stateIV ).setVisibility( View.GONE );
                }

                TextView subtitleTV = rowView.findViewById( R.id.chat_subtitle );
                TextView timeTV = rowView.findViewById( R.id.time );

                Message msg_item = chain_item.LastMessage;
                String subtitle = "";
                if( msg_item != null )
                {
                    subtitleTV.setVisibility( View.VISIBLE );
                    timeTV.setVisibility( View.VISIBLE );

                    // call record states
                    if( msg_item.State >= 4096 && msg_item.State < 4112 )
                    {
                        // States 4096 to 4111 become a code from 0 to 15. Code 0 is skipped. Codes
                        // 8 and up mark video and drop 8, leaving an index from 0 to 7 into
                        // text_id. Example: State 4109 gives code 13, then video with index 5, so
                        // st_call_made is formatted with the video label.
                        int call_type_code = msg_item.State - 4096;
                        if( call_type_code > 0 && call_type_code < 16 )
                        {
                            boolean bVideo = false;
                            if( call_type_code >= 8 )
                            {
                                call_type_code -= 8;
                                bVideo = true;
                            }

                            int text_id[] = new int[]
                            {
                                R.string.st_call_failed_in,
                                R.string.st_call_missed_in,
                                R.string.st_call_missed_out,
                                R.string.st_call_missed_out,
                                R.string.st_call_received,
                                R.string.st_call_made,
                                R.string.st_call_declined_in,
                                R.string.st_call_declined_out,
                            };
                            int sid = text_id[call_type_code];
                            if( sid > 0 )
                            {
                                String atype = getString( bVideo ? R.string.st_call_video : R.string.st_call_voice );
                                subtitle = String.format( getString(sid), atype );

                                // Indices 4 and 5 also show a duration, TTime minus CTime, with
                                // the min and sec labels. Minutes are added only above 60: 125
                                // gives "2 min 5 sec", while exactly 60 stays "60 sec".
                                if( call_type_code == 4 || call_type_code == 5 )
                                {
                                    int duration = msg_item.TTime - msg_item.CTime;
                                    if( duration > 60 )
                                    {
                                        subtitle += " " + (duration / 60) + " " + getString(R.string.st_call_min);
                                        duration %= 60;
                                    }
                                    subtitle += " " + duration + " " + getString(R.string.st_call_sec);
                                }
                            }
                        }
                        subtitleTV.setText( subtitle );
                    }
                    else
                    {
                        // MType 0 shows the body bytes as a String, 1 the image label and 2 the
                        // sound label. For 255, peer chains show msgBadDecryption, and group
                        // chains show the result of DB.getGroupMetaMsgText called with the body
                        // and MemberID. Any other type shows the unknown-type text.
                        if( msg_item.MType == 0 )
                        {
                            if( msg_item.Body != null )
                                subtitle = new String( msg_item.Body );
                        }
                        else if( msg_item.MType == 1 ) // image
                            subtitle = getString( R.string.msgMsgTypeImage );
                        else if( msg_item.MType == 2 ) // voice
                            subtitle = getString( R.string.msgMsgTypeSound );
                        else if( msg_item.MType == 255 )
                        {
                            if( chain_item.isPeer() )
                                subtitle = getString(R.string.msgBadDecryption);
                            else
                                subtitle = DB.getGroupMetaMsgText(getApplicationContext(), msg_item.Body, msg_item.MemberID, null);
                        }
                        else
                            subtitle = getString( R.string.msgMsgTypeUnknown );

                        // Only text-message previews are highlighted, and only when the query
                        // occurs in them. If the text up to the end of the match is wider than the
                        // view, 10 characters are dropped from the front at a time until it fits
                        // or the match starts before index 10. Then "..." is prefixed and the span
                        // moves 3 to the right. Example: a 4-character match at 25 in a view about
                        // 20 characters wide: 29 is too wide, so drop 10 to get 15..19, which
                        // fits; after the prefix the span is 18..22.
                        if( mMsgWorkingMode == MSG_WORKING_MODE.SEARCH &&
                            mLastChainSearch != null && mLastChainSearch.length() > 0 &&
                            msg_item.MType == 0 ) // text message
                        {
                            int search_pos = subtitle.indexOf( mLastChainSearch );
                            if( search_pos >= 0 )
                            {
                                float width_px = subtitleTV.getMeasuredWidth();

                                // make search to be visible in view
                                int search_end = search_pos;
                                search_end += mLastChainSearch.length();
                                boolean skiped = false;
                                while( subtitle.length() > 0 )
                                {
                                    String to_measure = subtitle.substring(0, search_end);
                                    float measured_width = subtitleTV.getPaint().measureText( to_measure );
                                    if( measured_width <= width_px )
                                        break;
                                    if( search_pos < 10 )
                                        break;
                                    subtitle = subtitle.substring( 10 );
                                    search_pos -= 10;
                                    search_end -= 10;
                                    skiped = true;
                                }
                                if( skiped )
                                {
                                    subtitle = "..." + subtitle;
                                    search_pos += 3;
                                    search_end += 3;
                                }
                                Spannable subText = new SpannableString( subtitle );
                                // The span paints an opaque yellow background over the match only.
                                subText.setSpan( new BackgroundColorSpan(0xffffff00), search_pos, search_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );

                                subtitleTV.setText( subText );
                            }
                            else
                                subtitleTV.setText( subtitle );
                        }
                        else
                            subtitleTV.setText( subtitle );
                    }

                    // TTime is used unless it is 0, in which case CTime is used. Both are
                    // multiplied by 1000 here, so they are stored in seconds and DateFormat gets
                    // milliseconds.
                    long msg_time = msg_item.TTime == 0 ? msg_item.CTime : msg_item.TTime;
                    msg_time *= 1000;

                    // Day numbers are local days since the epoch: add the zone's current offset, then
                    // divide by 1000 and by 86400. Example: with a +3h offset, 23:30 UTC already
                    // counts as the next local day.
                    long time_shift = TimeZone.getDefault().getOffset(System.currentTimeMillis());

                    // Both day numbers use the same current offset, so today and msg_date are
                    // compared on the same local-day scale.
                    long today = System.currentTimeMillis();
                    today += time_shift;
                    today /= 1000;
                    today /= 86400;

                    long msg_date = msg_time;
                    msg_date += time_shift;
                    msg_date /= 1000;
                    msg_date /= 86400;

                    CharSequence time_str;
                    // The same local day shows the clock time in the device's 12- or 24-hour
                    // style; the previous day shows msgYesterday. A gap of 2 to 5 days shows the
                    // weekday name, under 365 days dd.MM, and anything older MM.yyyy. Example: 3
                    // days back shows a weekday and 40 days back shows dd.MM. A message dated in
                    // the future gives a negative gap and so also shows a weekday.
                    if( today == msg_date )
                    {
                        time_str = DateFormat.format(DateFormat.is24HourFormat(MainActivity.this) ? "kk:mm" : "h:mm aa", msg_time);
                    }
                    else if( today == msg_date + 1 )
                    {
                        time_str = getString(R.string.msgYesterday);
                    }
                    else if( today - msg_date < 6 ) // less than a week ago
                        time_str = DateFormat.format("EEEEEEEEE", msg_time);
                    else // take dd.MM for recent dates, or MM.yyyy for older
                        time_str = today - msg_date < 365 ? DateFormat.format("dd.MM", msg_time) : DateFormat.format("MM.yyyy", msg_time);

                    timeTV.setText( time_str );
                }
                else
                {
                    // With no last message, a peer whose cached key state is 2 or below gets a
                    // notice that the other side's key is missing; an uncached peer counts as
                    // state 0. The time is hidden in every case here.
                    if( chain_item.isPeer() )
                    {
                        int key_state = cache_item != null ? cache_item.mKeyState : 0;
                        if( key_state <= 2 )
                        {
                            subtitleTV.setVisibility( View.VISIBLE );
                            subtitle = "no other side public key yet";
                            subtitleTV.setText(subtitle);
                        }
                        else
                            subtitleTV.setText( "" );
                    }
                    else
                        subtitleTV.setText( "" );
                    timeTV.setVisibility( View.INVISIBLE );
                }

                rowView.setOnClickListener( new View.OnClickListener()
                {
                    public void onClick( View v )
                    {
                        // In DELETE mode a click toggles this row's selection instead of opening
                        // the chat, and chains that are not deletable ignore the click. position
                        // is the row index this listener was bound with, which is also its index
                        // in mSelectedChanList.
                        if( mMsgWorkingMode == MSG_WORKING_MODE.DELETE )
                        {
                            if(!chain_item.isDeletable())
                                return;
                            mSelectedChanList.set( position, !mSelectedChanList.get(position) );
                            mChainsAdapter.notifyDataSetChanged();
                            updateSelCount();
                            return;
                        }

                        try
                        {
                            Intent send_message_intent = new Intent(MainActivity.this, ChatActivity.class);
                            send_message_intent.putExtra("chain_id", chain_item.ID);
                            // The current chains query is passed on as "search", so the chat
                            // screen gets the same text.
                            if( mMsgWorkingMode == MSG_WORKING_MODE.SEARCH &&
                                mLastChainSearch != null && mLastChainSearch.length() > 0 )
                                send_message_intent.putExtra("search", mLastChainSearch);

                            send_message_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivityForResult(send_message_intent, RC_CHAT);
                        }
                        catch (Exception e)
                        {
                            Log.e("MainActivity", "Failed to start send message actvity", e);
                        }
                    }
                }
                );

                rowView.setOnLongClickListener( new View.OnLongClickListener()
                {
                    public boolean onLongClick( View view )
                    {
                        // Only NORMAL mode starts deleting. In other modes the method returns
                        // false, so the long press is not consumed. A non-deletable chain consumes
                        // the press without entering DELETE. Otherwise setMsgWorkMode first builds
                        // an all-false selection list, so this row can then be marked.
                        if( mMsgWorkingMode != MSG_WORKING_MODE.NORMAL )
                            return false;
                        if(!chain_item.isDeletable())
                            return true;
                        setMsgWorkMode( MSG_WORKING_MODE.DELETE );
                        mSelectedChanList.set( position, true );
                        mChainsAdapter.notifyDataSetChanged();
                        updateSelCount();
                        return true;
                    }
                });

            }

            return rowView;
        }
    };

    /**
     * Rows are built from mHistoryList by position. Names, avatars and key icons come from
     * mNumberCache, which UpdateLists fills for every history number.
     */
    private BaseAdapter mHistoryAdapter = new BaseAdapter()
    {
        @Override
        public Object getItem( int index )
        {
            return null;
        }

        @Override
        public long getItemId( int index )
        {
            return index;
        }

        @Override
        public int getCount()
        {
            return mHistoryList == null ? 0 : mHistoryList.size();
        }

        @Override
        public View getView( int position, View rowView, ViewGroup parent )
        {
            LayoutInflater mInflater = (LayoutInflater)getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            if( rowView == null )
                rowView = mInflater.inflate( R.layout.list_item_history, null );

            if( mHistoryList != null && position < mHistoryList.size() )
            {
                final CallHistory item = mHistoryList.get( position );

                TextView dateTV = rowView.findViewById(R.id.dateTV);

                // time_shift is converted to seconds because mTime is in seconds. ctime is this
                // call's local day number, and prev_time is the row above's day number, or 0 for
                // the first row.
                long time_shift = TimeZone.getDefault().getOffset(System.currentTimeMillis());
                time_shift /= 1000;

                long ctime = item.mTime + time_shift;
                ctime /= 86400;

                long prev_time = 0;
                if( position > 0 )
                {
                    prev_time = mHistoryList.get( position - 1 ).mTime + time_shift;
                    prev_time /= 86400;
                }

                // A date header can appear only on the first row or where the day differs from the
                // row above. There, today's day gets msgToday; the first row, or the first day
                // change right after a today row, gets msgAllCalls; any other day change shows no
                // header. Example: rows today, today, yesterday, older give Today, none, All
                // calls, none.
                if( position != 0 && prev_time == ctime )
                    dateTV.setVisibility( View.GONE );
                else
                {
                    long today = System.currentTimeMillis() / 1000;
                    today += time_shift;
                    today /= 86400;

                    if( today == ctime )
                    {
                        dateTV.setVisibility( View.VISIBLE );
                        dateTV.setText( R.string.msgToday );
                    }
                    else if( prev_time == today || position == 0 )
                    {
                        dateTV.setVisibility( View.VISIBLE );
                        dateTV.setText( R.string.msgAllCalls);
                    }
                    else
                        dateTV.setVisibility( View.GONE );
                }

                int call_type = item.mType;
                boolean bVideo = false;

                TextView timeTV = rowView.findViewById(R.id.timeTV);
                // Raw mType values 4 and 5 append the duration in brackets, with minutes only
                // above 60 seconds. Example: 75 seconds appends "(1 min 15 sec)".
                String time_txt = CT.humanReadableDateTime( item.mTime, getString(R.string.msgYesterday) );
                if( call_type == 4 || call_type == 5 )
                {
                    time_txt += "(";
                    int duration = (int)item.mDuration;
                    if( duration > 60 )
                    {
                        time_txt += (duration / 60) + " " + getString(R.string.st_call_min) + " ";
                        duration %= 60;
                    }
                    time_txt += duration + " " + getString(R.string.st_call_sec) + ")";
                }
                timeTV.setText( time_txt );

                NumberCacheItem cache_item = mNumberCache.get( item.mNumber );

                TextView nameTV = rowView.findViewById(R.id.nameTV);
                // An empty or missing cached name falls back to the number in hex.
                if( cache_item != null && cache_item.mName != null && cache_item.mName.length() > 0 )
                {
                    nameTV.setText( cache_item.mName );
                }
                else
                { // use number for title
                    nameTV.setText( CT.getHexFromNumber(item.mNumber) );
                }

                ImageView avatarIV = rowView.findViewById( R.id.avatarIV );
                Bitmap avatar = cache_item != null ? cache_item.mAvatar : null;
                if( avatar != null )
                    avatarIV.setImageBitmap( avatar );
                else
                    avatarIV.setImageResource( mCurTheme > 0 ? R.drawable.avatar_big_on_dark : R.drawable.avatar_big );

                ImageView stateIV = rowView.findViewById(R.id.stateIV);
                if( cache_item != null && cache_item.mKeyState == 3 )
                    stateIV.setImageResource( R.drawable.ic_locked );
                else
                    stateIV.setImageResource( mCurTheme > 0 ? R.drawable.ic_unlocked_on_dark : R.drawable.ic_unlocked_on_light );

                ImageView pic1IV = rowView.findViewById(R.id.pic1IV);
                // Types 1 to 15 get an icon. Values 8 and up mark video and drop 8, leaving an
                // index from 0 to 7 into the icon arrays; the dark or light array is chosen by
                // theme. Type 0 and values outside the range show no icon. Example: type 13
                // becomes video with index 5, the outgoing-call icon.
                if( call_type > 0 && call_type < 16 )
                {
                    if( call_type >= 8 )
                    {
                        call_type -= 8;
                        bVideo = true;
                    }

                    int imgResId[] = new int[]
                        {
                            R.drawable.ic_missed_call,
                            R.drawable.ic_missed_call,
                            R.drawable.ic_outgoing_call_fail,
                            R.drawable.ic_outgoing_call_fail,
                            R.drawable.ic_incoming_call,
                            R.drawable.ic_outgoing_call,
                            R.drawable.ic_missed_call,
                            R.drawable.ic_outgoing_call_fail,
                        };
                    int imgResId_d[] = new int[]
                        {
                        R.drawable.ic_missed_call_on_dark,
                        R.drawable.ic_missed_call_on_dark,
                        R.drawable.ic_outgoing_call_fail_on_dark,
                        R.drawable.ic_outgoing_call_fail_on_dark,
                        R.drawable.ic_incoming_call_on_dark,
                        R.drawable.ic_outgoing_call_on_dark,
                        R.drawable.ic_missed_call_on_dark,
                        R.drawable.ic_outgoing_call_fail_on_dark,
                    };
                    int imgResIdUse = mCurTheme > 0 ? imgResId_d[ call_type ] : imgResId[ call_type ];
                    if( imgResIdUse > 0 )
                    {
                        pic1IV.setVisibility( View.VISIBLE );
                        pic1IV.setImageResource( imgResIdUse );
                    }
                    else
                        pic1IV.setVisibility( View.GONE );
                }
                else
                {
                    pic1IV.setVisibility( View.GONE );
                }

                // The call-back button matches the record: a voice button for voice records and a
                // video button for video records, each starting that kind of call to the row's
                // number.
                final View callbtn_iv = rowView.findViewById( R.id.voiceCallIB );
                if( bVideo )
                    callbtn_iv.setVisibility( View.GONE );
                else
                {
                    callbtn_iv.setVisibility( View.VISIBLE );
                    callbtn_iv.setOnClickListener( new View.OnClickListener()
                    {
                        public void onClick( View v )
                        {
                            startCall(item.mNumber, false);
                        }
                    });
                }
                final View videobtn_iv = rowView.findViewById( R.id.videoCallIB );
                if( !bVideo )
                    videobtn_iv.setVisibility( View.GONE );
                else
                {
                    videobtn_iv.setVisibility( View.VISIBLE );
                    videobtn_iv.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick( View v )
                        {
                            startCall(item.mNumber, true);
                        }
                    });
                }

                // A long press on the row container opens the delete menu for this record's ID.
                rowView.findViewById(R.id.containerRR).setOnLongClickListener( new View.OnLongClickListener()
                {
                    public boolean onLongClick(View v)
                    {
                        showHistItemMenu(v, item.mID);
                        return true;
                    }
                });
            }

            return rowView;
        }
    };

    /**
     * Rows are built from mContactsList by position. Favorites and all-contacts section headers
     * are placed from each contact's Favorite flag and the flag of the row above.
     */
    private BaseAdapter mContactsAdapter = new BaseAdapter()
    {
        @Override
        public Object getItem( int index )
        {
            return null;
        }

        @Override
        public long getItemId( int index )
        {
            return index;
        }

        @Override
        public int getCount()
        {
            return mContactsList == null ? 0 : mContactsList.size();
        }

        @Override
        public View getView( int position, View rowView, ViewGroup parent )
        {
            LayoutInflater mInflater = (LayoutInflater)getSystemService( Context.LAYOUT_INFLATER_SERVICE );

            if( rowView == null )
                rowView = mInflater.inflate( R.layout.list_item_contact, null );

            if( mContactsList != null && position < mContactsList.size() )
            {
                final Contact c = mContactsList.get( position );
                TextView nameTV = rowView.findViewById(R.id.nameTV);
                nameTV.setText( c.Name != null && c.Name.length() > 0 ? c.Name : CT.getHexFromNumber(c.Number) );

                View favLL = rowView.findViewById(R.id.favLL);
                View allContTV = rowView.findViewById(R.id.allContTV);
                // A favorite in the first row shows the favorites header. The all-contacts header
                // shows on a non-favorite first row, or on the first non-favorite right after a
                // favorite. Example: rows fav, fav, plain, plain put the favorites header on row 0
                // and the all-contacts header on row 2.
                if( c.Favorite && position == 0 )
                {
                    favLL.setVisibility( View.VISIBLE );
                    allContTV.setVisibility( View.GONE );
                }
                else
                {
                    favLL.setVisibility( View.GONE );

                    if( position == 0 || mContactsList.get(position - 1).Favorite && !c.Favorite )
                        allContTV.setVisibility( View.VISIBLE );
                    else
                        allContTV.setVisibility( View.GONE );
                }

                ImageView avatarIV = rowView.findViewById( R.id.avatarIV );
                Bitmap avatar = c.getRoundedAvatar(false);
                if( avatar != null )
                    avatarIV.setImageBitmap( avatar );
                else
                    avatarIV.setImageResource( mCurTheme > 0 ? R.drawable.avatar_big_on_dark : R.drawable.avatar_big );

                ImageView stateIV = rowView.findViewById(R.id.stateIV);
                // KeyState 0 to 3 shows an icon, the locked one only for 3. Other values hide the
                // icon but keep its space.
                if( c.KeyState >= 0 && c.KeyState < 4 )
                {
                    stateIV.setVisibility( View.VISIBLE );
                    if (c.KeyState == 3)
                        stateIV.setImageResource(R.drawable.ic_locked);
                    else
                        stateIV.setImageResource(R.drawable.ic_unlocked_on_light);
                }
                else
                    stateIV.setVisibility( View.INVISIBLE );

                rowView.findViewById(R.id.voiceCallIV).setOnClickListener( new View.OnClickListener()
                {
                    public void onClick( View view )
                    {
                        startCall(c.Number, false);
                    }
                });
                // A tap opens the profile with the contact's ID, number and name, and with the
                // message button enabled.
                rowView.setOnClickListener( new View.OnClickListener()
                {
                    public void onClick( View view )
                    {
                        Intent intent = new Intent(MainActivity.this, ProfileActivity.class);
                        intent.putExtra("id", c.ID);
                        intent.putExtra("number", c.Number);
                        intent.putExtra("name", c.Name);
                        intent.putExtra("show_msg_button", true);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivityForResult(intent, RC_PROFILE);
                    }
                });
                // Returning true consumes the long press after the menu is shown.
                rowView.setOnLongClickListener( new View.OnLongClickListener()
                {
                    public boolean onLongClick(View view)
                    {
                        showContactPopupMenu(view, c);
                        return true;
                    }
                });
            }

            return rowView;
        }
    };

    /**
     * The result returns as RC_NEW_CHAT; onActivityResult then opens the new chain with
     * add_members set.
     */
    private void addNewChat()
    {
        try
        {
            Intent intent = new Intent(MainActivity.this, AddChatActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent, RC_NEW_CHAT);
        }
        catch( Exception e )
        {
            Log.e( TAG, "Failed to add chat", e );
        }
    }

    /**
     * Does nothing if the mode is unchanged. DELETE selects the messages tab and starts an
     * all-false selection list sized to mChainList, so the chains must be loaded by then; leaving
     * DELETE drops the list. Entering or leaving SEARCH reloads, because UpdateLists filters
     * chains only in SEARCH mode. The views and the chains adapter are refreshed in every case.
     */
    private void setMsgWorkMode( MSG_WORKING_MODE mode )
    {
        MSG_WORKING_MODE prev_mode = mMsgWorkingMode;
        if( prev_mode == mode )
            return;

        mMsgWorkingMode = mode;
        if( mMsgWorkingMode == MSG_WORKING_MODE.DELETE )
        {
            if( mTabLayout != null )
                mTabLayout.getTabAt(1).select();
            mSelectedChanList = new ArrayList<>( mChainList.size() );
            for( int i = 0; i < mChainList.size(); i++ )
                mSelectedChanList.add( Boolean.FALSE );
        }
        else
            mSelectedChanList = null;
        if( prev_mode == MSG_WORKING_MODE.SEARCH || mode == MSG_WORKING_MODE.SEARCH )
            UpdateLists();

        UpdateViews();
        mChainsAdapter.notifyDataSetChanged();
    }

    /**
     * Acts only in DELETE mode with a non-empty selection list. The title shows mDelChainCnt, kept
     * current by updateSelCount, and chains are deleted only after confirmation.
     */
    private void showDeleteChainDialog()
    {
        if( mMsgWorkingMode != MSG_WORKING_MODE.DELETE || mSelectedChanList == null || mSelectedChanList.size() <= 0 )
            return;

        ConfirmDialog.show(this,
            String.format(getString(R.string.msgDeleteChain), mDelChainCnt),
            getString(R.string.msgDeleteChainCom),
            new ConfirmDialog.Action()
            {
                @Override
                public void OnConfirmed()
                {
                    deleteSelectedChains();
                }
            });

    }

    /**
     * Walks only indices present in both lists, so a size mismatch cannot index past either one.
     * It deletes each selected chain by ID, then returns to NORMAL and reloads.
     */
    private void deleteSelectedChains()
    {
        for( int i = 0; i < mSelectedChanList.size() && i < mChainList.size(); i++ )
        {
            if( !mSelectedChanList.get(i) )
                continue;
            Chain chain = mChainList.get( i );
            mConnector.DeleteChain( chain.ID );
        }
        setMsgWorkMode( MSG_WORKING_MODE.NORMAL );
        UpdateLists();
    }

    /**
     * For each new chain, marks it selected if any selected entry of the previous list has the
     * same ID. New chains start unselected, and chains that vanished drop out. Example: previous
     * [A selected, B not] and new [C, A] give [false, true]. The cost is new size times old size.
     */
    private void remapSelection( ArrayList<Chain> prev_chains )
    {
        ArrayList<Boolean> sel = new ArrayList<>();
        for( int j = 0; mChainList != null && j < mChainList.size(); j++ )
        {
            boolean selected = false;
            for( int i = 0; prev_chains != null && i < mSelectedChanList.size() && i < prev_chains.size(); i++ )
            {
                if( mSelectedChanList.get(i) && prev_chains.get(i).ID == mChainList.get(j).ID )
                    selected = true;
            }
            sel.add( selected );
        }
        mSelectedChanList = sel;
        updateSelCount();
    }

    /**
     * Returns unless in DELETE mode. Otherwise it recounts the selected rows, shows
     * msgChainSelected with that count or msgChainSelect when none are selected, and shows the
     * delete icon only for a count above 0.
     */
    private void updateSelCount()
    {
        if( mSelectedChanList == null )
            return;
        mDelChainCnt = 0;
        for( int i = 0; i < mSelectedChanList.size(); i++ )
        {
            if( mSelectedChanList.get(i) )
                mDelChainCnt++;
        }
        TextView selectedTV = mTabFragments[1].findViewById( R.id.selectedTV );
        if( selectedTV != null )
        {
            if( mDelChainCnt > 0 )
                selectedTV.setText( String.format(getString(R.string.msgChainSelected), mDelChainCnt) );
            else
                selectedTV.setText( getString(R.string.msgChainSelect) );
        }
        mTabFragments[1].findViewById(R.id.deleteIV).setVisibility( mDelChainCnt > 0 ? View.VISIBLE : View.INVISIBLE );
    }

    /**
     * mbAuthInProgress blocks a second auth screen until RC_AUTH returns. A negative status means
     * the provider is not ready, and nothing happens. When the status has both the 1 and 4 bits
     * set (mask 5), no auth is started. Otherwise the provider's auth screen starts for RC_AUTH.
     */
    private void checkProviderAuth()
    {
        if( mbAuthInProgress )
        {
            Log.d(TAG, "checkProviderAuth > auth is already in progress");
            return;
        }

        Log.d(TAG, "checkProviderAuth > start");
        int status = mConnector.GetServiceStatus();
        if( status < 0 )
        {
            Log.d(TAG, "checkProviderAuth > provider is not available yet");
            return;
        }
        Log.d(TAG, "checkProviderAuth > got status from provider: " + status);
        if( (status & 5) == 5 )
        {
            return;
        }

        Log.d(TAG, "checkProviderAuth > starting auth dialog in provider");
        mbAuthInProgress = true;

        try
        {
            // Start provider auth dialog and wait for result in onActivityResult
            Intent pin_auth_intent = new Intent();
            pin_auth_intent.setAction( "com.taltaren.provider.AUTH" );
            // NO_HISTORY keeps the auth screen off the back stack once the user leaves it.
            pin_auth_intent.addFlags( Intent.FLAG_ACTIVITY_NO_HISTORY );
            pin_auth_intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
            startActivityForResult( pin_auth_intent, RC_AUTH );
        }
        catch( Exception e )
        {
            // If the auth screen cannot be started, the activity closes.
            finish();
            mbAuthInProgress = false;
        }
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // The result code is ignored. Re-running the list tests the real setting again, because
        // the pending bit is still set.
        if( requestCode == RC_CHECKUP )
        {
            ProcessCheckList();
            return;
        }

        if( requestCode == RC_AUTH ) // service auth code
        {
            // The flag is cleared for any result. Anything other than RESULT_OK closes the
            // activity; RESULT_OK just returns.
            mbAuthInProgress = false;
            if( resultCode != Activity.RESULT_OK )
            {
                Log.d(TAG, "onActivityResult > auth not succeded, just exit (to launcher)");
                finish();
                return;
            }

            Log.d(TAG, "Auth succeeded");
            return;
        }

        if( requestCode == RC_CONTACT ||
            requestCode == RC_PROFILE ||
            requestCode == RC_CHAT )
        {
            // Returning from a chat resets the connector's active chain to 0, so switchToPanel
            // will not reopen it. All three results reload the lists.
            if( requestCode == RC_CHAT && mConnector.isBinded() )
                mConnector.setActiveChain( 0 );
            UpdateLists();
            return;
        }

        if( requestCode == RC_SETTINGS )
        {
            // The theme is applied only in onCreate, so a changed theme setting needs recreate().
            // Otherwise only the views are refreshed.
            if( CT.getCurrentTheme(this) != mCurTheme )
                recreate();
            else
                UpdateViews();
            return;
        }

        if( requestCode == RC_NEW_CHAT )
        {
            if( resultCode == Activity.RESULT_OK )
            {
                // A positive chain_id in the result opens that chain's chat with add_members set;
                // otherwise nothing happens.
                int chain_id = data.getIntExtra( "chain_id", 0 );
                if( chain_id > 0 ) // added new chain
                {
                    Intent send_message_intent = new Intent(this, ChatActivity.class);
                    send_message_intent.putExtra("chain_id", chain_id);
                    send_message_intent.putExtra("add_members", true);
                    send_message_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivityForResult(send_message_intent, RC_CHAT);
                    return;
                }
            }

            return;
        }

        // Other request codes, including RC_PUBKEY, go to the superclass.
        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults )
    {
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );

        // The notification bit is cleared whether the permission was granted or denied, so the
        // list moves on without asking again. The never-ask preference is written only on the
        // denied path.
        if( requestCode == REQ_POST_NOTIFICATIONS )
        {
            if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
            {
                // Permission granted, mark as done and continue checking
                Log.i( TAG, "POST_NOTIFICATIONS permission granted" );
                mChkPending &= ~CHK_NOTIFICATION;
                ProcessCheckList();
            }
            else
            {
                // Permission denied, mark as done and continue (user can manually enable later)
                Log.w(TAG, "POST_NOTIFICATIONS permission denied");
                // If shouldShowRequestPermissionRationale returns false, user selected "Don't ask again"
                SharedPreferences perms_prefs = null;
                SharedPreferences.Editor perms_editor = null;

                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    !shouldShowRequestPermissionRationale( Manifest.permission.POST_NOTIFICATIONS ) )
                {
                    // User selected "Don't ask again" - save this preference
                    perms_prefs = getSharedPreferences( "permission_prefs", MODE_PRIVATE );
                    perms_editor = perms_prefs.edit();
                    perms_editor.putBoolean("notifications_never_ask", true);
                    perms_editor.apply();
                }
                mChkPending &= ~CHK_NOTIFICATION;
                ProcessCheckList();
            }
        }
    }

    /**
     * Menu.FIRST deletes this record at once through DeleteMessage. Menu.FIRST + 1 asks for
     * confirmation, then calls DeleteHistory with the same ID. Either choice reloads the lists
     * afterwards.
     */
    private void showHistItemMenu( View view, final int nID )
    {
        // The ContextThemeWrapper applies the popup item style to this menu only.
        Context wrapper = new ContextThemeWrapper(this, R.style.popupMenuItemStyle );
        final PopupMenu popup = new PopupMenu( wrapper, view );

        popup.getMenu().add( 0, Menu.FIRST, Menu.FIRST, R.string.miHistItemDelete );
        popup.getMenu().add( 0, Menu.FIRST + 1, Menu.FIRST + 1, R.string.miHistOldDelete );
        popup.setOnMenuItemClickListener( new PopupMenu.OnMenuItemClickListener()
        {
            public boolean onMenuItemClick(MenuItem item)
            {
                if( item.getItemId() != Menu.FIRST &&
                    item.getItemId() != Menu.FIRST + 1 )
                    return false;

                if( item.getItemId() == Menu.FIRST + 1 )
                {
                    // delete history after confirmation
                    ConfirmDialog.show(MainActivity.this,
                        getString(R.string.msgDeleteHistory),
                        getString(R.string.msgDeleteHistoryCom),
                        new ConfirmDialog.Action()
                        {
                            @Override
                            public void OnConfirmed()
                            {
                                mConnector.DeleteHistory( nID );
                                UpdateLists();
                            }
                        });
                }
                else
                {
                    // delete this one item
                    mConnector.DeleteMessage( nID );
                    UpdateLists();
                }

                return true;
            }
        });
        popup.show();
    }

    /**
     * Starts the call screen with the number and the video flag. If the start throws, a msgNoVoice
     * toast is shown.
     */
    private void startCall( String number, boolean bVideo )
    {
        try
        {
            Log.i(TAG, "Starting " + (bVideo ? "video" : "voice") + " call");
            Intent intent = new Intent(this, CallCardActivity.class);
            intent.putExtra("number", number);
            intent.putExtra("video", bVideo );
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Failed to start call activity", e );
            Toast.makeText(this, getString(R.string.msgNoVoice), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Item 1 opens the contact editor with the contact's ID. Item 2 asks for confirmation, then
     * deletes by ID, shows a toast and reloads. The name in both messages falls back to the hex
     * number when the contact has none.
     */
    private void showContactPopupMenu( View view, Contact ct_item )
    {
        Context wrapper = new ContextThemeWrapper(this, R.style.popupMenuItemStyle );
        final PopupMenu popup = new PopupMenu( wrapper, view );
        final Contact c = ct_item;

        popup.getMenu().add( 1, 1, 1, R.string.miContactEdit );
        popup.getMenu().add( 1, 2, 2, R.string.miContactDelete );
        popup.setOnMenuItemClickListener( new PopupMenu.OnMenuItemClickListener()
        {
            public boolean onMenuItemClick( MenuItem item )
            {
                if( item.getItemId() == 1 )
                {
                    Intent intent = new Intent(MainActivity.this, ContactActivity.class);
                    intent.putExtra("id", c.ID);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivityForResult(intent, RC_CONTACT);
                    return true;
                }
                else if( item.getItemId() == 2 )
                {
                    final String sName = c.Name != null && c.Name.length() > 0 ? c.Name : CT.getHexFromNumber( c.Number );
                    ConfirmDialog.show( MainActivity.this,
                        String.format( getString(R.string.msgDeleteContact), sName ),
                        getString(R.string.msgDeleteContactCom),
                        new ConfirmDialog.Action()
                        {
                            @Override
                            public void OnConfirmed()
                            {
                                mConnector.DeleteContact( c.ID );
                                Toast.makeText(MainActivity.this, String.format(getString(R.string.msgContactDeleted), sName), Toast.LENGTH_LONG).show();
                                UpdateLists();
                            }
                        });
                    return true;
                }
                return false;
            }
        });
        popup.show();
    }

}
