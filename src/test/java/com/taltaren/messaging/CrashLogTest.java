/*
 * Checks the crash log. An exception thrown on a plain thread is written to error.log in the app's
 * files directory along with a version line. After five minutes of host time the relay holds the
 * log under the account's number, and the file is gone.
 */
package com.taltaren.messaging;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.taltaren.Host;
import com.taltaren.Start;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import stub.relay.Relay;

/** The crash log: an uncaught exception is written to error.log, which the engine uploads to the relay. */
@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {

	@Rule
	public final Host host = new Host();

	@Test
	public void uncaughtExceptionIsLoggedAndUploaded() throws Exception {
		Start.account(host, "secret");
		String number = Start.connector(host).GetMyUUID();
		// The thread dies from the throw. Because join waits for it to end, the log is written
		// before it is read.
		Thread worker = new Thread(() -> {
			throw new IllegalStateException("crash for the log");
		}, "worker");
		worker.start();
		worker.join();
		File log = new File(host.app().getFilesDir(), "error.log");
		String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		assertTrue(text.contains("crash for the log"));
		assertTrue(text, text.contains("Version taltaren:1.0  VersionCode:1 "));

		// the engine's wake-up timer (every 5 minutes) sends the log
		host.pass(5 * 60 * 1000);
		Relay relay = Relay.start();
		assertNotNull("the relay runs in another process", relay);
		host.waitFor("the log at the relay", 10000, () -> relay.logs().stream()
				.anyMatch(l -> l.startsWith(number + ": ") && l.contains("IllegalStateException: crash for the log")));
		assertFalse(log.exists());
	}
}
