/*
 * Application object that starts the netflow engine service at launch and on every activity
 * resume. It writes uncaught exceptions to an error file before passing them to the handler
 * installed before it. It also enforces an app-wide PIN lock through static fields shared with the
 * lifecycle callbacks. UpdateLockSettings loads the PIN and timeout from preferences, the screen
 * receiver and the background timer set mbPinChkRequired, and onActivityStarted opens PinActivity
 * while that flag is set. mRefs counts started activities other than CallCardActivity, so the
 * moment the last of them stops marks when the app went to the background.
 */
package com.taltaren;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.WindowManager;

import com.taltaren.call.CallCardActivity;
import com.taltaren.messenger.PinActivity;
import com.taltaren.provider.DB;
import com.taltaren.provider.NetflowEngine;
import com.taltaren.utils.CT;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

public class SingleApplication extends Application implements Application.ActivityLifecycleCallbacks {
	
	private static final String TAG = "SingleApplication";
	
	/**
	 * Set in onCreate and read by the static service starter, which has no Application instance of
	 * its own.
	 */
	public static volatile Context mAppContext;
	
	/**
	 * Created with no Looper argument, so it posts to the looper of the thread that initializes
	 * this class.
	 */
	private static final Handler mHandler = new Handler();
	/**
	 * Zero means no background period is being timed.
	 */
	private static long mEnterBkgTime = 0;
	public static long mBkgTime = 30000L;
	public static boolean mPinDefined = false;
	public static boolean mbPinChkRequired = true;
	/**
	 * Count of started, not yet stopped activities, excluding CallCardActivity. It never goes
	 * below zero.
	 */
	private int			mRefs = 0;
	
	OnOffReceiver mOnOffReceiver = new OnOffReceiver();
	
	class OnOffReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// Runs for both screen on and screen off. With no PIN set, the event is ignored.
			if( mPinDefined ) {
				mbPinChkRequired = true;
			}
		}
	}
	
	@Override
	public void onCreate() {
		
		try {
			mAppContext = getApplicationContext();
		}
		catch (Throwable ignore) {}
		
		super.onCreate();
		
		CT.mPkgName = getPackageName();
				
		// The handler's constructor runs before this call, so it captures the previously installed
		// handler and can forward to it.
		Thread.setDefaultUncaughtExceptionHandler(new SingleApplication.DefaultExceptionHandler());
		
		DB.InitDbFile(this);
		com.taltaren.messaging.DB.InitDbFile(this);
		
		startProviderService();
		
		registerActivityLifecycleCallbacks(this);
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		if( Build.VERSION.SDK_INT >= 26 ) {
			registerReceiver(mOnOffReceiver, intentFilter, Context.RECEIVER_EXPORTED);
		}
		else {
			registerReceiver(mOnOffReceiver, intentFilter);
		}
		
		// Runs last, so a defined PIN makes the first started activity ask for it.
		UpdateLockSettings();
	}
	
	
	public static void startProviderService() {
		mHandler.post(SingleApplication::startProviderServiceOnUI);
	}
	
	private static void startProviderServiceOnUI() {
		
		Intent netFlowIntent = new Intent(mAppContext, NetflowEngine.class);
		// FLAG_NO_CREATE returns an existing matching broadcast PendingIntent, or null if there is
		// none. When one exists, its alarm and the intent itself are cancelled before the service
		// is started directly.
		PendingIntent eventPIntent = PendingIntent.getBroadcast(mAppContext, 0, netFlowIntent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager amgr = (AlarmManager) mAppContext.getSystemService(Context.ALARM_SERVICE);
		if( eventPIntent != null ) {
			if( amgr != null ) {
				amgr.cancel(eventPIntent);
			}
			eventPIntent.cancel();
		}
		
		// A failed start, such as the platform refusing a foreground service start, is only
		// logged. The next resume tries again.
		try {
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
				mAppContext.startForegroundService(netFlowIntent);
			}
			else {
				mAppContext.startService(netFlowIntent);
			}
		} catch ( Throwable e ) {
			Log.i(TAG, "Failed to start netflow engine");
		}
		
	}
	
	/**
	 * Appends to the file from CT.getErrorFile, creating its directory first. Nothing is written
	 * when the directory is not writable, and exceptions are logged instead of thrown.
	 */
	public void writeToErrorFile(String error, boolean appendDevInfo) {
		File outFile = CT.getErrorFile();
		File outDir = outFile.getParentFile();
		if( outDir != null && !outDir.exists() ) {
			outDir.mkdirs();
		}
		try {
			StringBuilder strBuilder = new StringBuilder();
			if( appendDevInfo ) {
				PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				strBuilder.append("\n------------------------------------\n");
				if( Build.BRAND != null ) {
					strBuilder.append("Brand: " + Build.BRAND + "\n");
				}
				if( Build.MODEL != null ) {
					strBuilder.append("Model: " + Build.MODEL + "\n");
				}
				if( Build.VERSION.RELEASE != null ) {
					strBuilder.append("System version:" + Build.VERSION.RELEASE + "\n");
				}
				strBuilder.append("Version taltaren:" + packageInfo.versionName + "  VersionCode:" + String.valueOf(packageInfo.versionCode) + " \n");
			}
			else {
				strBuilder.append("\n");
			}
			// With appendDevInfo false, the entry is a newline, the timestamp in dd.MM.yyyy
			// kk:mm:ss form, then ": " and the message. With it true, the device block comes first
			// and the timestamp gets its own line.
			strBuilder.append(DateFormat.format("dd.MM.yyyy kk:mm:ss", System.currentTimeMillis()) + (appendDevInfo ? "\n" : ": ") + error);
			if( outDir.canWrite() ) {
				BufferedWriter bfw = new BufferedWriter(new FileWriter(outFile, true));
				try {
					bfw.write(strBuilder.toString());
				} finally {
					bfw.close();
				}
			}
		} catch (Exception e) {
			Log.e("StdApplication", "Exception while handle other exception", e);
		}
	}
	
	private class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {
		
		private Thread.UncaughtExceptionHandler defaultHandler;
		
		public DefaultExceptionHandler() {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		}
		
		@Override
		public void uncaughtException(Thread thread, Throwable e) {
			try {
				ByteArrayOutputStream boas = new ByteArrayOutputStream();
				e.printStackTrace(new PrintStream(boas));
				writeToErrorFile("Exception occured in thread " + thread.toString() + " : \n" + new String(boas.toByteArray()), true);
				// Forwarding after the write means the earlier handler still receives every
				// uncaught exception.
				defaultHandler.uncaughtException(thread, e);
			} catch (Exception er) {
				Log.e("StdApplication", "Exception while handle other exception", er);
			}
		}
		
	}
	
	/**
	 * Clears the pending PIN request and the background timestamp. No PIN is then asked until a
	 * screen event, a timeout or UpdateLockSettings sets the flag again.
	 */
	public static void ResetLockState() {
		mEnterBkgTime = 0;
		mbPinChkRequired = false;
	}
	
	public void UpdateLockSettings() {
		SharedPreferences pinPrefs = getSharedPreferences("pin_prefs", MODE_PRIVATE);
		mPinDefined = pinPrefs.getString("pin_open", "").length() > 0;
		// When a PIN is set, the first activity started after this call asks for it.
		mbPinChkRequired = mPinDefined;
		// Masking with 3 keeps the index in 0..3, so any stored value picks a valid entry. For
		// example, auto_lock 6 gives 6 & 3 = 2, a 300000 ms timeout. Index 0 gives 0, which turns
		// off the timeout check in onActivityStarted.
		int lockMode = pinPrefs.getInt("auto_lock", 0) & 3;
		long[] lockTimes = new long[]{0, 60000, 300000, 900000};
		mBkgTime = lockTimes[lockMode];
		Log.i(TAG, "Lock pin:" + mPinDefined + " TO: " + (mBkgTime/1000));
	}
	
	@Override
	public void onActivityCreated(Activity activity, Bundle bundle) {
		
		// FLAG_SECURE goes on every window, the call and PIN screens included. It blocks
		// screenshots and hides the content in recents.
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
	}
	
	@Override
	public void onActivityStarted(Activity activity) {
		Log.w(TAG, "S ACT: " + activity.getLocalClassName());
		// A call screen neither counts toward mRefs nor triggers the PIN check.
		if( activity instanceof CallCardActivity ) {
			return;
		}
		mRefs++;
		// Checked on every start, so coming back to the app or a screen off and on locks it too.
		if( mPinDefined ) {
			if( mBkgTime > 0 ) {
				if( mEnterBkgTime > 0 ) {
					// Example: with mBkgTime 60000, leaving at t and starting an activity at
					// t+61000 requires the PIN.
					if( (System.currentTimeMillis() - mEnterBkgTime) > mBkgTime ) {
						mbPinChkRequired = true;
					}
				}
			}
		}
		// Excluded so that showing the PIN screen never opens another PIN screen.
		if( mbPinChkRequired && !(activity instanceof PinActivity) ) {
			Log.d(TAG, "PIN required, launching PinActivity before " + activity.getLocalClassName());
			// Starts PinActivity on top of the activity instead of replacing it.
			activity.startActivity(new Intent(activity, PinActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
		}
		// Cleared after the check so each background period is measured only once.
		mEnterBkgTime = 0;
	}
	
	@Override
	public void onActivityResumed(Activity activity) {
		// Runs on every resume, so the engine start is requested again whenever any activity comes
		// to the front.
		startProviderService();
	}
	
	@Override
	public void onActivityPaused(Activity activity) {
	}
	
	@Override
	public void onActivityStopped(Activity activity) {
		if( activity instanceof CallCardActivity ) {
			return;
		}
		// When moving between activities, the new one starts before the old one stops. The count
		// therefore reaches zero only when the app's last counted activity stops.
		if( mRefs > 0 ) {
			mRefs--;
		}
		if( mRefs == 0 ) {
			mEnterBkgTime = System.currentTimeMillis();
		}
	}
	
	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
	}
	
	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
