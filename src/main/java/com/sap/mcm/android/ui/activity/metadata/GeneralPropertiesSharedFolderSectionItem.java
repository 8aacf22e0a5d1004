/*
 * Builds the shared-folder section of a properties screen. getView inflates the layout, then fills
 * in the expiry text, the upload and password switches, and the member-count link from the given
 * folder. The sharing details are shown when isConnectedToServerOlderThan1_2 is true or the folder
 * has a public link or a pending upload, and hidden otherwise. The member link is set up only when
 * that server check is false. Both switches are disabled and serve only as displays, and a click
 * on the member text opens the members dialog for the folder.
 */
package com.sap.mcm.android.ui.activity.metadata;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.app.BrandingManager;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.ui.dialog.MembersPropertiesPanelDialog;
import com.sap.mcm.android.ui.dialog.MembersPropertiesPanelDialogHandler;

import org.slf4j.Logger;

/** Public Links Expiry Date section-item for General Properties page */
public class GeneralPropertiesSharedFolderSectionItem {
	/**
	 * Class local instance of the Logger
	 */
    private static final Logger logger = LogManager.getLogger(GeneralPropertiesSharedFolderSectionItem.class);
    
    /**
     * Set by getView or by the three-argument constructor; the two-argument constructor leaves it
     * null until getView runs.
     */
    private View parentView;
    private McmFolder publicFolder;
	private MetadataPropertiesActivity context; // Context
	
	/**
	 * Constructor
	 * @param activity the properties activity
	 */
	public GeneralPropertiesSharedFolderSectionItem(McmFolder publicFolder, MetadataPropertiesActivity activity) {
		
		this.context = activity;
		this.publicFolder = publicFolder;
	}
	
	/**
	 * Constructor
	 * @param activity the properties activity containing the section item
	 */
	public GeneralPropertiesSharedFolderSectionItem(McmFolder publicFolder, MetadataPropertiesActivity activity, View view) {
		this.publicFolder = publicFolder;
		this.context = activity;
		parentView = view;
	}
	
	/** Section cell creation */
	public View getView(Context context, ViewGroup parent) {
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
	   	// Must be assigned before createSharedFolderPropertiesSection runs, since that method
	   	// looks up every child view inside it.
	   	parentView = inflater.inflate(R.layout.properties_shared_folder, parent, false);		
		createSharedFolderPropertiesSection();

        // Apply theme
		BrandingManager.getInstance().brandView(parentView);
		
		return parentView;
	}
	
	/**
	 * Creates the shared folder properties section
	 */
	private void createSharedFolderPropertiesSection() {
		
		boolean isOldServer = ApplicationManager.getInstance().isConnectedToServerOlderThan1_2();
		
		if(isOldServer || 
				publicFolder.isPublicLinkAvailable() || 
				publicFolder.isUploadPending()){
			
			TextView textPublicFolderExpiryDate = (TextView) parentView.findViewById(R.id.text_public_folder_expiry_date);		
			textPublicFolderExpiryDate.setText(publicFolder.getDaysToSharingDateExpiryDisplayText(true));
			
			
			int color = ApplicationManager.getInstance().getResources().getColor(R.color.app_default_file_info);
			
			//Display red color in case of expire date
			if(publicFolder.isSharingDateExpired()){				
				color = ApplicationManager.getInstance().getResources().getColor(R.color.red);				
			}
			textPublicFolderExpiryDate.setTextColor(color);
			
			Switch switchPublicFolderWrite = (Switch) parentView.findViewById(R.id.switch_public_folder_write);
			switchPublicFolderWrite.setChecked(publicFolder.isSharingUploadAllowed());
			switchPublicFolderWrite.setEnabled(false);
			
			Switch switchPublicFolderPassword = (Switch) parentView.findViewById(R.id.switch_public_folder_password);
			// A null password, or one that is exactly a single space, counts as none and leaves
			// the switch off; any other value turns it on.
			if(publicFolder.getSharingPassword() != null && !publicFolder.getSharingPassword().equals(" ")){			
				switchPublicFolderPassword.setChecked(true);
			}else{
				switchPublicFolderPassword.setChecked(false);				
			}
			switchPublicFolderPassword.setEnabled(false);
			
		} else {
			View view = parentView.findViewById(R.id.section_public_folder);
			view.setVisibility(View.GONE);
		}
		
		// On servers that pass the old-server check, the member text keeps whatever the layout
		// defines.
		if (!isOldServer) {
			setMembers(publicFolder);
	    }
	}	

	private void setMembers(final McmFolder publicFolder) {
		// Skipped when there is no view or no activity, so the member text stays as inflated.
		if (parentView != null && context != null) {
			TextView memberText = (TextView) parentView.findViewById(R.id.text_share_members);
			MembersPropertiesPanelDialogHandler data = new MembersPropertiesPanelDialogHandler();
			int total = data.getMembersCount(publicFolder);
			// The total fills the format argument of the header string; for example, a folder with
			// 3 members gets that header with 3 in place.
			String messageMembers = context.getString(R.string.text_header_share_members, total);
			memberText.setText(messageMembers);
			// The listener captures the folder passed in, so a click always opens the dialog for
			// the folder this section was built from.
			memberText.setOnClickListener(new View.OnClickListener() {				
				@Override
				 public void onClick(View view) {
					
					logger.info("[USER INTERACTION] User clicked on Shared folder Members link from General Properties tab {}. ", publicFolder.getName());
					
					MembersPropertiesPanelDialog.show(context, R.string.title_share_members, publicFolder);
				}
			});
		}
	}
	
}
