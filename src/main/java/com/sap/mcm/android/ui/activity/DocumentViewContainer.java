/*
 * Binds one row of a document list to an McmDocument and keeps the row in step with its transfers.
 * Building the container looks up the row's views and wires its click handlers. The adapter then
 * calls setDocumentItems or setDocumentItemsForPushedAndSyncedRepositories on each bind, and
 * updateDownloadBarUi whenever a transfer status changes. A bind splits the name from its
 * extension and greys out pending or offline-unavailable entries. It also picks a mapped or
 * default icon and shows the selection, the parent folder name and a sync badge. The size fields
 * filled during a bind feed the progress display, so a bind must come before any progress update,
 * and the greyscale filter is shared by every row.
 */
package com.sap.mcm.android.ui.activity;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.app.BrandingManager;
import com.sap.mcm.android.app.MimeTypes;
import com.sap.mcm.android.app.settings.SettingsManager;
import com.sap.mcm.android.branding.MimeTypeMapping;
import com.sap.mcm.android.branding.MimeTypeMappingManager;
import com.sap.mcm.android.branding.MimeTypeRuleEngine;
import com.sap.mcm.android.event.DocumentDownloadStatus;
import com.sap.mcm.android.event.TransferDirection;
import com.sap.mcm.android.event.TransferStatus;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.ui.activity.actions.ContextualActionsPopup;
import com.sap.mcm.android.ui.activity.actions.ContextualActionsProvider;
import com.sap.mcm.android.util.DateUtility;
import com.sap.mcm.android.util.UiUtility;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;

/**
 * maintains row layout for every repository item and responsible of functionality associated with UI and item row
 */
public class DocumentViewContainer {

    /**
     * Shared by all instances; statuses other than InProgress are logged at debug level through
     * it.
     */
    private static final Logger logger = LogManager.getLogger(DocumentViewContainer.class);
    private TextView parentNameTextView;
    private ImageView contextualActionsImageView;
    private ImageView iconImageView;
    /**
     * Created once per container in setUpDocumentView and reattached to the icon on every bind.
     */
    private View.OnClickListener iconImageViewOnClickListener;
    private ImageView documentSelectedImageView;
    private View itemRowRelativeLayout;
    private TextView nameTextView;
    private TextView sizeTextView;
    private TextView lastModifiedDateTextView;
    private TextView fileExtensionTextView;
    private Context context;
    /**
     * Short size text of the bound document, such as "2.5 MB". hideDownloadBar puts it back in the
     * size view, and the in-progress bar uses it as the denominator of its "done/total" label.
     */
    private String fileSizeText;
    /**
     * Numeric part of fileSizeText in the same unit, such as 2.5 for "2.5 MB". It lets progress be
     * shown in that unit rather than in bytes, and it is clamped to be no lower than 0.
     */
    private float fileSizeNumber;
    private ProgressBar downloadProgressBar;
    private ImageButton cancelDownloadButton;
    private View.OnClickListener offlineStatusImageViewClickListener;
    /**
     * Static, so one desaturating filter is created lazily and then reused by the icons of every
     * row.
     */
    private static ColorFilter greyScaleColorFilter;
    private View currentView;
    private ImageView badgeImageView;
    /**
     * Last icon taken from a mime type mapping: a mutated copy owned by this row.
     */
    private Drawable documentDrawable;
    /**
     * Replaced with the manager's current list on each updateDocumentIcon call.
     */
    List<MimeTypeMapping> mappingSettings;
    private MimeTypeRuleEngine mimeTypeRuleEngine;
    private MimeTypeMappingManager mimeTypeMappingManager;

    /**
     * setUpDocumentView must run first because it assigns cancelDownloadButton. The adapter serves
     * both as the state-change listener for icon taps and as the click listener for the cancel
     * button.
     */
    public DocumentViewContainer(final RepositoryAdapter repositoryAdapter, View convertView) {
        setUpDocumentView(convertView, repositoryAdapter);
        cancelDownloadButton.setOnClickListener(repositoryAdapter);

        // Branding is applied once to the whole row view when it is built, not on each bind.
        BrandingManager.getInstance().brandView(convertView);

        // Runs for every container built, before the singleton rule engine and mapping manager are
        // cached for updateDocumentIcon.
        MimeTypes.loadMimeTypeMapping();
        mimeTypeRuleEngine = MimeTypeRuleEngine.getInstance();
        mimeTypeMappingManager = MimeTypeMappingManager.getInstance();
    }

    /**
     * Same steps as the other constructor, for rows owned by an expandable list adapter.
     */
    public DocumentViewContainer(final BaseDocumentsExpandableListAdapter adapter, View convertView) {
        setUpDocumentView(convertView, adapter);
        cancelDownloadButton.setOnClickListener(adapter);

        BrandingManager.getInstance().brandView(convertView);

        MimeTypes.loadMimeTypeMapping();
        mimeTypeRuleEngine = MimeTypeRuleEngine.getInstance();
        mimeTypeMappingManager = MimeTypeMappingManager.getInstance();
    }

    /**
     * Looks up each child view of the row layout once, so later binds only set values on them. The
     * context kept here is used to format sizes and show toasts.
     */
    private void setUpDocumentView(View convertView, final OnStateChangeListener onStateChangeListener) {
        this.currentView = convertView;
        context = convertView.getContext();

        iconImageView = (ImageView)convertView.findViewById(R.id.image_document_type);
        documentSelectedImageView = (ImageView)convertView.findViewById(R.id.image_document_selected);
        itemRowRelativeLayout = convertView.findViewById(R.id.frame_item_document_row);
        contextualActionsImageView = (ImageView)convertView.findViewById(R.id.contextual_actions);
        nameTextView = (TextView)convertView.findViewById(R.id.text_document_name);

        sizeTextView = (TextView)convertView.findViewById(R.id.text_document_size);
        lastModifiedDateTextView = (TextView)convertView.findViewById(R.id.text_document_date_of_last_sync);
        fileExtensionTextView = (TextView)convertView.findViewById(R.id.text_document_extension);
        downloadProgressBar = (ProgressBar)convertView.findViewById(R.id.progress_download);
        cancelDownloadButton = (ImageButton)convertView.findViewById(R.id.image_cancel_download_button);
        parentNameTextView = (TextView)convertView.findViewById(R.id.text_parent_name);
        badgeImageView = (ImageView)convertView.findViewById(R.id.image_document_type_status);

        // The filter is static and built only the first time any row is set up; saturation 0 maps
        // every colour to grey.
        if (greyScaleColorFilter == null) {
            // Set saturation to 0 so that color is never considered in the filter
            ColorMatrix colorMatrix = new ColorMatrix();
            colorMatrix.setSaturation(0);

            greyScaleColorFilter = new ColorMatrixColorFilter(colorMatrix);
        }

        if (iconImageViewOnClickListener == null) {
            iconImageViewOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener decides the new selection from the tapped view, and the row
                    // then shows that result.
                    boolean newState = onStateChangeListener.onStateChanged((ImageView)v);
                    setIconImageViewSelected(newState);
                }
            };
        }

        if (offlineStatusImageViewClickListener == null) {
            offlineStatusImageViewClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The item comes from the view tag written during a bind, so the popup always
                    // acts on the document currently bound to this recycled row.
                    final RepositoryListItem item = (RepositoryListItem)v.getTag(R.id.TAG_REPOSITORY_LIST_ITEM);
                    onOfflineStatusImageViewClick(item, v);
                }
            };
        }

        // The contextual actions image opens the popup and is anchored to it.
        contextualActionsImageView.setOnClickListener(offlineStatusImageViewClickListener);

        View offlineStatusLayout = convertView.findViewById(R.id.frame_contextual_actions);
        // Taps anywhere on the surrounding frame are forwarded to the actions image, so they open
        // the same popup with the image as anchor.
        offlineStatusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contextualActionsImageView.performClick();
            }
        });

    }

    /**
     * Handles click on offline status image view. Creates and shows popup window with contextual actions.
     *
     * @param item Document list item
     * @param anchorView Anchor view for popup window
     */
    protected void onOfflineStatusImageViewClick(RepositoryListItem item, View anchorView) {
        // A new provider and popup are built on every tap, using the item and row as they are at
        // that moment.
        ContextualActionsProvider contextualActionsProvider = new ContextualActionsProvider(item, currentView);
        ContextualActionsPopup contextualActionsPopup = new ContextualActionsPopup(contextualActionsProvider,
                anchorView.getContext(), anchorView);
        contextualActionsPopup.show();
    }

    /**
     * Fills the row for pushed and synced repositories. It follows the same steps as
     * setDocumentItems, except that the date line never shows the download-pending label here.
     */
    public void setDocumentItemsForPushedAndSyncedRepositories(DocumentListItem documentListItem) {
        McmDocument document = (McmDocument)documentListItem.getObject();
        String fileName = document.getName();
        // The split uses the last dot. "report.final.PDF" gives name "report.final" and extension
        // "pdf", "archive" gives extension "", and ".bashrc" gives name "" and extension "bashrc".
        int startIndexOfExtension = fileName.lastIndexOf('.');
        String extension;
        String name;

        if (startIndexOfExtension == -1) {
            extension = "";
            name = fileName;
        } else {
            extension = fileName.substring(startIndexOfExtension + 1).toLowerCase(Locale.getDefault());
            name = fileName.substring(0, startIndexOfExtension);
        }

        // Grey out entries that are pending or not available while offline
        boolean greyOutEntry = false;

        ApplicationManager applicationManager = ApplicationManager.getInstance();

        // Pending uploads or updates are always greyed out. Otherwise an entry is greyed out only
        // when there is no network and its content is not stored locally.
        if (document.isUploadPending() || document.isUpdatePending()) {
            greyOutEntry = true;
        } else if (!applicationManager.isNetworkConnected() && !document.contentExists()) {
            greyOutEntry = true;
        }

        int defaultStatusTextColor;

        if (greyOutEntry) {
            // The chosen colour is used for the name, size, date and parent texts below.
            defaultStatusTextColor = applicationManager.getResources().getColor(R.color.silver);
        } else {
            defaultStatusTextColor = applicationManager.getResources().getColor(R.color.app_default_file_text);
        }

        // set file size
        fileSizeText = Formatter.formatShortFileSize(context, document.getContentLength());
        // A failed parse yields 0, and negative values are clamped so the progress fraction never
        // goes below zero.
        fileSizeNumber = parseFileSizeNumber(fileSizeText);
        if (fileSizeNumber < 0) {
            fileSizeNumber = 0;
        }

        // The icon tied to the mime type is only the fallback; a matching mapping rule takes
        // precedence.
        updateDocumentIcon(document, MimeTypes.getObjectIcon(document.getMimeType()));

        // update UI with tags
        iconImageView.setTag(R.id.TAG_REPOSITORY_LIST_ITEM, documentListItem);
        // The tag set just above must be in place first, because the unselected branch of
        // setIconImageViewSelected reads it to decide whether to clear the filter.
        iconImageView.setOnClickListener(null);
        setIconImageViewSelected(documentListItem.isSelected());
        iconImageView.setOnClickListener(iconImageViewOnClickListener);

        // grey out the icon if the entry is greyed out or selected
        if (!greyOutEntry && !documentListItem.isSelected()) {
            // This overrides whatever filter setIconImageViewSelected left: the icon is grey
            // whenever the entry is greyed out or selected.
            iconImageView.setColorFilter(null);
        } else {
            iconImageView.setColorFilter(greyScaleColorFilter);
        }

        // The contextual actions listener reads this tag to know which item the popup is for.
        contextualActionsImageView.setTag(R.id.TAG_REPOSITORY_LIST_ITEM, documentListItem);

        SettingsManager settingsManager = SettingsManager.getInstance();

        // The setting key is spelled as it stands. When the setting is on, the full file name is
        // shown; when it is off, only the part before the last dot is shown.
        if (settingsManager.getBool("document.show.exension")) {
            nameTextView.setText(document.getName());
        } else {
            nameTextView.setText(name);
        }

        nameTextView.setTextColor(defaultStatusTextColor);

        sizeTextView.setText(fileSizeText);
        sizeTextView.setTextColor(defaultStatusTextColor);

        // only show short file extensions
        if (extension.length() <= 4) {
            // Extensions of up to four characters, such as "docx", are shown; a longer one such as
            // "markdown" leaves the label empty.
            fileExtensionTextView.setText(extension);
        } else {
            fileExtensionTextView.setText("");
        }

        if (document.isUploadPending() || document.isUpdatePending()) {
            // Pending uploads and updates show a pending label in place of the modified date.
            lastModifiedDateTextView.setText(R.string.create_public_folder_pending);
        } else {
            lastModifiedDateTextView.setText(DateUtility.formatDate(document.getModifiedDate()));
        }

        lastModifiedDateTextView.setTextColor(defaultStatusTextColor);

        DocumentDownloadStatus downloadStatus = document.getDownloadStatus();
        // With no transfer status the bar is hidden only if visible, which also restores the size
        // text on a recycled row.
        if (downloadStatus != null) {
            updateDownloadBarUi(documentListItem, downloadStatus.getStatus(), downloadStatus.getCompletedBytes(),
                    downloadStatus.getDirection());
        } else {
            if (downloadProgressBar.getVisibility() == View.VISIBLE) {
                hideDownloadBar();
            }
        }

        // The cancel button's click goes to the adapter, and these tags make the item and this
        // container reachable from the clicked view.
        cancelDownloadButton.setTag(R.id.TAG_REPOSITORY_LIST_ITEM, documentListItem);
        cancelDownloadButton.setTag(R.id.TAG_DOCUMENT_VIEW_CONTAINER, this);

        // A root parent is shown by its repository's name and any other parent by its own name,
        // and a found parent ends the fetching state. A missing parent shows the retrieving
        // placeholder only while fetching; otherwise the text is left as it was.
        McmRepository repository = documentListItem.getObject().getRepository();
        if (repository != null) {
            if (documentListItem.getObject().getParentId() != null) {
                McmFolder parentFolder = repository.getFolder(documentListItem.getObject().getParentId());
                if (parentFolder != null) {
                    if (parentFolder.isRootFolder()) {
                        parentNameTextView.setText(parentFolder.getRepository().getName());
                    } else {
                        parentNameTextView.setText(parentFolder.getName());
                    }
                    documentListItem.setFetchingParentHierarchy(false);
                } else if (documentListItem.isFetchingParentHierarchy()) {
                    parentNameTextView.setText(R.string.retrieve_parent_name);
                }
            } else if (documentListItem.isFetchingParentHierarchy()) {
                parentNameTextView.setText(R.string.retrieve_parent_name);
            }
            parentNameTextView.setTextColor(defaultStatusTextColor);
        }

        // The badge reflects the document's sync state at bind time.
        updateBadgeImage(document);
    }

    /**
     * Fills the row for a document in a general listing. When the document is synchronized but its
     * content is not yet local, the date line shows the download-pending label instead.
     */
    public void setDocumentItems(DocumentListItem documentListItem) {
        McmDocument document = (McmDocument)documentListItem.getObject();
        String fileName = document.getName();
        // Same last-dot split as the other bind method: "notes.TXT" gives name "notes" and
        // extension "txt".
        int startIndexOfExtension = fileName.lastIndexOf('.');
        String extension;
        String name;

        if (startIndexOfExtension == -1) {
            extension = "";
            name = fileName;
        } else {
            extension = fileName.substring(startIndexOfExtension + 1).toLowerCase(Locale.getDefault());
            name = fileName.substring(0, startIndexOfExtension);
        }

        // Grey out entries that are pending or not available while offline
        boolean greyOutEntry = false;

        ApplicationManager applicationManager = ApplicationManager.getInstance();

        // A pending upload or update greys the entry; without network, so does content that is not
        // stored locally.
        if (document.isUploadPending() || document.isUpdatePending()) {
            greyOutEntry = true;
        } else if (!applicationManager.isNetworkConnected() && !document.contentExists()) {
            greyOutEntry = true;
        }

        int defaultStatusTextColor;

        if (greyOutEntry) {
            defaultStatusTextColor = applicationManager.getResources().getColor(R.color.silver);
        } else {
            defaultStatusTextColor = applicationManager.getResources().getColor(R.color.app_default_file_text);
        }

        // set file size
        fileSizeText = Formatter.formatShortFileSize(context, document.getContentLength());
        // Parsed from the formatted text so that progress can later be expressed in the same unit.
        fileSizeNumber = parseFileSizeNumber(fileSizeText);
        if (fileSizeNumber < 0) {
            fileSizeNumber = 0;
        }

        updateDocumentIcon(document, MimeTypes.getObjectIcon(document.getMimeType()));

        // update UI with tags
        iconImageView.setTag(R.id.TAG_REPOSITORY_LIST_ITEM, documentListItem);
        // The tag written just above must exist before setIconImageViewSelected, whose unselected
        // branch inspects it.
        iconImageView.setOnClickListener(null);
        setIconImageViewSelected(documentListItem.isSelected());
        iconImageView.setOnClickListener(iconImageViewOnClickListener);

        // Read back by the contextual actions listener when the popup opens.
        contextualActionsImageView.setTag(R.id.TAG_REPOSITORY_LIST_ITEM, documentListItem);

        // grey out the icon if the entry is greyed out or selected
        if (!greyOutEntry && !documentListItem.isSelected()) {
            // Applied after setIconImageViewSelected so that greyed-out entries stay grey even
            // when they are not selected.
            iconImageView.setColorFilter(null);
        } else {
            iconImageView.setColorFilter(greyScaleColorFilter);
        }

        SettingsManager settingsManager = SettingsManager.getInstance();

        // The full name includes its extension, while the short name drops everything from the
        // last dot onward.
        if (settingsManager.getBool("document.show.exension")) {
            nameTextView.setText(document.getName());
        } else {
            nameTextView.setText(name);
        }

        nameTextView.setTextColor(defaultStatusTextColor);

        sizeTextView.setText(fileSizeText);
        sizeTextView.setTextColor(defaultStatusTextColor);

        // only show short file extensions
        if (extension.length() <= 4) {
            // Only extensions of up to four characters fit the label; longer ones are blanked.
            fileExtensionTextView.setText(extension);
        } else {
            fileExtensionTextView.setText("");
        }

        if (document.isUploadPending() || document.isUpdatePending()) {
            lastModifiedDateTextView.setText(R.string.create_public_folder_pending);
        } else {
            // Synchronized documents whose content is not yet local are labelled as awaiting
            // download rather than dated.
            if (document.isSynchronized() && !document.contentExists()) {
                lastModifiedDateTextView.setText(R.string.object_download_pending);
            } else {
                lastModifiedDateTextView.setText(DateUtility.formatDate(document.getModifiedDate()));
            }
        }

        lastModifiedDateTextView.setTextColor(defaultStatusTextColor);

        DocumentDownloadStatus downloadStatus = document.getDownloadStatus();
        if (downloadStatus != null) {
            // Replays the stored transfer state so a recycled row shows the right bar for this
            // document.
            updateDownloadBarUi(documentListItem,
                    downloadStatus.getStatus(),
                    downloadStatus.getCompletedBytes(),
                    downloadStatus.getDirection());
        } else {
            if (downloadProgressBar.getVisibility() == View.VISIBLE) {
                hideDownloadBar();
            }
        }

        // The adapter handles the cancel button's click and can find the item and this container
        // through these tags.
        cancelDownloadButton.setTag(R.id.TAG_REPOSITORY_LIST_ITEM, documentListItem);
        cancelDownloadButton.setTag(R.id.TAG_DOCUMENT_VIEW_CONTAINER, this);

        McmRepository repository = documentListItem.getObject().getRepository();
        if (repository != null) {
            if (documentListItem.getObject().getParentId() != null) {
                // Root parents are shown by repository name. A missing parent shows a placeholder
                // only while its hierarchy is being fetched.
                McmFolder parentFolder = repository.getFolder(documentListItem.getObject().getParentId());
                if (parentFolder != null) {
                    if (parentFolder.isRootFolder()) {
                        parentNameTextView.setText(parentFolder.getRepository().getName());
                    } else {
                        parentNameTextView.setText(parentFolder.getName());
                    }
                    documentListItem.setFetchingParentHierarchy(false);
                } else if (documentListItem.isFetchingParentHierarchy()) {
                    parentNameTextView.setText(R.string.retrieve_parent_name);
                }
            } else if (documentListItem.isFetchingParentHierarchy()) {
                parentNameTextView.setText(R.string.retrieve_parent_name);
            }
            parentNameTextView.setTextColor(defaultStatusTextColor);
        }

        // Refreshes the saved or syncing badge after all text is set.
        updateBadgeImage(document);
    }

    /**
     * Shows or hides the check mark, greys or restores the icon, and sets the row background
     * through BrandingManager. Selected rows use light gray and unselected rows white.
     */
    private void setIconImageViewSelected(boolean selected) {
        int colorId;
        if (selected) {
            // The click animation plays only when the row becomes selected.
            UiUtility.INSTANCE.addImageClickAnimation(documentSelectedImageView);
            documentSelectedImageView.setVisibility(View.VISIBLE);

            // Builds the shared filter if it does not exist yet, so selection never applies a null
            // filter.
            if (greyScaleColorFilter == null) {
                ColorMatrix colorMatrix = new ColorMatrix();
                colorMatrix.setSaturation(0);
                greyScaleColorFilter = new ColorMatrixColorFilter(colorMatrix);
            }
            // A selected icon is always greyed, whatever its network or content state.
            iconImageView.setColorFilter(greyScaleColorFilter);
            colorId = R.color.light_gray;
        } else {
            documentSelectedImageView.setVisibility(View.GONE);
            // While offline the existing filter is left in place unless the content is stored
            // locally, so an entry greyed out for lacking local content stays grey after it is
            // unselected.
            Object item = iconImageView.getTag(R.id.TAG_REPOSITORY_LIST_ITEM);
            if (ApplicationManager.getInstance().isNetworkConnected() || (item instanceof DocumentListItem
                    && ((McmDocument)((DocumentListItem)item).getObject()).contentExists())) {
                iconImageView.setColorFilter(null);
            }
            colorId = R.color.white;
        }
        // The colour comes from BrandingManager rather than directly from resources.
        int color = BrandingManager.getInstance().getColor(colorId);
        itemRowRelativeLayout.setBackgroundColor(color);
    }

    /**
     * Updates the UI based on {@link TransferStatus} enum
     */
    public void updateDownloadBarUi(DocumentListItem documentListItem, TransferStatus status, long completedBytes,
            TransferDirection transferDirection) {

        // Every status except InProgress is logged at debug level.
        if (status != TransferStatus.InProgress) {
            logger.debug("Calling updateDownloadBarUi {} for {}.", status, documentListItem.getObject().getName());
        }
        switch (status) {
            case Queued:
                // A queued upload or update while offline has no bar; the bar is hidden and the
                // switch exits.
                if (transferDirection.equals(TransferDirection.upload)
                        || transferDirection.equals(TransferDirection.update)) {
                    if (!ApplicationManager.getInstance().isNetworkConnected()) {
                        hideDownloadBar();
                        break;
                    }
                }
                // A queued transfer shows an empty bar whose maximum is the document's length in
                // bytes, cast to int.
                showDownloadBar((int)((McmDocument)documentListItem.getObject()).getContentLength(), transferDirection);
                break;
            // Starting leaves the row exactly as it is.
            case Starting:
                break;
            case InProgress:
                // Progress uses the completed bytes against the document's content length and also
                // rewrites the size text as a fraction.
                showDownloadBar(
                        completedBytes,
                        ((McmDocument)documentListItem.getObject()).getContentLength(),
                        documentListItem,
                        transferDirection);
                break;
            case Paused:
                hideDownloadBar();
                break;
            case Cancelled:
                hideDownloadBar();
                break;
            case Completed:
                // The badge is refreshed first so a finished download switches from syncing to
                // saved.
                updateBadgeImage((McmDocument)documentListItem.getObject());

                hideDownloadBar();
                break;
            case Failed:
                // Each failure hides the bar and shows a toast. For the direction-dependent ones,
                // download gets the download text and every other direction gets the upload text.
                hideDownloadBar();
                if (TransferDirection.download.equals(transferDirection)) {
                    Toast.makeText(context, R.string.document_download_failed, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, R.string.document_upload_failed, Toast.LENGTH_SHORT).show();
                }
                break;
            case FailedLostNetworkConnection:
                hideDownloadBar();
                if (TransferDirection.download.equals(transferDirection)) {
                    Toast.makeText(context, R.string.document_download_failed_lost_network_connection,
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, R.string.document_upload_failed_lost_network_connection,
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case FailedLostServerConnection:
                hideDownloadBar();
                if (TransferDirection.download.equals(transferDirection)) {
                    Toast.makeText(context, R.string.document_download_failed_lost_server_connection,
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, R.string.document_upload_failed_lost_server_connection, Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            case FailedServerAuthenticationError:
                hideDownloadBar();
                if (TransferDirection.download.equals(transferDirection)) {
                    Toast.makeText(context, R.string.document_download_failed_server_authentication_error,
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, R.string.document_upload_failed_server_authentication_error,
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case FailedIOException:
                hideDownloadBar();
                // This message is chosen by current connectivity rather than by direction, and
                // both choices are download texts.
                if (!ApplicationManager.getInstance().isNetworkConnected()) {
                    Toast.makeText(context, R.string.document_download_failed_lost_network_connection,
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, R.string.document_download_failed_server_io_exception, Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            case FailedIOExceptionNoDiskSpace:
                hideDownloadBar();
                Toast.makeText(context, R.string.document_download_failed_server_io_exception_out_of_storage_space,
                        Toast.LENGTH_SHORT).show();
                break;
            case Incomplete:
                hideDownloadBar();
                if (TransferDirection.download.equals(transferDirection)) {
                    Toast.makeText(context, R.string.document_download_incomplete, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, R.string.document_upload_incomplete, Toast.LENGTH_SHORT).show();
                }
                break;
            case FailedQuotaExceeded:
                hideDownloadBar();
                // Only this status uses a long toast.
                Toast.makeText(context, R.string.error_quota_limit_exceeded, Toast.LENGTH_LONG).show();
                break;
            default:
                // Statuses not listed above hide the bar and log the document id.
                hideDownloadBar();
                logger.debug("Unknown transfer status for documentId: {}", documentListItem.getObject().getId());
                break;
        }
    }

    /**
     * Returns the row to its idle look: bar and cancel button hidden, date visible, and the size
     * view back to fileSizeText, dropping any "done/total" text.
     */
    private void hideDownloadBar() {
        downloadProgressBar.setVisibility(View.INVISIBLE);
        downloadProgressBar.setProgress(0);
        cancelDownloadButton.setVisibility(View.INVISIBLE);
        lastModifiedDateTextView.setVisibility(View.VISIBLE);
        sizeTextView.setText(fileSizeText);
    }

    /**
     * Starts a bar at 0 with the given maximum. The date is hidden in portrait to make room and
     * kept visible in landscape.
     */
    private void showDownloadBar(int max, TransferDirection direction) {
        if (UiUtility.INSTANCE.isPortrait()) {
            lastModifiedDateTextView.setVisibility(View.INVISIBLE);
        } else {
            lastModifiedDateTextView.setVisibility(View.VISIBLE);
        }
        downloadProgressBar.setVisibility(View.VISIBLE);
        downloadProgressBar.setProgress(0);
        downloadProgressBar.setMax(max);
        cancelDownloadButton.setVisibility(View.VISIBLE);
    }

    /**
     * Updates a running transfer: sets the bar's progress and maximum and replaces the size text
     * with a "done/total" label in the file's unit.
     */
    private void showDownloadBar(long downloadCompletedBytes,
            long totalFileSizeBytes,
            DocumentListItem documentListItem,
            TransferDirection direction) {
        if (UiUtility.INSTANCE.isPortrait()) {
            lastModifiedDateTextView.setVisibility(View.INVISIBLE);
        } else {
            lastModifiedDateTextView.setVisibility(View.VISIBLE);
            // In landscape the date is rewritten, which replaces any pending label set during the
            // bind.
            lastModifiedDateTextView.setText(DateUtility.formatDate(documentListItem.getObject().getModifiedDate()));
        }
        downloadProgressBar.setVisibility(View.VISIBLE);
        downloadProgressBar.setProgress((int)downloadCompletedBytes);
        downloadProgressBar.setMax((int)totalFileSizeBytes);
        cancelDownloadButton.setVisibility(View.VISIBLE);

        // For example, 40% of a 2.5 MB file gives 2.5 × 0.4 = 1.0, formatted as "1", so the label
        // reads "1/2.5 MB". A total of 0 makes the fraction NaN or infinite under float division.
        float percentageOfCompletion = (float)(downloadCompletedBytes) / (float)(totalFileSizeBytes);
        float completedBytesAsFractionOfFileSize = fileSizeNumber * percentageOfCompletion;
        // At most one decimal, with grouping: 1234.56 becomes "1,234.6" in an English locale.
        DecimalFormat downloadBytesFormat = new DecimalFormat("#,##0.#");
        String completedBytesAsFractionOfFileSizeText = downloadBytesFormat
                .format(completedBytesAsFractionOfFileSize);
        sizeTextView.setText(completedBytesAsFractionOfFileSizeText + "/" + fileSizeText);
    }

    /**
     * Keeps every non-letter character and then parses a leading number with the default locale's
     * NumberFormat. For example, "1.5 MB" becomes "1.5 ", which parses to 1.5. Parsing stops at
     * the trailing space.
     */
    private static float parseFileSizeNumber(String fileSizeText) {
        int length = fileSizeText.length();
        String fileSizeNumberText = "";

        for (int i = 0; i < length; i++) {
            if (!Character.isLetter(fileSizeText.charAt(i))) {
                fileSizeNumberText += fileSizeText.charAt(i);
            }
        }

        float fileSizeNumber = 0;
        try {
            // A string with no leading number, including the empty string, throws ParseException;
            // it is logged and 0 is returned.
            fileSizeNumber = NumberFormat.getInstance().parse(fileSizeNumberText).floatValue();
        } catch (ParseException e) {
            logger.error("Failed to parse file size {}", fileSizeText, e);
        }

        return fileSizeNumber;
    }

    /**
     * Only synchronized documents get a badge: saved when the content is local, syncing otherwise.
     * Any other document sets resource 0 and hides the badge.
     */
    private void updateBadgeImage(McmDocument document) {
        int resId = 0;
        if (document.isSynchronized()) {
            if (document.contentExists()) {
                resId = R.drawable.ic_menu_foldertype_status_saved;
            } else {
                resId = R.drawable.ic_menu_foldertype_status_syncing;
            }
        }
        badgeImageView.setImageResource(resId);
        // Resource 0 means no badge, so the view is hidden rather than left empty.
        if (resId == 0) {
            badgeImageView.setVisibility(View.GONE);
        } else {
            badgeImageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Apply mapping settings, if is available, otherwise set the document default icon
     * 
     * @param document
     *            document that needs an icon
     * @param resId
     *            default res id for document icon
     */
    private void updateDocumentIcon(McmDocument document, int resId) {
        // Stays false unless a mapped rule supplies a drawable, which sends control to the default
        // icon below.
        boolean isDrawableMapped = false;

        // The mapping list is fetched again on every call, so changes made by the manager appear
        // on the next bind.
        if (mimeTypeMappingManager.isMimeTypeMappingsAvailable()) {
            mappingSettings = mimeTypeMappingManager.getMappingSettings();
            if (mappingSettings != null && mappingSettings.size() > 0) {
                // The engine returns the index of the matching rule in mappingSettings, or -1 when
                // no rule matches.
                int ruleIndex = mimeTypeRuleEngine.mapToRule(document);
                if (ruleIndex != -1 && mappingSettings.get(ruleIndex).getDrawable() != null) {
                    // A new drawable is made from the shared constant state and mutated, so
                    // changes to this row's icon, such as colour filters, do not reach the
                    // mapping's drawable or other rows.
                    documentDrawable = mappingSettings.get(ruleIndex).getDrawable().getConstantState().newDrawable()
                            .mutate();
                    if (documentDrawable != null) {
                        iconImageView.setImageDrawable(documentDrawable);
                        isDrawableMapped = true;
                    }
                }
            }
        }

        /* if there is no mapping, use the default icon */
        if (!isDrawableMapped) {
            // The default resource passed in by the caller, taken from the document's mime type.
            iconImageView.setImageResource(resId);
        }
    }
}
