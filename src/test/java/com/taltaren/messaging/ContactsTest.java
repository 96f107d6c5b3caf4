/*
 * Tests contacts through the app's screens. The Contacts tab's form adds them, a long-press menu
 * on a list row edits or deletes them, and the profile screen sets favourite, ringing, vibration
 * and key confirmation. Results are checked on views and toasts, and through the ProviderConnector
 * that Start.connector returns. The addContact and menu helpers keep the tap order the screens
 * need, and ChatListTest.row finds list rows. The last test reads the account's own QR code from
 * its bitmap and scans it into a reinstalled app to add the account as a contact.
 */
package com.taltaren.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.taltaren.Devices;
import com.taltaren.Host;
import com.taltaren.R;
import com.taltaren.Start;
import com.taltaren.User;
import com.taltaren.connector.Contact;
import com.taltaren.connector.ProviderConnector;
import com.taltaren.ui.PubKeyActivity;
import com.taltaren.ui.ViewImageActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import stub.peer.Peer;

/** Contacts from the app's start: add, edit, delete; the profile's settings; key states and QR codes. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	/**
	 * A JUnit rule, so each test starts with its own Host.
	 */
	@Rule
	public final Host host = new Host();

	/** Adds a contact on the Contacts tab's form; returns the form, finished. */
	private Activity addContact(Activity main, String number, String name) {
		((TabLayout) main.findViewById(R.id.tabs)).getTabAt(3).select();
		// The add button is tapped on main after tab 3 is selected, and the form that opens must
		// be a ContactActivity.
		User.tap(host, main, R.id.addContactIV);
		Activity form = host.top();
		assertTrue(form instanceof ContactActivity);
		// A null number leaves the number field untouched. Notes are always set to "from work",
		// which the edit test reads back.
		if (number != null) {
			User.type(host, form, R.id.numberET, number);
		}
		User.type(host, form, R.id.nameET, name);
		User.type(host, form, R.id.notesET, "from work");
		// The form is returned whether or not it closed, so callers can check an error or a dialog
		// on it.
		User.tap(host, form, R.id.addContactBtn);
		return form;
	}

	private void menu(View anchor, int item) {
		// The long click opens the row's menu, settle lets it show, and the item is tapped by its
		// string resource's text.
		anchor.performLongClick();
		host.settle();
		User.tap(host, anchor.getContext().getString(item));
	}

	@Test
	public void contactIsAddedEditedAndDeleted() throws Exception {
		Activity main = Start.account(host, "secret");
		// Made with new Peer, so Pat has no chat or contact before the form.
		Peer pat = new Peer(host.app(), "Pat");
		addContact(main, pat.number(), "Pat");
		assertEquals(main.getString(R.string.msgContactAdded, "Pat"), ShadowToast.getTextOfLatestToast());
		assertNotNull(User.find("Pat"));

		menu(ChatListTest.row("Pat"), R.string.miContactEdit);
		Activity form = host.top();
		assertEquals("from work", ((TextView) form.findViewById(R.id.notesET)).getText().toString());
		// While editing, the number field is disabled; only name and notes can change.
		assertTrue(!form.findViewById(R.id.numberET).isEnabled());
		User.type(host, form, R.id.nameET, "Patricia");
		User.tap(host, form, R.id.saveContactBtn);
		assertEquals(main, host.top());
		// After saving, the old name shows nowhere in main.
		assertNull(User.find("Pat"));

		menu(ChatListTest.row("Patricia"), R.string.miContactDelete);
		User.tap(host, main.getString(android.R.string.ok));
		assertEquals(main.getString(R.string.msgContactDeleted, "Patricia"), ShadowToast.getTextOfLatestToast());
		assertNull(User.find("Patricia"));
		// Deletion is also checked in the connector, which has no contact left for the number.
		assertNull(Start.connector(host).GetNumberContact(pat.number()));
		pat.close();
	}

	@Test
	public void aShortNumberIsRefusedAndAKnownOneOpensItsProfile() throws Exception {
		Activity main = Start.account(host, "secret");
		Peer pat = new Peer(host.app(), "Pat");
		// Dropping the first character makes the number one short. The form stays open with an
		// error asking for 44 characters.
		Activity shortNumber = addContact(main, pat.number().substring(1), "Pat");
		assertEquals(shortNumber, host.top());
		assertEquals("Should be 44 character length", String.valueOf(((TextView) shortNumber.findViewById(R.id.numberET)).getError()));
		// The refused form is finished by hand, so the next addContact starts from main.
		shortNumber.finish();
		host.settle();
		addContact(main, pat.number(), "Pat");
		// Adding the same number again under another name asks for confirmation, and OK opens the
		// profile of the contact already stored, still named Pat.
		Activity again = addContact(main, pat.number(), "Other");
		assertEquals(again, host.top());
		User.tap(host, main.getString(android.R.string.ok));
		assertTrue(host.top() instanceof ProfileActivity);
		assertEquals("Pat", ((TextView) host.top().findViewById(R.id.nameTV)).getText().toString());
		pat.close();
	}

	@Test
	public void contactPhotoFromTheGalleryOpensFullScreenOnTheProfile() throws Exception {
		// Before the account exists, the device gallery gets one 800 by 600 red picture and image
		// reading is allowed, so the picker has exactly one item.
		Devices.picture(Devices.plain(800, 600, Color.RED));
		shadowOf(host.app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
		Activity main = Start.account(host, "secret");
		Peer pat = new Peer(host.app(), "Pat");
		((TabLayout) main.findViewById(R.id.tabs)).getTabAt(3).select();
		User.tap(host, main, R.id.addContactIV);
		Activity form = host.top();
		User.type(host, form, R.id.numberET, pat.number());
		User.type(host, form, R.id.nameET, "Pat");
		User.tap(host, form, R.id.avatarEditFL);
		User.tap(host, main.getString(R.string.miSelectNewPhoto));
		// The grid fills in later, and the wait needs exactly one child before it is tapped.
		RecyclerView grid = host.top().findViewById(R.id.gallery_view);
		host.waitFor("the gallery's picture", 10000, () -> grid.getChildCount() == 1);
		User.tap(host, grid.getChildAt(0).findViewById(R.id.image_item));
		User.tap(host, host.top(), R.id.confirm_button);
		// After the photo is confirmed, the same form instance must be back on top.
		assertSame(form, host.top());
		User.tap(host, form, R.id.addContactBtn);

		User.tap(host, "Pat");
		User.tap(host, host.top(), R.id.avatarIV);
		Activity viewer = host.top();
		assertTrue(String.valueOf(viewer), viewer instanceof ViewImageActivity);
		// The viewer gets the picture as bytes in the "image_data" extra. Decoded, it is 720 px
		// wide, not the 800 px picked, and its pixel at (360, 360) still has red above 240.
		byte[] shown = viewer.getIntent().getByteArrayExtra("image_data");
		Bitmap picture = BitmapFactory.decodeByteArray(shown, 0, shown.length);
		assertEquals(720, picture.getWidth());
		assertTrue(Color.red(picture.getPixel(360, 360)) > 240);
		pat.close();
	}

	@Test
	public void profileKeepsFavouriteRingingAndVibration() throws Exception {
		Activity main = Start.account(host, "secret");
		// Start.peer is used here, unlike new Peer, and the profile then shows tvIsConfirmed.
		Peer pat = Start.peer(host, "Pat");
		addContact(main, pat.number(), "Pat");
		User.tap(host, "Pat");
		Activity profile = host.top();
		assertTrue(profile instanceof ProfileActivity);
		assertEquals(main.getString(R.string.tvIsConfirmed), ((TextView) profile.findViewById(R.id.stateTV)).getText().toString());
		// The favourite mark starts INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, profile.findViewById(R.id.favIV).getVisibility());

		// Three changes in one visit: favourite from the menu, ringing disabled and vibration
		// enabled; back then leaves the profile.
		User.tap(host, profile, R.id.menuIV);
		User.tap(host, main.getString(R.string.miMarkFav));
		User.tap(host, profile, R.id.ringRL);
		User.tap(host, main.getString(R.string.miDisabled));
		User.tap(host, profile, R.id.vibrationRL);
		User.tap(host, main.getString(R.string.miEnabled));
		host.top().onBackPressed();
		host.settle();

		// The favourite mark shows on Pat's row in the list, and reopening the profile shows all
		// three choices kept.
		assertEquals(View.VISIBLE, ChatListTest.row("Pat").findViewById(R.id.favLL).getVisibility());
		User.tap(host, "Pat");
		profile = host.top();
		assertEquals(View.VISIBLE, profile.findViewById(R.id.favIV).getVisibility());
		assertEquals(main.getString(R.string.miDisabled), ((TextView) profile.findViewById(R.id.ringTV)).getText().toString());
		assertEquals(main.getString(R.string.miEnabled), ((TextView) profile.findViewById(R.id.vibrationTV)).getText().toString());
		pat.close();
	}

	@Test
	public void keyWaitsForConfirmationWhenApprovalIsManual() throws Exception {
		Activity main = Start.account(host, "secret");
		// Settings, then security, then one tap on the approve row, which sets manual approval as
		// the test's name says; the screen is finished before Pat exists.
		User.tap(host, main, R.id.settingsLL);
		User.tap(host, host.top(), R.id.securityLL);
		User.tap(host, host.top(), R.id.approveLL);
		host.top().finish();
		host.settle();

		Peer pat = Start.peer(host, "Pat");
		addContact(main, pat.number(), "Pat");
		User.tap(host, "Pat");
		Activity profile = host.top();
		// With that setting, Pat's key shows tvNotConfirmed even though Start.peer was used.
		assertEquals(main.getString(R.string.tvNotConfirmed), ((TextView) profile.findViewById(R.id.stateTV)).getText().toString());

		User.tap(host, profile, R.id.fingerPrtLL);
		Activity keys = host.top();
		assertTrue(keys instanceof PubKeyActivity);
		assertEquals(main.getString(R.string.msgConfirmDescr), ((TextView) keys.findViewById(R.id.keyDescrTV)).getText().toString());
		// Confirming on the key screen hides the button, and the connector's key state for Pat
		// becomes 3.
		User.tap(host, keys, R.id.doBtn);
		User.tap(host, main.getString(android.R.string.ok));
		assertEquals(View.GONE, keys.findViewById(R.id.doBtn).getVisibility());
		assertEquals(3, Start.connector(host).GetNumberContact(pat.number()).KeyState);

		// the server dialog shows Pat's server as hints; OK with the fields left empty keeps it
		User.tap(host, keys, R.id.moreIV);
		User.tap(host, main.getString(R.string.msgChngSrvAddr));
		Dialog server = ShadowDialog.getLatestDialog();
		assertEquals("127.0.0.1", ((TextView) server.findViewById(R.id.addressET)).getHint().toString());
		User.tap(host, server.findViewById(R.id.buttonOK));
		assertTrue(Start.connector(host).GetServerID(pat.number()).length > 0);
		pat.close();
	}

	@Test
	public void ownQrCodeAddsTheAccountWithItsKeyOnAnotherPhone() throws Exception {
		Activity main = Start.account(host, "secret");
		ProviderConnector connector = Start.connector(host);
		String number = connector.GetMyUUID();
		// Waits up to 30 s until the connector returns signed public info for the account.
		host.waitFor("the account's public info", 30000, () -> connector.GetMyPublicInfoSigned(false) != null);
		User.tap(host, main, R.id.settingsLL);
		Activity settings = host.top();
		// The name Alex is set and shareLL tapped before the QR screen opens; the contact made
		// from the code later carries that name.
		User.type(host, settings, R.id.nameET, "Alex");
		User.tap(host, settings, R.id.shareLL);
		settings.finish();
		host.settle();
		User.tap(host, main, R.id.myFingerPrtLL);
		Activity keys = host.top();
		assertTrue(keys instanceof PubKeyActivity);
		// The QR image is taken from the ImageView's BitmapDrawable and copied into an int array
		// in row order for ZXing's luminance source.
		Bitmap qr = ((BitmapDrawable) ((ImageView) keys.findViewById(R.id.qrIV)).getDrawable()).getBitmap();
		int[] pixels = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		// read as the pure code it is: on the test phone's 320 px screen a module is 2 px wide, and
		// the finder-pattern search then misread it now and then
		String code = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels))), Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
		assertTrue(code, code.startsWith("taltaren://" + number + "?"));

		// Reinstalling gives an empty app, where a second account is made and the first account's
		// code is scanned on the contact form.
		host.reinstall();
		main = Start.account(host, "other");
		shadowOf(host.app()).grantPermissions(Manifest.permission.CAMERA);
		((TabLayout) main.findViewById(R.id.tabs)).getTabAt(3).select();
		User.tap(host, main, R.id.addContactIV);
		Activity form = host.top();
		User.tap(host, form, R.id.scanQrIV);
		Devices.scan(host, code);
		// The scan fills the number field with the first account's number.
		assertEquals(number, ((TextView) form.findViewById(R.id.numberET)).getText().toString());
		User.tap(host, form, R.id.addContactBtn);

		// The new contact's name is Alex and its key state is 3, the same value as after
		// confirming by hand in the previous test.
		Contact alex = Start.connector(host).GetNumberContact(number);
		assertEquals("Alex", alex.Name);
		assertEquals(3, alex.KeyState);
		assertNotNull(User.find("Alex"));
	}
}
