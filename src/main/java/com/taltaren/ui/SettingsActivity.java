/*
 * Runs a multi-page settings screen in one activity, switching pages by re-rendering the whole
 * content view for the current Mode. The launching component's class name picks the first page,
 * and a ProviderConnector supplies and stores every option, contact field and connection statistic
 * shown. Most pages render only after the connector calls onServiceConnected; the privacy page
 * renders straight from onCreate. mMode and mbNested drive in-activity navigation, which
 * handleBack unwinds. While About or Server is visible, a Handler re-posts mUpdater every second
 * to refresh status, and onStart, onStop, Render and handleBack start or cancel it.
 */
package com.taltaren.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import com.taltaren.R;
import com.taltaren.SingleApplication;
import com.taltaren.companion.CompanionSessionsActivity;
import com.taltaren.connector.Contact;
import com.taltaren.connector.ProviderConnector;
import com.taltaren.utils.CT;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SettingsActivity extends AppCompatActivity implements ProviderConnector.ConnectivityListener
{
	private static String TAG = "SettingsActivity";
	private static boolean mbDEBUG = false;

	/**
	 * Request codes for startActivityForResult, matched in onActivityResult; both photo codes are
	 * handled by one branch there, so either value leads to the same handling.
	 */
	private static final int AR_SELECT_PHOTO = 1;
	private static final int AR_TAKE_PHOTO = 1;
	private static final int AR_CHECKUP = 8;
	private static final int AR_PIN_PANIC = 11;
	private static final int AR_PIN_UNLOCK = 12;

	/**
	 * Pages the activity can show. Render picks a layout and its handlers from this value, and
	 * handleBack returns AboutPrivacy and AboutHelp to About and any other nested page to Main.
	 */
	enum Mode
	{
		Main,
		About,
		MsgCall,
		Security,
		AboutPrivacy,
		AboutHelp,
		Server,
	};
	/**
	 * Current page; set in onCreate from the launching class name, then changed by row clicks and
	 * by handleBack before each Render.
	 */
	private Mode mMode = Mode.Main;
	/**
	 * Created and connected in onCreate and disconnected in onDestroy; all option, contact and
	 * server reads and writes on every page go through it.
	 */
	private ProviderConnector mConnector;

	/**
	 * True only when the current page was opened from another page inside this activity; when
	 * false, handleBack finishes instead of stepping back.
	 */
	boolean mbNested = false;
	/**
	 * Read before setContentView so the dark style can be applied first; the Security page forces
	 * it on.
	 */
	boolean mbDarkTheme = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The activity passes itself as the second argument, the listener, whose
		// onServiceConnected and onServiceDisconnected are implemented below.
		mConnector = new ProviderConnector(this, this);

		// A value above zero selects the dark style.
		mbDarkTheme = (CT.getCurrentTheme(this) > 0);

		mMode = Mode.Main;
		Intent it = getIntent();
		// The page depends on the launched component's class name: a suffix of "$About",
		// "$Security", "$MsgCall" or "$Server" selects that page, the plain SettingsActivity name
		// selects Main, and any other name logs an error and finishes. For example, a component
		// named SettingsActivity$Security opens the Security page in the dark theme.
		String sClassName = it.getComponent().getClassName();
		if (sClassName.endsWith("$About")) {
			mMode = Mode.About;
		}else if (sClassName.endsWith("$Security")) {
			mbDarkTheme = true;
			mMode = Mode.Security;
		}else if (sClassName.endsWith("$MsgCall")) {
			mMode = Mode.MsgCall;
		}else if (sClassName.endsWith("$Server")) {
			mMode = Mode.Server;
		}else if (!sClassName.equals(SettingsActivity.class.getName())) {
			Log.e(TAG, "onCreate > unsupported execution way");
			finish();
		}else {
			// The privacy page uses no connector data, so it is rendered here with the dark style
			// and the method returns before the placeholder layout and before Connect.
			if (it.getBooleanExtra("mode_privacy", false)) {
				mMode = Mode.AboutPrivacy;
				setTheme(R.style.AppThemeDark); //for About Privacy page only
				Render();
				return;
			}
		}
		// setTheme has to run before setContentView, or the inflated views keep the previous
		// theme.
		if (mbDarkTheme)
			setTheme(R.style.AppThemeDark);
		// Placeholder content, shown until onServiceConnected calls Render and replaces it.
		setContentView(R.layout.activity_main_init);

		// If Connect fails there is no provider, and the activity closes without rendering.
		if (!mConnector.Connect()) {
			Log.e(TAG, "no provider");
			finish();
			return;
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (mConnector != null)
			mConnector.Disconnect();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Restarts the one-second status refresh whenever the activity becomes visible again.
		// Render removes any pending post before posting its own, so this post and Render's never
		// stack.
		if ((mMode == Mode.About) || (mMode == Mode.Server))
			mHandler.postDelayed(mUpdater, 1000);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Refreshes the full-screen-intent status text when the user comes back from the system
		// page opened by the incoming-call-screen row.
		updateIncomingCallScreenStatus();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Cancels the status polling while the activity is hidden; onStart posts it again.
		mHandler.removeCallbacks(mUpdater);
	}

	@Override
	public void onServiceConnected()
	{
		// The Server page always renders. Every other page needs bit 0x4 set in the service
		// status, otherwise the activity closes. For example, status 0x106 gives 0x106 & 4 = 4 and
		// renders, while 0x102 gives 0 and finishes.
		int nStatus = mConnector.GetServiceStatus();
		if ((mMode == Mode.Server) || ((nStatus & 4) > 0)) {
			Render();
		}else {
			finish();
		}
	}

	@Override
	public void onServiceDisconnected()
	{
	}

	// ================================================================================

	private boolean addIncomingCallScreenOption(LinearLayout optContainerLL)
	{
		// Below Android 14 (UPSIDE_DOWN_CAKE) no row is added and false is returned, so the caller
		// does not mark that a separator is needed.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
			return false;

		// Inflated with the container as parent only for layout parameters, because attachToRoot
		// is false; addView does the attaching.
		View item = getLayoutInflater().inflate(R.layout.option_incoming_call_screen, optContainerLL, false);
		optContainerLL.addView(item);
		item.setOnClickListener(v ->
		{
			// Opens the system page where full-screen-intent permission is granted to this
			// package; the package: URI names the app.
			Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT)
				.setData(Uri.parse("package:" + getPackageName()));
			try {
				startActivity(intent);
			}catch (ActivityNotFoundException | SecurityException e) {
				Log.w(TAG, "Cannot open incoming call screen settings", e);
				Toast.makeText(this, R.string.msgIncomingCallScreenSettingsUnavailable, Toast.LENGTH_LONG).show();
			}
		});
		// Fills in the status at once, because the onResume refresh may have run before this row
		// existed.
		updateIncomingCallScreenStatus();
		return true;
	}

	private void updateIncomingCallScreenStatus()
	{
		// Only the MsgCall page has the status view. The null check also covers calls before the
		// first Render, such as onResume while the placeholder layout is still shown.
		if ((mMode != Mode.MsgCall) || (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE))
			return;

		TextView statusTV = (TextView)findViewById(R.id.incomingCallScreenStatus);
		if (statusTV == null)
			return;

		NotificationManager notifMgr = (NotificationManager)getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		int nResId;
		if (notifMgr == null) {
			nResId = R.string.msgNotAvailable;
		}else {
			// NotificationManager.canUseFullScreenIntent exists only from Android 14 on, which the
			// version check above ensures.
			boolean bAllowed = notifMgr.canUseFullScreenIntent();
			nResId = bAllowed ? R.string.msgIncomingCallScreenAllowed : R.string.msgIncomingCallScreenNotAllowed;
		}
		statusTV.setText(nResId);
	}

	private void handleBack()
	{
		// Example: Main opens MsgCall as nested, and back returns to Main. About launched directly
		// opens Privacy, and back returns to About with mbNested cleared, so one more back
		// finishes.
		if ((!mbNested) || (mMode == Mode.Main))
			finish();
		else {
			if ((mMode == Mode.AboutPrivacy) || (mMode == Mode.AboutHelp)) {
				mbNested = false;
				mMode = Mode.About;
			}else {
				mMode = Mode.Main;
			}
			mHandler.removeCallbacks(mUpdater);
			Render();
		}
	}

	private void Render()
	{
		// Each Render replaces the entire content view and rebinds every handler to fresh views.
		// Removing the updater first keeps at most one refresh pending, and the About and Server
		// branches post it again.
		mHandler.removeCallbacks(mUpdater);

		if (mMode == Mode.Main)
		{
			setContentView(R.layout.activity_settings_main);

			// Index 0 is read here as myInfo, and every SetContact* call on this page writes index
			// 0 back.
			Contact myInfo = mConnector.GetContact(0, false);
			if (myInfo == null) {
				Log.e(TAG, "Failed to get my info");
				// This early return skips all wiring below it, including the back arrow bound at
				// the end of Render.
				return;
			}
			Bitmap bm = myInfo.getRoundedAvatar(false);
			if (bm != null)
			{
				ImageView av = (ImageView) findViewById(R.id.avatarIV);
				av.setImageBitmap(bm);
			}
			final EditText etMyName = (EditText)findViewById(R.id.nameET);
			// The text is set before the watcher is attached, so loading the stored name does not
			// write it straight back.
			etMyName.setText(myInfo.Name);
			etMyName.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				@Override
				public void afterTextChanged(Editable s) {
					// Each edit is sent to the connector as it happens; the three nulls are passed
					// for the other parameters on every keystroke.
					mConnector.SetContact(0, s.toString(), null, null, null);
				}
			});
			// setRawInputType changes only the keyboard's input type and leaves the view's layout
			// behaviour as defined in XML, so the keyboard offers a Done action.
			etMyName.setImeOptions(EditorInfo.IME_ACTION_DONE);
			etMyName.setRawInputType(InputType.TYPE_CLASS_TEXT);

			final Switch shareSW = (Switch) findViewById(R.id.shareSwitch);
			shareSW.setChecked(myInfo.Favorite);
			// The whole row is clickable. The new state is computed from the switch, stored
			// through the connector, then shown.
			findViewById(R.id.shareLL).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean bCurState = shareSW.isChecked();
					boolean bNewState = !bCurState;
					mConnector.SetContactFavorite(0, bNewState);
					shareSW.setChecked(bNewState);
				}
			});

			findViewById(R.id.subscribtionLL).setVisibility(View.GONE);

			findViewById(R.id.avatarEditFL).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showPhotoMenu(v);
				}
			});

			// MsgCall and Security open inside this activity as nested pages, so back returns to
			// Main instead of closing.
			findViewById(R.id.msgCallLL).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mMode = Mode.MsgCall;
					mbNested = true;
					Render();
				}
			});

			findViewById(R.id.securityLL).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mMode = Mode.Security;
					mbNested = true;
					Render();
				}
			});

			findViewById(R.id.companionSessionsLL).setOnClickListener(view ->
				startActivity(new Intent(this, CompanionSessionsActivity.class)));

			final TextView themeTV = (TextView) findViewById(R.id.themeTV);
			// The theme choice is stored under "theme" in "ui_prefs": 0 for light and 1 for dark.
			// Any value above zero is displayed as dark.
			final SharedPreferences prefs = getSharedPreferences("ui_prefs", Context.MODE_MULTI_PROCESS);
			int nTheme = prefs.getInt("theme", 0);
			themeTV.setText((nTheme > 0) ? R.string.msgDark : R.string.msgLight);

			findViewById(R.id.themeLL).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					PopupMenu popup = new PopupMenu(new ContextThemeWrapper(SettingsActivity.this, R.style.popupMenuItemStyle), themeTV);
					Menu menu = popup.getMenu();
					// Menu item 1 stores 0 (light) and item 2 stores 1 (dark). commit writes
					// synchronously, so the value is saved before recreate restarts the activity
					// and onCreate picks the theme again.
					menu.add(0, 0x01, 1, R.string.msgLight);
					menu.add(0, 0x02, 2, R.string.msgDark);

					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							switch (item.getItemId())
							{
								case 0x01:
								{
									SharedPreferences.Editor edit = prefs.edit();
									edit.putInt("theme", 0);
									edit.commit();
									themeTV.setText(R.string.msgLight);
									recreate();
								}return true;
								case 0x02:
								{
									SharedPreferences.Editor edit = prefs.edit();
									edit.putInt("theme", 1);
									edit.commit();
									themeTV.setText(R.string.msgDark);
									recreate();
								}return true;
							}
							return false;
						}
					});
					popup.show();
				}
			});

			// battery

			final String pkgName = getPackageName();
			// The battery-optimization exemption exists from API 23. The row stays visible and
			// opens the system request only while the app is still optimized. The AR_CHECKUP
			// result re-renders the page, so the row disappears once the exemption is granted.
			if (Build.VERSION.SDK_INT >= 23)
			{
				// check for battery optimization
				PowerManager powerManager = (PowerManager)this.getSystemService(android.content.Context.POWER_SERVICE);
				boolean hasIgnored = powerManager.isIgnoringBatteryOptimizations(pkgName);
				if (!hasIgnored)
				{
					Log.w(TAG, "Battery optimization is ON. Try to switch OFF.");

					findViewById(R.id.batteryLL).setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							Intent intent = new Intent();
							intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
							intent.setData(Uri.parse("package:" + pkgName));
							startActivityForResult(intent, AR_CHECKUP);
						}
					});
				}else {
					findViewById(R.id.batteryContLL).setVisibility(View.GONE);
				}
			}else {
				findViewById(R.id.batteryContLL).setVisibility(View.GONE);
			}

			// areNotificationsEnabled needs API 24 (N). Like the battery row, the notification row
			// appears only while notifications are off, and it re-renders through AR_CHECKUP.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			{
				// check notifications state
				NotificationManager notifMgr = (NotificationManager)this.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
				boolean hasNotif = notifMgr.areNotificationsEnabled();
				if (!hasNotif)
				{
					Log.w(TAG, "Notification are disable, show switch item");

					findViewById(R.id.notifLL).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
								.putExtra(Settings.EXTRA_APP_PACKAGE, pkgName);
							startActivityForResult(intent, AR_CHECKUP);
						}
					});

				}else {
					findViewById(R.id.notifContLL).setVisibility(View.GONE);
				}
			}else {
				findViewById(R.id.notifContLL).setVisibility(View.GONE);
			}

		}else if (mMode == Mode.MsgCall)
		{
			setContentView(R.layout.activity_settings_msgcall);

			LinearLayout optContainerLL = (LinearLayout)findViewById(R.id.optContainer);
			// The rows of this page are built from the settings XML resource rather than from the
			// layout.
			renderSettingsFile(optContainerLL, R.xml.mngr_settings);
		}else	if (mMode == Mode.Security)
		{
			setContentView(R.layout.activity_settings_security);

			final Switch passwdSW = (Switch) findViewById(R.id.savePasswdSwitch);
			// Options are stored as the strings "1" and "0", read back as integers, and any value
			// above 0 counts as on.
			passwdSW.setChecked(0 < mConnector.GetOptionInt("remember_password", 0));
			findViewById(R.id.savePasswdLL).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean bCurState = passwdSW.isChecked();
					boolean bNewState = !bCurState;
					mConnector.SetOption("remember_password", bNewState?"1":"0");
					passwdSW.setChecked(bNewState);
				}
			});

			final TextView autoLockTV = (TextView) findViewById(R.id.autoLockTV);
			// Index into this array is the stored auto_lock value. Masking with 3 keeps any stored
			// value within 0 to 3, so 5 & 3 = 1 shows the one-minute text.
			final int lLocks[] = { R.string.tvLockAtScreenOff, R.string.tvLockIn1Min, R.string.tvLockIn5Min, R.string.tvLockIn15Min, };
			final SharedPreferences prefs = getSharedPreferences("pin_prefs", Context.MODE_PRIVATE);
			int nLock = prefs.getInt("auto_lock", 0) &3;
			autoLockTV.setText(getString(lLocks[nLock]));

			findViewById(R.id.autoLockLL).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					PopupMenu popup = new PopupMenu(new ContextThemeWrapper(SettingsActivity.this, R.style.popupMenuItemStyle), autoLockTV);
					Menu menu = popup.getMenu();
					menu.add(0, 0x00, 0, R.string.tvLockAtScreenOff);
					menu.add(0, 0x01, 1, R.string.tvLockIn1Min);
					menu.add(0, 0x02, 2, R.string.tvLockIn5Min);
					menu.add(0, 0x03, 3, R.string.tvLockIn15Min);

					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							SharedPreferences.Editor edit = prefs.edit();
							// Menu item ids 0 to 3 equal the array indexes, so the stored id maps
							// straight back to its label. The application is told to reload its
							// lock settings only after commit has written the value.
							edit.putInt("auto_lock", item.getItemId());
							edit.commit();
							autoLockTV.setText(getString(lLocks[item.getItemId()&3]));

							SingleApplication app = (SingleApplication) getApplication();
							app.UpdateLockSettings();
							return true;
						}
					});
					popup.show();
				}
			});

			// SecuredActivity is given its task in the "mode" extra. The PIN screens are started
			// for a result so that onActivityResult re-renders and refreshes the set and not-set
			// labels.
			findViewById(R.id.panicLL).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent it = new Intent(SettingsActivity.this, SecuredActivity.class);
					it.putExtra("mode", "panic");
					it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivityForResult(it, AR_PIN_PANIC);
				}
			});
			findViewById(R.id.blockLL).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent it = new Intent(SettingsActivity.this, SecuredActivity.class);
					it.putExtra("mode", "block");
					it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivityForResult(it, AR_PIN_UNLOCK);
				}
			});

			{
				// A PIN counts as set whenever its key exists in pin_prefs, whatever its value.
				String sPin = prefs.getString("pin_open", null);
				TextView st = (TextView)findViewById(R.id.blockPinST);
				st.setText((sPin != null) ? R.string.msgPinSet : R.string.msgPinNotSet);
			}
			{
				String sPin = prefs.getString("pin_panic", null);
				TextView st = (TextView)findViewById(R.id.panicPinST);
				st.setText((sPin != null) ? R.string.msgPinSet : R.string.msgPinNotSet);
			}

			// Seed and migration are started without a result, so this page is not re-rendered
			// when they close.
			findViewById(R.id.seedLL).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent it = new Intent(SettingsActivity.this, SecuredActivity.class);
					it.putExtra("mode", "seed");
					it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(it);
				}
			});

			final Switch swManualKey = (Switch) findViewById(R.id.approveSwitch);
			swManualKey.setChecked(0 < mConnector.GetOptionInt("key_approve", 0));
			findViewById(R.id.approveLL).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean bCurState = swManualKey.isChecked();
					boolean bNewState = !bCurState;
					mConnector.SetOption("key_approve", bNewState?"1":"0");
					swManualKey.setChecked(bNewState);
				}
			});

			findViewById(R.id.migrationLL).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent it = new Intent(SettingsActivity.this, SecuredActivity.class);
					it.putExtra("mode", "migration");
					it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(it);
				}
			});

			findViewById(R.id.gsmGatePanel).setVisibility(View.GONE);
		}else	if (mMode == Mode.About)
		{
			setContentView(R.layout.activity_settings_about);
			// Filled in at once, then every second by mUpdater through the post at the end of this
			// branch.
			updateAboutState();

			findViewById(R.id.netStateLL).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Any failure to open the system wireless settings is ignored, and the page
					// stays as it is.
					try {
						Intent it = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
						it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(it);
					}catch (Exception ex) {
					}
				}
			});
			findViewById(R.id.srvStateLL).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showNetStat();
				}
			});

			// Privacy and help open nested under About, so back returns to About.
			findViewById(R.id.privacyLL).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mMode = Mode.AboutPrivacy;
					mbNested = true;
					Render();
				}
			});

			findViewById(R.id.aboutLL).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mMode = Mode.AboutHelp;
					mbNested = true;
					Render();
				}
			});

			mHandler.postDelayed(mUpdater, 1000);
		}else	if (mMode == Mode.AboutPrivacy)
		{
			setContentView(R.layout.activity_settings_privacy);

			final ScrollView content = (ScrollView)findViewById(R.id.contentSV);

			// Each reference link in the policy text scrolls down to its matching section heading.
			findViewById(R.id.tvPolicyRef1).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					scrollTo(content, R.id.tvPolicyTRef1);
				}
			});
			findViewById(R.id.tvPolicyRef2).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					scrollTo(content, R.id.tvPolicyTRef2);
				}
			});
			findViewById(R.id.tvPolicyRef3).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					scrollTo(content, R.id.tvPolicyTRef3);
				}
			});
			findViewById(R.id.tvPolicyRef4).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					scrollTo(content, R.id.tvPolicyTRef4);
				}
			});
			findViewById(R.id.tvPolicyRef5).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					scrollTo(content, R.id.tvPolicyTRef5);
				}
			});
			findViewById(R.id.tvPolicyRef6).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					scrollTo(content, R.id.tvPolicyTRef6);
				}
			});
			findViewById(R.id.tvPolicyRef7).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					scrollTo(content, R.id.tvPolicyTRef7);
				}
			});

		}else	if (mMode == Mode.AboutHelp)
		{
			setContentView(R.layout.activity_settings_descr);
			final ScrollView content = (ScrollView)findViewById(R.id.contentSV);

			findViewById(R.id.tvAboutNetLink).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					scrollTo(content, R.id.tvAboutNet);
				}
			});
			findViewById(R.id.tvAboutSubscriberLink).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					scrollTo(content, R.id.tvAboutSubscriber);
				}
			});
			findViewById(R.id.tvAboutMsgLink).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					scrollTo(content, R.id.tvAboutMsg);
				}
			});
			findViewById(R.id.tvAboutGroupLink).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					scrollTo(content, R.id.tvAboutGroup);
				}
			});

		}else	if (mMode == Mode.Server)
		{
			setContentView(R.layout.activity_settings_server);

			int nStatus = mConnector.GetServiceStatus();
			// When bit 0x1 of the service status is clear, the comment text is replaced with the
			// tvRegSrvSettingsCom string.
			if ((nStatus & 1) == 0) {
				((TextView)findViewById(R.id.tvSrvComment)).setText(getString(R.string.tvRegSrvSettingsCom));
			}

			final TextView tvState = (TextView) findViewById(R.id.tvConnState);
			{
				String sLastErr = mConnector.GetLastConnErr();
				tvState.setText(sLastErr==null ? "" : sLastErr);
			}

			final EditText etAddr = (EditText)findViewById(R.id.addressET);
			// The value from GetSrvAddress(true) becomes the grey hint shown when the field is
			// empty, and the value from GetSrvAddress(false) fills the field. The port uses the
			// same pairing and shows only positive values.
			String sAddr = mConnector.GetSrvAddress(true);
			if (sAddr != null)
				etAddr.setHint(sAddr);
			sAddr = mConnector.GetSrvAddress(false);
			if (sAddr != null)
				etAddr.setText(sAddr);

			final EditText etPort = (EditText)findViewById(R.id.portET);
			int nPort = mConnector.GetSrvPort(true);
			if (nPort > 0)
				etPort.setHint(String.valueOf(nPort));
			nPort = mConnector.GetSrvPort(false);
			if (nPort > 0)
				etPort.setText(String.valueOf(nPort));

			Button applyBtn = (Button)findViewById(R.id.applyBtn);
			applyBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// An empty address always sends port 0, and a port that does not parse also
					// becomes 0. For example, an empty address with "443" sends ("", 0), and a
					// non-empty address with "abc" sends (address, 0). "Checking..." stays until
					// mUpdater shows the connector's last connection error.
					String sServerAddr = etAddr.getText().toString();
					int nServerPort = 0;
					if (sServerAddr.length() > 0) {
						try {
							nServerPort = Integer.parseInt( etPort.getText().toString() );
						}catch (Exception ex) {
						}
					}
					mConnector.SetMySrvAddressPort(sServerAddr, nServerPort);
					tvState.setText("Checking...");
				}
			});
			mHandler.postDelayed(mUpdater, 1000);
		}else {
			finish();
			return;
		}
		// Every page layout must contain backIV, because it is looked up and bound after whichever
		// branch ran.
		findViewById(R.id.backIV).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleBack();
			}
		});
	}

	private void updateServerState()
	{
		// The null check keeps this harmless when the shown layout has no connection-state view.
		TextView tvState = (TextView) findViewById(R.id.tvConnState);
		if (tvState == null)
			return;

		String sLastErr = mConnector.GetLastConnErr();
		tvState.setText(sLastErr==null ? "" : sLastErr);
	}

	private void scrollTo(ScrollView sv, int nID)
	{
		View chV = sv.findViewById(nID);
		if (chV == null)
			return;

		// Scrolls downward only. With the target's top at 1200 and scrollY at 300, it scrolls by
		// 900. With scrollY at 1500 the difference is -300 and nothing moves. getTop is relative
		// to the target's parent, so targets should sit directly in the scroll content.
		int nDY = chV.getTop() - sv.getScrollY();
		if (nDY > 0) {
			sv.smoothScrollBy(0, nDY);
		}
	}

	private void updateAboutState()
	{
		int nStatus = mConnector.GetServiceStatus();
		// status bit 0x2: server reachable, bit 0x100: network available
		boolean bServerExist = (nStatus > 0) && ((nStatus & 2) > 0);
		TextView tv = (TextView) findViewById(R.id.serverStateTV);
		tv.setText(bServerExist ? R.string.msgAvailable : R.string.msgNotAvailable);
		tv.setTextColor(getResources().getColor(bServerExist ? R.color.colorTextStateGood : R.color.colorTextStateBad));

		tv = (TextView) findViewById(R.id.networkStateTV);
		boolean bNetworkAvailable = (nStatus & 0x100) > 0;
		tv.setText(bNetworkAvailable ? R.string.msgAvailable : R.string.msgNotAvailable);
		tv.setTextColor(getResources().getColor(bNetworkAvailable ? R.color.colorTextStateGood : R.color.colorTextStateBad));
	}

	/**
	 * One choice of a selection setting: the display name and the integer id stored through the
	 * connector when it is picked.
	 */
	private static class OptValue
	{
		String sName;
		int nID;
		OptValue(String s, int n) {sName=s; nID=n;}
	}
	/**
	 * Expects a root <categories> holding <category android:title> elements. Each category
	 * contains <setting type db_name android:title default> elements, and selection settings
	 * contain <value android:name id> children. Other elements are skipped whole. Any exception is
	 * logged and leaves the rows added so far, and the parser is always closed in finally.
	 */
	private void renderSettingsFile(LinearLayout optContainerLL, int nResId)
	{
		LayoutInflater inflater = (LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// Clearing old rows lets a repeat Render rebuild the list without duplicates.
		if (optContainerLL.getChildCount() > 0)
			optContainerLL.removeAllViews();

		XmlResourceParser xml = null;
		try {
			xml = getResources().getXml(nResId);
			int type;
			// Moves past the document start to the first start tag, which must be the root.
			do {
				type = xml.next();
			}while (type!=XmlPullParser.END_DOCUMENT && type!=XmlPullParser.START_TAG);

			if (!xml.getName().equals("categories"))
				return;

			int nCategoryTitleResID = -1;

			boolean bNeedSeparator = false;
			int depth = xml.getDepth();
			for(;;)
			{
				type = xml.next();
				// Standard pull-parser loop: it stops at the end tag whose depth is at or above
				// the starting depth, which is the root's own closing tag.
				if (type==XmlPullParser.END_DOCUMENT || (type==XmlPullParser.END_TAG && xml.getDepth()<=depth))
					break;
				if (type==XmlPullParser.END_TAG || type==XmlPullParser.TEXT)
					continue;

				if (!xml.getName().equals("category")) {
					skip(xml);
					continue;
				}

				// The title is read as a resource id from the android namespace, or -1 if absent,
				// in which case no header row is added.
				nCategoryTitleResID = xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "title", -1);
				if (nCategoryTitleResID > 0)
				{
					View sepV = inflater.inflate(R.layout.option_category, optContainerLL, false);
					((TextView)sepV.findViewById(R.id.optTitle)).setText(getString(nCategoryTitleResID));
					optContainerLL.addView(sepV);
				}
				// Resets per category, so the first row under each header gets no separator.
				bNeedSeparator = false;

				if (mMode == Mode.MsgCall)
				{
					// The voice-calls category gets the incoming-call-screen row first. When that
					// row is added, the first setting after it gets a separator.
					if ((nCategoryTitleResID == R.string.tvSCarVoiceCalls)
						&& addIncomingCallScreenOption(optContainerLL))
					{
						bNeedSeparator = true;
					}
				}

				int depth1 = xml.getDepth();
				for (; ;) {
					type = xml.next();
					if (type == XmlPullParser.END_DOCUMENT || (type == XmlPullParser.END_TAG && xml.getDepth() <= depth1))
						break;
					if (type == XmlPullParser.END_TAG || type == XmlPullParser.TEXT)
						continue;

					if (!xml.getName().equals("setting")) {
						skip(xml);
						continue;
					}

					String sType = xml.getAttributeValue(null, "type");
					int nTitleResID = xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "title", -1);
					String sName = xml.getAttributeValue(null, "db_name");
					// A setting without a type, title or db_name is skipped whole; skip is valid
					// here because the parser is on the setting's start tag.
					if ((sType == null) || (sType.length()<=0) || (nTitleResID < 0) || (sName==null) || (sName.length()<=0)) {
						skip(xml);
						continue;
					}

					String sTitle = getString(nTitleResID);
					int nDefVal = -1;
					try {
						// A missing or non-numeric default leaves -1, which GetOptionInt receives
						// as its fallback; for a bool, -1 means off.
						nDefVal = Integer.parseInt(xml.getAttributeValue(null, "default"));
					}catch (Exception ex) {}

					View opt = null;
					if (sType.equals("bool"))
					{
						opt = inflater.inflate(R.layout.option_bool, null);
						((TextView)opt.findViewById(R.id.optName)).setText(getString(nTitleResID));
						final Switch sw = (Switch) opt.findViewById(R.id.optSwitch);
						sw.setChecked(0 < mConnector.GetOptionInt(sName, nDefVal));
						opt.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								boolean bCurState = sw.isChecked();
								boolean bNewState = !bCurState;
								mConnector.SetOption(sName, bNewState?"1":"0");
								sw.setChecked(bNewState);
							}
						});
					}else if (sType.equals("selection"))
					{
						opt = inflater.inflate(R.layout.option_selection, null);
						TextView nameTV = (TextView) opt.findViewById(R.id.optName);
						nameTV.setText(getString(nTitleResID));
						final TextView valTV = (TextView) opt.findViewById(R.id.optValue);
						nameTV.setText(getString(nTitleResID));
						final ArrayList<OptValue> vOptValues = new ArrayList<>();
						// Read once at render time. valTV shows the name of the value whose id
						// matches; if none matches, it keeps its layout text.
						final int nCurID = mConnector.GetOptionInt(sName, nDefVal);

						int depth2 = xml.getDepth();
						int type1;
						for (; ; ) {
							type1 = xml.next();
							if (type1 == XmlPullParser.END_DOCUMENT || (type1 == XmlPullParser.END_TAG && xml.getDepth() <= depth2))
								break;
							if (type1 == XmlPullParser.END_TAG || type1 == XmlPullParser.TEXT)
								continue;

							if (!xml.getName().equals("value")) {
								skip(xml);
								continue;
							}

							int nNameResID = xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "name", -1);
							// A value with no name resource or with a missing, non-numeric or
							// negative id is ignored. The parser then reads that value's end tag,
							// which the loop passes over.
							if (nNameResID < 0)
								continue;
							int nID = -1;
							try {
								nID = Integer.parseInt(xml.getAttributeValue(null, "id"));
							}catch (Exception ex) {}
							if (nID < 0)
								continue;

							String sValName = getString(nNameResID);
							vOptValues.add(new OptValue(sValName, nID));
							if (nID == nCurID)
								valTV.setText(sValName);
						}
						opt.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The stored value is read again at click time, falling back to
								// nCurID, so the dialog marks the latest choice even after earlier
								// changes.
								showOptionSelection(valTV, sTitle, sName, vOptValues, mConnector.GetOptionInt(sName, nCurID));
							}
						});
					}else if (sType.equals("sound_selection"))
					{
						opt = inflater.inflate(R.layout.option_selection, null);
						TextView nameTV = (TextView) opt.findViewById(R.id.optName);
						nameTV.setText(getString(nTitleResID));

					}

					if (opt != null) {
						// Within a category the rows come out as row, separator, row, separator,
						// row for three settings. No separator comes before the first row.
						if (bNeedSeparator)
							optContainerLL.addView( inflater.inflate(R.layout.option_separator, null) );
						optContainerLL.addView(opt);
						bNeedSeparator = true;
					}
				}
			}
		}catch (Exception ex)
		{
			Log.e(TAG, "Failed to parse XML", ex);
		}finally
		{
			if (xml != null)
				xml.close();
		}
	}

	/**
	 * Lists every value with a mark on the one whose id equals nOptID. Tapping a value stores its
	 * id as a decimal string, updates valTV and closes the dialog. For values (Off,0) and (On,1)
	 * with nOptID 1, only On is marked, and tapping Off stores "0".
	 */
	private void showOptionSelection(final TextView valTV, String sTitle, final String OptName, ArrayList<OptValue> vOptValues, int nOptID)
	{
		LayoutInflater inflater = (LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		final Dialog selDlg = new Dialog(this);
		selDlg.setTitle(sTitle);
		selDlg.setContentView(R.layout.dialog_opt_sel);
		selDlg.setCancelable(true);

		LinearLayout contentLL = (LinearLayout)selDlg.findViewById(R.id.contentLL);
		for (int nVal = 0; nVal < vOptValues.size(); nVal++)
		{
			View ch = inflater.inflate(R.layout.option_sel_val, null);

			TextView itemTV = (TextView) ch.findViewById(R.id.optValue);
			final String sName = vOptValues.get(nVal).sName;
			itemTV.setText(sName);
			ImageView optSelImg = (ImageView) ch.findViewById(R.id.optSelImg);
			final int nID = vOptValues.get(nVal).nID;
			optSelImg.setVisibility((nOptID == nID) ? View.VISIBLE : View.INVISIBLE);

			contentLL.addView(ch);
			ch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mConnector.SetOption(OptName, String.valueOf(nID));
					valTV.setText(sName);
					selDlg.dismiss();
				}
			});
		}

		selDlg.show();
	}

	/**
	 * Consumes the current element and all its descendants, leaving the parser on its matching end
	 * tag. It throws IllegalStateException if the parser is not on a start tag.
	 */
	private void skip(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		if (parser.getEventType() != XmlPullParser.START_TAG)
			throw new IllegalStateException();
		// The counter starts at 1 for the current element; each nested start tag adds one and each
		// end tag subtracts one until the outer element closes.
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}

	/**
	 * Created while the activity is constructed on the main thread, so the no-argument constructor
	 * binds it to that looper, and posted runnables touch views on the UI thread.
	 */
	Handler mHandler = new Handler();
	/**
	 * Refreshes whichever of About or Server is shown and re-posts itself every 1000 ms. It stops
	 * only when removeCallbacks runs in Render, handleBack or onStop.
	 */
	private Runnable mUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (mMode == Mode.About)
				updateAboutState();
			if (mMode == Mode.Server)
				updateServerState();

			mHandler.postDelayed(mUpdater, 1000);
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key goes through handleBack so nested pages step back instead of closing;
		// returning true consumes the event.
		if ((keyCode == KeyEvent.KEYCODE_BACK))
		{
			handleBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	private void showPhotoMenu(View v)
	{
		// Offers three actions. Take and select start CutPhotoActivity directly or after the
		// gallery picker, and their results arrive in onActivityResult. Delete clears the picture
		// at once with null and re-renders.
		PopupMenu popup = new PopupMenu(new ContextThemeWrapper(this, R.style.popupMenuItemStyle), v);
		Menu menu = popup.getMenu();
		menu.add(0, 0x01, 1, R.string.miTakeNewPhoto);
		menu.add(0, 0x02, 2, R.string.miSelectNewPhoto);
		menu.add(0, 0x03, 3, R.string.miDeletePhoto);

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId())
				{
					case 0x01:
					{
						Intent it = new Intent(SettingsActivity.this, CutPhotoActivity.class);
						it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivityForResult(it, AR_TAKE_PHOTO);
						return true;
					}
					case 0x02:
					{
						Intent it = new Intent(SettingsActivity.this, SelectFromGallery.class);
						it.putExtra("post_process_activity", CutPhotoActivity.class.getName());
						it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivityForResult(it, AR_SELECT_PHOTO);
						return true;
					}
					case 0x03:
					{
						mConnector.SetContactPicture(0, null);
						Render();
						return true;
					}
				}
				return false;
			}
		});
		popup.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The result code is not checked for AR_CHECKUP; Render re-reads the battery and
		// notification state and hides any row no longer needed.
		if (requestCode == AR_CHECKUP)
		{
			Render();

		}else if ((requestCode == AR_TAKE_PHOTO) || (requestCode == AR_SELECT_PHOTO))
		{
			if (resultCode != RESULT_OK)
				return;

			// Only RESULT_OK with a "status" extra of 0 is accepted. A missing extra gives -1 and
			// is ignored, like any other nonzero status.
			int nStatus = data.getIntExtra("status", -1);
			if (nStatus != 0)
				return;

			byte[] image = data.getByteArrayExtra("image");
			// The image bytes are stored for index 0, and Render then shows the new rounded
			// avatar.
			mConnector.SetContactPicture(0, image);

			Render();

		}else if ((requestCode == AR_PIN_PANIC) || (requestCode == AR_PIN_UNLOCK))
		{
			// Re-renders the Security page so the PIN set and not-set labels reflect what
			// SecuredActivity saved.
			Render();
		}
	}

	// ================================================================================

	private void showNetStat()
	{
		// A null result means no statistics, and no dialog is shown.
		long[] vStat = mConnector.GetSrvConnectivity();
		if (vStat == null) {
			return;
		}

		String text;
		final Dialog dlg = new Dialog(this);
		dlg.setContentView(R.layout.dialog_net_log);
		dlg.setCancelable(true);

		String sLastErr = mConnector.GetLastConnErr();
		text = (sLastErr!=null && sLastErr.length()>0) ? "Connection state: "+sLastErr+"\n" : "";
		// Index 0 is shown as the maximum timer interval, and indexes 1 and 2 are not shown. From
		// index 3 on the entries are millisecond times, where a negative sign marks the start of a
		// time without connection and the next entry marks its end.
		text += "Max timer interval: "+vStat[0] +"\n";

		if (vStat.length > 3)
		{
			Log.e(TAG, "Connectivity state count: "+vStat.length);
			// Duration since the absolute time at index 3. For example, 5,400,000 ms gives 5400 s,
			// which is at least 120 and under 7200, so the text reads 90 minutes.
			long nDur = System.currentTimeMillis() - Math.abs(vStat[3]);
			Log.e(TAG, "stat duration: "+nDur/1000);
			for (int nn=0; nn<vStat.length; nn++)
				Log.e(TAG, "value: "+vStat[nn]/1000);

			TextView commTV = (TextView)dlg.findViewById(R.id.gCommTV);
			int nDurSec = (int) (nDur/1000);
			// Under 2 minutes shows seconds, under 2 hours shows minutes, and anything longer
			// shows whole hours truncated by integer division, so 7300 s shows 2 hours.
			if (nDurSec < 2*60) {
				commTV.setText("Statistic for last "+nDurSec+" seconds");
			}else if (nDurSec < 2*60*60) {
				commTV.setText("Statictic for last "+(nDurSec/60)+" minutes");
			}else {
				commTV.setText("Statistic for last "+(nDurSec/3600)+" hours");
			}

			int nCurTimerIdx = vStat.length - 1;
			// A negative last entry means the connection is still down since that time; "kk"
			// formats the hour as 1 to 24.
			if (vStat[nCurTimerIdx] < 0)
			{
				long nTime = Math.abs(vStat[nCurTimerIdx]);
				text += "No connection from " + DateFormat.format("MM.dd kk:mm:ss", nTime) + "\n";
			}

			// Walks from the newest entry down to index 4, pairing each entry with the one before
			// it. For example, entries -1,000,000 then 1,090,000 give a 90-second gap stamped with
			// the first time.
			for (nCurTimerIdx = vStat.length - 1; nCurTimerIdx>3; nCurTimerIdx--)
			{
				if ((nCurTimerIdx>0) && (vStat[nCurTimerIdx-1] < 0))
				{
					int nTimerSec = (int)((Math.abs(vStat[nCurTimerIdx]) - Math.abs(vStat[nCurTimerIdx-1])) / 1000);
					text += "Conn gap ";
					if (nTimerSec < 2 * 60) {
						text += String.valueOf(nTimerSec) + " seconds";
					}else if (nTimerSec < 2 * 60 * 60) {
						text += String.valueOf(nTimerSec / 60) + " minutes";
					}else {
						text += String.valueOf(nTimerSec / 3600) + " hours";
					}
					text += " at " + DateFormat.format("MM.dd kk:mm:ss", Math.abs(vStat[nCurTimerIdx-1])) + "\n";
				}
			}

			TimeChartView chartView = (TimeChartView) dlg.findViewById(R.id.chartView);
			// The chart gets the whole array with offset 3 and count length - 3, the timestamps
			// from index 3 on.
			chartView.setTimes(vStat, 3, vStat.length - 3);
		}

		((TextView)dlg.findViewById(R.id.downTV)).setText(text);

		dlg.show();
	}
}
