/*
 * Shows a dialog fragment where the user picks a folder to save attachments from a shared Intent,
 * going down from repository types to repositories to folders. currentObject records the level on
 * screen as an McmRepositoryType, McmRepository or McmFolder. refreshListViewContents rebuilds the
 * shared files list for that level, onItemClick moves down and the back key in onKey moves up.
 * While resumed, the fragment listens for metadata refresh and folder-creation events and reloads
 * the list when the shown folder finishes refreshing. Save passes the folder behind currentObject
 * to SaveAttachmentHandler together with the Intent that show stored. Save's enabled state and the
 * new-folder views are recomputed after each move.
 */
package com.sap.mcm.android.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.app.BrandingManager;
import com.sap.mcm.android.event.CreateFolderItemEvent;
import com.sap.mcm.android.event.Event;
import com.sap.mcm.android.event.EventManager;
import com.sap.mcm.android.event.EventSubscriber;
import com.sap.mcm.android.event.EventType;
import com.sap.mcm.android.event.MetadataTaskStatus;
import com.sap.mcm.android.event.MetadataTaskStatusEvent;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.log.UIInteractionLogger;
import com.sap.mcm.android.model.McmComparator;
import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.model.McmRepositoryFactory;
import com.sap.mcm.android.model.McmRepositoryList;
import com.sap.mcm.android.model.McmRepositoryType;
import com.sap.mcm.android.sync.impl.MetadataTaskType;
import com.sap.mcm.android.ui.activity.DestinationFolderListAdapter;
import com.sap.mcm.android.ui.activity.SaveAttachmentHandler;
import com.sap.mcm.android.util.UiUtility;

import java.io.Serializable;
import java.util.ArrayList;

import org.slf4j.Logger;

/**
 * Shows a list of repositories and folders
 */
public class SaveAttachmentsDestinationFolderDialog extends BaseDialog
		implements AdapterView.OnItemClickListener, DialogInterface.OnClickListener,
		DialogInterface.OnKeyListener, EventSubscriber, View.OnClickListener {

	private static final Logger logger = LogManager
			.getLogger(SaveAttachmentsDestinationFolderDialog.class);

	private static final String ARGUMENT_CANCELABLE = "cancelable";
	private static final String ARGUMENT_TITLE_RESOURCE_ID = "titleResId";

	/**
	 * Subscribed in onResume and unsubscribed in onPause, so events only arrive while the dialog
	 * is in the foreground.
	 */
	private static final EventType SUBSCRIBED_EVENTS[] = {
			EventType.MetadataTaskStatus, EventType.CreateFolderItem };

	private DestinationFolderListAdapter adapter;

	private AlertDialog alertDialog;
	private ListView filesListView;
	private View createNewFolderActionView;

	private TextView newFolderNameTextView;

	private View newFolderNameView;

	/**
	 * Level currently listed. Save, back navigation, create-folder and event matching all branch
	 * on its runtime type.
	 */
	private Serializable currentObject;

	/**
	 * Same list object the adapter was built with. It is cleared and refilled in place, then the
	 * adapter is notified, so it must never be reassigned.
	 */
	private ArrayList<Serializable> files = new ArrayList<Serializable>();

	/**
	 * Static, so the last show call's Intent is what every later Save uses, whichever instance
	 * handles it.
	 */
	private static Intent shareIntent;

	private View dialogView;

	/**
	 * Title and cancelable travel in the arguments bundle so onCreateDialog can read them when the
	 * fragment is recreated. The fragment tag is the Alert class name.
	 */
	public static void show(Activity activity, int titleResId,
			boolean cancelable, Intent intent) {
		shareIntent = intent;
		Bundle arguments = new Bundle();
		arguments.putInt(ARGUMENT_TITLE_RESOURCE_ID, titleResId);
		arguments.putBoolean(ARGUMENT_CANCELABLE, cancelable);

		SaveAttachmentsDestinationFolderDialog dialogFragment = new SaveAttachmentsDestinationFolderDialog();

		dialogFragment.setArguments(arguments);
		dialogFragment.setCancelable(cancelable);
		dialogFragment
				.show(activity.getFragmentManager(), Alert.class.getName());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context context = getActivity();

		Bundle arguments = getArguments();
		int titleResId = arguments.getInt(ARGUMENT_TITLE_RESOURCE_ID);
		boolean cancelable = arguments.getBoolean(ARGUMENT_CANCELABLE);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		LayoutInflater inflater = LayoutInflater.from(context);
		dialogView = inflater.inflate(
				R.layout.dialog_save_attachments_choose_destination_folder,
				null);

		BrandingManager.getInstance().brandView(dialogView);

		builder.setView(dialogView);

		builder.setPositiveButton(R.string.save, this);
		// A null listener means Cancel just dismisses.
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setOnKeyListener(this);

		// In this dialog, we have a list view of Repositories and folders.
		// This list view is displayed initially. After selecting the list
		// view item it again reloads with the changed list view contents

		adapter = new DestinationFolderListAdapter(getActivity(), files);
		// Initially set as unknown type of McmRepositoryType
		currentObject = McmRepositoryType.Unknown;
		// Fills the top level before the ListView exists. Setting the adapter afterwards shows
		// these rows.
		refreshListViewContents(McmRepositoryType.Unknown);

		filesListView = (ListView) dialogView.findViewById(R.id.file_list);

		filesListView.setAdapter(adapter);
		filesListView.setOnItemClickListener(this);
		UiUtility.INSTANCE.addPopUpInAnimation(filesListView);

		TextView emptyListView = (TextView) dialogView
				.findViewById(R.id.empty_file_list);
		emptyListView.setText(getString(R.string.document_list_empty));
		filesListView.setEmptyView(emptyListView);

		createNewFolderActionView = dialogView
				.findViewById(R.id.action_create_new_folder);
		// The create-folder action and folder-name views start hidden at the top level. The
		// visibility helpers reveal them after navigation.
		createNewFolderActionView.setVisibility(View.GONE);
		createNewFolderActionView.setOnClickListener(this);

		newFolderNameView = dialogView.findViewById(R.id.folder_name_layout);
		newFolderNameView.setVisibility(View.GONE);
		newFolderNameTextView = (TextView) dialogView
				.findViewById(R.id.folder_name);

		alertDialog = builder.create();
		initializeDialog(alertDialog, titleResId, cancelable);

		return alertDialog;
	}

	@SuppressWarnings("deprecation")
	private void disableOrEnableSaveButton() {
		// Save is enabled for the MyDocuments type, and for a repository or folder only when its
		// folder allows child folders. Any other type, such as Unknown or CorporateDocuments,
		// disables it. For example, the top-level list disables Save and opening MyDocuments
		// enables it.
		Button saveButton = alertDialog.getButton(Dialog.BUTTON_POSITIVE);

		boolean isEnabled = true;

		if (currentObject instanceof McmRepositoryType) {
			if (!((McmRepositoryType) currentObject)
					.equals(McmRepositoryType.MyDocuments)) {
				isEnabled = false;
			}
		} else if (currentObject instanceof McmRepository) {

			if (!((McmRepository) this.currentObject).getRootFolder()
					.isCreateChildFolderAllowed()) {
				isEnabled = false;
			}
		} else if (currentObject instanceof McmFolder) {

			McmFolder templatefolder = (McmFolder) currentObject;
			if (!templatefolder.isCreateChildFolderAllowed()) {
				isEnabled = false;
			}
		}

		if (isEnabled) {

			saveButton.setEnabled(true);
			saveButton.setClickable(true);

		} else {

			saveButton.setEnabled(false);
			saveButton.setClickable(false);
		}

	}

	@Override
	public void onResume() {

		EventManager.getDefault().subscribe(this, SUBSCRIBED_EVENTS);
		// AlertDialog creates its buttons only once the dialog is shown, so getButton can return
		// null here and the check skips the update.
		if (alertDialog.getButton(Dialog.BUTTON_POSITIVE) != null) {

			disableOrEnableSaveButton();
		}

		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		EventManager.getDefault().unsubscribe(this, SUBSCRIBED_EVENTS);
	}

	// we always maintain the current object for currently displayed list view
	// For eg if we are in folder BOB then current Object is BOB. This
	// is needed so that list view contents are correctly modified when we
	// click up back.
	// If BOB folder contained one more folder the the new value of current
	// object will be that subfolder.
	private void refreshListViewContents(Serializable currentObject) {
		// Records the level first, because later branches and callers read this.currentObject
		// after the rebuild.
		this.currentObject = currentObject;
		files.clear();

		if (this.currentObject instanceof McmFolder) {

			logger.info("Refreshing the list view contents inside folder : "
					+ ((McmFolder) this.currentObject).getName());
			for (McmObject mcmObj : ((McmFolder) this.currentObject)
					.getChildren()) {
				files.add(mcmObj);
			}
		} else if (currentObject instanceof McmRepository) {

			logger.info("Refreshing the list view contents inside Repository : "
					+ ((McmRepository) currentObject).getName());
			for (McmObject mcmObj : ((McmRepository) currentObject)
					.getRootFolder().getChildren()) {
				files.add(mcmObj);
			}

			// A non-corporate repository is recorded as its type, for example MyDocuments, since
			// there is one repository of that type. Corporate repositories stay as McmRepository
			// because several can exist, and back navigation relies on that.
			if (!((McmRepository) currentObject).getRepositoryType().equals(
					McmRepositoryType.CorporateDocuments)) {
				this.currentObject = ((McmRepository) currentObject)
						.getRepositoryType();

			}

		} else if (currentObject instanceof McmRepositoryType) {

			// The top level always lists CorporateDocuments. MyDocuments is added only if its
			// repository and root folder exist, and PublicDocuments only if enabled by the admin
			// and the server is not older than 1.2.
			if (currentObject.equals(McmRepositoryType.Unknown)) {

				logger.info("Refreshing the list view contents inside Repository Type : "
						+ McmRepositoryType.Unknown);

				McmRepository mydocsRepo = McmRepositoryFactory
						.getRepositories().getByType(
								McmRepositoryType.MyDocuments);

				if (mydocsRepo != null && mydocsRepo.getRootFolder() != null) {
					files.add(McmRepositoryType.MyDocuments);
				}
				files.add(McmRepositoryType.CorporateDocuments);

				if (ActionPanelItem.checkIfSharedRepositoryIsEnabledInAdmin()
						&& !ApplicationManager.getInstance()
								.isConnectedToServerOlderThan1_2()) {
					files.add(McmRepositoryType.PublicDocuments);
				}

			} else if (currentObject.equals(McmRepositoryType.CorporateDocuments)) {
				logger.info("Refreshing the list view contents inside Repository Type : "
						+ McmRepositoryType.CorporateDocuments);

				final McmRepositoryList repositories = McmRepositoryFactory
						.getRepositories().getAllByType(
								McmRepositoryType.CorporateDocuments);

				for (McmRepository mcmRepo : repositories) {
					files.add(mcmRepo);
				}
			} else {
				logger.info("Refreshing the list view contents inside Repository Type : "
						+ (this.currentObject));
				// Other types, such as MyDocuments or PublicDocuments, recurse with their single
				// repository. That call refills files and resets currentObject back to the type.
				// If there is no repository, the list stays empty and the empty view shows.
				McmRepository repository = McmRepositoryFactory.getRepositories()
						.getByType((McmRepositoryType) this.currentObject);
				if (repository != null) {
					refreshListViewContents(repository);
				}
			}

		}
		// Runs at the end of both the outer and any recursive call, so the list is sorted by
		// McmComparator before each redraw.
		adapter.sort(new McmComparator());
		adapter.notifyDataSetChanged();
	}

	/*
	 * On clicking the Save button, the data is saved inside the current Active
	 * object. Active Object is the current directory associated with the
	 * current listview. For eg if the current directory is "BOB". Then "BOB" is
	 * the currently active Object.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		UIInteractionLogger.INSTANCE.info(logger,
				"User clicked 'Save' button of choose destination dialog");
		// Dismisses before saving. Only a folder, a repository or the MyDocuments type leads to a
		// save; for any other type the click does nothing.
		dialog.dismiss();
		SaveAttachmentHandler saveAttachmentHandler = new SaveAttachmentHandler(
				getActivity(), shareIntent);

		if (currentObject instanceof McmFolder) {
			logger.info("Saving the file inside folder : "
					+ ((McmFolder) currentObject).getName());
			saveAttachmentHandler.saveDocuments((McmFolder) currentObject, null);

		} else if (currentObject instanceof McmRepositoryType) {
			if (((McmRepositoryType) currentObject)
					.equals(McmRepositoryType.MyDocuments)) {
				// MyDocuments saves into the root folder of the repository of that type.
				McmRepository Repo = McmRepositoryFactory.getRepositories()
						.getByType((McmRepositoryType) currentObject);
				McmFolder folder = Repo.getRootFolder();
				logger.info("Saving the file inside folder : " + folder.getName());
				saveAttachmentHandler.saveDocuments(folder, null);
			}
		} else if (currentObject instanceof McmRepository) {
			logger.info("Saving the file inside folder : "
					+ ((McmRepository) currentObject).getRootFolder()
							.getName());
			saveAttachmentHandler.saveDocuments(
					((McmRepository) currentObject).getRootFolder(), null);
		}
	}

	/*
	 * When the user navigates into the sub folder/sub Repository the data gets
	 * saved inside the sub folder
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Connectivity is read before navigating. A server refresh of the new level is requested
		// only when both checks pass; otherwise only cached children are shown.
		boolean isNetworkConnected = ApplicationManager.getInstance()
				.isNetworkConnected();
		boolean isCredentialsValid = ApplicationManager.getInstance()
				.isCredentialsValid();

		UiUtility.INSTANCE.addPopUpInAnimation(filesListView);
		// Positions index straight into files, because the adapter is backed by that list.
		refreshListViewContents(files.get(position));
		if (alertDialog.getButton(Dialog.BUTTON_POSITIVE) != null) {

			disableOrEnableSaveButton();
		}
		// Uses the field, which the refresh just updated, not the clicked item. A MyDocuments
		// repository click is therefore handled as the MyDocuments type.
		setOnwardVisibilityForNewFolderLayout(currentObject);

		if (isNetworkConnected && isCredentialsValid) {
			if (currentObject instanceof McmFolder) {

				McmFolder folder = (McmFolder) currentObject;

				// Refresh results come back as MetadataTaskStatus events, which onEvent matches
				// against the displayed level.
				folder.refreshChildren(false, false);
			} else if (currentObject instanceof McmRepository) {

				((McmRepository) currentObject).getRootFolder().refreshChildren(
						false, false);

			} else if (currentObject instanceof McmRepositoryType) {

				McmRepository repository = McmRepositoryFactory.getRepositories()
						.getByType((McmRepositoryType) currentObject);

				if (repository != null) {
					repository.getRootFolder().refreshChildren(false, false);

				}
			}
		}
	}

	private void setOnwardVisibilityForNewFolderLayout(Serializable currentObject) {

		if (currentObject instanceof McmFolder) {
			McmFolder folder = (McmFolder) currentObject;

			if (folder.isCreateChildFolderAllowed()) {
				createNewFolderActionView.setVisibility(View.VISIBLE);
				newFolderNameView.setVisibility(View.VISIBLE);
				setFolderName(folder.getName());
			}
		} else if (currentObject instanceof McmRepository) {
			McmRepository repo = (McmRepository) currentObject;
			McmFolder folder = repo.getRootFolder();

			if (folder.isCreateChildFolderAllowed()) {
				createNewFolderActionView.setVisibility(View.VISIBLE);

			}
			newFolderNameView.setVisibility(View.VISIBLE);
			setFolderName(repo.getName());
		} else if (currentObject instanceof McmRepositoryType) {
			createNewFolderActionView.setVisibility(View.GONE);
			McmRepositoryType repType = (McmRepositoryType) currentObject;

			if (McmRepositoryType.MyDocuments.toString().equals(
					repType.toString())) {
				McmRepository repository = McmRepositoryFactory.getRepositories()
						.getByType(repType);
				if (repository != null) {
					createNewFolderActionView.setVisibility(View.VISIBLE);
					newFolderNameView.setVisibility(View.VISIBLE);
					setFolderName(repository.getName());
				}
			}
		}
	}

	private void setBackwardVisibilityForNewFolderLayout(
			Serializable currentObject) {

		if (currentObject instanceof McmFolder) {
			McmFolder folder = (McmFolder) currentObject;

			if (folder.isCreateChildFolderAllowed()) {
				createNewFolderActionView.setVisibility(View.VISIBLE);
				newFolderNameView.setVisibility(View.VISIBLE);
				setFolderName(folder.getName());
			}
		} else if (currentObject instanceof McmRepository) {
			McmRepository repo = (McmRepository) currentObject;
			McmRepositoryType repoType = repo.getRepositoryType();

			boolean isAllowed = false;
			McmFolder folder = repo.getRootFolder();
			if (repoType.equals(McmRepositoryType.MyDocuments)
					|| repoType.equals(McmRepositoryType.CorporateDocuments)) {
				isAllowed = true;
			}

			if (folder.isCreateChildFolderAllowed() && isAllowed) {
				createNewFolderActionView.setVisibility(View.VISIBLE);
				newFolderNameView.setVisibility(View.VISIBLE);
				setFolderName(repo.getName());
			} else {
				createNewFolderActionView.setVisibility(View.GONE);
				newFolderNameView.setVisibility(View.GONE);
			}

		} else if (currentObject instanceof McmRepositoryType) {
			createNewFolderActionView.setVisibility(View.GONE);
			newFolderNameView.setVisibility(View.GONE);
		}
	}

	private void setFolderName(String name) {
		newFolderNameTextView.setText(name);
	}

	/**
	 * Title and empty-list text switch together between the loading state and the empty message.
	 */
	private void updateProgress(boolean inProgress, int textId) {
		updateTitle(getString(R.string.save_email_attachments_dialog_title),
				inProgress);

		// Update empty list view
		TextView emptyListView = (TextView) dialogView
				.findViewById(R.id.empty_file_list);

		emptyListView.setText(getString(textId));
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

		// Every key is consumed because the method returns true, so the dialog's own back handling
		// never runs. Back moves up one level and dismisses only from the top level.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			logger.info("Back button pressed for save in dialog");
			switch (keyCode) {

			case KeyEvent.KEYCODE_BACK:
				UiUtility.INSTANCE.addPopUpInAnimation(filesListView);
				updateProgress(false, R.string.document_list_empty);

				// if we are already in a sub directory then we just list the
				// parent of the that sub directory.
				if (currentObject instanceof McmFolder) {

					// The parent is found by parentId in the folder's repository. If the
					// repository or parent is missing, the level stays unchanged.
					McmRepository repository = ((McmFolder) currentObject)
							.getRepository();
					if (repository != null) {

						McmFolder parentFolder = repository
								.getFolder(((McmFolder) currentObject)
										.getParentId());
						if (parentFolder != null) {
							setBackwardVisibilityForNewFolderLayout(parentFolder);

							// When the parent is the root folder, the repository level is shown.
							// For a non-corporate repository, the refresh then records its type
							// instead.
							if (parentFolder
									.getId()
									.equals(repository.getRootFolder()
											.getId())) {

								refreshListViewContents(repository);

								McmRepositoryType repositoryType = repository
										.getRepositoryType();

								boolean isVisible = false;

								// A second visibility pass runs at repository level for
								// PublicDocuments and CorporateDocuments. For PublicDocuments,
								// setBackwardVisibilityForNewFolderLayout hides both views.
								if (repositoryType
										.equals(McmRepositoryType.PublicDocuments)
										|| repositoryType
												.equals(McmRepositoryType.CorporateDocuments)) {
									isVisible = true;
								}

								if (isVisible) {
									setBackwardVisibilityForNewFolderLayout(repository);
								}

							} else {
								refreshListViewContents(parentFolder);

							}
						}
					}
				} else if (currentObject instanceof McmRepositoryType) {
					setBackwardVisibilityForNewFolderLayout(currentObject);
					// If the repository type is Unknown (the top level list),
					// we dismiss the dialog on back press, else we go back to
					// the top level list of repository types.
					if (((McmRepositoryType) currentObject)
							.equals(McmRepositoryType.Unknown)) {
						dialog.dismiss();
					} else {
						refreshListViewContents(McmRepositoryType.Unknown);
					}

				} else if (currentObject instanceof McmRepository) {
					// Only corporate repositories remain recorded as McmRepository, so back from
					// one returns to the CorporateDocuments list. Passing the type hides the
					// new-folder views.
					setBackwardVisibilityForNewFolderLayout(((McmRepository) currentObject)
							.getRepositoryType());
					refreshListViewContents(McmRepositoryType.CorporateDocuments);

				}

				// Recomputed after any level change made above.
				if (alertDialog.getButton(Dialog.BUTTON_POSITIVE) != null) {

					disableOrEnableSaveButton();
				}

			}
		}

		return true;
	}

	@Override
	public void onEvent(Event event) {

		if (event.getEventType() == EventType.MetadataTaskStatus) {
			MetadataTaskStatusEvent refreshEvent = (MetadataTaskStatusEvent) event;

			String objectId = null;

			// The id to match is the one a refresh of the displayed level would carry: the folder
			// id, a repository's root folder id, or the root folder id of the type's repository.
			// With no such repository it stays null, and no event matches.
			if (currentObject instanceof McmFolder) {
				objectId = ((McmFolder) currentObject).getId();
			} else if (currentObject instanceof McmRepository) {
				objectId = ((McmRepository) currentObject).getRootFolderId();
			} else if (currentObject instanceof McmRepositoryType) {
				McmRepository repository = McmRepositoryFactory.getRepositories()
						.getByType((McmRepositoryType) currentObject);
				if (repository != null) {
					objectId = repository.getRootFolderId();
				}
			}

			if (refreshEvent.getTaskType() == MetadataTaskType.ObjectRefresh
					&& refreshEvent.getObjectId().equals(objectId)) {
				// While the matching refresh runs, the list shows a loading message. Completed and
				// Failed both reload from cached children and restore the empty text.
				if (refreshEvent.getTaskStatus() == MetadataTaskStatus.InProgress) {

					logger.info("Refresh in progress inside save in dialog");
					updateProgress(true, R.string.document_list_loading);

				} else if (refreshEvent.getTaskStatus() == MetadataTaskStatus.Completed
						|| refreshEvent.getTaskStatus() == MetadataTaskStatus.Failed) {

					logger.info("Refresh completed inside save in dialog");
					refreshListViewContents(currentObject);
					updateProgress(false, R.string.document_list_empty);
				}
			}
		} else if (event.getEventType() == EventType.CreateFolderItem) {

			CreateFolderItemEvent createFolderItemEvent = (CreateFolderItemEvent) event;

			// Moves the display into the newly created folder and labels the name field with it.
			// The cast requires getFolder to return an McmFolder.
			currentObject = createFolderItemEvent.getFolder();

			McmFolder folder = (McmFolder) currentObject;

			setFolderName(folder.getName());

			refreshListViewContents(currentObject);

		}

	}

	@Override
	public void onClick(View v) {

		// Finds the parent folder the same way onEvent finds its id. If none is found, for example
		// at the top level, the click does nothing.
		McmFolder currentFolder = null;
		if (currentObject instanceof McmFolder) {
			currentFolder = (McmFolder) currentObject;

		} else if (currentObject instanceof McmRepository) {
			currentFolder = ((McmRepository) currentObject).getRootFolder();

		} else if (currentObject instanceof McmRepositoryType) {
			McmRepository repository = McmRepositoryFactory.getRepositories()
					.getByType((McmRepositoryType) currentObject);

			if (repository != null) {
				currentFolder = repository.getRootFolder();
			}
		}

		if (currentFolder != null) {
			UIInteractionLogger.INSTANCE.info(logger,
					"User clicked 'Create Folder'");
			CreateFolderDialog.show(getActivity(), R.string.title_create_folder,
					true, currentFolder);
		}
	}

}
