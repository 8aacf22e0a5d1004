/*
 * Sorts two folders and two documents with McmObjectComparatorBasedOnName in both directions, and
 * sorts four repositories with McmRepositoryComparatorBasedOnName.sortByRepositoryName. Each
 * result's name order is compared with a fixed list.
 */
package com.sap.mcm.android.sorter;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.model.impl.McmDocumentImpl;
import com.sap.mcm.android.model.impl.McmFolderImpl;
import com.sap.mcm.android.model.impl.McmObjectImpl;
import com.sap.mcm.android.model.impl.McmRepositoryImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The name orders of the folder lists and pickers and of the repository headers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class McmObjectComparatorBasedOnNameTest {

	@Test
	public void foldersComeFirstAndNamesFollowTheDirection() {
		List<McmObject> objects = Arrays.<McmObject> asList(named(new McmDocumentImpl(), "b.txt"),
				named(new McmFolderImpl(), "Beta"), named(new McmDocumentImpl(), "A.txt"),
				named(new McmFolderImpl(), "alpha"));

		// Each sort works on its own copy, so both directions start from the same unsorted order.
		List<McmObject> ascending = new ArrayList<McmObject>(objects);
		Collections.sort(ascending, new McmObjectComparatorBasedOnName(true));
		// Folders come before documents, and names are compared ignoring case: "alpha" comes
		// before "Beta", although 'B' comes before 'a' in plain character order.
		assertEquals(Arrays.asList("alpha", "Beta", "A.txt", "b.txt"), names(ascending));

		List<McmObject> descending = new ArrayList<McmObject>(objects);
		Collections.sort(descending, new McmObjectComparatorBasedOnName(false));
		// Descending reverses the names inside each group, but the folders still come first.
		assertEquals(Arrays.asList("Beta", "alpha", "b.txt", "A.txt"), names(descending));
	}

	@Test
	public void repositoriesAreSortedByNameIgnoringCase() {
		List<McmRepository> repositories = new ArrayList<McmRepository>();
		for (String name : new String[] { "public", "My Documents", "corporate", "Archive" }) {
			McmRepositoryImpl repository = new McmRepositoryImpl();
			repository.setName(name);
			repositories.add(repository);
		}

		McmRepositoryComparatorBasedOnName.sortByRepositoryName(repositories);

		List<String> names = new ArrayList<String>();
		for (McmRepository repository : repositories) {
			names.add(repository.getName());
		}
		// Ignoring case, the first letters order as a, c, m, p; a plain compare would put
		// "Archive" and "My Documents" ahead of "corporate" and "public".
		assertEquals(Arrays.asList("Archive", "corporate", "My Documents", "public"), names);
	}

	/**
	 * Sets the name and returns the object as McmObject, so the document and folder impls can
	 * share one list.
	 */
	private static McmObject named(McmObjectImpl object, String name) {
		object.setName(name);
		return object;
	}

	private static List<String> names(List<McmObject> objects) {
		List<String> names = new ArrayList<String>();
		for (McmObject object : objects) {
			names.add(object.getName());
		}
		return names;
	}
}
