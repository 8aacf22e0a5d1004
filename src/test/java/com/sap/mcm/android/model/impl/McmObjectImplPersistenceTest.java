/*
 * Stores a folder and a child document through create(), then reads them back through the metadata
 * persistence and compares them field by field. The folder carries one ACL entry and one property.
 * The first test also checks that update() keeps the stored local id and that reload() reads the
 * stored row. The second test stores a repository, a root folder and three sibling documents, then
 * checks that generateUniqueIncrementedName skips sibling names that are already stored. The
 * Robolectric application subclasses ApplicationManager and overrides onCreate with an empty body.
 */
package com.sap.mcm.android.model.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.model.McmAce;
import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.model.McmObjectList;
import com.sap.mcm.android.model.McmRepositoryFactory;
import com.sap.mcm.android.model.McmRepositoryType;
import com.sap.mcm.android.persistence.MetadataPersistence;
import com.sap.mcm.android.persistence.PersistenceFactory;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Folders and documents written and read back through the metadata persistence the model uses
 * (event publisher, cache, SQLite), so every field SQLiteMapper maps must survive the round trip.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = McmObjectImplPersistenceTest.StoreOnlyApplication.class)
public class McmObjectImplPersistenceTest {

	/**
	 * The store opens its database on ApplicationManager; the start-up of the whole app is not needed.
	 */
	public static class StoreOnlyApplication extends ApplicationManager {
		/**
		 * super.onCreate() is not called, so ApplicationManager's own onCreate never runs in these
		 * tests.
		 */
		@Override
		public void onCreate() {
		}
	}

	/**
	 * The key under which both tests store their objects and look them up.
	 */
	private static final String REPOSITORY_ID = "repo-1";

	@Test
	public void folderAndDocumentComeBackWithEveryStoredField() {
		McmFolderImpl folder = new McmFolderImpl();
		folder.setRepositoryId(REPOSITORY_ID);
		folder.setId("folder-1");
		folder.setLocalId("local-1");
		folder.setParentId("root");
		folder.setName("Shared plans");
		folder.setDescription("for the team");
		folder.setCreatedDate(new Date(1000L));
		folder.setModifiedDate(new Date(2000L));
		folder.setCreatedBy("alice");
		folder.setModifiedBy("bob");
		folder.setChangeToken("token-7");
		folder.setSynchronized(true);
		folder.setSettingsRelated(true);
		folder.setUploadPending(true);
		folder.setCreateChildFolderAllowed(true);
		folder.setMoveObjectAllowed(true);
		folder.setSharingPassword("secret");
		folder.setSharingExpiryDate(new Date(3000L));
		folder.setSharingUploadAllowed(true);
		folder.setShareOwner("alice");
		folder.setSecondaryObjectTypeIds("[mcm:sharedObject, mcm:publicLink]");
		McmAclImpl acl = new McmAclImpl();
		McmAceImpl ace = new McmAceImpl();
		ace.setId("bob");
		ace.setPermission("sap:delete");
		ace.setDisplayName("Bob");
		ace.setEmailId("bob@example.com");
		ace.setType("USER");
		acl.getAces().add(ace);
		folder.setAcl(acl);
		McmObjectPropertiesImpl properties = new McmObjectPropertiesImpl();
		McmObjectPropertyImpl property = new McmObjectPropertyImpl();
		property.setId("mcm:prefetch");
		property.setValue("true");
		properties.getProperties().add(property);
		folder.setProperties(properties);
		folder.create();

		McmDocumentImpl document = new McmDocumentImpl();
		folder.addChild(document);
		document.setId("doc-1");
		document.setLocalId("local-2");
		document.setName("plan.pdf");
		document.setModifiedDate(new Date(4000L));
		document.setDeletePending(true);
		document.setUpdatePending(true);
		document.setDeleteObjectAllowed(true);
		document.setUpdatePropertiesAllowed(true);
		document.setMimeType("application/pdf");
		document.setContentLength(1234L);
		document.setIV(new byte[] { 1, 2, 3 });
		document.setSourceDocumentId("src-doc");
		document.setSourceRepositoryId("src-repo");
		document.setClassification("confidential");
		document.setIsRead(true);
		document.setCheckedOutBy("carol");
		document.setCheckedInComment("first");
		document.setVersionNumber("1.0");
		document.setFileHashValue("abc");
		document.setVersionSeriesId("series-1");
		document.setIsVersionable(true);
		document.setPWC(true);
		document.create();

		MetadataPersistence persistence = PersistenceFactory.getMetadataPersistence();
		// A fresh lookup by repository id and server id, so the asserts below see what was stored,
		// not the object in memory.
		McmFolderImpl storedFolder = (McmFolderImpl) persistence.getFolder(REPOSITORY_ID, "folder-1");
		// The uuid is never set by the test; it must come from create() and be stored with the
		// row, and the next line rules out both sides being null.
		assertEquals(folder.getUuid(), storedFolder.getUuid());
		assertNotNull(storedFolder.getUuid());
		assertEquals("local-1", storedFolder.getLocalId());
		assertEquals("root", storedFolder.getParentId());
		assertEquals("Shared plans", storedFolder.getName());
		assertEquals("for the team", storedFolder.getDescription());
		assertEquals(new Date(1000L), storedFolder.getCreatedDate());
		assertEquals(new Date(2000L), storedFolder.getModifiedDate());
		assertEquals("alice", storedFolder.getCreatedBy());
		assertEquals("bob", storedFolder.getModifiedBy());
		assertEquals("token-7", storedFolder.getChangeToken());
		assertTrue(storedFolder.isSynchronized());
		assertTrue(storedFolder.isSettingsRelated());
		assertTrue(storedFolder.isUploadPending());
		// Flags left unset must come back false, while their neighbours set to true come back
		// true; a mix-up between pending or allowed columns would fail one side.
		assertFalse(storedFolder.isUpdatePending());
		assertFalse(storedFolder.isDeletePending());
		assertTrue(storedFolder.isCreateChildFolderAllowed());
		assertTrue(storedFolder.isMoveObjectAllowed());
		assertFalse(storedFolder.isDeleteObjectAllowed());
		assertFalse(storedFolder.isUpdatePropertiesAllowed());
		assertEquals("secret", storedFolder.getSharingPassword());
		assertEquals(new Date(3000L), storedFolder.getSharingExpiryDate());
		assertTrue(storedFolder.isSharingUploadAllowed());
		assertEquals("alice", storedFolder.getShareOwner());
		assertTrue(storedFolder.isPublicLinkAvailable());
		// The ACL entry comes back through the contributor list; only id, display name, email and
		// type are compared.
		McmAce storedAce = storedFolder.getContributerList().get(0);
		assertEquals("bob", storedAce.getId());
		assertEquals("Bob", storedAce.getDisplayName());
		assertEquals("bob@example.com", storedAce.getEmailId());
		assertEquals("USER", storedAce.getType());
		assertEquals("true", storedFolder.getProperties(true).getProperties().get(0).getValue());

		McmDocumentImpl storedDocument = (McmDocumentImpl) persistence.getDocument(REPOSITORY_ID, "doc-1");
		assertEquals(document.getUuid(), storedDocument.getUuid());
		assertEquals("local-2", storedDocument.getLocalId());
		assertEquals("folder-1", storedDocument.getParentId());
		assertEquals(REPOSITORY_ID, storedDocument.getRepositoryId());
		assertEquals("plan.pdf", storedDocument.getName());
		assertEquals(new Date(4000L), storedDocument.getModifiedDate());
		assertTrue(storedDocument.isDeletePending());
		assertTrue(storedDocument.isUpdatePending());
		// The document's flags are set the other way round from the folder's: delete and update
		// pending are true and upload pending is false. Between the two objects, each column is
		// tested both true and false.
		assertFalse(storedDocument.isUploadPending());
		assertTrue(storedDocument.isDeleteObjectAllowed());
		assertTrue(storedDocument.isUpdatePropertiesAllowed());
		assertFalse(storedDocument.isCreateChildFolderAllowed());
		assertEquals("application/pdf", storedDocument.getMimeType());
		assertEquals(1234L, storedDocument.getContentLength());
		// The IV is compared element by element, since a byte array's equals only compares
		// identity.
		assertArrayEquals(new byte[] { 1, 2, 3 }, storedDocument.getIV());
		assertEquals("src-doc", storedDocument.getSourceDocumentId());
		assertEquals("src-repo", storedDocument.getSourceRepositoryId());
		assertEquals("confidential", storedDocument.getClassification());
		assertTrue(storedDocument.isRead());
		assertEquals("carol", storedDocument.getCheckedOutBy());
		assertEquals("first", storedDocument.getCheckedInComment());
		assertEquals("1.0", storedDocument.getVersionNumber());
		assertEquals("abc", storedDocument.getFileHashValue());
		assertEquals("series-1", storedDocument.getVersionSeriesId());
		assertTrue(storedDocument.isVersionable());
		assertTrue(storedDocument.isPWC());

		// The stored folder finds the document among its children, so the parent link written on
		// create() can be read back.
		McmObjectList children = storedFolder.getChildren();
		assertEquals(1, children.size());
		assertTrue(children.containsId("doc-1"));

		// An update rewrites the row but keeps the stored local id.
		storedFolder.setName("Old plans");
		storedFolder.setLocalId("changed");
		storedFolder.update();
		// A new object with only its repository id and id; reload() fills it from the stored row
		// and returns true when a row was found.
		McmFolderImpl reloaded = new McmFolderImpl();
		reloaded.setRepositoryId(REPOSITORY_ID);
		reloaded.setId("folder-1");
		assertTrue(reloaded.reload());
		assertEquals("Old plans", reloaded.getName());
		assertEquals("local-1", reloaded.getLocalId());
	}

	@Test
	public void incrementedNameSkipsTheNamesOfSiblingsInTheStoredParent() {
		// The repository's root folder id "root" matches the id of the folder stored as root
		// below.
		McmRepositoryImpl repository = new McmRepositoryImpl();
		repository.setId(REPOSITORY_ID);
		repository.setName("My Documents");
		repository.setRepositoryType(McmRepositoryType.MyDocuments);
		repository.setRootFolderId("root");
		McmRepositoryFactory.getRepositories();
		PersistenceFactory.getMetadataPersistence().addRepository(repository);

		McmFolderImpl root = new McmFolderImpl();
		root.setRepositoryId(REPOSITORY_ID);
		root.setId("root");
		root.setName("root");
		root.create();
		// Only the first document is kept, because it is the one that gets renamed; its siblings
		// are "report 2.pdf" and "report 3.pdf".
		McmDocument clash = storeDocument(root, "d1", "report.pdf");
		storeDocument(root, "d2", "report 2.pdf");
		storeDocument(root, "d3", "report 3.pdf");

		// The server refused "report.pdf": the next names already taken beside it are skipped.
		clash.generateUniqueIncrementedName();
		// Worked case: base "report" with ".pdf"; "report 2.pdf" and "report 3.pdf" are taken by
		// d2 and d3, so the first free name is "report 4.pdf".
		assertEquals("report 4.pdf", clash.getName());
	}

	/**
	 * Adds a document under the parent, gives it an id, a name and a one-byte IV, and stores it
	 * with create().
	 */
	private McmDocument storeDocument(McmFolder parent, String id, String name) {
		McmDocumentImpl document = new McmDocumentImpl();
		parent.addChild(document);
		document.setId(id);
		document.setName(name);
		document.setIV(new byte[] { 0 });
		document.create();
		return document;
	}
}
