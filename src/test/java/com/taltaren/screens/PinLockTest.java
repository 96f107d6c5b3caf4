package com.taltaren.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.taltaren.Host;
import com.taltaren.R;
import com.taltaren.SingleApplication;
import com.taltaren.Start;
import com.taltaren.User;
import com.taltaren.connector.ProviderConnector;
import com.taltaren.messenger.PinActivity;
import com.taltaren.utils.CT;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** The lock PIN set in Settings → Security, and the PIN screen that SingleApplication puts over the app. */
@RunWith(RobolectricTestRunner.class)
public class PinLockTest {

	@Rule
	public final Host host = new Host();

	@Test
	public void pinSetInSettingsLocksAfterScreenOffOnAndAutoLockTime() throws Exception {
		Activity main = Start.account(host, "password1");
		User.tap(host, main, R.id.settingsLL);
		User.tap(host, host.top(), R.id.securityLL);
		User.tap(host, host.top(), R.id.blockLL);
		User.type(host, host.top(), R.id.etPassword, "password1");
		User.tap(host, host.top(), R.id.openBtn);
		User.type(host, host.top(), R.id.etPIN, "2468");
		User.type(host, host.top(), R.id.etRptPIN, "2468");
		User.tap(host, host.top(), R.id.createPIN);
		// Setting the PIN asks for it at once.
		unlock("2468");

		// Screen off and on.
		host.leave();
		host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		host.settle();
		host.comeBack();
		assertTrue(host.top() instanceof PinActivity);
		User.type(host, host.top(), R.id.etPIN, "1357");
		User.tap(host, host.top(), R.id.openBtn);
		assertTrue("a wrong PIN opened the app", host.top() instanceof PinActivity);
		host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		host.settle();
		assertTrue("Back got past the PIN screen", host.top() instanceof PinActivity);
		unlock("2468");

		// Auto-lock after 1 minute: a short absence keeps the app open, a longer one locks it.
		User.tap(host, host.top(), R.id.autoLockLL);
		User.tap(host, "After 1 minute");
		// Changing the setting asks for the PIN at the next start.
		host.leave();
		host.comeBack();
		unlock("2468");
		away(30000);
		assertFalse(host.top() instanceof PinActivity);
		away(61000);
		unlock("2468");
	}

	/** The panic PIN opens the app with every chat's messages gone. */
	@Test
	public void panicPinClearsChatsAndOpens() {
		Start.account(host, "password1");
		ProviderConnector app = Start.connector(host);
		int chain = app.CreatePeerChain("A".repeat(44));
		app.sendMessage(chain, 0, "hello".getBytes());
		assertEquals(1, app.getMessages(chain, 0, 0).size());
		host.app().getSharedPreferences("pin_prefs", 0).edit().putString("pin_open", CT.getStringSHA256("2468"))
				.putString("pin_panic", CT.getStringSHA256("9999")).commit();
		((SingleApplication) host.app()).UpdateLockSettings();

		host.leave();
		host.comeBack();
		unlock("9999");
		assertEquals(0, app.getMessages(chain, 0, 0).size());
	}

	/** Leaves the app for ms (SingleApplication reads the wall clock, so its leave time is moved back). */
	private void away(long ms) throws Exception {
		host.leave();
		Field left = SingleApplication.class.getDeclaredField("mEnterBkgTime");
		left.setAccessible(true);
		left.setLong(null, left.getLong(null) - ms);
		host.comeBack();
	}

	private void unlock(String pin) {
		assertTrue("no PIN screen", host.top() instanceof PinActivity);
		User.type(host, host.top(), R.id.etPIN, pin);
		User.tap(host, host.top(), R.id.openBtn);
		assertFalse(host.top() instanceof PinActivity);
	}
}
