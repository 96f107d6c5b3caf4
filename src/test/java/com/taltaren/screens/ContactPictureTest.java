/*
 * Drives the app end to end under Robolectric to show that an image received from a contact
 * becomes that contact's picture. The test makes an account and starts a peer named Bob. It adds
 * Bob by scanning his QR code and naming him "Bobby". Bob then sends a red JPEG, and the test sets
 * that image as Bobby's picture from the chat's long-press menu. Finally it opens the picture from
 * the profile and checks that the viewer draws red at its centre.
 */
package com.taltaren.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.taltaren.Devices;
import com.taltaren.Host;
import com.taltaren.R;
import com.taltaren.Start;
import com.taltaren.User;
import com.taltaren.connector.Contact;
import com.taltaren.connector.ProviderConnector;
import com.taltaren.messaging.ChatActivity;
import com.taltaren.messaging.ContactActivity;
import com.taltaren.messaging.ProfileActivity;
import com.taltaren.ui.ViewImageActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.peer.Peer;

@RunWith(RobolectricTestRunner.class)
public class ContactPictureTest {

	/**
	 * Each step below and the tab helper act through this one host.
	 */
	@Rule
	public final Host host = new Host();

	/** A contact added from its QR code; an image it sends becomes its picture, which opens full-screen from its profile. */
	@Test
	public void receivedImageBecomesContactPictureShownFromProfile() throws Exception {
		Activity main = Start.account(host, "secret");
		// Granted up front so that the QR scan later in the test runs with camera permission.
		shadowOf(host.app()).grantPermissions(Manifest.permission.CAMERA);
		ProviderConnector app = Start.connector(host);
		// The account's own number is the address Bob sends the image to.
		String number = app.GetMyUUID();
		// Try-with-resources closes Bob's peer when the test ends, even after a failed assertion.
		try (Peer bob = Start.peer(host, "Bob")) {

			// Selects the tab at index 3 before the add-contact icon is tapped.
			tab(main, 3);
			User.tap(host, main, R.id.addContactIV);
			Activity form = host.top();
			assertTrue(form instanceof ContactActivity);
			User.tap(host, form, R.id.scanQrIV);
			Devices.scan(host, "taltaren://" + bob.number());
			assertEquals(bob.number(), ((TextView) form.findViewById(R.id.numberET)).getText().toString());
			User.type(host, form, R.id.nameET, "Bobby");
			User.tap(host, form, R.id.addContactBtn);
			Contact contact = app.GetNumberContact(bob.number());
			// An ID above 0 shows that the contact was saved and can be looked up by Bob's number.
			assertTrue(contact.ID > 0);

			assertTrue(bob.sendImage(number, Devices.jpeg(Color.RED)));
			// The && short-circuits, so get(0) runs only once a chain exists; the wait ends when
			// that first chain also lists an image message.
			host.waitFor("Bob's image", 20000, () -> app.getChains(false, null).size() > 0
					&& app.getImgMsgIDs(app.getChains(false, null).get(0).ID).size() > 0);
			tab(main, 1);
			ListView chains = main.findViewById(R.id.chainsLV);
			// The chat rows exist only after the list is laid out, so this waits for a child
			// instead of reading it at once.
			host.waitFor("Bob's image in the chats", 20000, () -> chains.getChildCount() > 0);
			User.tap(host, chains.getChildAt(0));
			Activity chat = host.top();
			assertTrue(chat instanceof ChatActivity);
			host.waitFor("the image", 20000, () -> chat.findViewById(R.id.message_image) != null);
			chat.findViewById(R.id.message_image).performLongClick();
			host.settle();
			User.tap(host, chat.getString(R.string.miImgToContact));
			User.tap(host, "Bobby");
			User.tap(host, host.top(), R.id.confirm_button);
			assertTrue(host.top() instanceof ChatActivity);
			// The picture is stored against the contact's ID, not against the chat.
			assertNotNull(app.GetContactPicture(contact.ID, true));

			User.tap(host, chat, R.id.menuIV);
			User.tap(host, chat.getString(R.string.miUserProfile));
			assertTrue(host.top() instanceof ProfileActivity);
			User.tap(host, host.top(), R.id.avatarIV);
			Activity viewer = host.top();
			assertTrue(viewer instanceof ViewImageActivity);
			// A decor view not yet laid out has zero size, and Bitmap.createBitmap rejects a zero
			// width or height.
			host.pass(500);
			View root = viewer.getWindow().getDecorView();
			Bitmap shown = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(shown));
			// Samples the middle of the drawn window; for example, a 480×800 window gives (240,
			// 400).
			int center = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
			// JPEG is lossy, so the check allows a range (red above 200, green and blue below 60)
			// rather than exact 0xFFFF0000; on failure the message shows the pixel in hex.
			assertTrue(Integer.toHexString(center), Color.red(center) > 200 && Color.green(center) < 60 && Color.blue(center) < 60);
		}
	}

	/**
	 * TabLayout.getTabAt returns null for an index out of range, which would fail here; the 100 ms
	 * pass lets the selected tab show before the next view lookup.
	 */
	private void tab(Activity main, int index) {
		((TabLayout) main.findViewById(R.id.tabs)).getTabAt(index).select();
		host.pass(100);
	}
}
