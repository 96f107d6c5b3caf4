/*
 * Tests the settings screens, each starting from a fresh account made with Start.account and
 * reaching SettingsActivity through settings() or serverPage(). Each test changes a setting by
 * tapping and typing, then checks its effect elsewhere. The published name is checked at a stub
 * peer, and the theme attribute after a restart. The message options are checked in the engine's
 * stored options and its notifications, the server address in the connection status and the about
 * page, and the profile picture in what the connector stores. back() sends a full back-key press
 * and settles, so the steps after it see the activity beneath.
 */
package com.taltaren.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.taltaren.Devices;
import com.taltaren.Host;
import com.taltaren.R;
import com.taltaren.Start;
import com.taltaren.User;
import com.taltaren.connector.ProviderConnector;
import com.taltaren.ui.CutPhotoActivity;
import com.taltaren.ui.SettingsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import stub.peer.Peer;

/** Settings from the app's start: name, photo, public profile, theme, Messages & Calls, server, about. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Rule
	public final Host host = new Host();

	/**
	 * Taps the settings entry on the given main screen and returns the SettingsActivity that must
	 * now be on top.
	 */
	private Activity settings(Activity main) {
		User.tap(host, main, R.id.settingsLL);
		assertTrue(host.top() instanceof SettingsActivity);
		return host.top();
	}

	/** The user presses the back key. */
	private void back() {
		// Activity handles back on the key-up that follows a tracked key-down, so both events are
		// sent; settling then lets the finish and the resume beneath run.
		host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		host.settle();
	}

	/**
	 * Reads the current text of a TextView by id; an id absent from the layout ends in a
	 * NullPointerException.
	 */
	private String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void nameIsPublishedWhileThePublicProfileIsOn() throws Exception {
		Activity main = Start.account(host, "secret");
		String number = Start.connector(host).GetMyUUID();
		Peer pat = Start.peer(host, "Pat");
		// Before anything is shared, the peer sees an empty name for this account's number.
		assertEquals("", pat.info(number).name);

		Activity settings = settings(main);
		User.type(host, settings, R.id.nameET, "Alex");
		// Switching the public profile on publishes the typed name: after an info exchange,
		// allowed up to 10 s, the peer reads "Alex".
		User.tap(host, settings, R.id.shareLL);
		assertTrue(((Switch) settings.findViewById(R.id.shareSwitch)).isChecked());
		assertTrue(pat.exchangeInfo(number, 10000));
		assertEquals("Alex", pat.info(number).name);

		// Switching it off republishes with an empty name, yet the name stays stored locally, as
		// the first tab of the main screen shows after going back.
		User.tap(host, settings, R.id.shareLL);
		assertTrue(pat.exchangeInfo(number, 10000));
		assertEquals("", pat.info(number).name);
		back();
		((TabLayout) main.findViewById(R.id.tabs)).getTabAt(0).select();
		host.settle();
		assertEquals("Alex", text(main, R.id.nameTV));
		pat.close();
	}

	@Test
	public void darkThemeIsKeptForEveryScreen() {
		Activity main = Start.account(host, "secret");
		Activity settings = settings(main);
		// Light is the default label; choosing dark changes the label, and the theme's
		// avatarBigImage attribute resolves to the dark drawable on the settings screen and, after
		// back, on the main screen.
		assertEquals(host.app().getString(R.string.msgLight), text(settings, R.id.themeTV));
		User.tap(host, settings, R.id.themeLL);
		User.tap(host, host.app().getString(R.string.msgDark));
		assertEquals(host.app().getString(R.string.msgDark), text(host.top(), R.id.themeTV));
		assertEquals(R.drawable.avatar_big_on_dark, avatarImage(host.top()));
		back();
		assertEquals(R.drawable.avatar_big_on_dark, avatarImage(host.top()));

		// After the process is killed and the app opened again with the password, the main screen
		// still resolves the dark drawable, so the choice outlives the process.
		host.kill();
		Activity login = Start.open(host);
		User.type(host, login, R.id.etPassword, "secret");
		User.tap(host, login, R.id.openBtn);
		host.waitFor("the main lists", 20000, () -> host.top() instanceof MainActivity && host.top().findViewById(R.id.tabs) != null);
		assertEquals(R.drawable.avatar_big_on_dark, avatarImage(host.top()));
	}

	/**
	 * Resolves avatarBigImage against the activity's theme, following references, and returns the
	 * resource id found; it stays 0 when the attribute is not set.
	 */
	private static int avatarImage(Context activity) {
		TypedValue value = new TypedValue();
		activity.getTheme().resolveAttribute(R.attr.avatarBigImage, value, true);
		return value.resourceId;
	}

	@Test
	public void messageOptionsAreStoredAndReadByTheEngine() throws Exception {
		Activity main = Start.account(host, "secret");
		String number = Start.connector(host).GetMyUUID();
		Activity settings = settings(main);
		User.tap(host, settings, R.id.msgCallLL);
		// The tap on the notification option turns it off, and HD is picked for video quality;
		// both are read back after the screen is closed and reopened.
		User.tap(host, host.app().getString(R.string.tvSMsgNotification));
		User.tap(host, host.app().getString(R.string.tvSMediaVideoQuality));
		User.tap(host, host.app().getString(R.string.tvSVideoHD));
		back();
		User.tap(host, settings, R.id.msgCallLL);
		View row = (View) User.find(host.app().getString(R.string.tvSMsgNotification)).getParent();
		assertFalse(((Switch) row.findViewById(R.id.optSwitch)).isChecked());
		assertNotNull(User.find(host.app().getString(R.string.tvSVideoHD)));
		ProviderConnector connector = Start.connector(host);
		// The HD choice reaches the engine as the integer 3 under "media_video_quality".
		assertEquals(3, connector.GetOptionInt("media_video_quality", 1));
		back();
		back();

		Peer pat = Start.peer(host, "Pat");
		// With the option off, an incoming text still shows in the app, but nothing is posted on
		// the "taltaren_msg" channel.
		pat.sendText(number, "Quietly");
		host.waitFor("the text", 10000, () -> User.find("Quietly") != null);
		NotificationManager manager = (NotificationManager) host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(manager).getAllNotifications()) {
			assertFalse("taltaren_msg".equals(n.getChannelId()));
		}
		pat.close();
	}

	/** The server page, opened from the own key card, as AuthActivity and PubKeyActivity open it. */
	private Activity serverPage(Activity main) {
		// Path to the server page: the own key card, its more menu, then the change-server-address
		// item.
		User.tap(host, main, R.id.myFingerPrtLL);
		User.tap(host, host.top(), R.id.moreIV);
		User.tap(host, host.app().getString(R.string.msgChngSrvAddr));
		assertTrue(host.top() instanceof SettingsActivity);
		return host.top();
	}

	@Test
	public void serverPageMovesTheConnectionAndAboutShowsTheOutage() {
		Activity main = Start.account(host, "secret");
		ProviderConnector connector = Start.connector(host);
		Activity server = serverPage(main);
		// The hints show the address and relay port in use before anything is typed.
		assertEquals("127.0.0.1", ((TextView) server.findViewById(R.id.addressET)).getHint().toString());
		String relayPort = String.valueOf(connector.GetSrvPort(true));
		assertEquals(relayPort, ((TextView) server.findViewById(R.id.portET)).getHint().toString());
		// no server can be reached at a port out of range
		User.type(host, server, R.id.addressET, "127.0.0.1");
		// 70000 exceeds 65535, the largest TCP port, so the connection state must report "out of
		// range".
		User.type(host, server, R.id.portET, "70000");
		User.tap(host, server, R.id.applyBtn);
		host.waitFor("the connection error", 10000, () -> text(server, R.id.tvConnState).contains("out of range"));
		// The two back presses leave the server page and then the key card, returning to the main
		// screen.
		back();
		back();

		User.tap(host, main, R.id.aboutLL);
		Activity about = host.top();
		// While the bad port is set, the about page reports the server as not available.
		assertEquals(host.app().getString(R.string.msgNotAvailable), text(about, R.id.serverStateTV));
		back();

		Activity again = serverPage(main);
		// The bad port was kept and shows as text on reopening; it is replaced by the relay port
		// read earlier, and the wait allows up to 20 s for bit value 2 of the service status.
		assertEquals("70000", text(again, R.id.portET));
		User.type(host, again, R.id.portET, relayPort);
		User.tap(host, again, R.id.applyBtn);
		host.waitFor("the connection", 20000, () -> (connector.GetServiceStatus() & 2) != 0);
		back();
		back();

		User.tap(host, main, R.id.aboutLL);
		about = host.top();
		// One second passes so the about page can read the server state before it is checked.
		host.pass(1000);
		assertEquals(host.app().getString(R.string.msgAvailable), text(about, R.id.serverStateTV));
		User.tap(host, about, R.id.srvStateLL);
		// Tapping the server state opens a dialog: its downtime log must list a "Conn gap " entry
		// for the outage, and its statistics header must start with "Statistic for last".
		Dialog chart = ShadowDialog.getLatestDialog();
		String log = ((TextView) chart.findViewById(R.id.downTV)).getText().toString();
		assertTrue(log, log.contains("Conn gap "));
		assertTrue(((TextView) chart.findViewById(R.id.gCommTV)).getText().toString().startsWith("Statistic for last"));
	}

	/** The middle pixel of the profile's picture as the engine keeps it. */
	private int profilePicture(ProviderConnector connector) {
		// Decodes the stored JPEG and returns the pixel at its centre, e.g. (250, 250) for a
		// 500x500 picture.
		byte[] jpeg = connector.GetContactPicture(0, true);
		Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		return picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
	}

	@Test
	public void photoFromTheGalleryOrTheCameraIsCroppedIntoTheProfile() throws Exception {
		// blue where the crop circle lies, red outside it
		Bitmap framed = Devices.plain(800, 600, Color.RED);
		// A 500x500 blue square placed at (150, 50) is centred in the 800x600 frame: 150 + 250 =
		// 400 and 50 + 250 = 300; red is only outside it.
		int[] middle = new int[500 * 500];
		Arrays.fill(middle, Color.BLUE);
		framed.setPixels(middle, 0, 500, 150, 50, 500, 500);
		Devices.picture(framed);
		// The camera scene is green, for the second part, and both permissions are granted so
		// neither path stops at a prompt.
		Devices.scene(Devices.plain(400, 300, Color.GREEN));
		shadowOf(host.app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA);
		Activity main = Start.account(host, "secret");
		ProviderConnector connector = Start.connector(host);
		Activity settings = settings(main);

		User.tap(host, settings, R.id.avatarEditFL);
		User.tap(host, host.app().getString(R.string.miSelectNewPhoto));
		RecyclerView grid = host.top().findViewById(R.id.gallery_view);
		host.waitFor("the gallery's picture", 10000, () -> grid.getChildCount() == 1);
		User.tap(host, grid.getChildAt(0).findViewById(R.id.image_item));
		assertTrue(host.top() instanceof CutPhotoActivity);
		// The crop is confirmed as first offered; back on settings, the stored picture's centre
		// must be blue.
		User.tap(host, host.top(), R.id.confirm_button);
		assertSame(settings, host.top());
		int blue = profilePicture(connector);
		assertTrue(Color.blue(blue) > 240 && Color.green(blue) < 16);
		byte[] jpeg = connector.GetContactPicture(0, true);
		Bitmap cropped = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		// A pixel one twentieth in from the corner is still blue, so the saved crop stays within
		// the blue square and takes no red from the frame.
		assertTrue(Color.blue(cropped.getPixel(cropped.getWidth() / 20, cropped.getHeight() / 20)) > 240);
		assertNotNull(((ImageView) settings.findViewById(R.id.avatarIV)).getDrawable());

		User.tap(host, settings, R.id.avatarEditFL);
		User.tap(host, host.app().getString(R.string.miTakeNewPhoto));
		Activity camera = host.top();
		assertTrue(String.valueOf(camera), camera instanceof TakePictureActivity);
		User.tap(host, camera, R.id.photoFullScreenButton);	// focus and take
		// The camera path also ends on the crop screen; after confirming, green replaces blue at
		// the centre.
		User.tap(host, camera, R.id.photoFullScreenButton);	// hand it to the crop
		User.tap(host, host.top(), R.id.confirm_button);
		assertSame(settings, host.top());
		int green = profilePicture(connector);
		assertTrue(Color.green(green) > 240 && Color.blue(green) < 16);

		User.tap(host, settings, R.id.avatarEditFL);
		User.tap(host, host.app().getString(R.string.miDeletePhoto));
		// Deleting the photo leaves the profile contact's Avatar null.
		assertNull(connector.GetContact(0, true).Avatar);
	}
}
