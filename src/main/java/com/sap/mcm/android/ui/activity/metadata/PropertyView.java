/*
 * Inflates and fills the row views for metadata properties. Section items build their own views;
 * for plain properties the CMIS property type picks a layout and a value formatter. Single-valued
 * editable strings and booleans can show live editors. Those editors write user changes back
 * through setNewValue on the shared McmObjectProperty instead of saving anything themselves. Each
 * row is freshly inflated, so no state carries over between calls.
 */
package com.sap.mcm.android.ui.activity.metadata;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.BrandingManager;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.log.UIInteractionLogger;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmObjectProperty;
import com.sap.mcm.android.sync.impl.UserNamesDisplayFormatter;
import com.sap.mcm.android.util.DateUtility;

import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.enums.PropertyType;
import org.slf4j.Logger;

/**
 * Utility class that returns inflated views for the various
 * types of metadata properties.
 */
public class PropertyView {
    private final static Logger logger = LogManager.getLogger(PropertyView.class);

    /**
     * The edit flag is accepted but not used; the item builds its own view.
     */
    public View getView(Context context, ViewGroup parent, GeneralPropertiesTopSectionItem propertyItem, boolean inEditMode) {
        return propertyItem.getView(context, parent);
    }

    public View getView(Context context, ViewGroup parent, GeneralPropertiesSharedFolderSectionItem propertyItem) {
        return propertyItem.getView(context, parent);
    }
    
    /**
     * @param context The parent UI context
     * @param parent The parent UI view
     * @param selectedObjects The currently selected object
     * @param metadataProperty The object property to display
     * @param isEnabled The isEditable flag, {@true} to display property value in an editor else {@false}
     * @return the inflated view for the given metadata property, or {@code null} if no property is given.
     */
    public View getView(Context context, ViewGroup parent, List<McmObject> selectedObjects, McmObjectProperty metadataProperty, boolean isEnabled) {
        // The branches are checked in order. An editable single-valued string is matched first, so
        // a non-editable or multi-valued string falls through to the read-only branch further
        // down.
        View view = null;
        if (null != metadataProperty) {
            PropertyType type = metadataProperty.getType();

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            if (PropertyType.STRING.equals(type) && !metadataProperty.isMultiValued() && metadataProperty.isEditable()) {
                view = inflater.inflate(R.layout.item_property_string, parent, false);
                // The header is highlighted only when the caller enables editing, not merely
                // because the property is editable.
                setPropertyHeader(metadataProperty, view, R.id.text_header, isEnabled);
                final TextView valueText = (TextView) view.findViewById(R.id.text_value);
                final TextView valueTextEditor = (TextView) view.findViewById(R.id.text_value_editor);
                // The layout has both a plain text view and an editor, and only one of them is
                // made visible. For example, with isEnabled true the editor shows the value and
                // the plain text stays hidden.
                if (isEnabled) {
                    valueText.setVisibility(View.GONE);
                    valueTextEditor.setVisibility(View.VISIBLE);
                    setValueForStringInEditor(view, metadataProperty);
                } else {
                    valueText.setVisibility(View.VISIBLE);
                    valueTextEditor.setVisibility(View.GONE);
                    setValueForString(view, selectedObjects, metadataProperty);
                }
            } else if (PropertyType.BOOLEAN.equals(type)) {
                view = inflater.inflate(R.layout.item_property_boolean, parent, false);
                // Some boolean layouts lack a separate header. The switch, being a TextView, then
                // carries the property name as its own label.
                TextView valueText = (TextView) view.findViewById(R.id.text_header);
                if (null != valueText) {
                    // Booleans highlight the header only when edit mode is on and the property
                    // itself is editable.
                    setPropertyHeader(metadataProperty, view, R.id.text_header, isEnabled && metadataProperty.isEditable());
                } else {
                    setPropertyHeader(metadataProperty, view, R.id.switch_value, isEnabled && metadataProperty.isEditable());
                }
                setValueForBoolean(view, metadataProperty, isEnabled);
            } else if (PropertyType.STRING.equals(type) || PropertyType.INTEGER.equals(type) | PropertyType.ID.equals(type) | PropertyType.DECIMAL.equals(type) | PropertyType.HTML.equals(type)) {
                view = inflater.inflate(R.layout.item_property_string, parent, false);
                setPropertyHeader(metadataProperty, view, R.id.text_header, false);
                setValueForString(view, selectedObjects, metadataProperty);
            } else if (PropertyType.URI.equals(type)) {
                view = inflater.inflate(R.layout.item_property_string, parent, false);
                setPropertyHeader(metadataProperty, view, R.id.text_header, false);
                setValueForURI(view, metadataProperty);
            } else if (PropertyType.DATETIME.equals(type)) {
                view = inflater.inflate(R.layout.item_property_string, parent, false);
                setPropertyHeader(metadataProperty, view, R.id.text_header, false);
                setValueForDateTime(view, metadataProperty);
            } else {
                // For a type not listed above, a blank string row is returned with no header or
                // value set.
                view = inflater.inflate(R.layout.item_property_string, parent, false);
            }
        }
        // Branding is applied after the value has been filled in.
        BrandingManager.getInstance().brandView(view);
        return view;
    }

    /**
     * A null value leaves the inflated text untouched, and an empty list shows blank. Any other
     * value is shown through its toString as a link whose label and target are the same text.
     */
    private void setValueForURI(final View view, McmObjectProperty metadataProperty) {
        final TextView valueText = (TextView) view.findViewById(R.id.text_value);
        Object value = metadataProperty.getValue();
        if (null != value) {
            if (value.equals(Collections.emptyList())) {
                valueText.setText("");
            } else {
                final String url = value.toString();
                String htmlString = "<a href=\""+url+"\" >"+url+"</a>";
                valueText.setClickable(true);
                valueText.setText(Html.fromHtml(htmlString));
                valueText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Uri uri = Uri.parse(url);
                        if (uri != null) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                            // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the view's
                            // context is not an Activity.
                            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // This checks that some app can handle the URI before starting it,
                            // which avoids ActivityNotFoundException.
                            if (browserIntent.resolveActivity(view.getContext().getPackageManager()) != null) {
                                view.getContext().startActivity(browserIntent);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * A list value is shown as one formatted date per line, skipping entries that are not
     * GregorianCalendar. For two calendars the text is "d1\nd2\n", with a trailing newline. A
     * single value must be a GregorianCalendar.
     */
    private void setValueForDateTime(View view, McmObjectProperty metadataProperty) {
        TextView valueText = (TextView) view.findViewById(R.id.text_value);
        Object value = metadataProperty.getValue();
        if (value instanceof List) {
            String multiLine = "";
            for (Object item : (List<?>) value) {
                if (item instanceof GregorianCalendar) {
                    multiLine += DateUtility.formatDate(((GregorianCalendar) item).getTime()) + "\n";
                }
            }
            valueText.setText(multiLine);
        } else if (null != value) {
            GregorianCalendar gregorianCalendar = (GregorianCalendar) value;
            new Date();
            if (null != gregorianCalendar) {
                Date date = gregorianCalendar.getTime();
                if (null != date) {
                    valueText.setText(DateUtility.formatDate(date));
                }
            }
        }
    }

    private void setValueForBoolean(View view, final McmObjectProperty metadataProperty, boolean isEnabled) {
        Switch valueSwitch = (Switch) view.findViewById(R.id.switch_value);
        // The switch is enabled only in edit mode and for an editable property.
        valueSwitch.setEnabled(isEnabled && metadataProperty.isEditable());
        BrandingManager.getInstance().brandView(valueSwitch);
        Object value = metadataProperty.getValue();
        if (null != value) {
            // parseBoolean returns true only for "true", ignoring case; any other text leaves the
            // switch unchecked. A null value keeps the layout's default state.
            valueSwitch.setChecked(Boolean.parseBoolean(value.toString()));
        }
        // The listener is attached after setChecked, so the initial fill does not record a new
        // value.
        valueSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                UIInteractionLogger.INSTANCE.debug(PropertyView.logger, "Value of boolean flag changed");
                // Each toggle overwrites the property's pending new value; nothing is persisted
                // here.
                metadataProperty.setNewValue(isChecked);
            }
        });
    }

        /**
         * This fills the editor with the current value, using blank for an empty list. A null
         * value leaves the editor as inflated.
         */
        private void setValueForStringInEditor(final View view, final McmObjectProperty metadataProperty) {
        final TextView valueTextEditor = (TextView) view.findViewById(R.id.text_value_editor);
        Object value = metadataProperty.getValue();
        if (null != value) {
            if (value.equals(Collections.emptyList())) {
                valueTextEditor.setText("");
            } else {
                valueTextEditor.setText(value.toString());
            }
        }
        // The watcher is added after setText, so filling the editor with the stored value is not
        // recorded as a user change.
        valueTextEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                if (null != valueTextEditor) {
                CharSequence charSequence = valueTextEditor.getText();
                    String enteredText = charSequence.toString();
                    // The whole current text, not just the changed range, becomes the pending new
                    // value on every edit.
                    metadataProperty.setNewValue(enteredText);
                    UIInteractionLogger.INSTANCE.debug(PropertyView.logger, "New value entered: " + charSequence);
                    // The hidden read-only text view is kept in step with the editor, so the row
                    // shows the typed value if the editor is hidden.
                    TextView valueText = (TextView) view.findViewById(R.id.text_value);
                    if (null != valueText) {
                        valueText.setText(enteredText);
                    }
                }
            }
        });
    }
    
    
    /**
     * The cases are checked in order: an empty list shows blank; a multi-valued property shows
     * each entry on its own line; a single value is shown via toString. Creator and last-modifier
     * ids are the exception and go through UserNamesDisplayFormatter.
     */
    private void setValueForString(View view, List<McmObject> selectedObjects, McmObjectProperty metadataProperty) {
        TextView valueText = (TextView) view.findViewById(R.id.text_value);
        Object value = metadataProperty.getValue();
        String propertyId = (String) metadataProperty.getId();
        if (null != value) {
            
            if (value.equals(Collections.emptyList())) {
                valueText.setText("");
            } else if (metadataProperty.isMultiValued()) {
                // Multi-valued string properties are taken to hold a list of String; ["a","b"]
                // becomes "a\nb\n".
                List<String> multipleValues = (List<String>) value;
                String multiLine = new String();
                for (String string : multipleValues) {
                    multiLine += string.toString() + "\n";
                }
                valueText.setText(multiLine);
            } else if (!propertyId.equals(PropertyIds.LAST_MODIFIED_BY) && !propertyId.equals(PropertyIds.CREATED_BY)) {
                valueText.setText(value.toString());
            } else {
                // Readable user names need the property extensions together with the selected
                // objects. Without extensions, the raw id is shown.
                Map<String, String> propertyExtensions = metadataProperty.getPropertyExtensions();
                if (propertyExtensions != null && !propertyExtensions.isEmpty()) {
                    UserNamesDisplayFormatter userNamesDisplayFormatter = new UserNamesDisplayFormatter(propertyExtensions, selectedObjects);
                    String readableUserName = null;
                    if (propertyId.equals(PropertyIds.LAST_MODIFIED_BY)) {
                        readableUserName = userNamesDisplayFormatter.getFormattedUserNameForLastModifiedBy(value);
                    } else if (propertyId.equals(PropertyIds.CREATED_BY)) {
                        readableUserName = userNamesDisplayFormatter.getFormattedUserNameForCreatedBy(value);
                    }
                    valueText.setText(readableUserName);
                    
                    
                } else {
                    valueText.setText(value.toString());
                }
            }
        }
    }


    /**
     * Set the given property name as text in the property view.
     * 
     * @param metadataProperty The metadata property
     * @param view The property view
     * @param headerViewId the header id of the view.
     * @param indicateEditability {@true} indicate that the property is editable
     */
    protected void setPropertyHeader(McmObjectProperty metadataProperty, View view, int headerViewId, boolean indicateEditability) {
        // Highlighting only ever sets a colour and never resets it. That is enough because every
        // row view is freshly inflated with the layout's default colour.
        TextView headerText = (TextView) view.findViewById(headerViewId);
        if (indicateEditability) {
            int color = view.getContext().getResources().getColor(R.color.holo_blue_light);
            headerText.setTextColor(color);
        }
        headerText.setText(metadataProperty.getDisplayName());
    }
}
