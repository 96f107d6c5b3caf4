package com.taltaren;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltaren.connector.ProviderConnector;
import com.taltaren.messaging.MainActivity;
import com.taltaren.ui.AuthActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import stub.peer.Peer;

/**
 * The app's start under Robolectric (README: mvn -B test -Dtest=Start): the relay, then the app as
 * the launcher starts it; prints the screen that it settles on and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Rule
	public final Host host = new Host();

	@Test
	public void start() throws Exception {
		show(open(host), new File("target/start.png"));
	}

	/**
	 * Starts the app as the launcher does and, on a first start, passes its check screens
	 * (battery, notifications, full-screen calls) with Skip as a user would; returns the screen
	 * that follows: AuthActivity's account form or login, or the main lists once an account is open.
	 */
	public static Activity open(Host host) {
		host.launch();
		host.waitFor("the first screen", 20000, () -> {
			Activity top = host.top();
			if (top instanceof MainActivity && top.findViewById(R.id.skipBtn) != null) {
				top.findViewById(R.id.skipBtn).performClick();
				return false;
			}
			return top instanceof AuthActivity && (top.findViewById(R.id.createAccBtn) != null || top.findViewById(R.id.openBtn) != null)
					|| top instanceof MainActivity && top.findViewById(R.id.tabs) != null;
		});
		return host.top();
	}

	/** Creates an account on the account screen of a first start; returns the main lists. */
	public static Activity account(Host host, String password) {
		Activity auth = open(host);
		String create = ((TextView) auth.findViewById(R.id.createAccBtn)).getText().toString();
		if (create.contains("(offline)")) {
			throw new AssertionError("the relay did not answer the probe: " + create);
		}
		User.type(host, auth, R.id.etPassword, password);
		User.type(host, auth, R.id.etPasswordRpt, password);
		User.tap(host, auth, R.id.createAccBtn);
		host.waitFor("the main lists", 20000, () -> host.top() instanceof MainActivity && host.top().findViewById(R.id.tabs) != null);
		// The account's RSA pair is made in the background; public info needs it.
		ProviderConnector connector = connector(host);
		host.waitFor("the account's key pair", 120000, () -> (connector.GetServiceStatus() & 128) != 0);
		connector.Disconnect();
		return host.top();
	}

	/** On a first start, More → Restore account, the 25 words and Next; returns the restore form. */
	public static Activity restoreForm(Host host, String seed) {
		Activity auth = open(host);
		User.tap(host, auth, R.id.moreLL);
		User.tap(host, auth.getString(R.string.btnRestoreAccount));
		User.type(host, auth, R.id.etSeed, seed);
		User.tap(host, auth, R.id.nextBtn);
		host.waitFor("the restore form", 20000, () -> auth.findViewById(R.id.createAccBtn) != null);
		return auth;
	}

	/** The app's own connection to the engine, bound as a screen binds it. */
	public static ProviderConnector connector(Host host) {
		ProviderConnector connector = new ProviderConnector(host.app(), null);
		connector.Connect();
		host.waitFor("the engine's binder", 5000, connector::isBinded);
		return connector;
	}

	/** The account's number, as the engine gives it to the screens. */
	public static String number(Host host) {
		ProviderConnector connector = connector(host);
		String number = connector.GetMyUUID();
		connector.Disconnect();
		return number;
	}

	/** A second user on the relay that has exchanged public info with the app's account. */
	public static Peer peer(Host host, String name) throws Exception {
		String number = number(host);
		Peer peer = new Peer(host.app(), name);
		host.waitFor("the app's public info at " + name, 30000, () -> {
			try {
				return peer.exchangeInfo(number, 300);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		return peer;
	}

	/** Nothing more of the app's call reaches the peer for 300 ms. */
	public static boolean silent(Peer peer) {
		int heard = peer.heard();
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		return heard == peer.heard();
	}

	/** Prints the activity and its visible texts, and writes its screen as a PNG. */
	static void show(Activity activity, File png) throws Exception {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		StringBuilder texts = new StringBuilder();
		collect(root, texts);
		System.out.println("screen: " + activity.getClass().getName() + texts);
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png.getAbsolutePath());
	}

	private static void collect(View view, StringBuilder texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
			if (text != null && text.length() > 0) {
				texts.append("\n  ").append(text);
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
