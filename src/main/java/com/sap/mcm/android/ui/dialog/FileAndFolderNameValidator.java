/*
 * Checks a name the user typed for a new or renamed folder or file, shows a toast for the first
 * problem found, and reports whether the name may be used. Each public entry point runs an error
 * chain and then a warning chain, and each chain stops at its first hit. The isErrorExists flag
 * records whether an error or only a warning rejected the name, so callers can tell a blocking
 * problem from an advisory one. The protected duplicate checks search sibling folders in the
 * repository model or in the folder shown by the current RepositoryFragment, and they also set the
 * flag when they find a clash. The file-length check depends on the "document.show.exension"
 * setting, which decides whether the typed name carries an extension.
 */
package com.sap.mcm.android.ui.dialog;

import android.app.Activity;
import android.app.Fragment;
import android.widget.Toast;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.ApplicationLockedException;
import com.sap.mcm.android.app.settings.SettingsManager;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmObjectType;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.model.McmRepositoryFactory;
import com.sap.mcm.android.model.McmRepositoryList;
import com.sap.mcm.android.model.McmRepositoryType;
import com.sap.mcm.android.sync.RepositoryManager;
import com.sap.mcm.android.ui.activity.MainActivity;
import com.sap.mcm.android.ui.activity.RepositoryFragment;
import com.sap.mcm.android.util.FileUtility;
import com.sap.mcm.android.util.StringUtility;

import java.util.Locale;

import org.slf4j.Logger;

public class FileAndFolderNameValidator   
{
    private static final Logger logger = LogManager.getLogger(FileAndFolderNameValidator.class);
    public boolean getErrorExists() {
        return isErrorExists;
    }

    public void setErrorExists(boolean isErrorExists) {
        this.isErrorExists = isErrorExists;
    }

    /**
     * Set to true after an error and to false after a warning by the isXNameValid methods, and set
     * to true by the duplicate checks when they find a clash. A successful validation leaves it
     * unchanged, so after a true result it still holds the value from an earlier call.
     */
    public boolean isErrorExists;
    /**
     * Passed as the limit to StringUtility.isNotValidStringLength for folder names and for file
     * names with or without their extension.
     */
    public static final int DISALLOWED_STRING_LENGTH_FOR_ERROR = 256;
    
    /**
     * Errors are checked before warnings, so a name with both an illegal character and an
     * unrecommended start reports only the error. Returns true only when neither chain fires.
     * Duplicate folder names are not checked here; the protected isDuplicate methods do that.
     */
    public boolean isFolderNameValid(Activity activity, String folderNewNameText, String type)
    {
        if(isFolderNameValidationsContaintsErrors(activity, folderNewNameText))
        {
            isErrorExists = true;
            return false;
        }
        else if(isFolderNameValidationsContaintsWarnings(activity, folderNewNameText, type))
        {
            isErrorExists = false;
            return false;
        }
        return true;
    }
    
    
    /**
     * Checks run in order: empty, then illegal characters, then length. Only the first failing
     * check shows its toast.
     */
    private boolean isFolderNameValidationsContaintsErrors(Activity activity, String folderNewNameText)
    {
        if(StringUtility.isEmpty(folderNewNameText))
        {
            Toast.makeText(activity, R.string.error_newFolderName_required, Toast.LENGTH_LONG).show();
            return true;
        }
        else if(!(StringUtility.isEmpty(StringUtility.getIllegalCharsString(folderNewNameText))))
        {
            // The illegal characters found in the name are inserted into the localized message, so
            // the user sees exactly which ones to remove.
            String warningString = String.format(activity.getResources().getString(R.string.error_illegal_chars_in_folderName, StringUtility.getIllegalCharsString(folderNewNameText)));
            showToastMsg(activity, warningString);    
            return true;
        }
        else if(StringUtility.isNotValidStringLength(folderNewNameText, DISALLOWED_STRING_LENGTH_FOR_ERROR))
        {
            Toast.makeText(activity, R.string.error_folderName_length, Toast.LENGTH_LONG).show();
            return true;
        }
        return false;
    }
    
    /**
     * Warnings run in order: an unrecommended whole name, then unrecommended leading characters,
     * trailing characters, and characters anywhere in the name. The type string is inserted into
     * each message.
     */
    private boolean isFolderNameValidationsContaintsWarnings(Activity activity, String folderNewNameText, String type)
    {
        String warningString = "";
        String illegalChars = "";
        if(StringUtility.isUnrecommendedFileOrFolderNameExists(folderNewNameText))
        {
            warningString = String.format(activity.getResources().getString(R.string.warning_unrecommended_folderName, type));
            showToastMsg(activity, warningString); 
            return true;
        }
        else if(!(StringUtility.isEmpty(StringUtility.getStringStartingWithChars(folderNewNameText))))
        {
            illegalChars = StringUtility.getStringStartingWithChars(folderNewNameText);
            // Here getString returns the raw pattern, and String.format supplies the offending
            // characters and the type. Passing them to getString instead, as the file variant
            // does, produces the same text.
            warningString = String.format(activity.getResources().getString(R.string.warning_unrecommended_starting_chars_in_folderName), illegalChars, type);
            showToastMsg(activity, warningString); 
            return true;
        }
        else if(!(StringUtility.isEmpty(StringUtility.getStringEndingWithChars(folderNewNameText))))
        {
            illegalChars = StringUtility.getStringEndingWithChars(folderNewNameText);
            warningString = String.format(activity.getResources().getString(R.string.warning_unrecommended_ending_chars_in_folderName),  illegalChars,  type);
            showToastMsg(activity, warningString); 
            return true;
        }
        else if(!(StringUtility.isEmpty(StringUtility.getUnrecommendedIllegalChars(folderNewNameText))))
        {
            illegalChars = StringUtility.getUnrecommendedIllegalChars(folderNewNameText);
            warningString = String.format(activity.getResources().getString(R.string.warning_unrecommended_illegal_chars_in_folderName), illegalChars, type);
            showToastMsg(activity, warningString); 
            return true;
        }
        return false;
    }
    
    
    /**
     * Same two-stage flow as isFolderNameValid. The error stage also rejects a name already used
     * by a sibling document and measures the length with the hidden extension included.
     */
    public boolean isFileNameValid(Activity activity, McmObject  mcmObject, String fileNewNameText, String type)
    {
        if(isFileNameValidationsContaintsErrors(activity, mcmObject, fileNewNameText))
        {
            isErrorExists = true;
            return false;
        }
        else if(isFileNameValidationsContaintsWarnings(activity, fileNewNameText, type))
        {
            isErrorExists = false;
            return false;
        }
        return true;
    }
    
    /**
     * Order matters: empty, then duplicate, then illegal characters, then length. A duplicate name
     * that also holds illegal characters therefore reports only the duplicate.
     */
    private boolean isFileNameValidationsContaintsErrors(Activity activity, McmObject  mcmObject, String fileNewNameText)
    {
        if(StringUtility.isEmpty(fileNewNameText))
        {
            Toast.makeText(activity, R.string.error_newFileName_required, Toast.LENGTH_LONG).show();
            return true;
        }
        else if(isDuplicateForRenameFileName(activity, mcmObject, fileNewNameText))
        {
            // isDuplicateForRenameFileName shows no toast of its own, so the message for a clash
            // comes from here.
            Toast.makeText(activity, R.string.error_documentOrFolder_name_already_in_use, Toast.LENGTH_LONG).show();
            logger.debug("Duplicate file rename request rejected");
            return true;
        }
         
        else if(!(StringUtility.isEmpty(StringUtility.getIllegalCharsString(fileNewNameText))))
        {
            String warningString = String.format(activity.getResources().getString(R.string.error_illegal_chars_in_fileName, StringUtility.getIllegalCharsString(fileNewNameText)));
            showToastMsg(activity, warningString); 
            return true;
        }
       // The length check comes last, and its result is returned as is.
       return isNameNotValid(activity, mcmObject, fileNewNameText);
       
    }
    
    /**
     * When extensions are hidden, the user types only the base name, so the length is measured on
     * the name that will result. For example, old "Report.PDF" and typed "Q3" are checked as
     * "Q3.pdf". If the old name has no dot, or extensions are shown, the typed text alone is
     * checked.
     */
    private boolean isNameNotValid(Activity activity, McmObject  mcmObject, String fileNewNameText) 
    {
        if(!SettingsManager.getInstance().getBool("document.show.exension"))
        {
            String oldNameText = mcmObject.getName();
            // lastIndexOf keeps only the final suffix, so "a.tar.gz" contributes "gz".
            int numPartsIndex = oldNameText.lastIndexOf("."); 
            if (numPartsIndex != -1)
            {
                String suffix =  oldNameText.substring(numPartsIndex + 1);
                suffix = suffix.toLowerCase(Locale.getDefault());
                if(StringUtility.isNotValidStringLength((fileNewNameText + "." + suffix), DISALLOWED_STRING_LENGTH_FOR_ERROR))
                {
                    Toast.makeText(activity, R.string.error_fileName_length, Toast.LENGTH_LONG).show();
                    return true;
                }
                else
                    return false;
            }
        }
        if(StringUtility.isNotValidStringLength(fileNewNameText, DISALLOWED_STRING_LENGTH_FOR_ERROR))
        {
            Toast.makeText(activity, R.string.error_fileName_length, Toast.LENGTH_LONG).show();
            return true;
        }
        
        return false;

    }
    
    /**
     * Mirrors the folder warning chain with the file message resources. Here all format arguments
     * go straight to getString.
     */
    private boolean isFileNameValidationsContaintsWarnings(Activity activity, String fileNewNameText, String type)
    {
        String warningString = "";
        String illegalChars = "";
        if(StringUtility.isUnrecommendedFileOrFolderNameExists(fileNewNameText))
        {
            warningString = String.format(activity.getResources().getString(R.string.warning_unrecommended_fileName, type));
            showToastMsg(activity, warningString); 
            return true;
        }
        else if(!(StringUtility.isEmpty(StringUtility.getStringStartingWithChars(fileNewNameText))))
        {
            illegalChars = StringUtility.getStringStartingWithChars(fileNewNameText);
            warningString = String.format(activity.getResources().getString(R.string.warning_unrecommended_starting_chars_in_fileName, illegalChars, type));
            showToastMsg(activity, warningString); 
            return true;
        }
        else if(!(StringUtility.isEmpty(StringUtility.getStringEndingWithChars(fileNewNameText))))
        {
            illegalChars = StringUtility.getStringEndingWithChars(fileNewNameText);
            warningString = String.format(activity.getResources().getString(R.string.warning_unrecommended_ending_chars_in_fileName,  illegalChars,  type));
            showToastMsg(activity, warningString); 
            return true;
        }
        else if(!(StringUtility.isEmpty(StringUtility.getUnrecommendedIllegalChars(fileNewNameText))))
        {
            illegalChars = StringUtility.getUnrecommendedIllegalChars(fileNewNameText);
            warningString = String.format(activity.getResources().getString(R.string.warning_unrecommended_illegal_chars_in_fileName, illegalChars, type));
            showToastMsg(activity, warningString); 
            return true;
        }
        return false;
    }
    
  
    /**
     * Scans the top-level folders of every PublicDocuments repository. A clash needs an exact,
     * case-sensitive name match and a share owner equal to the current user name, ignoring case. A
     * folder of the same name owned by someone else is allowed.
     */
    protected boolean isDuplicateForCreateShareName(Activity activity, String shareName)
    {
        McmRepositoryList list = McmRepositoryFactory.getRepositories().getAllByType(McmRepositoryType.PublicDocuments);
        for (McmRepository repository : list)
        {
            McmFolder rootFolder = repository.getRootFolder();
            // A repository whose root folder is null is skipped.
            if(rootFolder != null)
            {
                for (McmObject obj : rootFolder.getChildren())
                {
                    if(obj.getObjectType() == McmObjectType.Folder)
                    {
                        McmFolder mcmFolder = (McmFolder) obj;
                        try
                        {
                            if(shareName.equals(mcmFolder.getName()) && RepositoryManager.getInstance().getUserName().equalsIgnoreCase(mcmFolder.getShareOwner()))
                            {
                                Toast.makeText(activity, R.string.error_folder_name_already_in_use, Toast.LENGTH_SHORT).show();
                                logger.debug("Duplicate shared folder creation request rejected for folder:", mcmFolder.getName());
                                isErrorExists = true;
                                return true;
                            }
                        }
                        catch(ApplicationLockedException e)
                        {
                            // If the user name cannot be read, this folder is skipped and the scan
                            // continues, so the check may then return false.
                            logger.error("Unable to retrieve username or password.", e);
                        }
                        
                    }
                }
            }
        }
        return false;
    }
    
    
    /**
     * The activity must be a MainActivity, because the cast throws otherwise. Any fragment other
     * than a RepositoryFragment skips the check and returns false.
     */
    protected boolean isDuplicateForRenameFolderName(Activity activity, McmObject mcmObject, String renameTextStr) 
    {
        String oldRenameStr = mcmObject.getName();
        Fragment currentFragment = ((MainActivity)activity).getCurrentFragment();
        if (currentFragment == null || !(currentFragment instanceof RepositoryFragment))
        {
            return false;
        }
        RepositoryFragment repositoryFragment = ((RepositoryFragment)currentFragment);  
        McmFolder currentFolder = repositoryFragment.getCurrentFolder();
        // Search results are not shown inside their real folder, so the siblings are taken from
        // the object's parent. When the object lacks a parent id, it is reloaded from its
        // repository first.
        if(repositoryFragment.isSearchResult())
        {
            if(mcmObject.getParentId() != null)
            {
                currentFolder  = mcmObject.getRepository().getFolder(mcmObject.getParentId());
            }
            else
            {
                mcmObject = mcmObject.getRepository().getFolder(mcmObject.getId());
                if(mcmObject.getParentId() != null)
                {
                    currentFolder  = mcmObject.getRepository().getFolder(mcmObject.getParentId());
                }
                else
                {
                    // With no parent even after the reload, the method returns true without a
                    // toast and without setting the flag.
                    return true;
                }
            }
        }
        if (currentFolder != null)
        {
            for (McmObject obj : currentFolder.getChildren())
            {
                if (obj.getObjectType() == McmObjectType.Folder)
                {
                    McmFolder folder = (McmFolder) obj;
                    // Matching ignores case. Folders only clash when their share owners are equal.
                    // A same-named folder with a different owner returns false at once and ends
                    // the scan.
                    if (!oldRenameStr.equalsIgnoreCase(renameTextStr) && renameTextStr.equalsIgnoreCase(folder.getName()))
                    {
                        // At this point mcmObject must be a folder, because the cast throws for
                        // documents.
                        McmFolder selectedObjFolder = (McmFolder) mcmObject;
                        int result = selectedObjFolder.getShareOwner().equals(folder.getShareOwner()) ? 0:1;
                        if(result==0)
                        {
                            Toast.makeText(activity, R.string.error_documentOrFolder_name_already_in_use, Toast.LENGTH_LONG).show();
                            isErrorExists = true;
                            logger.debug("Duplicate folder rename request rejected for folder:", obj.getName());
                            return true;
                        }
                        else
                            return false;
                    }
                    else if (oldRenameStr.equalsIgnoreCase(renameTextStr))
                    {
                        return false;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Compares the typed name case-insensitively against the direct child folders of the given
     * folder. The argument must be an McmFolder or null, and null returns false.
     */
    protected boolean isDuplicateForCreateFolderName(Activity activity, McmObject rootFolder, String createNameText) 
    {
        
        if (rootFolder != null)
        {
            for (McmObject obj : ((McmFolder)rootFolder).getChildren())
            {
               if (obj.getObjectType() == McmObjectType.Folder)
               {
                   McmFolder mcmFolder = (McmFolder) obj;
                   if(createNameText.equalsIgnoreCase(mcmFolder.getName()))
                   {
                       Toast.makeText(activity, R.string.error_documentOrFolder_name_already_in_use, Toast.LENGTH_LONG).show();
                       isErrorExists = true;
                       logger.debug("Duplicate folder creation request rejected for folder:", mcmFolder.getName());
                       return true;
                   }
               }
      
            }
        }
        return false;
    }
    
    /**
     * Only Document children of the fragment's current folder are compared, and no toast is shown
     * or flag set here. The caller handles both.
     */
    private boolean isDuplicateForRenameFileName(Activity activity, McmObject mcmObject, String renameTextStr) 
    {
        boolean showExtension = SettingsManager.getInstance().getBool("document.show.exension");
        String oldRenameStr = mcmObject.getName();
        Fragment currentFragment = ((MainActivity)activity).getCurrentFragment();

        if (currentFragment == null || !(currentFragment instanceof RepositoryFragment))
        {
            return false;
        }
        RepositoryFragment repositoryFragment = ((RepositoryFragment)currentFragment);  
        McmFolder currentFolder = repositoryFragment.getCurrentFolder();
        if (currentFolder != null)
        {
            for (McmObject obj : currentFolder.getChildren())
            {
                if (obj.getObjectType() == McmObjectType.Document)
                {
                    // With extensions shown, full names are compared, ignoring case.
                    if(showExtension)
                    {
                        if (!renameTextStr.equalsIgnoreCase(oldRenameStr) && renameTextStr.equalsIgnoreCase(obj.getName()))
                        {
                            logger.debug("Duplicate file rename request rejected for file:", obj.getName());
                            return true;
                        }
                        else if (renameTextStr.equalsIgnoreCase(oldRenameStr))
                        {
                            return false;
                        }
                    }
                    else
                    {
                        // With extensions hidden, the typed base name must match a sibling's base
                        // name, ignoring case, and the extensions must be equal exactly. For
                        // example, with old "a.txt" and typed "b", a sibling "B.txt" clashes, but
                        // "b.pdf" does not.
                        if (!renameTextStr.equalsIgnoreCase(FileUtility.getFileNametWithoutExtension(oldRenameStr))
                                && renameTextStr.equalsIgnoreCase(FileUtility.getFileNametWithoutExtension(obj.getName()))
                                && FileUtility.getFileExtension(oldRenameStr).equals(FileUtility.getFileExtension(obj.getName())))
                        {
                            logger.debug("Duplicate file rename request rejected for file:", obj.getName());
                            return true;
                        }
                        else if (renameTextStr.equalsIgnoreCase(FileUtility.getFileNametWithoutExtension(oldRenameStr)))
                        {
                            return false;
                        }
                    }
                }
            }
        }
        return false;
    }
        
   
    /**
     * Shows an already formatted message as a long toast; the validation chains use it for
     * messages that carry inserted text.
     */
    private void showToastMsg(Activity activity, String msg)
    {
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
    }

}
