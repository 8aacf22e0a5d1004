package com.sap.mcm.android.ui.dialog;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmObjectType;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.model.McmRepositoryFactory;
import com.sap.mcm.android.model.McmRepositoryList;
import com.sap.mcm.android.model.McmRepositoryType;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for displaying action items in the Action Panel Dialog.
 */
public class ActionPanelItem {

	/**
	 * Instances are shared through the static cache, so these fields should not change after
	 * construction.
	 */
	private ActionType actionType;
    private int titleResourceId;
    private boolean canHandleMultiple;
    private boolean canHandleDocuments;
    private boolean canHandleFolders;
    private boolean isRequiresDocumentContents;
    private boolean isRequiresPublicFolders;
    /**
     * Built on the first call to getAllActions and returned unchanged afterwards. Its order is the
     * display order of the actions.
     */
    private static ArrayList<ActionPanelItem> allActionPanelItems = null;

    /**
     * Gets the action type
     * @return The action type
     */
    public ActionType getAction() {
        return this.actionType;
    }

    /**
     * Gets the resource id for the item title
     * @return Resource id for the item title
     */
    public int getTitleResourceId() {
        return this.titleResourceId;
    }

    /**
     * Checks if action can be performed on multiple objects at the time
     */
    public boolean canHandleMultiple() {
        return this.canHandleMultiple;
    }

    /**
     * Checks if the action can handle documents
     */
    public boolean canHandleDocuments() {
        return this.canHandleDocuments;
    }

    /**
     * Checks if the action can handle folders
     */
    public boolean canHandleFolders() {
        return this.canHandleFolders;
    }

    /**
     * Checks if this action requires document contents.
     */
    public boolean requiresDocumentContents() {
        return this.isRequiresDocumentContents;
    }

    /**
     * Checks if this action is applicable only to public folders, and not available for corporate or personal
     */
    public boolean requiresPublicFolders() {
        return this.isRequiresPublicFolders;
    }

    /**
     * Constructs an action panel item
     * @param type Action type
     * @param titleResourceId Title
     * @param canHandleMultiple True if action can be applied to multiple objects
     * @param canHandleDocuments True if action can be applied to documents
     * @param canHandleFolders True if action can be applied to folders
     * @param isRequiresDocumentContents True if action is with the document contents, else false.
     * @param isRequiresPublicFolders True if action is valid for PublicDocuments parent only.
     */
    public ActionPanelItem(ActionType type, int titleResourceId, boolean canHandleMultiple,
            boolean canHandleDocuments, boolean canHandleFolders, boolean isRequiresDocumentContents, boolean isRequiresPublicFolders) {
        this.actionType = type;
        this.titleResourceId = titleResourceId;
        this.canHandleMultiple = canHandleMultiple;
        this.canHandleDocuments = canHandleDocuments;
        this.canHandleFolders = canHandleFolders;
        this.isRequiresDocumentContents = isRequiresDocumentContents;
        this.isRequiresPublicFolders = isRequiresPublicFolders;
    }

    /**
     * Returns the list of all available actions.
     * Note: Every item should be checked against the server version
     * @return Array of all action panel items
     */
    private static List<ActionPanelItem> getAllActions() {

        // After the first call, the same list and the same item instances are always returned.
        if (allActionPanelItems != null) {
            return allActionPanelItems;
        } else {
            allActionPanelItems = new ArrayList<ActionPanelItem>();
            // The flags are: multiple, documents, folders, needs contents, public folders only.
            // Example: Email is true, true, false, true, false, so it allows many documents but no
            // folders.
            allActionPanelItems.add(new ActionPanelItem(ActionType.ACTION_OPEN_IN, R.string.action_item_open_in, false, true, false, false, false));
            allActionPanelItems.add(new ActionPanelItem(ActionType.ACTION_EMAIL, R.string.action_item_email, true, true, false, true, false));
            allActionPanelItems.add(new ActionPanelItem(ActionType.ACTION_MAKE_PUBLIC, R.string.action_item_make_public, true, true, false, false, false));
            allActionPanelItems.add(new ActionPanelItem(ActionType.ACTION_SHARE, R.string.action_item_make_public_new, true, true, false, false, false));
            allActionPanelItems.add(new ActionPanelItem(ActionType.ACTION_PUBLIC_FOLDER_COPY_LINK, R.string.button_copy_link, false, false, true, false, true));
            allActionPanelItems.add(new ActionPanelItem(ActionType.ACTION_PUBLIC_FOLDER_SHARE_LINK, R.string.button_share_link, false, false, true, false, true));
            
            // Delete, Rename, Navigate and the mark entries get extra filtering in
            // getAllowedActions and its overloads.
            allActionPanelItems.add(new ActionPanelItem(ActionType.ACTION_DELETE, R.string.delete_menu, true, true, true, false, false));
            allActionPanelItems.add(new ActionPanelItem(ActionType.ACTION_RENAME, R.string.rename_menu, false, true, true, false, false));
            allActionPanelItems.add(new ActionPanelItem(ActionType.ACTION_NAVIGATE, R.string.navigate_menu, false, true, true, false, false));
            allActionPanelItems.add(new ActionPanelItem(ActionType.ACTION_MARK_READ, R.string.menu_mark_as_read, true, true, false, false, false));
            allActionPanelItems.add(new ActionPanelItem(ActionType.ACTION_MARK_UNREAD, R.string.menu_mark_as_unread, true, true, false, false, false));

            // Size down the list and return it
            allActionPanelItems.trimToSize();
            return allActionPanelItems;
        }
    }

    /**
     * Gets the allowed actions based on the selected objects
     * @param selectedObjects a collection of selected documents.
     * @return An list of allowed for the action items
     */
    public static List<ActionPanelItem> getAllowedActions(List<McmObject> selectedObjects) {

        // Count documents and folders selected.
        boolean hasMultipleObjects = selectedObjects.size() > 1;
        boolean hasDocuments = false;
        boolean hasFolders = false;
        boolean hasPublicFolder = false;
        boolean hasUploadPending = false;
        boolean hasCorporateDocuments = false;
        boolean hasPublicDocuments = false;
        

        for(McmObject mcmType: selectedObjects) {
            if(mcmType.isUploadPending()) {
                hasUploadPending = true;
            }
         
            // Every selected object must return a repository here.
            if (!hasCorporateDocuments && mcmType.getRepository().getRepositoryType() == McmRepositoryType.CorporateDocuments) {
                hasCorporateDocuments = true;
            }

            if (!hasPublicDocuments && mcmType.getRepository().getRepositoryType() == McmRepositoryType.PublicDocuments) {
                hasPublicDocuments = true;
            }
            
            if(mcmType.getObjectType() == McmObjectType.Document) {
                hasDocuments = true;
            } else if(mcmType.getObjectType() == McmObjectType.Folder) {
                hasFolders = true;
                if (!hasPublicFolder && mcmType.getRepository().getRepositoryType() == McmRepositoryType.PublicDocuments){
                	hasPublicFolder = true;
                }
            }
        }

        // On pending objects allow to delete and rename only
        List<ActionPanelItem> allowedActions = new ArrayList<ActionPanelItem>();
        // With a pending upload, new Delete and Rename items are created, and none of the
        // permission or server-version checks below apply. The size check always passes here,
        // because at least one object set the flag.
        if(hasUploadPending) {
            // Delete for one or more objects, rename for a single object only
            if(selectedObjects.size() > 0) {
                allowedActions.add(new ActionPanelItem(ActionType.ACTION_DELETE, R.string.delete_menu, true, true, true, false, false));
                if(selectedObjects.size() == 1) {
                    allowedActions.add(new ActionPanelItem(ActionType.ACTION_RENAME, R.string.rename_menu, false, true, true, false, false));
                }
            }
            // All other actions are forbidden
        } else {
            // Add only allowed actions, based on the parameters of the selected objects (multiple, documents, folders).
            // Mark as read/unread is never offered here.
            for(ActionPanelItem action: getAllActions()) {
                // Mixed selections need both handle flags. Example: one document plus one folder
                // leaves only Delete after this filter.
                if( (hasMultipleObjects && !action.canHandleMultiple())
                    || (hasDocuments   && !action.canHandleDocuments())
                    || (hasFolders     && !action.canHandleFolders())
                    || (action.isRequiresPublicFolders && !hasPublicFolder)
                    || action.actionType == ActionType.ACTION_MARK_READ
                    || action.actionType == ActionType.ACTION_MARK_UNREAD) {
                    continue;
                }
                // Queried for each action that passes the type filter.
                boolean isServerVersionOlder = ApplicationManager.getInstance().isConnectedToServerOlderThan1_2();

                /* Delete requires every selected object to allow deletion, and is not available
                 * for public objects on servers older than 1.2
                 */
                if(action.actionType == ActionType.ACTION_DELETE) {
                    // Delete is never offered for an empty selection.
                    if (selectedObjects.isEmpty()) {
                        continue;
                    } 
                    else if (hasPublicDocuments && isServerVersionOlder) {
                        continue;
                    }
                    else {
                        boolean isDeleteAllowed = true;
                        // A single object that forbids deletion removes Delete for the whole
                        // selection.
                        for (McmObject object : selectedObjects) {
                            if (!object.isDeleteObjectAllowed()) {
                                isDeleteAllowed = false;
                                break;
                            }
                        }
                        if (!isDeleteAllowed) {
                            continue;
                        }
                    }
                }
                /* Rename requires a single object that allows updating its properties, and is not available
                 * for public objects on servers older than 1.2
                 */
                if (action.actionType == ActionType.ACTION_RENAME) {
                    if (selectedObjects.size() != 1) {
                        continue;
                    } else {
                        McmObject object = selectedObjects.get(0);
                        // Rename needs the one object to allow property updates. On an older
                        // server it is also blocked when the selection holds public documents.
                        if (!object.isUpdatePropertiesAllowed() || (hasPublicDocuments && isServerVersionOlder)) {
                            continue;
                        }
                    }
                }
                // Publish As Public Link action will be shown only on servers older than 1.2.
                if(action.actionType == ActionType.ACTION_MAKE_PUBLIC && (selectedObjects.isEmpty() || !isServerVersionOlder)) {
                    continue;
                }
                // Publish As Shared Link action will be available only to 1.2 server versions.
                if(action.actionType == ActionType.ACTION_SHARE &&
                		(isServerVersionOlder || !checkIfSharedRepositoryIsEnabledInAdmin())) {
                    continue;
                }
                // Navigate is always dropped here. The two overloads append it when their
                // conditions hold.
                if(action.actionType == ActionType.ACTION_NAVIGATE) {
                    continue;
                }

                // Make sure the public folder has the copy and share link options available when the Public
                // Link / Expiration Date is not null
                if(action.actionType == ActionType.ACTION_PUBLIC_FOLDER_COPY_LINK
                        || action.actionType == ActionType.ACTION_PUBLIC_FOLDER_SHARE_LINK) {
                    // The selection must be exactly one folder in PublicDocuments. A newer server
                    // also needs a public link, and an older server needs the sharing date not to
                    // be expired.
                    if (selectedObjects.size() != 1 || !(selectedObjects.get(0) instanceof McmFolder) || !((McmFolder) selectedObjects.get(0)).getRepository().getRepositoryType().equals(McmRepositoryType.PublicDocuments)
                            || (!((McmFolder) selectedObjects.get(0)).isPublicLinkAvailable() && !isServerVersionOlder)
                            || (isServerVersionOlder && ((McmFolder) selectedObjects.get(0)).isSharingDateExpired()))
                    {
                        continue;
                    }

                }

                allowedActions.add(action);
            }
        }
        return allowedActions;
    }
    
    /**
     * Checks in the repoList if Shared repository is enabled in admin.
     * @return True if Shared repository is enabled in admin.
     */
    static boolean checkIfSharedRepositoryIsEnabledInAdmin() {
        // True when any repository in the list has type PublicDocuments.
        McmRepositoryList repolist = McmRepositoryFactory.getRepositories();
        for(McmRepository repository : repolist) {
            if(repository.getRepositoryType()==(McmRepositoryType.PublicDocuments)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the allowed actions based on the selected objects
     * @param selectedObjects a collection of selected documents.
     * @param isSearchResult Navigate will be an allowed action if and only if search results are on display and only one object is selected.
     * @return An list of allowed for the action items
     */
    public static List<ActionPanelItem> getAllowedActions(List<McmObject> selectedObjects, Boolean isSearchResult) {

        // We have to uniform the action that we want to display.
        List<ActionPanelItem> allowedActions = getAllowedActions(selectedObjects);
        // The value must not be null, because it is unboxed. Navigate is appended after the base
        // actions, at most once, and only for exactly one selected object.
        for(ActionPanelItem action: getAllActions()) {

            // Issue navigate if and only if search results are on display and only one object is selected.
            if(isSearchResult && action.actionType == ActionType.ACTION_NAVIGATE) {
                if(selectedObjects.size() == 1) {
                    allowedActions.add(action);
                }
            }

        }

        return allowedActions;
    }


    /**
     * Gets the allowed actions based on the selected objects
     * @param selectedObjects a collection of selected documents.
     * @param repositoryType Repository type.  Some actions depend on the repository type.
     * @return A List of allowed action items
     */
    public static List<ActionPanelItem> getAllowedActions(List<McmObject> selectedObjects, McmRepositoryType repositoryType) {

        // We have to uniform the action that we want to display.
        List<ActionPanelItem> allowedActions = getAllowedActions(selectedObjects);
        boolean hasReadDocument = false;
        boolean hasUnreadDocument = false;

        // Only McmDocument instances count, so folders never affect the read or unread flags.
        if (selectedObjects.size() > 0){
            for (McmObject mcmType : selectedObjects) {
                if (mcmType instanceof McmDocument) {
                    boolean isDocumentRead = ((McmDocument) mcmType).isRead();
                    if (isDocumentRead) {
                        hasReadDocument = true;
                    } else {
                        hasUnreadDocument = true;
                    }
                    // Once both flags are true, more objects cannot change either result.
                    if (hasReadDocument && hasUnreadDocument) {
                        break;// Stop iterating further when both Read and Unread documents found.
                    }
                }
            }
        }

        // Push docs can be marked as read/unread and navigatable.
        for(ActionPanelItem action: getAllActions()) {
            // Mark Unread needs every document to be read, and Mark Read needs any unread one.
            // Example: 2 read and 1 unread offers Mark Read only.
            if(repositoryType == McmRepositoryType.PushedDocuments) {
                if((action.actionType == ActionType.ACTION_MARK_UNREAD) && !hasUnreadDocument && hasReadDocument) {
                    allowedActions.add(action);
                }
                if((action.actionType == ActionType.ACTION_MARK_READ) && hasUnreadDocument) {
                    allowedActions.add(action);
                }
                if(action.actionType == ActionType.ACTION_NAVIGATE) {
                    if(selectedObjects.size() == 1) {
                        allowedActions.add(action);
                    }
                }
            }
            // Synced documents, like pushed documents and MySurroundings, get Navigate only for a
            // single object. Other repository types get none of these extras.
            if(repositoryType == McmRepositoryType.SyncedDocuments) {
                if(action.actionType == ActionType.ACTION_NAVIGATE) {
                    if(selectedObjects.size() == 1) {
                        allowedActions.add(action);
                    }
                }
            }
            if ( repositoryType == McmRepositoryType.MySurroundings ) {
                if(action.actionType == ActionType.ACTION_NAVIGATE) {
                    if(selectedObjects.size() == 1) {
                        allowedActions.add(action);
                    }
                }
            }
        }

        return allowedActions;
    }
}
