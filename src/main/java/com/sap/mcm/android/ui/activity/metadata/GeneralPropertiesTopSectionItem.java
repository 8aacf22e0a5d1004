/*
 * Builds the header shown at the top of a properties panel for a selection of repository objects.
 * The constructor tallies documents, folders, synchronized and pushed items. It then either fills
 * the title, type, size, version and checkout text from the first object when exactly one document
 * or folder is selected, or composes a count-based title through setPropertiesPageTitle. getView
 * must come after construction: it inflates the layout into parentView, and
 * createGeneralPropertiesTopSection copies the precomputed fields into its views and looks up the
 * document policy.
 */
package com.sap.mcm.android.ui.activity.metadata;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.ApplicationLockedException;
import com.sap.mcm.android.app.BrandingManager;
import com.sap.mcm.android.app.settings.DocumentPolicy;
import com.sap.mcm.android.app.settings.DocumentPolicyManager;
import com.sap.mcm.android.app.settings.SettingsManager;
import com.sap.mcm.android.branding.MimeTypeMapping;
import com.sap.mcm.android.branding.MimeTypeMappingManager;
import com.sap.mcm.android.branding.MimeTypeRuleEngine;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmObjectType;
import com.sap.mcm.android.sync.RepositoryManager;
import com.sap.mcm.android.util.StringUtility;

import java.util.List;

import org.slf4j.Logger;

/**
 * Contains a list of McmObjects selected from the folder view page. Builds the
 * Properties Panel Title information {@link #setPropertiesPageTitle()} and loads
 * it into the Properties Panel Top View {@link #getView(Context, ViewGroup)}.
 * Shows the document overview information.
 * 
 */
public class GeneralPropertiesTopSectionItem {
	/**
	 * Version value treated like a missing version, so it never appears in the version/type/size
	 * line.
	 */
	public static final String NOT_SET = "not set";
	
    private static final Logger logger = LogManager
			.getLogger(GeneralPropertiesTopSectionItem.class);
	/**
	 * Filled once by the constructor loop; the folder and document counts choose the title
	 * wording, and folderCount of zero enables the classification row.
	 */
	int documentCount = 0;
	int folderCount = 0;
	int syncCount = 0, myDocsCount = 0, pushedCount = 0;
	private List<McmObject> selectedObjects;
	private MetadataPropertiesActivity context;
	private String headerText;
	private String documentSize;
	/**
	 * Stays null unless the single selected document has a version other than null or NOT_SET.
	 */
	private Object documentVersion;
	private String checkOutInfo;
	private String documentType;
	/**
	 * Set by getView; createGeneralPropertiesTopSection and the classification image lookup read
	 * views from it, so they cannot run before getView.
	 */
	private View parentView;
	private DocumentPolicy policy;

	public GeneralPropertiesTopSectionItem(List<McmObject> selectedObjects,
			MetadataPropertiesActivity context) {
		this.selectedObjects = selectedObjects;
		this.context = context;

		// Objects of any other type add to neither documentCount nor folderCount, but still count
		// toward syncCount and pushedCount.
		for (McmObject obj : selectedObjects) {
			if (obj.getObjectType() == McmObjectType.Document) {
				documentCount++;
			} else if (obj.getObjectType() == McmObjectType.Folder) {
				folderCount++;
			}

			if (obj.isSynchronized()) {
				syncCount++;
			}

			if (obj.getRepository().isPushed()) {
				pushedCount++;
			}
		}

		// True for exactly one document or folder in total; the details are then read from the
		// first list element.
		if ((documentCount + folderCount) == 1) {
			McmObject obj = selectedObjects.get(0);
			// Only document names go through the extension setting; folder names are shown as they
			// are.
			headerText = (obj.getObjectType() == McmObjectType.Document)
					? getFileTextBasedInExtensionSetting(obj.getName()) : obj.getName();

			if (obj.getObjectType() == McmObjectType.Document) {
				McmDocument doc = (McmDocument) obj;
                updateDocumentType(doc);
				this.documentSize = Formatter.formatShortFileSize(context,
						doc.getContentLength());

				String version = doc.getVersionNumber();
				if ((version != null) && (!version.equals(NOT_SET))) {
					this.documentVersion = doc.getVersionNumber();
				}

				// checkOutInfo stays null when nobody has the document checked out, which hides
				// the checkout row later.
				String checkedOutBy =  doc.getCheckedOutBy();
				if (checkedOutBy != null) {
					try {
						String userName = RepositoryManager.getInstance().getUserName();
						// Case-insensitive, so "ADMIN" and "admin" both count as the current user.
						if (checkedOutBy.equalsIgnoreCase(userName)) {
							checkOutInfo = context.getResources().getString(R.string.document_checked_out_by_user);
						} else {
							checkOutInfo = context.getResources().getString(R.string.document_checked_out_by_others,
									checkedOutBy);
						}
					} catch (ApplicationLockedException e) {
						// On this failure checkOutInfo stays null and the checkout row is hidden.
						logger.error("Unable to retrieve username or password.", e);
					}

				}
			}

		} else {
			setPropertiesPageTitle();
		}
	}

    /**
     * Prefers a custom name from the rule engine, used only when mappings are available, the
     * mapping list is non-empty and the engine returns a non-null name; in every other case the
     * document's MIME display name is used.
     */
    private void updateDocumentType(McmDocument document) {
        boolean isDocumentTypeMapped = false;
        MimeTypeMappingManager mimeTypeMappingManager = MimeTypeMappingManager.getInstance();
        MimeTypeRuleEngine mimeTypeRuleEngine = MimeTypeRuleEngine.getInstance();
        if (mimeTypeMappingManager.isMimeTypeMappingsAvailable()) {
            List<MimeTypeMapping> mappingSettings = mimeTypeMappingManager.getMappingSettings();
            if ((mappingSettings != null) && (mappingSettings.size() > 0)) {
                String customDocumentType = mimeTypeRuleEngine.getCustomName(document);
                if (customDocumentType != null) {
                    documentType = customDocumentType;
                    isDocumentTypeMapped = true;
                }
            }
        }

        if (!isDocumentTypeMapped) {
            documentType = document.getMimeTypesDisplayName();
        }
    }

	/**
	 * This function is to set the Properties Page Title based on the selected
	 * folder/documents, such as 2 folders, 2 members, 1 folder, 1 member, etc.
	 */
	private void setPropertiesPageTitle() {
		// Example: 3 folders and 0 documents takes this branch with 3; 2 folders and 4 documents
		// falls through to the last branch with both counts.
		if (documentCount == 0) {
			headerText = getString(R.string.properties_panel_folders,
					folderCount);
		} else if (folderCount == 0) {
			headerText = getString(R.string.properties_panel_documents,
					documentCount);
		} else if (folderCount == 1 && documentCount == 1) {
			headerText = getString(R.string.properties_panel_1_folder_1_document);
		} else if (folderCount > 1 && documentCount == 1) {
			headerText = getString(R.string.properties_panel_many_folders_1_document,
					folderCount);
		} else if (folderCount == 1 && documentCount > 1) {
			headerText = getString(R.string.properties_panel_1_folder_many_documents,
					documentCount);
		} else {
			// Calls the context directly because the local getString helpers take at most one
			// integer argument.
			headerText = context
					.getString(R.string.properties_panel_many_folders_many_documents,
							folderCount, documentCount);
		}
	}

	/**
	 * This function is to set the Properties Top Panel View.
	 * 
	 * @param context
	 *            - the Android Context used to inflate the view
	 * @param parent
	 *            - the parent view group of the inflated view
	 */
	public View getView(Context context, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Not attached to parent here, so the layout params set below take effect when the caller
		// adds the view.
		parentView = inflater.inflate(R.layout.properties_list_header,
				parent, false);
        // Must follow inflate, because it fills views found inside parentView.
        createGeneralPropertiesTopSection();
        BrandingManager.getInstance().brandView(parentView);
        // Replaces the inflated params with AbsListView params that match the parent's width and
        // wrap the content's height.
        parentView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		return parentView;
	}

	/**
	 * create the first section of the properties top section for folders or for
	 * documents
	 */
	private void createGeneralPropertiesTopSection() {
		
		TextView documentOverviewTitleText = (TextView) parentView.findViewById(R.id.document_overview_title);
		documentOverviewTitleText.setText(headerText);

		TextView documentVersionTypeSizeText = (TextView) parentView.findViewById(R.id.document_version_type_size);
		// Joins the present parts as "version, type, size" and skips null ones; for example,
		// version null, type "PDF" and size "2.0 MB" give "PDF, 2.0 MB".
		StringBuffer versionTypeSizeStringBuffer = new StringBuffer();
		if (documentVersion != null) {
			versionTypeSizeStringBuffer.append(documentVersion);
		}
		if (documentType != null) {
			if (documentVersion != null) {
				versionTypeSizeStringBuffer.append(", ");
			}
			versionTypeSizeStringBuffer.append(documentType);
		}
		if (documentSize != null) {
			if ((documentVersion != null) || (documentType != null)) {
				versionTypeSizeStringBuffer.append(", ");
			}
			versionTypeSizeStringBuffer.append(documentSize);
		}
		String versionTypeSizeString = versionTypeSizeStringBuffer.toString();
		// All three parts null gives an empty string, and the row is hidden instead of showing
		// blank text.
		if (StringUtility.isEmpty(versionTypeSizeString)) {
			documentVersionTypeSizeText.setVisibility(View.GONE);
		} else {
            documentVersionTypeSizeText.setText(versionTypeSizeString);
		}
		if (folderCount == 0) {
			//get document policy
			policy = DocumentPolicyManager.getInstance().getPolicy(selectedObjects, null);
			TextView classificationNameText = (TextView) parentView.findViewById(R.id.document_classification_name);
			String[] classificationNames = context.getResources().getStringArray(R.array.document_classification_names);
			// For a missing, unclassified or mixed classification, the row keeps whatever text the
			// layout defines.
			if (policy != null
					&& policy.getClassification() != null
					&& !policy.getClassification().equals(
							ClassificationNamesEnum.NOT_CLASSIFIED.value())
					&& !policy.getClassification().equals(
							ClassificationNamesEnum.MIXED_CLASSIFICATIONS.value())) {
				String displayName = policy.getDisplayName();
				String documentClassification = context.getResources().getString(R.string.document_classification_prefix, displayName);
                classificationNameText.setText(documentClassification);
				updateDocumentTypeImageBasedOnClassificationName(displayName, classificationNames);
			}

		}else{
			parentView.findViewById(R.id.document_classification_name).setVisibility(View.GONE);
		}
		TextView documentCheckedOutInfoText = (TextView) parentView.findViewById(R.id.document_checkout_info);
		ImageView image = (ImageView)parentView.findViewById(R.id.doc_type_checked_out_image);
		// checkOutInfo is set only in the single-document path, so multi-selections always hide
		// this row.
		if (checkOutInfo != null) {
			documentCheckedOutInfoText.setText(checkOutInfo);
			image.setImageResource(R.drawable.doc_type_checked_out);
		} else {
			documentCheckedOutInfoText.setVisibility(View.GONE);
		}
	}

	private String getString(int resourceId) {
		return context.getString(resourceId);
	}

	private String getString(int resourceId, int param) {
		return context.getString(resourceId, param);
	}

	private void  updateDocumentTypeImageBasedOnClassificationName(String displayName, String[] classificationNames) {
		ImageView image = (ImageView)parentView.findViewById(R.id.document_classification_image);

		// Matches the display name against the enum values; a name matching none leaves the image
		// unchanged.
		if(displayName.equals(ClassificationNamesEnum.PUBLIC.value())){
			image.setImageResource(R.drawable.doc_type_public);
		}else if(displayName.equals(ClassificationNamesEnum.CUSTOMER.value())){
			image.setImageResource(R.drawable.doc_type_customer);
		}else if(displayName.equals(ClassificationNamesEnum.INTERNAL.value())){
			image.setImageResource(R.drawable.doc_type_internal);
		}else if(displayName.equals(ClassificationNamesEnum.CONFIDENTIAL.value())){
			image.setImageResource(R.drawable.doc_type_confidential);
		}else if(displayName.equals(ClassificationNamesEnum.STRICTLY_CONFIDENTIAL.value())){
			image.setImageResource(R.drawable.doc_type_strictly_confidential);
		} 
	}
	
	
	  public String getHeaderText() {
		    return headerText;
	  }
	  
	  /**
	   * Check the extension visibility setting
	   */
	  private String getFileTextBasedInExtensionSetting(String name) {
		  	// Strips only the last extension: "report.final.pdf" becomes "report.final", and a
		  	// name without a dot is kept whole.
		  	int lastIndex = name.lastIndexOf('.');
			String filename = name;
			if (lastIndex != -1) {
				filename = name.substring(0, lastIndex);
			}
			
			// The setting is read on every call, so the result follows the current value.
			boolean showdocmentExtension = SettingsManager.getInstance().getBool("document.show.exension");
			if (!showdocmentExtension) {
				return filename;
			} else {
				return name;
			}
	  }
}
