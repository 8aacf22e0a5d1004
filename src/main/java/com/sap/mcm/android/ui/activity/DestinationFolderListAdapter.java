/*
 * Builds the rows of a "save in" destination list that mixes folders, documents, repositories and
 * repository types, all held as Serializable items. getView picks a layout for each item, then
 * fills in its name, text colour and icon. For McmObject items, getView asks isEnabled whether the
 * row should be greyed out. updateViewForSharedFolders fills the extra views of the shared-folder
 * layout and sets the icon through the shared imageSource field, which getView then applies. The
 * imageSource, color, imageView and nameTextView fields are scratch state that each getView call
 * rewrites.
 */
package com.sap.mcm.android.ui.activity;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.app.BrandingManager;
import com.sap.mcm.android.app.MimeTypes;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.model.McmRepositoryType;

import java.io.Serializable;
import java.util.ArrayList;

import org.slf4j.Logger;

public class DestinationFolderListAdapter extends ArrayAdapter<Serializable> {

	private static final Logger logger = LogManager.getLogger(DestinationFolderListAdapter.class);

	private Context activity;
	/**
	 * Reset to 0 at the start of each getView call, possibly changed by
	 * updateViewForSharedFolders, and read back only at the end of getView.
	 */
	private int imageSource;
	private TextView nameTextView;
	private ImageView imageView;
	private int color;

	public DestinationFolderListAdapter(Context activity, ArrayList<Serializable> file) {
		// Passes resource id 0 because getView inflates its own layouts and never uses the
		// adapter's default row creation.
		super(activity, 0, file);
		this.activity = activity;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so every call inflates a fresh row.
		View rowView;
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		logger.info("" + position + "Creating a view in SaveIn Dialog");
		boolean isSharedFolder = false;
		if (getItem(position) instanceof McmFolder) {
			McmFolder folder = ((McmFolder) getItem(position));
			boolean folderUnderPublicDocuments = folder.getRepository().getRepositoryType()
					.equals(McmRepositoryType.PublicDocuments);
			String currentFolderParentId = folder.getParentId();
			String repositoryRootFolderId = folder.getRepository().getRootFolderId();
			// A folder counts as shared only when its repository is PublicDocuments and its parent
			// is that repository's root, so only top-level folders qualify; a null parent id gives
			// false.
			boolean isFolderParentId = currentFolderParentId != null
					&& currentFolderParentId.equals(repositoryRootFolderId);
			isSharedFolder = folderUnderPublicDocuments && isFolderParentId;
			if (isSharedFolder) {
				// The shared layout holds the extra share-owner and expiry views. It is given
				// full-width, wrap-content list params explicitly.
				rowView = inflater.inflate(R.layout.item_select_shared_folder, parent, false);
				rowView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,
						AbsListView.LayoutParams.WRAP_CONTENT));
			} else {
				rowView = inflater.inflate(R.layout.item_save_attachments_choose_destination_folder, parent, false);
			}

		} else {
			rowView = inflater.inflate(R.layout.item_save_attachments_choose_destination_folder, parent, false);
		}

		{

			String name = null;
			// An item that matches none of the branches below keeps a null name, colour 0 and icon
			// 0.
			color = 0;
			imageSource = 0;
			imageView = (ImageView) rowView.findViewById(R.id.image_folder);
			nameTextView = (TextView) rowView.findViewById(R.id.text_folder_name);
			if (getItem(position) instanceof McmObject) {
				McmObject mcmObject = (McmObject) getItem(position);
				name = mcmObject.getName();
				logger.info("setting the values for : " + name);
				// isEnabled disables documents and any folder that forbids creating child folders;
				// every other row gets the default text colour.
				if (this.isEnabled(position)) {
					color = ApplicationManager.getInstance().getResources().getColor(R.color.app_default_file_text);
					if (mcmObject instanceof McmFolder && isSharedFolder) {
						McmFolder mcmFolder = (McmFolder) mcmObject;

						// Sets imageSource to the shared icon and fills the owner and expiry
						// lines, so the plain folder icon is not assigned here.
						updateViewForSharedFolders(rowView, mcmFolder);
					} else {
						imageSource = R.drawable.file_folder;
					}
					imageView.setColorFilter(null);

				} else {
					color = ApplicationManager.getInstance().getResources().getColor(R.color.silver);
					if (mcmObject instanceof McmDocument) {
						// A disabled document still shows its MIME-type icon, which is then greyed
						// out below.
						imageSource = MimeTypes.getObjectIcon(((McmDocument) mcmObject).getMimeType());
					} else if (mcmObject instanceof McmFolder && isSharedFolder) {
						McmFolder mcmFolder = (McmFolder) mcmObject;
						updateViewForSharedFolders(rowView, mcmFolder);
					} else {
						imageSource = R.drawable.file_folder;
					}
					// We need to grey out the image.
					ColorMatrix colorMatrix = new ColorMatrix();
					// Saturation 0 turns the icon into greyscale, which matches the silver text of
					// a disabled row.
					colorMatrix.setSaturation(0);

					ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
					imageView.setColorFilter(filter);
				}
			} else if (getItem(position) instanceof McmRepository) {
				McmRepository mcmRepository = (McmRepository) getItem(position);
				name = mcmRepository.getName();
				logger.info("setting the values for : " + name);
				color = ApplicationManager.getInstance().getResources().getColor(R.color.app_default_file_text);
				imageSource = R.drawable.file_folder_corp;
				// A pushed repository overrides the default corporate folder icon.
				if (mcmRepository.isPushed()) {
					imageSource = R.drawable.file_folder_pushed;
				}
				imageView.setColorFilter(null);

			} else if (getItem(position) instanceof McmRepositoryType) {
				McmRepositoryType mcmRepositoryType = (McmRepositoryType) getItem(position);
				// A repository type other than these three leaves name null and imageSource 0.
				if (mcmRepositoryType.equals(McmRepositoryType.MyDocuments)) {
					name = activity.getString(R.string.repository_type_mydocuments_short);
					logger.info("setting the values for : " + name);
					imageSource = R.drawable.ic_repository_mydocs;
				} else if (mcmRepositoryType.equals(McmRepositoryType.CorporateDocuments)) {
					name = activity.getString(R.string.repository_type_corporate_documents_short);
					logger.info("setting the values for : " + name);
					imageSource = R.drawable.ic_repository_corpdocs;
				} else if (mcmRepositoryType.equals(McmRepositoryType.PublicDocuments)) {
					name = activity.getString(R.string.repository_type_shared_documents_short);
					logger.info("setting the values for : " + name);
					imageSource = R.drawable.ic_repository_shared;
				}
				color = ApplicationManager.getInstance().getResources().getColor(R.color.app_default_file_text);

				int repoMenuSelectedRowColor = getContext().getResources().getColor(R.color.repository_menu_selected_row);
				// SRC_ATOP tints every opaque pixel of the icon with the selected-row colour and
				// keeps its transparency.
				imageView.setColorFilter(new PorterDuffColorFilter(repoMenuSelectedRowColor, PorterDuff.Mode.SRC_ATOP));
			}

			nameTextView.setText(name);
			nameTextView.setTextColor(color);
			// This runs after any call to updateViewForSharedFolders, so its shared icon is the
			// one applied.
			imageView.setImageResource(imageSource);
			// Branding runs on the fully populated row.
			BrandingManager.getInstance().brandView(rowView);

		}
		return rowView;
	}

	/**
	 * Expects rowView to be the shared-folder layout, because it looks up the share-owner and
	 * expiry views there. The owner line is made visible only when an owner exists. The expiry
	 * line shows a pending message while the upload is pending; otherwise it shows the
	 * days-to-expiry text, in red once sharing has expired.
	 */
	public void updateViewForSharedFolders(View rowView, McmFolder mcmFolder) {
		imageSource = R.drawable.file_folder_share;
		if (mcmFolder.getShareOwner() != null) {
			TextView shareOwnerDetailsTextView = (TextView) rowView.findViewById(R.id.text_share_owner);
			shareOwnerDetailsTextView.setVisibility(View.VISIBLE);
			shareOwnerDetailsTextView.setText(mcmFolder.getShareOwnerDisplayText());
		}
		TextView expiryTextView = (TextView) rowView.findViewById(R.id.text_folder_expiry_date);
		if (mcmFolder.isUploadPending()) {
			expiryTextView.setText(R.string.create_public_folder_pending);
		} else {
			String expiryDateText = mcmFolder.getDaysToSharingDateExpiryDisplayText(true);
			expiryTextView.setText(expiryDateText);
			int expiryDateTextColor = ApplicationManager.getInstance().getResources()
					.getColor(R.color.app_default_file_info);
			if (mcmFolder.isSharingDateExpired()) {
				expiryDateTextColor = ApplicationManager.getInstance().getResources().getColor(R.color.red);
			}
			expiryTextView.setTextColor(expiryDateTextColor);
		}
	}

	@Override
	public boolean isEnabled(int position) {
		// Rows are enabled by default; repositories and repository types always stay enabled.
		boolean enabled = true;

		if (getItem(position) instanceof McmDocument) {
			logger.info(position + "--- Document disabled in SaveIn dialog");
			// Documents are never enabled , they are just for information
			enabled = false;
		} else if (getItem(position) instanceof McmFolder) {
			McmFolder folder = (McmFolder) getItem(position);
			// A folder that disallows child folders cannot receive a new save, so it is shown but
			// cannot be chosen.
			if (!folder.isCreateChildFolderAllowed()) {
				enabled = false;
				logger.info(position + "--- Folder disabled in SaveIn dialog as child creation is not allowed here");
			}
		}
		return enabled;
	}

}
