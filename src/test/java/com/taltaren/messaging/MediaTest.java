/*
 * Drives the chat screen through the Host rule and the User and Chats helpers to send a gallery
 * picture, a camera picture and a recorded voice clip to a stub peer, then decodes what the peer
 * received. Each test first seeds the fake device with Devices (a gallery picture or a camera
 * scene), then opens a chat with the peer. It taps through the attach or sound panel and looks up
 * the peer's copy by message type: 1 for pictures, 2 for voice. Where a test checks a refusal, it
 * taps once without the permission, then grants it through the shadow application and taps again.
 * Each test closes the peer at its end.
 */
package com.taltaren.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.taltaren.Devices;
import com.taltaren.Host;
import com.taltaren.R;
import com.taltaren.User;
import com.taltaren.connector.Message;
import com.taltaren.ui.MediaPlayerController;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import stub.peer.Peer;

/** Pictures from the gallery and the camera, and voice messages, from the app's start with Pat. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

	@Rule
	public final Host host = new Host();

	@Test
	public void galleryPictureReachesPat() throws Exception {
		// The gallery holds one 2000x1500 blue picture, and the read-images permission is granted
		// up front so the strip can list it without a prompt.
		Devices.picture(Devices.plain(2000, 1500, Color.BLUE));
		shadowOf(host.app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
		Peer pat = Chats.pat(host);
		Activity chat = Chats.open(host, pat, "Send me a photo");

		// Live threads are recorded before the gallery opens, so that "pool-" threads appearing
		// afterwards can be taken as the thumbnail loaders this chat started.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		User.tap(host, chat, R.id.attacheIV);
		User.tap(host, chat.getString(R.string.fileAttachmentPhotos));
		RecyclerView strip = chat.findViewById(R.id.attachGalleryView);
		// The tap further down needs the item's image to be clickable, not just present, so the
		// wait covers both and allows up to 10 s.
		host.waitFor("the gallery's picture", 10000, () -> strip.getChildCount() == 1
				&& strip.getChildAt(0).findViewById(R.id.image_item).isClickable());
		List<Thread> loaders = new ArrayList<>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(thread) && thread.getName().startsWith("pool-")) {
				loaders.add(thread);
			}
		}
		// At least one new loader must exist, otherwise the join loop at the end would pass with
		// nothing to check.
		assertFalse(loaders.isEmpty());
		User.tap(host, strip.getChildAt(0).findViewById(R.id.image_item));
		// The send label carries the number of selected pictures, here " (1)" after the single
		// pick.
		User.tap(host, chat.getString(R.string.tvSend) + " (1)");

		Message got = Chats.atPat(host, pat, m -> m.MType == 1);
		assertNotNull(got);
		byte[] jpeg = pat.body(got);
		Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		// 2000x1500 scaled so its longer side is 1280 uses a factor of 0.64, giving 1280x960 and
		// keeping 4:3.
		assertEquals(1280, picture.getWidth());
		assertEquals(960, picture.getHeight());
		// the thumbnail loaders end once idle, so each chat leaves none behind
		for (Thread loader : loaders) {
			// Each loader gets up to 10 s to end; one still alive after its join fails the test.
			loader.join(10000);
			assertFalse(loader.isAlive());
		}
		pat.close();
	}

	@Test
	public void cameraPictureReachesPat() throws Exception {
		// No camera permission is granted yet, so the first tap on the camera entry must only
		// request it.
		Devices.scene(Devices.plain(400, 300, Color.GREEN));
		Peer pat = Chats.pat(host);
		Activity chat = Chats.open(host, pat, "Show me");

		// the user is asked for the camera first, and a refusal opens none
		User.tap(host, chat, R.id.attacheIV);
		User.tap(host, chat.getString(R.string.fileAttachmentPhotos));
		User.tap(host, chat, R.id.cameraLL);
		// The request must be for CAMERA, and the chat must still be on top, so no camera screen
		// opened before the grant.
		assertEquals(Manifest.permission.CAMERA, shadowOf(chat).getLastRequestedPermission().requestedPermissions[0]);
		assertSame(chat, host.top());

		// After the grant the same three taps are repeated, because the attach menu closed with
		// the refused attempt; this time they reach TakePictureActivity.
		shadowOf(host.app()).grantPermissions(Manifest.permission.CAMERA);
		User.tap(host, chat, R.id.attacheIV);
		User.tap(host, chat.getString(R.string.fileAttachmentPhotos));
		User.tap(host, chat, R.id.cameraLL);
		Activity camera = host.top();
		assertTrue(String.valueOf(camera), camera instanceof TakePictureActivity);
		// lying flat, the phone tells no angle: the picture keeps the orientation it had
		((TakePictureActivity) camera).mOrientationListener.onOrientationChanged(-1);
		User.tap(host, camera, R.id.photoFullScreenButton);	// focus and take
		User.tap(host, camera, R.id.photoFullScreenButton);	// send it back
		// The second tap hands the picture back and the camera screen finishes, leaving the chat
		// on top again.
		assertSame(chat, host.top());

		Message got = Chats.atPat(host, pat, m -> m.MType == 1);
		assertNotNull(got);
		byte[] jpeg = pat.body(got);
		Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		// the camera's largest 16:9 picture (3840x2160), its longer side brought to 1280
		assertEquals(1280, picture.getWidth());
		// 3840x2160 scaled by 1280/3840 = 1/3 gives 1280x720.
		assertEquals(720, picture.getHeight());
		// (640, 360) is the centre of 1280x720; the thresholds allow for JPEG error while still
		// requiring the green scene and not a dark or tinted frame.
		int middle = picture.getPixel(640, 360);
		assertTrue(Color.green(middle) > 240 && Color.red(middle) < 16 && Color.blue(middle) < 16);
		pat.close();
	}

	@Test
	public void voiceMessageIsRecordedSentAndPlayed() throws Exception {
		Peer pat = Chats.pat(host);
		Activity chat = Chats.open(host, pat, "Say something");

		// without the microphone the sound panel gives way to the text field again
		User.tap(host, chat, R.id.soundIV);
		// Without RECORD_AUDIO the tap on the sound icon leaves the text panel visible and the
		// sound panel gone.
		assertEquals(View.VISIBLE, chat.findViewById(R.id.msgPanelLL).getVisibility());
		assertEquals(View.GONE, chat.findViewById(R.id.soundPanelLL).getVisibility());

		shadowOf(host.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		User.tap(host, chat, R.id.soundIV);
		View record = chat.findViewById(R.id.record_button);
		// Down and up share one downTime, and the host is advanced 3000 ms between them, so the
		// press, and with it the recording, lasts about 3 s.
		long down = SystemClock.uptimeMillis();
		record.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
		host.pass(3000);
		record.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
		// Settling lets the recording finish before the send tap.
		host.settle();
		User.tap(host, chat, R.id.sndSendTV);

		Message got = Chats.atPat(host, pat, m -> m.MType == 2);
		assertNotNull(got);
		byte[] clip = pat.body(got);
		// An AMR file starts with the magic "#!AMR\n"; ISO-8859-1 maps each byte to one char, so
		// the six bytes compare as text.
		assertEquals("#!AMR\n", new String(clip, 0, 6, "ISO-8859-1"));
		// The length is measured from the bytes the peer got, not from the screen, and must fall
		// in [3000, 3500): at least the 3 s held, under half a second over.
		int ms = MediaPlayerController.getDurationAMR(clip);
		assertTrue(String.valueOf(ms), ms >= 3000 && ms < 3500);	// held for 3 s

		// the sent message shows the clip's length and plays it
		View row = voiceRow(chat);
		// audio_time2 shows the clip's total length; audio_time1 reads 0:01 after 1 s of play and
		// 0:00 at 3.5 s, after the 3 s clip has ended.
		assertEquals("0:03", ((TextView) row.findViewById(R.id.audio_time2)).getText().toString());
		User.tap(host, row.findViewById(R.id.play));
		host.pass(1000);
		assertEquals("0:01", ((TextView) row.findViewById(R.id.audio_time1)).getText().toString());
		host.pass(2500);
		assertEquals("0:00", ((TextView) row.findViewById(R.id.audio_time1)).getText().toString());
		pat.close();
	}

	/**
	 * Searches only the rows the list has laid out on screen and returns the first whose voice
	 * panel is visible, or null when none is.
	 */
	private static View voiceRow(Activity chat) {
		ListView list = chat.findViewById(R.id.messageList);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (row.findViewById(R.id.sndPanel).getVisibility() == View.VISIBLE) return row;
		}
		return null;
	}
}
