/*
 * Logs in to a DocServer and creates the StorageProviderManager provider. It then drives the
 * provider through the ContentResolver with DocumentsContract URIs, and binder makes each call on
 * a thread of its own. The test checks the root's title, the order of the top-level listing, a
 * single-entry query, a folder's type, a folder's children and a search. It then reads,
 * overwrites, creates and deletes documents, and compares each step with the server through an
 * OpenCMIS session, waiting with waitFor until the upload shows there. Last, it locks encryption
 * in the middle of a write and expects the upload-failed toast.
 */
package com.sap.mcm.android.storageprovider;

import static com.sap.mcm.android.host.JobSteps.loginAs;
import static com.sap.mcm.android.host.JobSteps.settingsFile;
import static com.sap.mcm.android.host.JobSteps.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;

import com.sap.mcm.android.R;
import com.sap.mcm.android.host.DocServer;
import com.sap.mcm.android.host.FreshProcessRunner;
import com.sap.mcm.android.security.EncryptionManager;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.apache.chemistry.opencmis.client.api.Session;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Job "Document picker": the system's document picker lists, searches, reads, writes, creates and
 * deletes through the app's DocumentsProvider, as the system calls it (from a binder thread).
 */
@RunWith(FreshProcessRunner.class)
public class DocumentPickerJobTest {

	/**
	 * Every URI below is built with this authority, so it must match the authority the provider is
	 * registered under.
	 */
	private static final String AUTHORITY = "com.sap.mcm.android.storageprovider.documents";

	// The provider refuses while a passcode is set, so this server requires none.
	@Rule
	public DocServer server = new DocServer("--settings", settingsFile("passcode.required", "false"));

	@Test
	public void pickerListsSearchesReadsWritesCreatesAndDeletesInMyDocuments() throws Exception {
		loginAs(server.url(), "alice", "alice123");
		Robolectric.buildContentProvider(StorageProviderManager.class).create();
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// The first row of the roots cursor is used both for the title and for the root document
		// id.
		Cursor roots = binder(() -> resolver.query(DocumentsContract.buildRootsUri(AUTHORITY), null, new Bundle(), null));
		roots.moveToFirst();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name), roots.getString(roots.getColumnIndex(Root.COLUMN_TITLE)));
		String root = roots.getString(roots.getColumnIndex(Root.COLUMN_DOCUMENT_ID));
		Map<String, String> top = rows(resolver, DocumentsContract.buildChildDocumentsUri(AUTHORITY, root), null);
		// rows() keeps cursor order, so this also checks the order in which the provider lists the
		// three entries.
		assertEquals(Arrays.asList("My Documents", "Corporate", "Shared"), Arrays.asList(top.keySet().toArray()));
		String mine = top.get("My Documents");
		// Opening an entry, the picker asks for the entry itself and for its type.
		assertEquals(Arrays.asList("Corporate"), Arrays.asList(rows(resolver, DocumentsContract.buildDocumentUri(AUTHORITY, top.get("Corporate")), null).keySet().toArray()));
		assertEquals(Document.MIME_TYPE_DIR, binder(() -> resolver.getType(DocumentsContract.buildDocumentUri(AUTHORITY, mine))));
		Map<String, String> children = rows(resolver, DocumentsContract.buildChildDocumentsUri(AUTHORITY, mine), null);
		assertEquals(Arrays.asList("Projects", "Welcome.txt"), Arrays.asList(children.keySet().toArray()));
		// The picker searches inside the folder listed last.
		assertEquals(Arrays.asList("Welcome.txt"), Arrays.asList(rows(resolver, DocumentsContract.buildSearchDocumentsUri(AUTHORITY, root, "welc"), "welc").keySet().toArray()));

		// The "Welcome.txt" that My Documents lists is read at "/alice/Welcome.txt" in this
		// session, so My Documents maps to that server path.
		Session session = server.session("alice", "alice123", "mydocuments");
		Uri welcome = DocumentsContract.buildDocumentUri(AUTHORITY, children.get("Welcome.txt"));
		assertEquals(content(session, "/alice/Welcome.txt"), binder(() -> {
			try (ParcelFileDescriptor fd = resolver.openFileDescriptor(welcome, "r"); FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		}));
		write(resolver, welcome, "Shorter.");
		// The write finishes before the server has the new text, so the check is repeated until
		// the new text shows there.
		waitFor(() -> "Shorter.".equals(content(session, "/alice/Welcome.txt")));

		// createDocument returns the new document's URI, which the write and the later delete both
		// use.
		Uri notes = binder(() -> DocumentsContract.createDocument(resolver, DocumentsContract.buildDocumentUri(AUTHORITY, mine), "text/plain", "Notes.txt"));
		write(resolver, notes, "Notes");
		binder(() -> DocumentsContract.createDocument(resolver, DocumentsContract.buildDocumentUri(AUTHORITY, mine), Document.MIME_TYPE_DIR, "Drafts"));
		waitFor(() -> "Notes".equals(content(session, "/alice/Notes.txt")));
		waitFor(() -> exists(session, "/alice/Drafts"));
		// Deletes the document created above; the wait ends once the server no longer has the
		// path.
		binder(() -> DocumentsContract.deleteDocument(resolver, notes));
		waitFor(() -> !exists(session, "/alice/Notes.txt"));

		// The app locks while the picker writes: the edit can't be stored, and the user is told.
		binder(() -> {
			try (ParcelFileDescriptor fd = resolver.openFileDescriptor(welcome, "wt"); FileOutputStream out = new FileOutputStream(fd.getFileDescriptor())) {
				out.write("Lost".getBytes(StandardCharsets.UTF_8));
				// lock() runs inside the try, after the write but before the descriptor is closed,
				// so the lock falls in the middle of the picker's write.
				EncryptionManager.getInstance().lock();
			}
			return null;
		});
		waitFor(() -> RuntimeEnvironment.getApplication().getString(R.string.document_upload_failed).equals(ShadowToast.getTextOfLatestToast()));
	}

	private static String content(Session session, String path) throws Exception {
		// Clearing the session's cache makes the next lookup ask the server, not return the object
		// fetched earlier.
		session.clear();
		org.apache.chemistry.opencmis.client.api.Document document = (org.apache.chemistry.opencmis.client.api.Document) session.getObjectByPath(path);
		return new String(document.getContentStream().getStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static boolean exists(Session session, String path) {
		session.clear();
		return session.existsPath(path);
	}

	/** Replaces the content: "wt", as "w" alone truncates nothing (ParcelFileDescriptor.parseMode). */
	private static void write(ContentResolver resolver, Uri uri, String text) throws Exception {
		binder(() -> {
			try (ParcelFileDescriptor fd = resolver.openFileDescriptor(uri, "wt"); FileOutputStream out = new FileOutputStream(fd.getFileDescriptor())) {
				out.write(text.getBytes(StandardCharsets.UTF_8));
			}
			return null;
		});
	}

	/** The display names and ids of a listing; a search also hands its term in the query arguments. */
	private static Map<String, String> rows(ContentResolver resolver, Uri uri, String search) throws Exception {
		Bundle args = new Bundle();
		// With a null search the key holds null; only the search call hands a term.
		args.putString(DocumentsContract.QUERY_ARG_DISPLAY_NAME, search);
		// Keyed by display name in cursor order; a second row with the same name would overwrite
		// the first.
		Map<String, String> rows = new LinkedHashMap<String, String>();
		try (Cursor cursor = binder(() -> resolver.query(uri, null, args, null))) {
			while (cursor.moveToNext()) {
				rows.put(cursor.getString(cursor.getColumnIndex(Document.COLUMN_DISPLAY_NAME)), cursor.getString(cursor.getColumnIndex(Document.COLUMN_DOCUMENT_ID)));
			}
		}
		return rows;
	}

	/** Runs a call on a thread of its own, as the system's binder thread, while the main looper runs. */
	private static <T> T binder(Callable<T> call) throws Exception {
		// If the call throws, task.get() rethrows it wrapped in an ExecutionException, which this
		// method passes on to the test.
		FutureTask<T> task = new FutureTask<T>(call);
		new Thread(task).start();
		waitFor(task::isDone);
		// The task is done by now, so get() returns at once.
		return task.get();
	}
}
