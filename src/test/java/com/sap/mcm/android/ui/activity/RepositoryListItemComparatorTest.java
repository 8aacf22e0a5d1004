/*
 * Checks how the repository adapter orders a mix of headers, folders and documents under the size,
 * modification date and owner criteria, each in both directions. Each test fills the adapter with
 * items built by the document and folder helpers, calls sort, and reads the order back through
 * names. In all three tests the header stays first, and where folders go relative to documents
 * depends on the criterion.
 */
package com.sap.mcm.android.ui.activity;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmRepositoryType;
import com.sap.mcm.android.model.impl.McmDocumentImpl;
import com.sap.mcm.android.model.impl.McmFolderImpl;
import com.sap.mcm.android.ui.activity.sorting.SortingCriteriaEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The list item orders as the repository list applies them through its sort criteria.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RepositoryListItemComparatorTest {

	/**
	 * JUnit makes a new instance for each test method, so every test starts with an empty adapter
	 * and no items carry over between tests.
	 */
	private final RepositoryAdapter adapter = new RepositoryAdapter(RuntimeEnvironment.getApplication(), null,
			McmRepositoryType.MyDocuments);

	@Test
	public void sizeKeepsHeadersThenFoldersOnTopAndOrdersDocumentsLargestFirstWhenAscending() {
		HeaderListItem header = new HeaderListItem("repo", "Offline results", 0, McmRepositoryType.MyDocuments);
		adapter.add(RepositoryListItem.newRepositoryListItem(document("small.txt", 10, null)));
		adapter.add(RepositoryListItem.newRepositoryListItem(folder("beta", null)));
		adapter.add(header);
		adapter.add(RepositoryListItem.newRepositoryListItem(document("large.txt", 1000, null)));
		adapter.add(RepositoryListItem.newRepositoryListItem(folder("Alpha", null)));

		// Ascending size puts large.txt (1000) before small.txt (10), with the header and then the
		// folders, "Alpha" before "beta", above both documents.
		adapter.sort(SortingCriteriaEnum.SIZE, true);
		assertEquals(Arrays.asList("Offline results", "Alpha", "beta", "large.txt", "small.txt"), names());

		adapter.sort(SortingCriteriaEnum.SIZE, false);
		// Descending reverses only the documents, so the header and the folder order stay as they
		// were.
		assertEquals(Arrays.asList("Offline results", "Alpha", "beta", "small.txt", "large.txt"), names());
	}

	@Test
	public void objectOrdersFromTheSortersStayBelowTheHeaders() {
		adapter.add(RepositoryListItem.newRepositoryListItem(folder("folder", null)));
		adapter.add(RepositoryListItem.newRepositoryListItem(document("old.txt", 1, new Date(1000L))));
		adapter.add(RepositoryListItem.newRepositoryListItem(document("new.txt", 1, new Date(2000L))));
		adapter.add(new HeaderListItem("repo", "Header", 0, McmRepositoryType.MyDocuments));

		// The modified date sorter puts the latest first when ascending and folders after documents.
		adapter.sort(SortingCriteriaEnum.MODIFICATION_DATE, true);
		// Ascending puts new.txt (2000 ms) before old.txt (1000 ms), and the folder comes after
		// both documents.
		assertEquals(Arrays.asList("Header", "new.txt", "old.txt", "folder"), names());

		adapter.sort(SortingCriteriaEnum.MODIFICATION_DATE, false);
		assertEquals(Arrays.asList("Header", "old.txt", "new.txt", "folder"), names());
	}

	@Test
	public void ownerOrdersSharedFoldersByOwnerAndKeepsDocumentsLast() {
		adapter.add(RepositoryListItem.newRepositoryListItem(document("doc.txt", 1, null)));
		adapter.add(RepositoryListItem.newRepositoryListItem(folder("of bob", "bob")));
		adapter.add(RepositoryListItem.newRepositoryListItem(folder("no owner", null)));
		adapter.add(RepositoryListItem.newRepositoryListItem(folder("of alice", "Alice")));

		adapter.sort(SortingCriteriaEnum.OWNER, true);
		// Ascending owner puts "Alice" before "bob", then the folder with no owner, then the
		// document.
		assertEquals(Arrays.asList("of alice", "of bob", "no owner", "doc.txt"), names());

		adapter.sort(SortingCriteriaEnum.OWNER, false);
		// Descending reverses the three folders, which moves the one without an owner to the top,
		// while doc.txt stays last in both directions.
		assertEquals(Arrays.asList("no owner", "of bob", "of alice", "doc.txt"), names());
	}

	private List<String> names() {
		List<String> names = new ArrayList<String>();
		for (RepositoryListItem item : adapter.getAllRepositoryListItems()) {
			McmObject object = item.getObject();
			// An item without an object is taken to be a header, and the cast needs every such
			// item, including HeaderListItem, to be a SectionHeaderListItem.
			names.add(object == null ? ((SectionHeaderListItem) item).getName() : object.getName());
		}
		return names;
	}

	/**
	 * The id is the name, so names are unique within each test. The modified date may be null
	 * where dates play no part in the test.
	 */
	private static McmDocumentImpl document(String name, long length, Date modified) {
		McmDocumentImpl document = new McmDocumentImpl();
		document.setId(name);
		document.setName(name);
		document.setContentLength(length);
		document.setModifiedDate(modified);
		return document;
	}

	/**
	 * A null owner gives a folder with no share owner, as in the owner test.
	 */
	private static McmFolderImpl folder(String name, String owner) {
		McmFolderImpl folder = new McmFolderImpl();
		folder.setId(name);
		folder.setName(name);
		folder.setShareOwner(owner);
		return folder;
	}
}
