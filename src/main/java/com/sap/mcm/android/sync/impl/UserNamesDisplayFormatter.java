/*
 * Builds a display string for the creator or last modifier of an object from an optional first
 * name, last name and unique name held in a property-extension map. The two public wrappers pick
 * the created-by or last-modified-by keys and delegate to getFormattedUserName. That method
 * returns a localized anonymous label when the raw value matches the repository's anonymous
 * principal id. Otherwise it fills a localized template with whichever names are present, falling
 * back to the bare unique name.
 */
package com.sap.mcm.android.sync.impl;

import android.content.res.Resources;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.model.McmObject;

import java.util.List;
import java.util.Map;

public class UserNamesDisplayFormatter{
    private static final String CREATEDBY_UNIQUENAME = "createdByUniqueName";
    private static final String CREATEDBY_LASTNAME = "createdByLastName";
    private static final String CREATEDBY_FIRSTNAME = "createdByFirstName";
    private static final String LASTMODIFIEDBY_UNIQUENMAE = "lastModifiedByUniqueName";
    private static final String LASTMODIFIEDBY_FIRSTNAME = "lastModifiedByFirstName";
    private static final String LASTMODIFIEDBY_LASTNAME = "lastModifiedByLastName";

    /**
     * Keys are the constants above; a missing key reads as null, and that name part is dropped.
     */
    private Map<String, String> propertyExtensionsMap;
    /**
     * Only its first element is used, to read its repository's anonymous principal id, so a
     * non-null list must not be empty.
     */
    private List<McmObject> selectedObjects;

    public UserNamesDisplayFormatter(Map<String, String> propertyExtensionsMap, List<McmObject> selectedObjects) {
        this.propertyExtensionsMap = propertyExtensionsMap;
        this.selectedObjects = selectedObjects;
    }

    /**
     * Gets the formatted userName for CreatedBy property
     * Uses FirstName,LastName and UniqueName
     * @return formatted userName
     */
    public String getFormattedUserNameForCreatedBy(Object propertyValue) {
        String firstName = propertyExtensionsMap.get(CREATEDBY_FIRSTNAME);
        String lastName = propertyExtensionsMap.get(CREATEDBY_LASTNAME);
        String uniqueNameOnPremise = propertyExtensionsMap.get(CREATEDBY_UNIQUENAME);

        String userName = getFormattedUserName(firstName, lastName, uniqueNameOnPremise, propertyValue);
        return userName;
    }

    /**
     * Gets the formatted userName for LastModifiedBy property
     * Uses FirstName,LastName and UniqueName
     * @return formatted userName
     */
    public String getFormattedUserNameForLastModifiedBy(Object propertyValue) {
        String firstName = propertyExtensionsMap.get(LASTMODIFIEDBY_FIRSTNAME);
        String lastName = propertyExtensionsMap.get(LASTMODIFIEDBY_LASTNAME);
        String uniqueNameOnPremise = propertyExtensionsMap.get(LASTMODIFIEDBY_UNIQUENMAE);

        String userName =  getFormattedUserName(firstName, lastName, uniqueNameOnPremise, propertyValue);
        return userName;
    }

    /**
     * Gets the formatted userName depending on available attributes.
     * Uses FirstName,LastName and UniqueName
     * @return formatted userName
     */
    public String getFormattedUserName(String firstName, String lastName, String uniqueNameOnPremise, Object propertyValue) {
        String userName = null;
        String uniqueName = null;
        // A unique name from the extensions takes priority over the raw property value; otherwise
        // the raw value is cast, so it must be a String.
        if( uniqueNameOnPremise != null){
            uniqueName = uniqueNameOnPremise;
        }else{
            uniqueName =(String) propertyValue;
        }
        Resources resources = ApplicationManager.getInstance().getResources();

        //check if selected object is created by anonymous user. If yes, then return its string representation.
        if(selectedObjects != null){
            String anonymousUserName = selectedObjects.get(0).getRepository().getAnonymousPrincipalId();
            // Compared with the raw property value, not the resolved unique name; a null
            // propertyValue throws here when selectedObjects is set.
            if(propertyValue.equals(anonymousUserName)){
                userName = resources.getString(R.string.text_format_userName_anonymous);
                return userName;
            }
        }

        // Example: first name Ann with no last name selects the first-name template, filled with
        // Ann and the unique name. With neither name, the unique name is returned as it is, which
        // may be null.
        if(firstName != null && lastName != null){
            userName = resources.getString(R.string.text_format_userName_firstName_lastName_userId, firstName, lastName, uniqueName);
        }
        else if(firstName != null){
            userName = resources.getString(R.string.text_format_userName_firstName_userId, firstName, uniqueName);
        }
        else if(lastName != null){
            userName = resources.getString(R.string.text_format_userName_lastName_userId, lastName, uniqueName);
        }
        else{
            userName = uniqueName;
        }
        return userName;
    }
}
