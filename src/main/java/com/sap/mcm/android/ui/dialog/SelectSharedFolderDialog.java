package com.sap.mcm.android.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.app.BrandingManager;
import com.sap.mcm.android.app.MimeTypes;
import com.sap.mcm.android.event.CreateFolderItemEvent;
import com.sap.mcm.android.event.Event;
import com.sap.mcm.android.event.EventManager;
import com.sap.mcm.android.event.EventSubscriber;
import com.sap.mcm.android.event.EventType;
import com.sap.mcm.android.event.MetadataTaskStatus;
import com.sap.mcm.android.event.MetadataTaskStatusEvent;
import com.sap.mcm.android.event.RequestPublicFolderItemCreateEvent;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.log.UIInteractionLogger;
import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmObjectType;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.model.McmRepositoryFactory;
import com.sap.mcm.android.model.McmRepositoryType;
import com.sap.mcm.android.sorter.McmObjectComparatorBasedOnName;
import com.sap.mcm.android.sync.impl.MetadataTaskType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * This dialog displays a list of shares for the user to choose from. It is
 * displayed when you want to share some documents in an existing Share or in
 * a new Share.
 * 
 */
public class SelectSharedFolderDialog extends BaseDialog implements
		EventSubscriber, AdapterView.OnItemClickListener,
		DialogInterface.OnClickListener, DialogInterface.OnKeyListener {

	/** The logger. */
	private static final Logger logger = LogManager
			.getLogger(SelectSharedFolderDialog.class);

	/** The Constant ARGUMENT_SELECTED_DOCUMENTS. */
	private static final String ARGUMENT_SELECTED_DOCUMENTS = "selectedDocuments";

	/** The Constant SUBSCRIBED_EVENTS. */
	private static final EventType SUBSCRIBED_EVENTS[] = {
			EventType.MetadataTaskStatus, EventType.CreateFolderItem,
			EventType.RequestPublicFolderItemCreate };

	/** The Constant EMPTY_STRING. */
	private static final String EMPTY_STRING = "";

	/** The selected documents. */
	private List<McmDocument> selectedDocuments;

	/** The adapter. */
	private PublicFolderListAdapter adapter;

	/** The selected shared folder. */
	private McmFolder selectedPublicFolder;

	/** The dialog. */
	private AlertDialog dialog;

	/** The MCM public repository. */
	private McmRepository repository;

	/** The public Root folder id. */
	private String rootFolderId = null;

	/** The create new shared folder action view. */
	private View createNewSharedFolderActionView;

	/** The create new folder action view. */
	private View createNewFolderActionView;

	/** The new folder name view. */
	private View newFolderNameView;

	/** The new folder name text view. */
	private TextView newFolderNameTextView;

	/** Dialog's parent view. */
	private View dialogView;

	/**
	 * Method to display this dialog.
	 * 
	 * @param activity
	 *            parent activity
	 * @param setCancelable
	 *            whether the dialog is cancelable
	 * @param selectedObjects
	 *            objects whose documents are to be shared
	 */
	public static void show(final Activity activity,
			final boolean setCancelable, final List<McmObject> selectedObjects) {

		// Only items of type Document are kept. Folders and other objects in the selection are
		// dropped before the dialog is built.
		final List<McmDocument> selectedDocuments = new ArrayList<McmDocument>();

		for (final McmObject item : selectedObjects) {
			if (item.getObjectType() == McmObjectType.Document) {
				selectedDocuments.add((McmDocument) item);
			}
		}

		// If the selection holds no documents, nothing is shown, so the dialog never opens with
		// nothing to share.
		if (selectedDocuments.size() != 0) {
			final Bundle bundle = new Bundle();
			// The list is stored in the fragment arguments so that onCreateDialog can read it
			// back, including after the fragment is recreated.
			bundle.putSerializable(ARGUMENT_SELECTED_DOCUMENTS,
					(Serializable) selectedDocuments);

			SelectSharedFolderDialog selectSharedFolderDialogfragment = new SelectSharedFolderDialog();
			selectSharedFolderDialogfragment.setArguments(bundle);
			selectSharedFolderDialogfragment.setCancelable(setCancelable);
			selectSharedFolderDialogfragment.show(
					activity.getFragmentManager(),
					SelectSharedFolderDialog.class.getSimpleName());
		}
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		// This reads the list stored by show(). The cast holds because show() only ever stores
		// McmDocument items under this key.
		selectedDocuments = (List<McmDocument>) getArguments().getSerializable(
				ARGUMENT_SELECTED_DOCUMENTS);
		final Context context = getActivity();
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		dialogView = LayoutInflater.from(context).inflate(
				R.layout.dialog_choose_destination_shared_folder, null);
		BrandingManager.getInstance().brandView(dialogView);
		builder.setView(dialogView);

		builder.setNegativeButton(R.string.cancel, null);

		// The dialog itself handles the positive button
		builder.setPositiveButton(R.string.add_to_share, this);

		// On Key Listener is attached to handle back button.
		builder.setOnKeyListener(this);

		// Public Repository Root folder
		repository = McmRepositoryFactory.getRepositories().getByType(
				McmRepositoryType.PublicDocuments);
		// Browsing starts at the repository root, where the share button stays disabled until a
		// share below it is chosen.
		selectedPublicFolder = repository.getRootFolder();
		rootFolderId = repository.getRootFolderId();

		// Action to create a new Shared Folder.
		// This is displayed if the User is in the root of repository.
		createNewSharedFolderActionView = dialogView
				.findViewById(R.id.action_create_new_shared_folder);
		createNewSharedFolderActionView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						UIInteractionLogger.INSTANCE
								.info(logger, "User clicked 'Create Share'");
						CreatePublicShareDetailsDialog.show(getActivity(),
								selectedDocuments, true);
					}
				});

		// Action to create a new folder
		// This is displayed if the User can navigate to desired shared folder
		// for creating new folder
		createNewFolderActionView = dialogView
				.findViewById(R.id.action_create_new_folder_in_share);
		createNewFolderActionView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// No create-folder dialog opens while no folder is selected.
						if (selectedPublicFolder != null) {
							UIInteractionLogger.INSTANCE.info(logger,
									"User clicked 'Create Folder'");
							CreateFolderDialog.show(getActivity(),
									R.string.title_create_folder, true,
									selectedPublicFolder);
						}
					}
				});

		// Text view to display the name of new folder while creation.
		newFolderNameView = dialogView.findViewById(R.id.folder_name_layout);
		newFolderNameTextView = (TextView) dialogView
				.findViewById(R.id.folder_name);
		// The controls start hidden because the root is selected. The dialog is still null here,
		// so the share button is not touched yet.
		setVisibilityForNewFolderCreationLayout(false);

		// Set up adapter and view.
		adapter = new PublicFolderListAdapter(context);
		// The list is filled from the root before it is attached. refreshContents also decides
		// whether the "create share" action is visible.
		adapter.refreshContents();
		final ListView folderListView = (ListView) dialogView
				.findViewById(R.id.shared_folder_list);
		folderListView.setAdapter(adapter);
		folderListView.setOnItemClickListener(this);
		folderListView.setEmptyView(dialogView
				.findViewById(R.id.empty_shared_folder_list));
		// The empty view starts with the "empty" text. onEvent switches it to the loading text
		// while a refresh is queued or running.
		updateProgress(false, R.string.document_list_empty);
		dialog = builder.create();
		initializeDialog(dialog, getString(R.string.title_select_shared_folder));

		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
		// A server refresh runs only when online with valid credentials. Otherwise the list keeps
		// what refreshContents loaded.
		if (ApplicationManager.getInstance().isNetworkConnected()
				&& ApplicationManager.getInstance().isCredentialsValid()) {
			final McmRepository repository = McmRepositoryFactory
					.getRepositories().getByType(
							McmRepositoryType.PublicDocuments);
			if (repository != null) {
				final McmFolder rootFolder = repository.getRootFolder();
				// rootFolderId is read again here. onKey compares against it to decide whether
				// back closes the dialog or moves up a level.
				rootFolderId = rootFolder.getId();
				// Progress of this refresh comes back as MetadataTaskStatus events, which onEvent
				// handles for the selected folder's id.
				rootFolder.refreshChildren(false, false);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The dialog is unsubscribed while paused so it handles no events in the background.
		// onResume subscribes it again.
		EventManager.getDefault().unsubscribe(this, SUBSCRIBED_EVENTS);
	}

	@Override
	public void onResume() {
		// The positive button can be null before the dialog window exists, so the share-button
		// state is only updated once it does.
		if (dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
			disableOrEnableShareButton();
		}

		super.onResume();
		EventManager.getDefault().subscribe(this, SUBSCRIBED_EVENTS);
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		super.onCancel(dialog);
		logger.info("[USER INTERACTION] Dialog cancelled (SelectSharedFolderDialog Dialog)");
	}

	@Override
	public void onEvent(final Event event) {
		// This is for successful refresh of children for a shared Folder.
		if (event.getEventType() == EventType.MetadataTaskStatus) {
			// Only ObjectRefresh tasks for the folder currently shown matter. Events for any other
			// folder are ignored.
			final MetadataTaskStatusEvent refreshEvent = (MetadataTaskStatusEvent) event;
			if (refreshEvent.getTaskType() == MetadataTaskType.ObjectRefresh
					&& refreshEvent.getObjectId().equals(
							selectedPublicFolder.getId()) == true) {

				// Both Completed and Failed end the loading state. After a failure the list is
				// reloaded from whatever the folder already holds.
				if (refreshEvent.getTaskStatus() == MetadataTaskStatus.Completed
						|| refreshEvent.getTaskStatus() == MetadataTaskStatus.Failed) {
					adapter.refreshContents();
					adapter.notifyDataSetChanged();
					updateProgress(false, R.string.document_list_empty);
				} else if (refreshEvent.getTaskStatus() == MetadataTaskStatus.InProgress
						|| refreshEvent.getTaskStatus() == MetadataTaskStatus.Queued) {
					updateProgress(true, R.string.document_list_loading);
				}
			}
		} else if (event.getEventType() == EventType.CreateFolderItem) {
			final CreateFolderItemEvent folderChangedEvent = (CreateFolderItemEvent) event;
			// The dialog switches to the folder carried by the event and lists its contents.
			selectedPublicFolder = folderChangedEvent.getFolder();
			setVisibilityForNewFolderCreationLayout(true);
			adapter.refreshContents();
			adapter.notifyDataSetChanged();
		} else if (event.getEventType() == EventType.RequestPublicFolderItemCreate) {
			final RequestPublicFolderItemCreateEvent folderChangedEvent = (RequestPublicFolderItemCreateEvent) event;
			// This is handled the same way as CreateFolderItem: the folder from the event becomes
			// the selected one.
			selectedPublicFolder = folderChangedEvent.getFolder();
			setVisibilityForNewFolderCreationLayout(true);
			adapter.refreshContents();
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view,
			final int position, final long id) {
		// Drill down to the Share.
		McmObject item = adapter.getItem(position);
		// Documents are only shown, greyed out. Clicking one changes nothing, because only folders
		// are entered.
		if (item instanceof McmFolder) {
			selectedPublicFolder = (McmFolder) item;
			// A folder that forbids child folders still becomes selectedPublicFolder. The list is
			// not drilled into, and the create-folder controls are hidden.
			if (selectedPublicFolder == null
					|| selectedPublicFolder.isCreateChildFolderAllowed() == false) {
				setVisibilityForNewFolderCreationLayout(false);
			} else {
				// This starts a server refresh. The local children are listed now and replaced
				// when onEvent sees the refresh finish.
				selectedPublicFolder.refreshChildren(false, false);
				adapter.refreshContents();
				adapter.notifyDataSetChanged();
				setVisibilityForNewFolderCreationLayout(true);
				updateTitle(getString(R.string.title_select_shared_folder),
						false);
			}
		}
	}

	/**
	 * Set the visibility for new folder creation layout.
	 * 
	 * @param displayNewFolderCreationUI
	 *            true or false, if set to true the newFolderCreationLayout will
	 *            be displayed else it is hidden.
	 */
	private void setVisibilityForNewFolderCreationLayout(
			final boolean displayNewFolderCreationUI) {
		// The controls appear only when requested and when the selected folder is not the root,
		// with ids compared ignoring case. Passing false always hides them.
		boolean didUserNavigateToSharedFolder = false;
		if (displayNewFolderCreationUI) {
			didUserNavigateToSharedFolder = !(repository.getRootFolderId()
					.equalsIgnoreCase(selectedPublicFolder.getId()));
		}
		if (didUserNavigateToSharedFolder) {
			createNewFolderActionView.setVisibility(View.VISIBLE);
			newFolderNameView.setVisibility(View.VISIBLE);
			newFolderNameTextView.setVisibility(View.VISIBLE);
			setFolderName();
		} else {
			createNewFolderActionView.setVisibility(View.GONE);
			newFolderNameView.setVisibility(View.GONE);
			newFolderNameTextView.setVisibility(View.GONE);
		}

		// The dialog is null during onCreateDialog, and the button exists only after the dialog is
		// shown, so both are checked.
		if (dialog != null
				&& dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
			disableOrEnableShareButton();
		}

	}

	/**
	 * Set the folder name in : text view, which denotes the name of folder if
	 * new folder is to be created.
	 */
	private void setFolderName() {
		newFolderNameTextView.setText(selectedPublicFolder.getName());
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		final Activity activity = getActivity();
		// This is for share documents in ShareDetailsDialog.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// At the root the positive button does nothing, and disableOrEnableShareButton also
			// disables it there.
			if (selectedPublicFolder.isRootFolder() == false) {
				logger.info(
						"[USER INTERACTION] User sharing documents in existing folder '{}'",
						selectedPublicFolder.getName());
				// A folder whose upload is pending is fetched again by its local id, so the object
				// passed on is the one the repository holds for that id.
				if (selectedPublicFolder.isUploadPending()) {
					selectedPublicFolder = selectedPublicFolder
							.getRepository().getFolderByLocalId(
									selectedPublicFolder.getLocalId());
				}
				CreatePublicShareDetailsDialog
						.show(activity, selectedDocuments,
								selectedPublicFolder,
								selectedPublicFolder.isPublicLinkAvailable(),
								true);
			}
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.content.DialogInterface.OnKeyListener#onKey(android.content.
	 * DialogInterface , int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKey(final DialogInterface dialogInterface,
			final int keyCode, final KeyEvent event) {
		// Only ACTION_DOWN is acted on, so one press of back moves up exactly one level rather
		// than two.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				updateProgress(false, R.string.document_list_empty);
				// Back at the root closes the dialog. Below the root it moves to the parent folder
				// instead.
				if (selectedPublicFolder.getId().equalsIgnoreCase(rootFolderId)) {
					dismiss();
				} else {
					final McmFolder parent = repository
							.getFolder(selectedPublicFolder.getParentId());
					selectedPublicFolder = parent;
					adapter.refreshContents();
					adapter.notifyDataSetChanged();
					setVisibilityForNewFolderCreationLayout(true);
					setFolderName();
					if (dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
						disableOrEnableShareButton();
					}
				}
			}
		}
		// Returning true consumes every key, so back is handled only by this method and never
		// cancels the dialog by default.
		return true;
	}

	/**
	 * Method that is used to disable or enable the Share button depending on
	 * the folder shown in the dialog. The Share button is disabled for root of
	 * repository.
	 */
	private void disableOrEnableShareButton() {
		final Button shareButton = dialog
				.getButton(DialogInterface.BUTTON_POSITIVE);
		// Sharing into the root itself is blocked. A share, or a folder inside one, must be chosen
		// first.
		if (selectedPublicFolder.isRootFolder()) {
			shareButton.setEnabled(false);
			shareButton.setClickable(false);
		} else {
			shareButton.setEnabled(true);
			shareButton.setClickable(true);
		}
	}

	/**
	 * Method to update the progress of an operation.
	 * 
	 * @param progress
	 *            true means operation is under progress, show progress bar. If
	 *            false hide the progress bar.
	 * @param emptyViewTextId
	 *            Id of the string shown in the empty view as the current
	 *            status message.
	 */
	private void updateProgress(final boolean progress,
			final int emptyViewTextId) {
		updateTitle(getString(R.string.title_select_shared_folder), progress);
		final TextView emptyView = (TextView) dialogView
				.findViewById(R.id.empty_shared_folder_list);
		emptyView.setText(getString(emptyViewTextId));
	}

	/** Adapter used to display the content of a shared folder. */
	public class PublicFolderListAdapter extends ArrayAdapter<McmObject> {

		private ColorMatrixColorFilter greyScaleColorFilter;

		private int color;

		/**
		 * Initialize the adapter.
		 * 
		 * @param context
		 *            parent context
		 */
		public PublicFolderListAdapter(final Context context) {
			super(context, 0);
		}

		@Override
		public void add(final McmObject mcmObject) {
			super.add(mcmObject);
			// The whole list is re-sorted on every add, so it stays ordered by name as it fills.
			// For example, 20 children cause 20 sorts.
			this.sort(new McmObjectComparatorBasedOnName(true));
		}

		/** Refresh contents of the list. */
		public void refreshContents() {
			// The list is cleared first so that repeated refreshes do not duplicate entries.
			this.clear();
			if (selectedPublicFolder != null) {
				selectedPublicFolder.reload();

				final boolean createChildFolderAllowed = selectedPublicFolder
						.isCreateChildFolderAllowed();

				// "Create share" is offered only at the root, and only if the root allows child
				// folders. Both branches list the same children.
				if (repository.getRootFolderId().equalsIgnoreCase(
						selectedPublicFolder.getId())
						&& createChildFolderAllowed) {
					addChildrenToList(selectedPublicFolder);
					createNewSharedFolderActionView
							.setVisibility(View.VISIBLE);
				} else {
					addChildrenToList(selectedPublicFolder);
					createNewSharedFolderActionView.setVisibility(View.GONE);
				}
			}

		}

		/**
		 * Method to add the children to the list.
		 * 
		 * @param selectedFolder
		 *            {@link McmFolder}.
		 */
		public void addChildrenToList(final McmFolder selectedFolder) {

			// Populate adapter.
			for (McmObject item : selectedFolder.getChildren()) {
				McmObjectType objectType = item.getObjectType();
				// Only folders and documents are listed. Any other object type is skipped.
				if (objectType.equals(McmObjectType.Folder)
						|| objectType.equals(McmObjectType.Document)) {
					add(item);
				}
			}
		}

		@Override
		public View getView(final int position, final View convertView,
				final ViewGroup parent) {
			McmObject mcmObject = getItem(position);
			// A new row is inflated for every position, so color and filter state never carries
			// over from an earlier row.
			LayoutInflater inflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View rowView = inflater.inflate(
					R.layout.item_select_shared_folder, parent, false);

			// color and the filter are fields reset for each row. The branches below set them, and
			// they are applied at the end.
			color = 0;
			greyScaleColorFilter = null;

			final TextView nameTextView = (TextView) rowView
					.findViewById(R.id.text_folder_name);
			nameTextView.setText(mcmObject.getName());

			final TextView expiryTextView = (TextView) rowView
					.findViewById(R.id.text_folder_expiry_date);

			final ImageView imageView = (ImageView) rowView
					.findViewById(R.id.image_folder);

			final TextView shareOwnerDetailsTextView = (TextView) rowView
					.findViewById(R.id.text_share_owner);

			if (mcmObject.getObjectType().equals(McmObjectType.Folder)) {
				McmFolder folder = (McmFolder) mcmObject;

				expiryTextView.setVisibility(View.VISIBLE);
				String parentFolderId = folder.getParentId();

				/*
				 * Shares directly under the root folder are shown with their
				 * owner, upload state and sharing expiry details.
				 */
				if (parentFolderId != null
						&& parentFolderId.equals(rootFolderId)) {

					// Setting the layout parameter for share items in the root.
					rowView.setLayoutParams(new ListView.LayoutParams(
							ListView.LayoutParams.MATCH_PARENT,
							ListView.LayoutParams.WRAP_CONTENT));

					if (folder.getShareOwner() != null) {
						shareOwnerDetailsTextView.setVisibility(View.VISIBLE);
						shareOwnerDetailsTextView.setText(folder
								.getShareOwnerDisplayText());
					}

					if (folder.isUploadPending()) {
						expiryTextView
								.setText(R.string.create_public_folder_pending);
					} else {
						if (folder.isPublicLinkAvailable()) {
							expiryTextView.setText(folder
									.getDaysToSharingDateExpiryDisplayText(true));
							// An expired sharing date is shown in red. Any other date uses the
							// default file-info color.
							int textColor = ApplicationManager.getInstance()
									.getResources()
									.getColor(R.color.app_default_file_info);
							if (folder.isSharingDateExpired()) {
								textColor = ApplicationManager.getInstance()
										.getResources()
										.getColor(R.color.red);
							}
							expiryTextView.setTextColor(textColor);
						} else {
							expiryTextView.setText("");
						}
					}

					imageView.setImageResource(R.drawable.file_folder_share);
				} else {
					// Setting the normal layout for all the children contents
					// of the share.
					rowView.setLayoutParams(new ListView.LayoutParams(
							ListView.LayoutParams.MATCH_PARENT,
							(getContext()
									.getResources()
									.getDimensionPixelSize(R.dimen.item_height))));

					expiryTextView.setText(EMPTY_STRING);
					shareOwnerDetailsTextView.setVisibility(View.GONE);
					imageView.setImageResource(R.drawable.file_folder);
				}
				// Folders start with the normal color and no filter. showObjectAsDisabled then
				// greys out folders that forbid child folders.
				color = ApplicationManager.getInstance().getResources()
						.getColor(R.color.app_default_file_text);
				greyScaleColorFilter = null;

				if (folder.isCreateChildFolderAllowed() == false) {
					showObjectAsDisabled();
				}

			} else if (mcmObject.getObjectType().equals(McmObjectType.Document)) {
				// Disable documents in the public share.
				showObjectAsDisabled();
				McmDocument mcmDocument = (McmDocument) mcmObject;
				int imageSource = MimeTypes.getObjectIcon(mcmDocument
						.getMimeType());
				imageView.setImageResource(imageSource);

				expiryTextView.setText(EMPTY_STRING);
				expiryTextView.setVisibility(View.GONE);
			}

			// These are applied after the branches because showObjectAsDisabled only sets the
			// fields.
			nameTextView.setTextColor(color);
			imageView.setColorFilter(greyScaleColorFilter);
			BrandingManager.getInstance().brandView(rowView);
			return rowView;
		}

		public void showObjectAsDisabled() {
			color = ApplicationManager.getInstance().getResources()
					.getColor(R.color.silver);
			ColorMatrix matrix = new ColorMatrix();
			// A saturation of 0 removes all color, so the icon is drawn in grey.
			matrix.setSaturation(0);
			greyScaleColorFilter = new ColorMatrixColorFilter(matrix);
		}

	}
}
