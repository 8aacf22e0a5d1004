/*
 * Builds a dialog that lists a folder's members, with one expandable group per role header. show()
 * packs the title resource id and the folder into the fragment arguments. onCreateDialog reads
 * them back, asks MembersPropertiesPanelDialogHandler for the members keyed by role and for the
 * headers, and flattens the keyed members into a list in the same order as the headers. It hands
 * both lists to MembersAdapter inside an ExpandableListView with every group expanded. The adapter
 * reads both lists by group position, so their shared order is the only link between a header and
 * its members.
 */
package com.sap.mcm.android.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.BrandingManager;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmFolder;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Shows the members of a shared folder, grouped by role (administrators, contributors, readers),
 * each member with display name and e-mail address.
 */
public class MembersPropertiesPanelDialog extends BaseDialog {

	private static final Logger logger = LogManager.getLogger(MembersPropertiesPanelDialog.class);

	/**
	 * Both keys are written by show() and read by onCreateDialog, so a change must be made on both
	 * sides of the bundle.
	 */
	private static final String ARGUMENT_TITLE_ID = "titleId";
	private static final String ARGUMENT_FOLDER = "folder";

	/**
	 * Shows the members of a shared folder.
	 *
	 * @param activity the activity that shows the dialog
	 * @param titleResourceId the dialog title
	 * @param folder the shared folder
	 */
	public static void show(Activity activity, int titleResourceId, McmFolder folder) {
		Bundle args = new Bundle();
		args.putInt(ARGUMENT_TITLE_ID, titleResourceId);
		// The folder travels as a Serializable in the fragment arguments, which the fragment keeps
		// when it is recreated, so onCreateDialog can rebuild the list without a reference to the
		// caller.
		args.putSerializable(ARGUMENT_FOLDER, folder);

		MembersPropertiesPanelDialog dialog = new MembersPropertiesPanelDialog();
		dialog.setArguments(args);
		dialog.show(activity.getFragmentManager(), MembersPropertiesPanelDialog.class.getName());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		// Precondition: the dialog was created through show(), which puts the folder under this
		// key.
		McmFolder folder = (McmFolder) args.getSerializable(ARGUMENT_FOLDER);

		MembersPropertiesPanelDialogHandler handler = new MembersPropertiesPanelDialogHandler();
		SparseArray<List<MembersData>> membersByRole = handler.getMembersList(folder);
		// The handler adds the headers in the ascending order of the role keys it fills, so the
		// n-th header belongs to the n-th key.
		List<String> headers = handler.getListDataHeader();
		List<List<MembersData>> members = new ArrayList<List<MembersData>>();
		// SparseArray's valueAt walks its keys in ascending order, the order in which the headers
		// were added; for keys 0 and 2, members gets the key-0 list first and the key-2 list
		// second.
		for (int i = 0; i < membersByRole.size(); i++) {
			members.add(membersByRole.valueAt(i));
		}
		logger.debug("Showing {} member groups of folder {}", headers.size(), folder.getName());

		Context context = getActivity();
		ExpandableListView listView = new ExpandableListView(context);
		listView.setAdapter(new MembersAdapter(context, headers, members));
		// Expanding every group shows all members at once, so the user never has to open a role.
		for (int i = 0; i < headers.size(); i++) {
			listView.expandGroup(i);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(listView);
		AlertDialog dialog = builder.create();
		initializeDialog(dialog, args.getInt(ARGUMENT_TITLE_ID));
		return dialog;
	}

	/**
	 * One group per role header, one child per member.
	 */
	private static class MembersAdapter extends BaseExpandableListAdapter {

		private final LayoutInflater inflater;
		private final List<String> headers;
		private final List<List<MembersData>> members;

		MembersAdapter(Context context, List<String> headers, List<List<MembersData>> members) {
			this.inflater = LayoutInflater.from(context);
			this.headers = headers;
			this.members = members;
		}

		@Override
		public int getGroupCount() {
			// Taking the smaller size keeps every group position valid for both lists; with three
			// headers and two member lists, only two groups show.
			return Math.min(headers.size(), members.size());
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return members.get(groupPosition).size();
		}

		@Override
		public String getGroup(int groupPosition) {
			return headers.get(groupPosition);
		}

		@Override
		public MembersData getChild(int groupPosition, int childPosition) {
			return members.get(groupPosition).get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Ids are plain positions, which is why hasStableIds reports false.
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				// Only freshly inflated headers are branded here; a recycled convertView already
				// carries the branding from when it was first inflated.
				view = inflater.inflate(R.layout.item_search_section_header, parent, false);
				BrandingManager.getInstance().brandView(view);
			}
			((TextView) view.findViewById(R.id.text_header)).setText(getGroup(groupPosition));
			return view;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				// The platform's two-line row: text1 gets the display name and text2 the e-mail
				// address.
				view = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
			}
			MembersData member = getChild(groupPosition, childPosition);
			((TextView) view.findViewById(android.R.id.text1)).setText(member.getDisplayName());
			((TextView) view.findViewById(android.R.id.text2)).setText(member.getEmailId());
			return view;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Rows only display members, so tapping one does nothing.
			return false;
		}
	}
}
