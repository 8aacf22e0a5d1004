package com.sap.mcm.android.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.BrandingManager;
import com.sap.mcm.android.app.settings.DocumentPolicy;
import com.sap.mcm.android.app.settings.DocumentPolicyManager;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmObjectType;
import com.sap.mcm.android.model.McmRepositoryType;
import com.sap.mcm.android.ui.activity.MainActivity;
import com.sap.mcm.android.ui.activity.RepositoryFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Custom dialog for the Action Panel
 */
public class ActionPanelDialog extends BaseDialog {

	private static final Logger logger = LogManager.getLogger(ActionPanelDialog.class);

    /* Constants */
    private static final String ARGUMENT_SELECTED_OBJECTS = "selectedObjects";
    private static final String ARGUMENT_ISINSEARCH_MODE = "isInsearchMode";
    private static final String ARGUMENT_REPOSITORY_TYPE = "repositoryType";

    /* Instance variables */
    private ArrayList<McmObject> selectedObjects;
    private ActionPanelDialogListener listener;
    private DocumentPolicy policy;
    private Boolean isSearchResults;

    /**
     * Listener for Action Panel actions.
     */
    public static interface ActionPanelDialogListener {
        public void onActionClicked(ActionType actionType, ArrayList<McmObject> selectedObjects, boolean isDocumentsContentsRequired);
    }


    /**
     * Static function to instantiate and show the Action Panel Dialog.
     * @param parentActivity The parent activity.
     * @param selectedObjects List of the selected objects.
     * @param listener Listener for the actions click events.
     */
    public static void show(Activity parentActivity, List<McmObject> selectedObjects, ActionPanelDialogListener listener) {
        show (parentActivity, selectedObjects, listener, null);
    }

    /**
     * @param parentActivity The parent activity.
     * @param selectedObjects List of the selected objects.
     * @param listener Listener for the actions click events.
     * @param rType RepositoryType to use for calculating the allowed actions.
     */
    public static void show(Activity parentActivity, List<McmObject> selectedObjects, ActionPanelDialogListener listener, McmRepositoryType rType) {
    	// Callers must pass a MainActivity, because the cast fails for any other activity.
    	MainActivity act = (MainActivity)parentActivity;
    	Fragment fragment = act.getCurrentFragment();
    	
        // This list only decides between the alert and the dialog. onCreateDialog builds its own
        // list, and without a repository type it also adds Navigate for search results, which this
        // check counts the same way.
        List<ActionPanelItem> actions;
        if (rType == null) {
            actions = ActionPanelItem.getAllowedActions(selectedObjects,
                    fragment instanceof RepositoryFragment && ((RepositoryFragment)fragment).isSearchResult());
        } else {
            actions = ActionPanelItem.getAllowedActions(selectedObjects, rType);
        }
        
        if(actions.size() == 0) {
            Alert.show(parentActivity, R.string.error_no_actions_available);
        } else {
            Bundle args = new Bundle();
            // The list must be Serializable, and onCreateDialog reads it back as an ArrayList, so
            // an ArrayList is what fits both.
            args.putSerializable(ARGUMENT_SELECTED_OBJECTS, (Serializable)selectedObjects);
            // Only a RepositoryFragment can report search mode, and any other current fragment
            // counts as not searching.
            if (fragment instanceof RepositoryFragment) {
            	args.putBoolean(ARGUMENT_ISINSEARCH_MODE, ((RepositoryFragment)fragment).isSearchResult());            
            }
            else {
            	args.putBoolean(ARGUMENT_ISINSEARCH_MODE, false);
            }
            // The key is left out when there is no type, so onCreateDialog reads null and picks
            // the search-mode overload.
            if (rType != null) {
                args.putSerializable(ARGUMENT_REPOSITORY_TYPE, rType);
            }
            
            ActionPanelDialog dialog = new ActionPanelDialog();
            dialog.setArguments(args);
            // The listener lives only in this field, not in the arguments, so only this instance
            // has it.
            dialog.listener = listener;
            dialog.show(parentActivity.getFragmentManager(), "tag");
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.DialogFragment#onCreateDialog (Bundle savedInstanceState)
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Retrieve the arguments
        Bundle args = getArguments();
        // These reads mirror the keys written in show(). A missing search flag reads as false.
        this.selectedObjects = (ArrayList<McmObject>)args.getSerializable(ARGUMENT_SELECTED_OBJECTS);
        Boolean isInSearchMode = args.getBoolean(ARGUMENT_ISINSEARCH_MODE);
        McmRepositoryType repositoryType = (McmRepositoryType)args.getSerializable(ARGUMENT_REPOSITORY_TYPE);

        // Get the document policy
        this.policy = DocumentPolicyManager.getInstance().getPolicy(this.selectedObjects, null);

        // We have to uniform the action that we want to display.
        List<ActionPanelItem> actions;
        if ( repositoryType == null) {
            actions = ActionPanelItem.getAllowedActions(this.selectedObjects, isInSearchMode);
        } else {
            actions = ActionPanelItem.getAllowedActions(this.selectedObjects, repositoryType)	;
        }

        // The buttons are laid out manually using a custom adapter.
        Context context = this.getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        ActionPanelAdapter adapter = new ActionPanelAdapter(context, actions);
        // No item click listener is set, because each row's button handles its own click in
        // ActionPanelAdapter.onClick.
        builder.setAdapter(adapter, null);
        AlertDialog dialog = builder.create();

        // Do the standart initialization.
        this.initializeDialog(dialog, this.getTitleText());

        return dialog;
    }

    /*
     * Invoked when the dialog is canceled by the Back button.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // Calls the base class first, then logs the cancel.
        super.onCancel(dialog);

        logger.info("[USER INTERACTION] Dialog cancelled (Action Panel)");
    }

    /**
     * Returns the title of the dialog depending on the number and type of selected objects.
     * @return The title for the dialog.
     */
    private String getTitleText() {
        // Count documents and folders
        int documentsCount = 0;
        int foldersCount = 0;
        // Objects that are neither Document nor Folder are counted in neither total.
        for(McmObject mcmType: this.selectedObjects) {
            if(mcmType.getObjectType() == McmObjectType.Document) {
                documentsCount++;
            } else if(mcmType.getObjectType() == McmObjectType.Folder) {
                foldersCount++;
            }
        }

        // Prepare display string based on the number of folders and documents.
        String documentsTitle = "";
        // Example: 3 folders and 1 document use the many-folders-1-document string with 3. An
        // empty selection lands in the folders branch with a count of 0.
        if(documentsCount + foldersCount == 1) {
            // Show only name for a single item
            documentsTitle = this.selectedObjects.get(0).getName();
        } else if(documentsCount == 0) {
            // Single or plural based on the number of subfolders
            documentsTitle = String.format(getString(R.string.properties_panel_folders), foldersCount);
        } else if(foldersCount == 0) {
            // Single or plural based on the number of subdocuments.
            documentsTitle = String.format(getString(R.string.properties_panel_documents), documentsCount);
        } else if(foldersCount == 1 && documentsCount == 1) {
            // Singular for the 1 folder & 1 document
            documentsTitle = getString(R.string.properties_panel_1_folder_1_document);
        } else if(foldersCount > 1 && documentsCount == 1) {
            // Plural for X folders & single document
            documentsTitle = String.format(getString(R.string.properties_panel_many_folders_1_document), foldersCount);
        } else if(foldersCount == 1 && documentsCount > 1) {
            // Plural for document & Y items
            documentsTitle = String.format(getString(R.string.properties_panel_1_folder_many_documents), documentsCount);
        } else {
            // Plurals for documents & folders
            documentsTitle = String.format(getString(R.string.properties_panel_many_folders_many_documents), foldersCount, documentsCount);
        }
        return documentsTitle;
    }

    /**
     * Adapter for displaying the actions in the ActionPanel Dialog.
     */
    private class ActionPanelAdapter extends ArrayAdapter<ActionPanelItem> implements android.view.View.OnClickListener  {

        /**
         *  Default constructor
         * @param context The current context for the adapter(activity/dialog)
         * @param objects The objects (ActionPanelItems) to display in the UI.
         */
        public ActionPanelAdapter(final Context context, final List<ActionPanelItem> objects) {
            // Resource id 0 is passed because getView inflates item_action_panel itself.
            super(context, 0, objects);
        }

        /*
         * (non-Javadoc)
         * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {

            // Enforce no dividers
            if (parent instanceof ListView) {
                ((ListView)parent).setDividerHeight(0);
            }

            // Figure out the action item
            ActionPanelItem action = this.getItem(position);

            // Construct view
            View actionItemView = convertView;
            // A recycled row is reused as is, so every property set below must be set on every
            // call or the row keeps its old action.
            if (actionItemView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                actionItemView = inflater.inflate(R.layout.item_action_panel, parent, false);
            }

            // Associate the ActionPanelItem with the button.
            final Button actionButton = (Button) actionItemView.findViewById(R.id.button_action);
            actionButton.setText(action.getTitleResourceId());
            actionButton.setOnClickListener(this);
            // The tag carries the item, so the single shared OnClickListener can tell which action
            // was pressed.
            actionButton.setTag(R.id.TAG_ACTION_PANEL_ITEM, action);

            // Check if the button should be enabled or disabled.
            this.handleDocumentClassification(actionButton, action);

            // Brand the ActionPanelItem button
            BrandingManager.getInstance().brandView(actionItemView);

            return actionItemView;
        }

        /**
         * Determines if a certain button should be enabled depending on the allowed actions on the document.
         * @param actionButton The button that represents the action to perform on the document.
         * @param action The action that the button represents.
         */
        private void handleDocumentClassification(Button actionButton, ActionPanelItem action) {

            // By default enable all
            actionButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            actionButton.setEnabled(true);

            // If there is no policy in place then everything is allowed, nothing to do here.
            if(null == ActionPanelDialog.this.policy) {
                return ;
            }

            // Enable/disable according to the policy.
            switch(action.getAction()) {
                case ACTION_EMAIL:
                    if(ActionPanelDialog.this.policy.isSendDisabled()) {
                        this.lockButton(actionButton);
                    }
                    break;
                case ACTION_MAKE_PUBLIC:
                    if(ActionPanelDialog.this.policy.isPublishDisabled()) {
                        this.lockButton(actionButton);
                    }
                    break;
                case ACTION_SHARE:
                    if(ActionPanelDialog.this.policy.isShareDisabled()) {
                        this.lockButton(actionButton);
                    }
                    break;
                case ACTION_OPEN_IN:
                    if(ActionPanelDialog.this.policy.isOpenInDisabled()) {
                        this.lockButton(actionButton);
                    }
                    break;
                case ACTION_OPEN:
                    if(ActionPanelDialog.this.policy.isOpenDisabled()) {
                        this.lockButton(actionButton);
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Displays the lock icon on a disabled button.
         * @param actionButton The button to disable and lock.
         */
        private void lockButton(Button actionButton) {
            // The left gets a transparent drawable and the right gets the lock icon, and the
            // button stops taking clicks.
            actionButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.transparent, 0, R.drawable.ic_menu_lock, 0);
            actionButton.setEnabled(false);
        }

        /* (non-Javadoc)
         * @see android.view.View.OnClickListener#onClick(android.view.View)
         */
        @Override
        public void onClick(View v) {
            // The listener is missing when the system recreated the dialog, and then the click only dismisses it.
            ActionPanelItem item = (ActionPanelItem)v.getTag(R.id.TAG_ACTION_PANEL_ITEM);

            if (ActionPanelDialog.this.listener != null) {
                ActionPanelDialog.this.listener.onActionClicked(
                        item.getAction(),
                        ActionPanelDialog.this.selectedObjects,
                        item.requiresDocumentContents());
            }

            // Dismisses only after the listener has run, so a single click performs exactly one
            // action.
            ActionPanelDialog.this.dismiss();
        }
    }
}
