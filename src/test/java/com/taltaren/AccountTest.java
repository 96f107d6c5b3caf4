/*
 * Robolectric tests that drive the app's screens through account creation, a restart with a
 * password check, and a restore from the seed phrase. Each test reads the number shown on the
 * settings tab through number() and compares it with the number the account had before.
 */
package com.taltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.taltaren.messaging.MainActivity;
import com.taltaren.ui.AuthActivity;
import com.taltaren.ui.SecuredActivity;
import com.taltaren.utils.CT;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The account jobs from the app's start: create, unlock after a restart, restore from the seed. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * The JUnit rule gives every test its own Host.
	 */
	@Rule
	public final Host host = new Host();

	/** The number that the settings tab shows (its short hex form while the profile has no name). */
	private String number(Activity main) {
		((TabLayout) main.findViewById(R.id.tabs)).getTabAt(3).select();
		host.settle();
		return ((TextView) main.findViewById(R.id.nameTV)).getText().toString();
	}

	@Test
	public void createAccountShowsItsNumber() {
		Activity main = Start.account(host, "secret");
		String number = Start.connector(host).GetMyUUID();
		assertTrue(number, CT.isValidNumber(number));
		// A new account has no profile name yet, so the tab shows the hex form of the number.
		assertEquals(CT.getHexFromNumber(number), number(main));
	}

	@Test
	public void unlockAfterRestartRefusesWrongPassword() {
		String number = number(Start.account(host, "secret"));
		// After the restart the app must open on AuthActivity instead of the main lists.
		host.kill();

		Activity login = Start.open(host);
		assertTrue(String.valueOf(login), login instanceof AuthActivity);
		User.type(host, login, R.id.etPassword, "wrong");
		User.tap(host, login, R.id.openBtn);
		// A wrong password only produces a toast and leaves AuthActivity on top.
		assertEquals(login.getString(R.string.msgInvalidPassword), ShadowToast.getTextOfLatestToast());
		assertTrue(host.top() instanceof AuthActivity);

		User.type(host, login, R.id.etPassword, "secret");
		User.tap(host, login, R.id.openBtn);
		// Unlocking may take a while, so the test waits up to 20 seconds for the main lists.
		host.waitFor("the main lists", 20000, () -> host.top() instanceof MainActivity && host.top().findViewById(R.id.tabs) != null);
		assertEquals(number, number(host.top()));
	}

	@Test
	public void seedFromSecurityRestoresTheAccount() {
		Activity main = Start.account(host, "secret");
		String number = number(main);

		// Settings -> Security -> seed, behind the account password
		User.tap(host, main, R.id.settingsLL);
		User.tap(host, host.top(), R.id.securityLL);
		User.tap(host, host.top(), R.id.seedLL);
		Activity secured = host.top();
		assertTrue(secured instanceof SecuredActivity);
		User.type(host, secured, R.id.etPassword, "secret");
		User.tap(host, secured, R.id.openBtn);
		String seed = ((TextView) secured.findViewById(R.id.seedTV)).getText().toString();
		// The seed must consist of exactly 25 whitespace-separated words.
		assertEquals(25, seed.trim().split("\\s+").length);

		// After the reinstall the seed restores the account under a different password, and the
		// number must still match, so the number does not depend on the password.
		host.reinstall();
		Activity auth = Start.restoreForm(host, seed);
		User.type(host, auth, R.id.etPassword, "other");
		User.type(host, auth, R.id.etPasswordRpt, "other");
		User.tap(host, auth, R.id.createAccBtn);
		host.waitFor("the main lists", 20000, () -> host.top() instanceof MainActivity && host.top().findViewById(R.id.tabs) != null);
		assertEquals(number, number(host.top()));
	}
}
