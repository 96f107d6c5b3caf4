package com.taltaren.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.taltaren.Devices;
import com.taltaren.Host;
import com.taltaren.R;
import com.taltaren.User;
import com.taltaren.connector.Message;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.peer.Peer;

/** Pictures from the gallery and the camera, and voice messages, from the app's start with Pat. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

	@Rule
	public final Host host = new Host();

	static Bitmap plain(int width, int height, int color) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	@Test
	public void galleryPictureReachesPat() throws Exception {
		Devices.picture(plain(2000, 1500, Color.BLUE));
		shadowOf(host.app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
		Peer pat = Chats.pat(host);
		Activity chat = Chats.open(host, pat, "Send me a photo");

		User.tap(host, chat, R.id.attacheIV);
		User.tap(host, chat.getString(R.string.fileAttachmentPhotos));
		RecyclerView strip = chat.findViewById(R.id.attachGalleryView);
		host.waitFor("the gallery's picture", 10000, () -> strip.getChildCount() == 1
				&& strip.getChildAt(0).findViewById(R.id.image_item).isClickable());
		User.tap(host, strip.getChildAt(0).findViewById(R.id.image_item));
		User.tap(host, chat.getString(R.string.tvSend) + " (1)");

		Message got = pat.awaitMessage(Chats.number(host), m -> m.MType == 1, 10000);
		assertNotNull(got);
		byte[] jpeg = pat.body(got);
		Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertEquals(1280, picture.getWidth());
		assertEquals(960, picture.getHeight());
		pat.close();
	}
}
