package com.sap.mcm.android.ui.activity;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.app.BrandingManager;
import com.sap.mcm.android.branding.MimeTypeMapping;
import com.sap.mcm.android.branding.MimeTypeMappingManager;
import com.sap.mcm.android.branding.MimeTypeRuleEngine;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.log.UIInteractionLogger;
import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.model.McmRepositoryType;
import com.sap.mcm.android.ui.activity.actions.ContextualActionsPopup;
import com.sap.mcm.android.ui.activity.actions.ContextualActionsProvider;
import com.sap.mcm.android.util.DateUtility;
import com.sap.mcm.android.util.UiUtility;

import java.util.List;

import org.slf4j.Logger;

/**
 * Container class to contain UI settings for a List View item of type Folder.
 */
public class FolderViewContainer {
    private static final Logger logger = LogManager.getLogger(FolderViewContainer.class);

    private static final String EMPTY_STRING = "";

    /**
     * Reassigned on every branded icon lookup; each value is a private, mutated copy of the
     * mapping's drawable.
     */
    private Drawable folderDrawable;

    // All the UI controls that are part of the Folder list item
    // which will be updated with the underlying repository value.
    private TextView nameTextView;
    private ImageView folderImageView;
    private TextView lastModifiedDateTextView;
    private TextView shareOwnerDetailsTextView;
    private TextView parentNameTextView;
    private ImageView folderSelectedImageView;
    private View itemRowRelativeLayout;
    private ImageView contextActionsImageView;

    private ImageView badgeImageView;

    private View currentView;

    /**
     * Built once in the constructor and reused for every bind. Saturation 0 turns the folder icon
     * grey while the row is selected.
     */
    private ColorMatrixColorFilter greyScaleColorFilter;

    List<MimeTypeMapping> mappingSettings;

    private MimeTypeRuleEngine mimeTypeRuleEngine;

    private MimeTypeMappingManager mimeTypeMappingManager;

    /**
     * Repository Adapter, which handles the selection state of the folders and
     * provides the repository type.
     */
    private RepositoryAdapter adapter;

    /**
     * Listener for user click event on folder image view.
     */
    private View.OnClickListener iconImageViewOnClickListener;

    /**
     * Listener for user click event on offline status image view.
     */
    private View.OnClickListener offlineStatusImageViewClickListener;
    
    /**
     * Constructor to initialize all the UI controls for a folder List View item.
     * 
     * @param fragmentAdapter RepositoryAdapter that contains the item
     * @param currentView The current view that contains the container.
     */
    public FolderViewContainer(RepositoryAdapter fragmentAdapter, View currentView) 
    {
        // Kept so that each popup gets a context and a provider tied to this row's view.
        this.currentView = currentView;
        // Initialize the controls.
        nameTextView = (TextView) currentView.findViewById(R.id.text_folder_name);
        folderImageView = (ImageView) currentView.findViewById(R.id.image_folder);
        lastModifiedDateTextView = (TextView) currentView.findViewById(R.id.text_folder_date_of_last_sync);
        shareOwnerDetailsTextView = (TextView) currentView.findViewById(R.id.text_share_owner);
        parentNameTextView = (TextView) currentView.findViewById(R.id.text_parent_name);
        folderSelectedImageView = (ImageView) currentView.findViewById(R.id.image_folder_selected);
        itemRowRelativeLayout = currentView.findViewById(R.id.frame_item_folder_row);
        contextActionsImageView = (ImageView) currentView.findViewById(R.id.contextual_actions);
        badgeImageView = (ImageView) currentView.findViewById(R.id.image_document_type_status);
        
        // Set the branding UI settings.
        BrandingManager.getInstance().brandView(currentView);
        mimeTypeRuleEngine = MimeTypeRuleEngine.getInstance();
        mimeTypeMappingManager = MimeTypeMappingManager.getInstance();

        adapter = fragmentAdapter;

        // Prepare the grey scale filter used for selected icons.
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0);
        greyScaleColorFilter = new ColorMatrixColorFilter(colorMatrix);

        // Initialize the listener for icon selection in folder view.
        iconImageViewOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UIInteractionLogger.INSTANCE.debug(logger, "Folder icon selected");
                
                // Update the UI settings for the selection item.
                boolean isSelected = adapter.onStateChanged((ImageView) view);
                setIconImageViewSelected(isSelected);
            }
        };


        // Initialize the listener for offline status ImageView in folder view.
        offlineStatusImageViewClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Relies on setFolderItems having tagged the contextual actions icon with the
                // bound item. Clicks on the surrounding frame also arrive here, through
                // performClick.
                RepositoryListItem item = (RepositoryListItem) view.getTag(R.id.TAG_REPOSITORY_LIST_ITEM);
                
                UIInteractionLogger.INSTANCE.debug(logger, "Offline status image seleted for folder" + item.getObject().getName());
                
                onOfflineStatusImageViewClick(item, view);
            }
        };

        // The layout may lack the contextual actions icon. Only when it is present is the
        // surrounding frame wired to forward its clicks.
        if (contextActionsImageView != null) {
            contextActionsImageView.setOnClickListener(offlineStatusImageViewClickListener);

            View dialogView = currentView.findViewById(R.id.frame_contextual_actions);
            dialogView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    UIInteractionLogger.INSTANCE.debug(logger, "Area around offline status flag image " +
                            "switcher clicked, which will delegate click to offline status image");
                    // Routes the click through the icon's own listener, so the item is read from
                    // the icon's tag. The frame itself carries no tag.
                    contextActionsImageView.performClick();
                }
            });
        }
    }

    /**
     * Called when user touched offline status image view or touched the area of offline status layout
     * excluding other views and controls except the image view.
     * @param listItem the touched list item
     * @param anchorView the view the popup is anchored to
     */
    protected void onOfflineStatusImageViewClick(RepositoryListItem listItem, View anchorView) {
        
        // A new provider and popup are built on every click. The popup is anchored to the view
        // that was touched.
        ContextualActionsProvider contextualActionsProvider = 
                new ContextualActionsProvider(listItem, currentView);

        ContextualActionsPopup customAttachmentPopup =
                new ContextualActionsPopup(contextualActionsProvider, currentView.getContext(), anchorView);
        customAttachmentPopup.show();
    }

    private void setIconImageViewSelected(boolean isSelected) {
        int colorId;
        // Both branches set the same three things: checkmark visibility, icon filter and row
        // background. This keeps a reused row consistent with the item now bound to it.
        if (isSelected) {

            // Mark the checkmark icon as selected now.
            UiUtility.INSTANCE.addImageClickAnimation(folderSelectedImageView);
            folderSelectedImageView.setVisibility(View.VISIBLE);

            // Rebuilds the filter if it is absent, so the selected state never applies a null
            // filter.
            if (greyScaleColorFilter == null) {
                ColorMatrix colorMatrix = new ColorMatrix();
                colorMatrix.setSaturation(0);
                greyScaleColorFilter = new ColorMatrixColorFilter(colorMatrix);
            }

            // Apply grey coloured filter to main icon.
            folderImageView.setColorFilter(greyScaleColorFilter);
            colorId = R.color.light_gray;

        } else {

            // Hide the checkmark icon and restore icon to as is state.
            folderSelectedImageView.setVisibility(View.GONE);
            // A null filter restores the icon's original colours.
            folderImageView.setColorFilter(null);
            colorId = R.color.white;
        }
        // Light gray when selected, white otherwise.
        itemRowRelativeLayout.setBackgroundColor(BrandingManager.getInstance().getColor(colorId));
    }

    /**
     * Sets the folder item's value to each of its UI controls.
     * 
     * @param item Instance of the FolderListItem to set the values.
     */
    public void setFolderItems(FolderListItem item) {

        // Search results are recognised by their subclass. For shared public folders they hide the
        // expiry text.
        boolean isSearchModeActive = item instanceof SearchFolderListItem;
        McmFolder folder = (McmFolder) item.getObject();

        // Set the folder name.
        nameTextView.setText(folder.getName());

        // Set the last modified date for the folder.
        ApplicationManager appManager = ApplicationManager.getInstance();
        // Holds a resolved colour value, not a resource id. It colours the date text at the end of
        // the repository-type branches.
        int iconColorId = appManager.getResources().getColor(R.color.app_default_file_info);

        // Public repositories show sharing details. My and Corporate repositories show a pending
        // label or the modified date. Any other type only sets the date and leaves the icon as it
        // is.
        if (adapter.getRepositoryType() == McmRepositoryType.PublicDocuments) {
            if (folder.isPublicFolder()) {
                
                if (folder.isPublicShare()) {
                    if (folder.getShareOwner() != null) {
                        // Show the name of the user who shared this folder.
                        shareOwnerDetailsTextView.setVisibility(View.VISIBLE);
                        shareOwnerDetailsTextView.setText(folder.getShareOwnerDisplayText());
                    }
                    
                    updateFolderIcon(folder, R.drawable.file_folder_share);
                    
                    // Check if there is an expiry date attached with public link.
                    if (!folder.isPublicLinkAvailable() || isSearchModeActive) {
                        lastModifiedDateTextView.setText(EMPTY_STRING);

                    } else {

                        String dateDisplayText = folder.getDaysToSharingDateExpiryDisplayText(true);
                        lastModifiedDateTextView.setText(dateDisplayText);
                    }

                } else {
                    // Hide the user who shared this folder, as it is the user himself.
                    shareOwnerDetailsTextView.setVisibility(View.GONE);
                    updateFolderIcon(folder, R.drawable.file_folder_publish);
                    String dateDisplayText = folder.getDaysToSharingDateExpiryDisplayText(true);
                    lastModifiedDateTextView.setText(dateDisplayText);                    
                }

                // Checked after the date text above so that the pending label replaces it.
                if (folder.isUploadPending()) {
                    // Shown public folder has queued upload.
                    lastModifiedDateTextView.setText(R.string.create_public_folder_pending);
                }

                // Expired sharing turns the date text red; the colour is applied after all
                // branches.
                if (folder.isSharingDateExpired()) {
                    // Sharing period is over and content expired.
                    iconColorId = appManager.getResources().getColor(R.color.red);
                }
            } else {
                if (shareOwnerDetailsTextView != null)
                {
                    shareOwnerDetailsTextView.setVisibility(View.GONE);
                }
                lastModifiedDateTextView.setText(DateUtility.formatDate(folder.getModifiedDate()));
                // setPadding takes pixels, so the top padding becomes 4 px. The other sides keep
                // their current values.
                lastModifiedDateTextView.setPadding(lastModifiedDateTextView.getPaddingLeft(),
                        4,
                        lastModifiedDateTextView.getPaddingRight(),
                        lastModifiedDateTextView.getPaddingBottom());
                updateFolderIcon(folder, R.drawable.file_folder);
            }
            
        } else if ((adapter.getRepositoryType() == McmRepositoryType.MyDocuments
        || adapter.getRepositoryType() == McmRepositoryType.CorporateDocuments)) {
            
            updateFolderIcon(folder, R.drawable.file_folder);
            if (folder.isUploadPending()) {
                lastModifiedDateTextView.setText(R.string.create_public_folder_pending);
            } else {
                lastModifiedDateTextView.setText(DateUtility.formatDate(folder.getModifiedDate()));
            }
        } else {

            // Uses last modified date instead.
            lastModifiedDateTextView.setText(DateUtility.formatDate(folder.getModifiedDate()));
        }
        lastModifiedDateTextView.setTextColor(iconColorId);

        // Set the parent name for the folder.
        parentNameTextView.setText(EMPTY_STRING);
        McmRepository parentRepository = item.getObject().getRepository();
        
        if (parentRepository != null) {
            if (item.getObject().getParentId() != null) {
                McmFolder parentFolder = parentRepository.getFolder(item.getObject().getParentId());
                // The fetching flag is reset only once the parent folder is found locally. A root
                // parent shows its repository's name instead of the folder name.
                if (parentFolder != null) {
                    if (parentFolder.isRootFolder()) {
                        parentNameTextView.setText(parentFolder.getRepository().getName());
                    } else {
                        parentNameTextView.setText(parentFolder.getName());
                    }
                                        
                    // Parent update was complete.
                    item.setFetchingParentHierarchy(false);
                }
                
            } else if (item.isFetchingParentHierarchy()) {
                // A placeholder is shown only while the parent hierarchy is still being fetched
                // and no parent id is known yet.
                parentNameTextView.setText(R.string.retrieve_parent_name);
            }
        }
        
        // Change badge image for the folder.
        updateBadgeImage(folder);

        // The icon's click handler passes this view to the adapter. The tag ties the view to the
        // item bound now.
        folderImageView.setTag(R.id.TAG_REPOSITORY_LIST_ITEM, item);
        
        // Handle image icon select, ensure it is assigned only once.
        folderImageView.setOnClickListener(null);
        // Selection visuals are reapplied from the item on every bind, because the row may have
        // shown another item before.
        setIconImageViewSelected(item.isSelected());
        folderImageView.setOnClickListener(iconImageViewOnClickListener);

        // Read back by the contextual actions click listener set up in the constructor.
        contextActionsImageView.setTag(R.id.TAG_REPOSITORY_LIST_ITEM, item);
    }

    /**
     * Update the badge image with respect to offline status of the folder.
     * @param folder the folder to show the badge for
     */
    private void updateBadgeImage(McmObject folder) {
        // 0 means no badge. The image is cleared and the view hidden.
        int imageId = 0;

        if (folder.isSynchronized()) {
            imageId = R.drawable.ic_menu_foldertype_status_saved;
        }
        
        if (badgeImageView != null) {
        
            badgeImageView.setImageResource(imageId);
            if (imageId == 0) {
                badgeImageView.setVisibility(View.GONE);
            } else {
                badgeImageView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateFolderIcon(McmFolder folder, int iconImageId) {
        boolean drawableSet = false;
        
        // The branded drawable is used only if mappings exist, the list is non-empty, a rule
        // matches and that mapping has a drawable. Otherwise the default icon is set.
        if (mimeTypeMappingManager.isMimeTypeMappingsAvailable()) {

            mappingSettings = mimeTypeMappingManager.getMappingSettings();

            if ((mappingSettings != null) && (mappingSettings.size() > 0)) {
                
                // Map the document to a rule defined in the branding configuration to
                // retrieve an index to the drawable array. A value of -1 means no mapping
                // was found.
                int index = mimeTypeRuleEngine.mapToRule(folder);

                // -1 means no matching rule. Any other index is used directly on mappingSettings.
                if ((index != -1) && (mappingSettings.get(index).getDrawable() != null)) {

                    // Set the branding drawable in the document tab icon.
                    folderDrawable = mappingSettings.get(index).getDrawable().getConstantState()
                            .newDrawable().mutate();

                    if (folderDrawable != null) {

                        folderImageView.setImageDrawable(folderDrawable);
                        drawableSet = true;
                    }
                }
            }
        }

        // If no branding drawable then set the default one.
        if (!drawableSet) {

            folderImageView.setImageResource(iconImageId);
        }
    }
}
