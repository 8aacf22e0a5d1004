/*
 * Lets the user pick a public folder for one or more documents, or pick the first row to share
 * them in a new folder. It then opens CreatePublicFolderDetailsDialog with the documents and, for
 * an existing folder, that folder. The list is built from the locally held children of every
 * public-documents repository root. When online with valid credentials, onStart asks for a refresh
 * of the root of the repository returned by getByType, and onEvent rebuilds the list once a status
 * event for that root's id reports completion or failure. Events are received only between
 * onResume and onPause.
 */
package com.sap.mcm.android.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.app.BrandingManager;
import com.sap.mcm.android.event.Event;
import com.sap.mcm.android.event.EventManager;
import com.sap.mcm.android.event.EventSubscriber;
import com.sap.mcm.android.event.EventType;
import com.sap.mcm.android.event.MetadataTaskStatus;
import com.sap.mcm.android.event.MetadataTaskStatusEvent;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmObjectType;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.model.McmRepositoryFactory;
import com.sap.mcm.android.model.McmRepositoryList;
import com.sap.mcm.android.model.McmRepositoryType;
import com.sap.mcm.android.model.impl.McmFolderImpl;
import com.sap.mcm.android.sorter.McmObjectComparatorBasedOnName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class CreatePublicFolderSelectFolderDialog extends BaseDialog
		implements EventSubscriber {
	private static final Logger logger = LogManager.getLogger(CreatePublicFolderSelectFolderDialog.class);

	/**
	 * Bundle key under which show stores the filtered document list and onCreateDialog reads it
	 * back, so a dialog the system re-creates keeps its selection.
	 */
	private static final String ARGUMENT_SELECTED_DOCUMENTS = "selectedDocuments";

	/**
	 * The one event type passed to both subscribe and unsubscribe, so the two calls stay paired.
	 */
	private static final EventType[] SUBSCRIBED_EVENTS = { EventType.MetadataTaskStatus };

	/**
	 * Set in onCreateDialog; listItemOnClick may rename these same document objects before passing
	 * them on.
	 */
	private List<McmDocument> selectedDocuments;

	private PublicFolderListAdapter adapter;

	// The current object to monitor refresh events
	private String rootFolderId = null;

	/**
	 * Keeps only items whose type is Document and shows no dialog if none remain; a selection of
	 * two folders and one document opens the dialog for that one document.
	 */
	public static void show(Activity activity,
			List<McmObject> selectedObjects) {
		List<McmDocument> selectedDocuments = new ArrayList<McmDocument>();
		for (McmObject item : selectedObjects) {
			if (item.getObjectType() == McmObjectType.Document) {
				selectedDocuments.add((McmDocument) item);
			}
		}
		if (selectedDocuments.size() == 0) {
			// There were no valid documents in the list
			return;
		}
		Bundle bundle = new Bundle();
		// The list built above is an ArrayList, which is Serializable, so this cast holds.
		bundle.putSerializable(ARGUMENT_SELECTED_DOCUMENTS, (Serializable) selectedDocuments);
		CreatePublicFolderSelectFolderDialog fragment = new CreatePublicFolderSelectFolderDialog();
		fragment.setArguments(bundle);
		fragment.show(activity.getFragmentManager(), CreatePublicFolderSelectFolderDialog.class.getSimpleName());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		selectedDocuments = (List<McmDocument>) getArguments().getSerializable(ARGUMENT_SELECTED_DOCUMENTS);
		Context context = getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// The adapter fills itself from local data as it is built, so the list appears before any
		// refresh started in onStart finishes.
		adapter = new PublicFolderListAdapter(context);
		builder.setAdapter(adapter, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listItemOnClick(dialog, which);
			}
		});
		AlertDialog dialog = builder.create();
		initializeDialog(dialog, getString(R.string.title_select_public_folder));
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Without a connection or valid credentials no refresh is requested and rootFolderId stays
		// null, so onEvent matches no event and the list keeps only locally held folders.
		if (ApplicationManager.getInstance().isNetworkConnected() && ApplicationManager.getInstance().isCredentialsValid()) {
			McmRepository repository = McmRepositoryFactory.getRepositories().getByType(McmRepositoryType.PublicDocuments);
			if (repository != null) {
				McmFolder folder = repository.getRootFolder();
				if (folder != null) {
					// Remembered so that onEvent reacts only to status events for this root
					// folder.
					rootFolderId = folder.getId();
					folder.refreshChildren(false, false);
					// The true flag marks a refresh in progress; onEvent passes false once the
					// task completes or fails.
					updateTitle(getString(R.string.title_select_public_folder), true);
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		EventManager.getDefault().unsubscribe(this, SUBSCRIBED_EVENTS);
	}

	@Override
	public void onResume() {
		super.onResume();
		EventManager.getDefault().subscribe(this, SUBSCRIBED_EVENTS);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		logger.info("[USER INTERACTION] Dialog cancelled (CreatePublicFolderSelectFolder Dialog)");
	}

	@Override
	public void onEvent(Event event) {
		if (event.getEventType() == EventType.MetadataTaskStatus) {
			MetadataTaskStatusEvent refreshEvent = (MetadataTaskStatusEvent) event;
			// Failed is handled like Completed: the list is rebuilt from whatever children are
			// held locally and the in-progress state is cleared.
			if (refreshEvent.getObjectId().equals(rootFolderId)) {
				if (refreshEvent.getTaskStatus() == MetadataTaskStatus.Completed ||
						refreshEvent.getTaskStatus() == MetadataTaskStatus.Failed) {
					adapter.refreshContents();
					adapter.notifyDataSetChanged();
					updateTitle(getString(R.string.title_select_public_folder), false);
				} else if (refreshEvent.getTaskStatus() == MetadataTaskStatus.InProgress ||
						refreshEvent.getTaskStatus() == MetadataTaskStatus.Queued){
					updateTitle(getString(R.string.title_select_public_folder), true);
				}
			}
		}
	}

	/**
	 * For an existing folder, each selected document whose name equals a document already in that
	 * folder is renamed via generateUniqueIncrementedName. The renamed value is then compared with
	 * all the children again.
	 */
	private void listItemOnClick(DialogInterface dialog, int which) {
		/*
		 * index 0 is always resereved for adding items to a new folder.
		 * Hence selection of index 0 allows creation of a new folder.
		 */
		if (which > 0) {
			// Positions above 0 are real folders; the placeholder at 0 goes to the else branch.
			McmFolder selectedPublicFolder = adapter.getItem(which);

			for (McmDocument selectedDocument :selectedDocuments) {
				boolean renamed = true;
				// Only Document children are compared, so a folder with the same name never forces
				// a rename; the loop ends once a full pass over the children finds no match.
				while (renamed) {
					renamed = false;
					for (McmObject existingChildObject : selectedPublicFolder.getChildren()) {
						if (existingChildObject.getObjectType() == McmObjectType.Document
								&& existingChildObject.getName().equals(
										selectedDocument.getName())) {
							selectedDocument.generateUniqueIncrementedName();
							renamed = true;
							break;
						}
					}
				}
			}

			logger.info("[USER INTERACTION] User sharing documents in existing folder '{}'",
					selectedPublicFolder.getName());
			
			// The documents passed here carry any names changed above.
			CreatePublicFolderDetailsDialog.show(getActivity(),
					selectedDocuments, selectedPublicFolder);
		} else {
			logger.info("[USER INTERACTION] User sharing documents in new folder");
			CreatePublicFolderDetailsDialog.show(getActivity(),
					selectedDocuments);
		}
	}

	/**
	 * Holds folder objects with a placeholder at position 0; getView and listItemOnClick both
	 * treat position 0 as the new-folder entry.
	 */
	public class PublicFolderListAdapter extends ArrayAdapter<McmFolder> {

		public PublicFolderListAdapter(Context context) {
			super(context, 0);
			refreshContents();
		}

		@Override
		public void add(McmFolder folder) {
			// Sorting after every add keeps the list ordered by name while refreshContents adds
			// folders one at a time.
			super.add(folder);

			// Sort the folder on Listing
			sort(new McmObjectComparatorBasedOnName(true));
		}

		/**
		 * Clears and add the available list of local public folders
		 */
		public void refreshContents() {
			// Clearing first keeps repeated refreshes from onEvent from duplicating entries.
			clear();

			McmRepositoryList repositories = McmRepositoryFactory
					.getRepositories().getAllByType(
							McmRepositoryType.PublicDocuments);

			// Folders from all public-documents repositories are merged into one list, not only
			// those of the repository whose root onStart refreshes.
			for (McmRepository repository : repositories) {
				McmFolder root = repository.getRootFolder();
				if (root != null) {
					// Only direct Folder children of each root whose sharing date has not expired
					// are listed; documents and deeper folders are not.
					for (McmObject item : root.getChildren()) {
						if (item.getObjectType() == McmObjectType.Folder) {
							McmFolder folder = (McmFolder) item;
							if (!folder.isSharingDateExpired()) {
								add(folder);
							}
						}
					}
				}
			}

			McmFolder newFolder = new McmFolderImpl();
			newFolder.setName(getString(R.string.public_folder_create_new_folder));
			// insert bypasses the overridden add, so the placeholder is not sorted and stays at
			// position 0 ahead of the sorted folders.
			insert(newFolder, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final McmFolder folder = getItem(position);
			// Rows are recycled, so each branch below sets both text and visibility; otherwise a
			// reused view could keep another row's expiry line or icon.
			View rowView = convertView;

			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(
						R.layout.item_create_public_folder_select_folder,
						parent, false);
			}

			TextView nameTextView = (TextView) rowView
					.findViewById(R.id.text_folder_name);
			nameTextView.setText(folder.getName());

			TextView expiryTextView = (TextView) rowView
					.findViewById(R.id.text_folder_expiry_date);
			if (position > 0) {
				expiryTextView.setVisibility(View.VISIBLE);
				// A folder still waiting for upload shows the pending text instead of its days to
				// expiry.
				if (folder.isUploadPending()) {
					expiryTextView
							.setText(R.string.create_public_folder_pending);
				} else {
					expiryTextView.setText(folder
							.getDaysToSharingDateExpiryDisplayText(true));
				}
			} else {
				/* The expiry date is not shown for newly created folder */
				expiryTextView.setText("");
				expiryTextView.setVisibility(View.GONE);
			}

			ImageView folderImage = (ImageView) rowView
					.findViewById(R.id.image_folder);
			if (position == 0) {
				folderImage.setImageResource(R.drawable.file_folder_add);
			} else {
				folderImage.setImageResource(R.drawable.file_folder_publish);
			}
			// Branding is applied to every row, reused ones included.
			BrandingManager.getInstance().brandView(rowView);
			return rowView;
		}
	}
}
