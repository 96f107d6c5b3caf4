package com.taltaren.screens;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.taltaren.Host;
import com.taltaren.R;
import com.taltaren.User;
import com.taltaren.connector.ProviderConnector;
import com.taltaren.messaging.TakePictureActivity;
import com.taltaren.ui.ScanQrActivity;

import java.io.ByteArrayOutputStream;

/** What the phone's camera and the user's account give these tests. */
final class Device {

	private Device() {
	}

	/** A connection to the app's engine, as a screen holds one, once the new account has its key pair. */
	static ProviderConnector connector(Host host) {
		shadowOf(host.app()).grantPermissions(Manifest.permission.CAMERA);
		ProviderConnector connector = new ProviderConnector(host.app(), null);
		connector.Connect();
		host.waitFor("the account's key pair", 30000, () -> (connector.GetServiceStatus() & 128) != 0);
		return connector;
	}

	/** The camera reads a QR code with text in the scanner on top. */
	static void scan(Host host, String text) {
		assertTrue(host.top() instanceof ScanQrActivity);
		((ScanQrActivity) host.top()).handleResult(new Result(text, null, null, BarcodeFormat.QR_CODE));
		host.settle();
	}

	/** The camera screen on top takes a picture of what it sees and hands it back. */
	static void photo(Host host) {
		assertTrue(host.top() instanceof TakePictureActivity);
		User.tap(host, host.top(), R.id.photoFullScreenButton);	// focus and take
		User.tap(host, host.top(), R.id.photoFullScreenButton);	// hand it back
	}

	static Bitmap plain(int color) {
		Bitmap bmp = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		return bmp;
	}

	static byte[] jpeg(int color) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		plain(color).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}
}
