/*
 * Shares into the app the way another app would, by launching ACTION_SEND and ACTION_SEND_MULTIPLE
 * intents, then checks what the stub peer receives. shareToPat launches the intent, expects
 * ShareCatchActivity, picks the peer and confirms, then waits up to 10 s for the share screen to
 * close. The peer sends a text first, so that its chat is listed to pick from.
 */
package com.taltaren.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;

import com.taltaren.Devices;
import com.taltaren.Host;
import com.taltaren.User;
import com.taltaren.connector.Message;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import stub.peer.Peer;

/** Sharing into the app from another app (ShareCatchActivity): a text, then two gallery pictures, to Pat. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	@Rule
	public final Host host = new Host();

	/** Another app shares; the user picks Pat in the app's list and confirms. */
	private void shareToPat(Intent share) {
		Activity catcher = host.launch(share);
		assertTrue(String.valueOf(catcher), catcher instanceof ShareCatchActivity);
		User.tap(host, "Pat");
		User.tap(host, "OK");
		host.waitFor("the share screen to close", 10000, () -> catcher.isFinishing() || catcher.isDestroyed());
	}

	@Test
	public void textAndPicturesFromAnotherAppReachPat() throws Exception {
		Uri red = Devices.picture(Devices.plain(2000, 1500, Color.RED));
		// The 600x800 green picture carries EXIF rotate-90, so turned upright it is 800x600.
		Uri green = Devices.picture(Devices.plain(600, 800, Color.GREEN), ExifInterface.ORIENTATION_ROTATE_90);
		Peer pat = Chats.pat(host);
		pat.sendText(Chats.number(host), "Share something");
		// The peer's text creates its chat entry, which the share screen lists for picking.
		host.waitFor("Pat's chat", 30000, () -> User.find("Pat") != null);

		// a text over 200 KiB is not taken
		char[] big = new char[200 * 1024 + 1];
		// 200 * 1024 + 1 = 204801 chars, one over the limit, so the share screen must not end up
		// on top.
		Arrays.fill(big, 'a');
		host.launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, new String(big)));
		assertFalse(host.top() instanceof ShareCatchActivity);

		shareToPat(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Look at this"));
		Chats.atPat(host, pat, m -> "Look at this".equals(new String(m.Body)));

		shareToPat(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(red, green)))
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
		// The wait ends only once the peer holds two picture messages, so both shared pictures are
		// counted.
		Chats.atPat(host, pat, m -> m.MType == 1 && pat.messages(Chats.number(host)).stream().filter(p -> p.MType == 1).count() == 2);
		List<String> sizes = pat.messages(Chats.number(host)).stream().filter(m -> m.MType == 1).map(m -> {
			byte[] jpeg = pat.body(m);
			Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
			// Red 2000x1500 scaled by 0.64 gives 1280x960; green, turned to 800x600 and scaled by
			// 1.6, also gives 1280x960.
			return picture.getWidth() + "x" + picture.getHeight();
		}).collect(Collectors.toList());
		// each fitted into 1280x1280, the second turned as its EXIF tag says
		assertEquals(Arrays.asList("1280x960", "1280x960"), sizes);
		pat.close();
	}
}
