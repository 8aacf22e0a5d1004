package com.sap.mcm.android.ui.activity;

import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmObjectType;
import com.sap.mcm.android.sorter.McmObjectComparatorBasedOnCreationDate;
import com.sap.mcm.android.sorter.McmObjectComparatorBasedOnExpirationDate;
import com.sap.mcm.android.sorter.McmObjectComparatorBasedOnMimeType;
import com.sap.mcm.android.sorter.McmObjectComparatorBasedOnModifiedDate;
import com.sap.mcm.android.sorter.McmObjectComparatorBasedOnName;

import java.io.Serializable;
import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

import org.slf4j.Logger;

/**
 * One row of a repository list: a document, a folder or a section header. Documents and folders
 * wrap their {@link McmObject}; headers wrap none. The row also carries its selection state and
 * whether the parent hierarchy of its object is being fetched.
 */
public abstract class RepositoryListItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = LogManager.getLogger(RepositoryListItem.class);

	/**
	 * The kinds of rows a repository list holds.
	 */
	public enum eListItemType {
		Document, Folder, SectionHeader
	}

	private McmObject object;

	private boolean selected;

	private boolean fetchingParentHierarchy;

	public RepositoryListItem(McmObject object) {
		this.object = object;
	}

	/**
	 * @return the kind of this row
	 */
	public abstract eListItemType getListItemType();

	/**
	 * @return the wrapped object, null for a section header
	 */
	public McmObject getObject() {
		return object;
	}

	public void setObject(McmObject object) {
		this.object = object;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isFetchingParentHierarchy() {
		return fetchingParentHierarchy;
	}

	public void setFetchingParentHierarchy(boolean fetchingParentHierarchy) {
		this.fetchingParentHierarchy = fetchingParentHierarchy;
	}

	/**
	 * Creates the list item for an object: a {@link FolderListItem} for a folder, a
	 * {@link DocumentListItem} for a document, null for any other object type.
	 */
	public static RepositoryListItem newRepositoryListItem(McmObject mcmObject) {
		RepositoryListItem item = null;
		McmObjectType type = mcmObject.getObjectType();
		if (type == McmObjectType.Folder) {
			item = new FolderListItem((McmFolder) mcmObject);
		} else if (type == McmObjectType.Document) {
			item = new DocumentListItem((McmDocument) mcmObject);
		} else {
			logger.warn("No list item for object {} of type {}", mcmObject.getName(), type);
		}
		return item;
	}

	/**
	 * Creates the search result item for an object: a {@link SearchFolderListItem} for a folder, a
	 * {@link SearchDocumentListItem} for a document, null for any other object type.
	 */
	public static RepositoryListItem newSearchRepositoryListItem(McmObject mcmObject) {
		RepositoryListItem item = null;
		McmObjectType type = mcmObject.getObjectType();
		if (type == McmObjectType.Folder) {
			item = new SearchFolderListItem((McmFolder) mcmObject);
		} else if (type == McmObjectType.Document) {
			item = new SearchDocumentListItem((McmDocument) mcmObject);
		} else {
			logger.warn("No search list item for object {} of type {}", mcmObject.getName(), type);
		}
		return item;
	}

	/**
	 * Base of the list item comparators. Rows without an object (section headers) stay on top in
	 * both directions and keep their order among themselves; all other rows are ordered by their
	 * objects.
	 */
	private abstract static class ListItemComparator implements Comparator<RepositoryListItem> {

		@Override
		public int compare(RepositoryListItem lhs, RepositoryListItem rhs) {
			McmObject lhsObject = lhs.getObject();
			McmObject rhsObject = rhs.getObject();
			if (lhsObject == null && rhsObject == null) {
				return 0;
			}
			if (lhsObject == null) {
				return -1;
			}
			if (rhsObject == null) {
				return 1;
			}
			return compareObjects(lhsObject, rhsObject);
		}

		protected abstract int compareObjects(McmObject lhs, McmObject rhs);
	}

	/**
	 * Base of the comparators on a value that only one object type has. Objects of the other type
	 * come after them in both directions, ordered by name; ties on the value are ordered by name.
	 */
	private abstract static class ValueComparator extends ListItemComparator {

		private final boolean ascending;

		private final McmObjectType valueType;

		private final Collator collator = Collator.getInstance(Locale.getDefault());

		ValueComparator(boolean ascending, McmObjectType valueType) {
			this.ascending = ascending;
			this.valueType = valueType;
		}

		@Override
		protected int compareObjects(McmObject lhs, McmObject rhs) {
			boolean lhsHasValue = lhs.getObjectType() == valueType;
			boolean rhsHasValue = rhs.getObjectType() == valueType;
			int result;
			if (lhsHasValue && rhsHasValue) {
				result = compareValues(lhs, rhs);
				if (!ascending) {
					result = -result;
				}
			} else if (lhsHasValue) {
				result = -1;
			} else if (rhsHasValue) {
				result = 1;
			} else {
				result = 0;
			}
			if (result == 0) {
				result = compareNames(lhs, rhs);
			}
			return result;
		}

		/**
		 * Compares two objects of the value type in the order the ascending flag stands for.
		 */
		protected abstract int compareValues(McmObject lhs, McmObject rhs);

		protected int compareNames(McmObject lhs, McmObject rhs) {
			return compareText(lhs.getName(), rhs.getName());
		}

		/**
		 * Null texts go last.
		 */
		protected int compareText(String lhs, String rhs) {
			if (lhs == null || rhs == null) {
				return lhs == rhs ? 0 : (lhs == null ? 1 : -1);
			}
			return collator.compare(lhs, rhs);
		}
	}

	/**
	 * Base of the comparators that order the objects as one of the {@code sorter} comparators does.
	 */
	private abstract static class SorterComparator extends ListItemComparator {

		private final Comparator<McmObject> comparator;

		SorterComparator(Comparator<McmObject> comparator) {
			this.comparator = comparator;
		}

		@Override
		protected int compareObjects(McmObject lhs, McmObject rhs) {
			return comparator.compare(lhs, rhs);
		}
	}

	/**
	 * Orders by object name as {@link McmObjectComparatorBasedOnName} does.
	 */
	public static class RepositoryListItemComparatorName extends SorterComparator {

		public RepositoryListItemComparatorName(boolean ascending) {
			super(new McmObjectComparatorBasedOnName(ascending));
		}
	}

	/**
	 * Orders by modification date as {@link McmObjectComparatorBasedOnModifiedDate} does.
	 */
	public static class RepositoryListItemComparatorBasedOnModifiedDate extends SorterComparator {

		public RepositoryListItemComparatorBasedOnModifiedDate(boolean ascending) {
			super(new McmObjectComparatorBasedOnModifiedDate(ascending));
		}
	}

	/**
	 * Orders by creation date as {@link McmObjectComparatorBasedOnCreationDate} does.
	 */
	public static class RepositoryListItemComparatorBasedOnDate extends SorterComparator {

		public RepositoryListItemComparatorBasedOnDate(boolean ascending) {
			super(new McmObjectComparatorBasedOnCreationDate(ascending));
		}
	}

	/**
	 * Orders by file type as {@link McmObjectComparatorBasedOnMimeType} does.
	 */
	public static class RepositoryListItemComparatorBasedOnMimeType extends SorterComparator {

		public RepositoryListItemComparatorBasedOnMimeType(boolean ascending) {
			super(new McmObjectComparatorBasedOnMimeType(ascending));
		}
	}

	/**
	 * Orders shared folders by expiry date as {@link McmObjectComparatorBasedOnExpirationDate} does.
	 */
	public static class RepositoryListItemComparatorBasedOnExpirationDate extends SorterComparator {

		public RepositoryListItemComparatorBasedOnExpirationDate(boolean ascending) {
			super(new McmObjectComparatorBasedOnExpirationDate(ascending));
		}
	}

	/**
	 * Orders documents by content length. The ascending order is the one the sort criterion labels
	 * first, largest first (as the ascending date orders put the latest first). Folders have no
	 * size: they come first in both directions, ordered by name.
	 */
	public static class RepositoryListItemComparatorBasedOnSize extends ValueComparator {

		public RepositoryListItemComparatorBasedOnSize(boolean ascending) {
			super(ascending, McmObjectType.Document);
		}

		@Override
		protected int compareObjects(McmObject lhs, McmObject rhs) {
			// Folders first: the value comparison runs on documents, which the base puts first, so
			// the placement is turned round here.
			boolean lhsFolder = lhs.getObjectType() == McmObjectType.Folder;
			boolean rhsFolder = rhs.getObjectType() == McmObjectType.Folder;
			if (lhsFolder != rhsFolder) {
				return lhsFolder ? -1 : 1;
			}
			return super.compareObjects(lhs, rhs);
		}

		@Override
		protected int compareValues(McmObject lhs, McmObject rhs) {
			long lhsLength = ((McmDocument) lhs).getContentLength();
			long rhsLength = ((McmDocument) rhs).getContentLength();
			return lhsLength > rhsLength ? -1 : (lhsLength == rhsLength ? 0 : 1);
		}
	}

	/**
	 * Orders shared folders by whether they have a public link: folders with one first when
	 * ascending. Documents come after the folders in both directions.
	 */
	public static class RepositoryListItemComparatorBasedOnPublicLink extends ValueComparator {

		public RepositoryListItemComparatorBasedOnPublicLink(boolean ascending) {
			super(ascending, McmObjectType.Folder);
		}

		@Override
		protected int compareValues(McmObject lhs, McmObject rhs) {
			boolean lhsLink = ((McmFolder) lhs).isPublicLinkAvailable();
			boolean rhsLink = ((McmFolder) rhs).isPublicLinkAvailable();
			return lhsLink == rhsLink ? 0 : (lhsLink ? -1 : 1);
		}
	}

	/**
	 * Orders shared folders by the name of their owner, A to Z when ascending; folders
	 * without an owner go last when ascending and first when descending. Documents come after the
	 * folders in both directions.
	 */
	public static class RepositoryListItemComparatorBasedOnSharedOwnerName extends ValueComparator {

		public RepositoryListItemComparatorBasedOnSharedOwnerName(boolean ascending) {
			super(ascending, McmObjectType.Folder);
		}

		@Override
		protected int compareValues(McmObject lhs, McmObject rhs) {
			return compareText(getOwner((McmFolder) lhs), getOwner((McmFolder) rhs));
		}

		/**
		 * The owner's name, null when the folder has none.
		 */
		private static String getOwner(McmFolder folder) {
			String owner = folder.getShareOwner();
			return owner == null || owner.isEmpty() ? null : owner;
		}
	}
}
