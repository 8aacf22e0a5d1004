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
import android.widget.Button;
import android.widget.ListView;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.BrandingManager;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmObject;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * The panel of the public link actions of a shared folder: copy the link, share the link. Like
 * the action panel, it offers only the actions allowed for the selection.
 */
public class LinkActionPanelDialog extends BaseDialog {

	private static final Logger logger = LogManager.getLogger(LinkActionPanelDialog.class);

	private static final String ARGUMENT_SELECTED_OBJECTS = "selectedObjects";

	private ArrayList<McmObject> selectedObjects;

	private LinkActionPanelDialogListener listener;

	/**
	 * Listener for the link actions.
	 */
	public static interface LinkActionPanelDialogListener {
		public void onActionClicked(ActionType actionType, ArrayList<McmObject> selectedObjects,
				boolean isDocumentsContentsRequired);
	}

	/**
	 * Shows the link actions allowed for the selection, or an alert when there are none.
	 *
	 * @param parentActivity the parent activity
	 * @param selectedObjects the selected objects
	 * @param listener told which action was clicked
	 */
	public static void show(Activity parentActivity, List<McmObject> selectedObjects,
			LinkActionPanelDialogListener listener) {
		if (getLinkActions(selectedObjects).isEmpty()) {
			Alert.show(parentActivity, R.string.error_no_actions_available);
		} else {
			Bundle args = new Bundle();
			args.putSerializable(ARGUMENT_SELECTED_OBJECTS, new ArrayList<McmObject>(selectedObjects));

			LinkActionPanelDialog dialog = new LinkActionPanelDialog();
			dialog.setArguments(args);
			// Kept only in the field, as the action panel does.
			dialog.listener = listener;
			dialog.show(parentActivity.getFragmentManager(), LinkActionPanelDialog.class.getName());
		}
	}

	/**
	 * The allowed actions that work on a public link.
	 */
	private static List<ActionPanelItem> getLinkActions(List<McmObject> selectedObjects) {
		List<ActionPanelItem> linkActions = new ArrayList<ActionPanelItem>();
		for (ActionPanelItem action : ActionPanelItem.getAllowedActions(selectedObjects)) {
			if (action.getAction() == ActionType.ACTION_PUBLIC_FOLDER_COPY_LINK
					|| action.getAction() == ActionType.ACTION_PUBLIC_FOLDER_SHARE_LINK) {
				linkActions.add(action);
			}
		}
		return linkActions;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		selectedObjects = (ArrayList<McmObject>) getArguments().getSerializable(ARGUMENT_SELECTED_OBJECTS);

		Context context = getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Each row's button handles its own click.
		builder.setAdapter(new LinkActionAdapter(context, getLinkActions(selectedObjects)), null);
		AlertDialog dialog = builder.create();
		// One shared folder is selected, so its name is the title.
		initializeDialog(dialog, selectedObjects.get(0).getName());
		return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		logger.info("[USER INTERACTION] Dialog cancelled (Link Action Panel)");
	}

	/**
	 * One button per link action.
	 */
	private class LinkActionAdapter extends ArrayAdapter<ActionPanelItem> implements View.OnClickListener {

		LinkActionAdapter(Context context, List<ActionPanelItem> actions) {
			super(context, 0, actions);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (parent instanceof ListView) {
				((ListView) parent).setDividerHeight(0);
			}
			View view = convertView;
			if (view == null) {
				view = LayoutInflater.from(getContext()).inflate(R.layout.item_action_panel, parent, false);
			}
			ActionPanelItem action = getItem(position);
			Button button = (Button) view.findViewById(R.id.button_action);
			button.setText(action.getTitleResourceId());
			button.setTag(R.id.TAG_ACTION_PANEL_ITEM, action);
			button.setOnClickListener(this);
			BrandingManager.getInstance().brandView(view);
			return view;
		}

		@Override
		public void onClick(View v) {
			ActionPanelItem item = (ActionPanelItem) v.getTag(R.id.TAG_ACTION_PANEL_ITEM);
			if (listener != null) {
				listener.onActionClicked(item.getAction(), selectedObjects, item.requiresDocumentContents());
			}
			dismiss();
		}
	}
}
