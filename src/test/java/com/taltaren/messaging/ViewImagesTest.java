package com.taltaren.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.taltaren.Devices;
import com.taltaren.Host;
import com.taltaren.R;
import com.taltaren.User;
import com.taltaren.connector.Message;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


import stub.peer.Peer;

/** A chat's pictures in ViewImageMsgActivity, from the app's start with Pat: paging, forward, save, delete. */
@RunWith(RobolectricTestRunner.class)
public class ViewImagesTest {

	@Rule
	public final Host host = new Host();

	@Test
	public void picturesPageForwardSaveAndDelete() throws Exception {
		Peer pat = Chats.pat(host);
		Activity chat = Chats.open(host, pat, "Two pictures follow");
		pat.sendImage(Chats.number(host), Devices.jpeg(Color.RED));
		pat.sendImage(Chats.number(host), Devices.jpeg(Color.BLUE));
		ListView list = chat.findViewById(R.id.messageList);
		host.waitFor("both pictures", 30000, () -> list.getCount() == 3);
		User.tap(host, list.getChildAt(1 - list.getFirstVisiblePosition()).findViewById(R.id.message_image));

		Activity viewer = host.top();
		assertTrue(String.valueOf(viewer), viewer instanceof ViewImageMsgActivity);
		TextView count = viewer.findViewById(R.id.countTV);
		assertEquals("1/2", count.getText().toString());
		// the panels hide after 5 s and come back with the next page
		host.pass(5500);
		assertEquals(0f, viewer.findViewById(R.id.downPanel).getAlpha(), 0f);
		((ViewPager) viewer.findViewById(R.id.viewpager)).setCurrentItem(1);
		host.pass(1000);
		assertEquals("2/2", count.getText().toString());
		assertEquals(1f, viewer.findViewById(R.id.downPanel).getAlpha(), 0f);

		// save: the gallery gets the picture
		User.tap(host, viewer, R.id.download_button);
		assertEquals(viewer.getString(R.string.msgImageSaved), ShadowToast.getTextOfLatestToast());
		try (Cursor saved = Devices.gallery()) {
			assertTrue(saved.moveToFirst());
			String year = DateFormat.format("yyyy", System.currentTimeMillis()).toString();
			assertTrue(saved.getString(saved.getColumnIndex("_display_name")), saved.getString(saved.getColumnIndex("_display_name")).startsWith("bq_" + year));
			Bitmap picture = BitmapFactory.decodeFile(saved.getString(saved.getColumnIndex("_data")));
			assertTrue(Color.blue(picture.getPixel(160, 120)) > 240);
		}

		// forward: the chooser's target is this app's share screen, where the user picks Pat
		User.tap(host, viewer, R.id.forward_button);
		Intent chooser = host.outside();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/jpeg", send.getType());
		host.launch(send);
		assertTrue(String.valueOf(host.top()), host.top() instanceof ShareCatchActivity);
		User.tap(host, "Pat");
		User.tap(host, "OK");
		// Pat's own two pictures are in Pat's chat too: the forwarded copy is the third
		Message forwarded = Chats.atPat(host, pat, m -> m.MType == 1
				&& pat.messages(Chats.number(host)).stream().filter(p -> p.MType == 1).count() == 3);
		byte[] body = pat.body(forwarded);
		int middle = BitmapFactory.decodeByteArray(body, 0, body.length).getPixel(160, 120);
		assertTrue(Color.blue(middle) > 240 && Color.red(middle) < 16);

		// delete the blue one: the viewer goes back to the red one, of red and the forwarded copy
		host.waitFor("the viewer again", 10000, () -> host.top() == viewer);
		User.tap(host, viewer, R.id.menu_button);
		User.tap(host, viewer.getString(R.string.miRemoveImage));
		User.tap(host, "OK");
		assertEquals("1/2", ((TextView) viewer.findViewById(R.id.countTV)).getText().toString());
		User.tap(host, viewer, R.id.back_button);
		assertEquals(3, ((ListView) host.top().findViewById(R.id.messageList)).getCount());
		pat.close();
	}
}
