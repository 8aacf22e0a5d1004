package com.sap.mcm.android.ui.activity;

import static com.sap.mcm.android.host.JobSteps.idle;
import static com.sap.mcm.android.host.JobSteps.loginAs;
import static com.sap.mcm.android.host.JobSteps.tapDialogButton;
import static com.sap.mcm.android.host.JobSteps.tapRow;
import static com.sap.mcm.android.host.JobSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;

import com.sap.mcm.android.R;
import com.sap.mcm.android.host.AppStart.HostActivities;
import com.sap.mcm.android.host.DocServer;
import com.sap.mcm.android.host.FreshProcessRunner;
import com.sap.mcm.android.host.SharedFiles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Session;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job "Save files shared from another app": SEND and SEND_MULTIPLE from another app through the
 * lock screen to the main screen, saved in My Documents chosen in the "Save To" dialog, then the
 * same file again, which replaces the content on the server.
 */
@RunWith(FreshProcessRunner.class)
public class SaveSharedFilesJobTest {

	@Rule
	public DocServer server = new DocServer("--port", "0");

	@Test
	public void sharedFilesAreSavedThenReplaced() throws Exception {
		MainActivity main = loginAs(server.url(), "alice", "alice123");
		saveTo(SharedFiles.file("Note.txt", "one file"));
		waitFor(() -> "one file".equals(content("Note.txt")));

		// Several files, then all of them again: the uploads and replaces after the first used to hang.
		Uri[] files = new Uri[8];
		for (int i = 0; i < files.length; i++) {
			files[i] = SharedFiles.file("File " + i + ".txt", "content " + i);
		}
		saveTo(files);
		waitFor(() -> filesHold("content "));
		for (int i = 0; i < files.length; i++) {
			SharedFiles.file("File " + i + ".txt", "new content " + i);
		}
		saveTo(files);
		// Replace All
		assertTrue(tapDialogButton(DialogInterface.BUTTON_POSITIVE).contains(main.getString(R.string.error_document_already_exists, "File 0.txt")));
		waitFor(() -> filesHold("new content "));
		// each file once: none queued again made a second copy
		assertEquals("[File 0.txt, File 1.txt, File 2.txt, File 3.txt, File 4.txt, File 5.txt, File 6.txt, File 7.txt, Note.txt, Projects, Welcome.txt]",
				names().toString());
	}

	private boolean filesHold(String content) throws Exception {
		for (int i = 0; i < 8; i++) {
			if (!(content + i).equals(content("File " + i + ".txt"))) {
				return false;
			}
		}
		return true;
	}

	/** Shares the files from another app and saves them in My Documents (the "Save To" dialog). */
	private void saveTo(Uri... files) throws Exception {
		HostActivities.runFrom(SharedFiles.share(files));
		AlertDialog saveTo = (AlertDialog) ShadowDialog.getLatestDialog();
		tapRow(saveTo.getWindow().getDecorView(), "My Documents");
		saveTo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private Session alice() {
		return server.session("alice", "alice123", "mydocuments");
	}

	private String content(String name) throws Exception {
		try {
			Document document = (Document) alice().getObjectByPath("/alice/" + name);
			return new String(document.getContentStream().getStream().readAllBytes(), "UTF-8");
		} catch (org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException e) {
			return null;
		}
	}

	private List<String> names() {
		List<String> names = new ArrayList<String>();
		for (CmisObject child : ((Folder) alice().getObjectByPath("/alice")).getChildren()) {
			names.add(child.getName());
		}
		Collections.sort(names);
		return names;
	}
}
