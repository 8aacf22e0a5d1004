package com.sap.mcm.android.ui.activity.metadata;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.BrandingManager;
import com.sap.mcm.android.model.McmObjectProperty;

import java.util.List;
import java.util.Map;

/**
 * Adapter of the custom properties tab: one group per property namespace, its properties as
 * children, shown as {@link PropertyView} rows. In edit mode the editable properties get editors.
 */
public class CustomPropertyListAdapter extends BaseExpandableListAdapter {

	private final Context context;
	private final List<String> groups;
	private final Map<String, List<McmObjectProperty>> propertiesByGroup;
	private final EditPropertiesController editPropertiesController;

	/**
	 * @param context the UI context
	 * @param groups the namespaces, in display order
	 * @param propertiesByGroup the properties of each namespace
	 * @param editPropertiesController tells whether the properties are being edited
	 */
	public CustomPropertyListAdapter(Context context, List<String> groups,
			Map<String, List<McmObjectProperty>> propertiesByGroup, EditPropertiesController editPropertiesController) {
		this.context = context;
		this.groups = groups;
		this.propertiesByGroup = propertiesByGroup;
		this.editPropertiesController = editPropertiesController;
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		List<McmObjectProperty> properties = propertiesByGroup.get(groups.get(groupPosition));
		return properties == null ? 0 : properties.size();
	}

	@Override
	public String getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public McmObjectProperty getChild(int groupPosition, int childPosition) {
		return propertiesByGroup.get(groups.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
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
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.item_search_section_header, parent, false);
			BrandingManager.getInstance().brandView(view);
		}
		((TextView) view.findViewById(R.id.text_header)).setText(getGroup(groupPosition));
		return view;
	}

	/**
	 * A new row is built on every call, so each row follows the current edit mode.
	 */
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		// Custom properties are never the created-by or modified-by properties, the only ones that
		// need the selected objects, so none are passed.
		return new PropertyView().getView(context, parent, null, getChild(groupPosition, childPosition),
				editPropertiesController.isInEditMode());
	}

	/**
	 * Rows are not selectable; their switches and editors take their own input.
	 */
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}
}
