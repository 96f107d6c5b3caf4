/*
 * Tests file attachments in a chat with Pat that Chats opens. A pick over MAX_PAYLOAD_BYTES is
 * refused with a toast. A small text document reaches Pat as a single type-16 message whose body
 * FileAttachment.parse reads back. A PDF Pat sends shows as a chat row that saves the file when
 * tapped. fileRow finds that row among the message texts on screen.
 */
package com.taltaren.messaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.text.format.Formatter;
import android.widget.ListView;
import android.widget.TextView;

import com.taltaren.Devices;
import com.taltaren.Host;
import com.taltaren.R;
import com.taltaren.User;
import com.taltaren.connector.Message;
import com.taltaren.provider.PublicInfoCapabilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

import stub.peer.Peer;

/** Files (type 16) from the app's start with Pat: a picked document goes, a received one is saved. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {

	@Rule
	public final Host host = new Host();

	@Test
	public void pickedDocumentGoesAndAReceivedFileIsSaved() throws Exception {
		byte[] notes = "Shopping: bread, milk".getBytes(StandardCharsets.UTF_8);
		Peer pat = Chats.pat(host);
		Activity chat = Chats.open(host, pat, "Send me the list");

		// a document over the peer's limit is refused before anything goes
		Devices.pick(Devices.document("huge.bin", "application/octet-stream", new byte[PublicInfoCapabilities.MAX_PAYLOAD_BYTES + 1]));
		User.tap(host, chat, R.id.attacheIV);
		User.tap(host, chat.getString(R.string.fileAttachmentPick));
		host.waitFor("the refusal", 10000, () -> chat.getString(R.string.fileAttachmentRejected).equals(ShadowToast.getTextOfLatestToast()));

		Devices.pick(Devices.document("notes.txt", "text/plain", notes));
		User.tap(host, chat, R.id.attacheIV);
		User.tap(host, chat.getString(R.string.fileAttachmentPick));
		Message got = Chats.atPat(host, pat, m -> m.MType == 16);
		// Exactly one type-16 message is at Pat, so the refused pick sent nothing.
		assertEquals(1, pat.messages(Chats.number(host)).stream().filter(m -> m.MType == 16).count());
		FileAttachment.Parsed file = FileAttachment.parse(pat.body(got));
		assertEquals("notes.txt", file.name);
		assertEquals("text/plain", file.mime);
		// The parsed size is the byte count of the UTF-8 text, 21 for "Shopping: bread, milk".
		assertEquals(notes.length, file.size);

		byte[] pdf = "%PDF-1.4 a small report".getBytes(StandardCharsets.US_ASCII);
		pat.sendFile(Chats.number(host), "report.pdf", "application/pdf", pdf);
		host.waitFor("the received file", 30000, () -> fileRow(chat, "report.pdf") != null);
		// The row has three lines: the name; the short size and the MIME type joined by a middle
		// dot; and the save label. Bidi isolate, mark and embedding characters are stripped before
		// comparing.
		assertEquals("report.pdf\n" + Formatter.formatShortFileSize(chat, pdf.length) + " \u00b7 application/pdf\n"
				+ chat.getString(R.string.miToFile), fileRow(chat, "report.pdf").getText().toString().replaceAll("[\u2066-\u2069\u200e\u200f\u202a-\u202e]", ""));
		User.tap(host, fileRow(chat, "report.pdf"));
		host.waitFor("the saved file", 10000, () -> chat.getString(R.string.fileAttachmentSaved).equals(ShadowToast.getTextOfLatestToast()));
		// Given only a name, Devices.document returns the saved bytes, which must equal what Pat
		// sent.
		assertArrayEquals(pdf, Devices.document("report.pdf"));
		pat.close();
	}

	/** The text of the chat's file row that names the file. */
	static TextView fileRow(Activity chat, String name) {
		// Only list children laid out now are searched, and hidden texts are skipped; null when no
		// shown text contains the name.
		ListView list = chat.findViewById(R.id.messageList);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = list.getChildAt(i).findViewById(R.id.message_text);
			if (text != null && text.isShown() && text.getText().toString().contains(name)) return text;
		}
		return null;
	}
}
