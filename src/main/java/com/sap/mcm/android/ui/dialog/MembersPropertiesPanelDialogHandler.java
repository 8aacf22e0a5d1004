/*
 * Builds the member lists and member count for a shared folder's properties panel. Both
 * getMembersList and getMembersCount first store the folder repository's anonymous principal id in
 * a field. They then pass the administrator, contributor and reader lists through
 * getFilteredMembersList, which reads that field to drop the anonymous entry. getMembersList also
 * rebuilds the header texts that getListDataHeader returns, so those headers always match the most
 * recent getMembersList call.
 */
package com.sap.mcm.android.ui.dialog;

import android.util.SparseArray;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmAce;
import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.model.McmObject;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class MembersPropertiesPanelDialogHandler {

    /**
     * Header texts in the order the last getMembersList call appended them; null until that method
     * has run.
     */
    private List<String> listDataHeader;
    /**
     * Set before each filtering pass and compared with every entry's id; while it is still null,
     * no entry is dropped by id.
     */
    private String anonymousPrincipalId;
    private static final Logger logger = LogManager.getLogger(MembersPropertiesPanelDialogHandler.class);

    /**
     * Keys of the SparseArray returned by getMembersList, one per role.
     */
    public static final int HEADER_POSITION_ADMIN = 0;
    public static final int HEADER_POSITION_CONTRIBUTOR = 1;
    public static final int HEADER_POSITION_READER = 2;

    /*
     * Preparing list of data
     */
    public List<String> getListDataHeader() {
        return listDataHeader;
    }

    /**
     * Prepare the collection of Folder Members
     *
     * @param object
     *            object represented {@link McmFolder}
     * @return collection of folder members
     */

    public SparseArray<List<MembersData>> getMembersList(McmObject object) {
        SparseArray<List<MembersData>> listDataChild = new SparseArray<>();
        // The cast throws ClassCastException for any object that is not an McmFolder.
        McmFolder mcmFolder = (McmFolder) object;
        // Must be set before the three filter calls below, because getFilteredMembersList compares
        // ids against this field.
        anonymousPrincipalId = mcmFolder.getRepository().getAnonymousPrincipalId();

        listDataHeader = new ArrayList<>();

        List<MembersData> listFilteredMembers = getFilteredMembersList(mcmFolder.getAdministratorList());
        // getFilteredMembersList never returns null, so the administrator group is added whenever
        // the folder has a share owner, even with zero members; the header text includes both the
        // member count and the owner.
        if (listFilteredMembers != null && mcmFolder.getShareOwner() != null) {
            // Adding Header
            listDataHeader.add(String.format(ApplicationManager.getInstance().getResources()
                    .getString(R.string.text_header_share_administrators, listFilteredMembers.size(),
                            mcmFolder.getShareOwner())));
            // Adding Child data
            listDataChild.put(HEADER_POSITION_ADMIN, listFilteredMembers);
        }

        listFilteredMembers = getFilteredMembersList(mcmFolder.getContributerList());
        // Always true here, so the contributor and reader groups are always present, possibly with
        // a count of 0.
        if (listFilteredMembers != null) {
            // Adding Header
            listDataHeader.add(String.format(ApplicationManager.getInstance().getResources()
                    .getString(R.string.text_header_share_contributors, listFilteredMembers.size())));
            // Adding Child data
            listDataChild.put(HEADER_POSITION_CONTRIBUTOR, listFilteredMembers);
        }

        listFilteredMembers = getFilteredMembersList(mcmFolder.getReaderList());
        if (listFilteredMembers != null) {
            // Adding Header
            listDataHeader.add(String.format(ApplicationManager.getInstance().getResources()
                    .getString(R.string.text_header_share_readers, listFilteredMembers.size())));
            // Adding Child data
            listDataChild.put(HEADER_POSITION_READER, listFilteredMembers);
        }
        return listDataChild;
    }

    /**
     * Filter out the "anonymous" user display name from the member list.
     *
     * @param collectionOfmembers
     *            members of share folder
     * @return List expecting collection of shared folder members with valid display name
     */
    public List<MembersData> getFilteredMembersList(List<McmAce> collectionOfmembers) {
        List<MembersData> listFilteredMembers = new ArrayList<>();

        // Null or empty input returns the empty list created above, never null.
        if (collectionOfmembers != null && collectionOfmembers.size() > 0) {
            for (McmAce object : collectionOfmembers) {

                if (object != null) {

                    String displayName = object.getDisplayName();
                    // An entry is kept only when its display name is non-empty and its id differs
                    // from the anonymous principal id; an entry named "", one with a null name, or
                    // one carrying the anonymous id is dropped.
                    if (displayName != null && !displayName.isEmpty() && !object.getId().equals(anonymousPrincipalId)) {
                        MembersData membersObject = new MembersData();
                        membersObject.setDisplayName(object.getDisplayName());
                        membersObject.setEmailId(object.getEmailId());
                        membersObject.setType(object.getType());
                        listFilteredMembers.add(membersObject);
                    }
                }
            }
            // Sorting runs after filtering, so only the kept members are ordered by name.
            McmAceObjectsComparator.sortByName(listFilteredMembers);
        }
        return listFilteredMembers;
    }

    /*
     * Calculates the total count of shared folder member
     */
    public int getMembersCount(McmFolder mcmObject) {
        // Sums the three filtered role lists without removing duplicates: 2 admins, 3 contributors
        // and 0 readers give 5. The anonymous filter uses the id of this folder's repository.
        int memberCount = 0;
        McmFolder mcmFolder = mcmObject;
        // Overwrites the field shared with getMembersList, so the filter uses this folder's
        // repository id rather than one left over from an earlier call.
        anonymousPrincipalId = mcmFolder.getRepository().getAnonymousPrincipalId();
        List<MembersData> listFilteredMembers = new ArrayList<>();

        listFilteredMembers = getFilteredMembersList(mcmFolder.getAdministratorList());
        if (listFilteredMembers != null && listFilteredMembers.size() > 0) {
            memberCount = memberCount + listFilteredMembers.size();
        }

        listFilteredMembers = getFilteredMembersList(mcmFolder.getContributerList());
        if (listFilteredMembers != null && listFilteredMembers.size() > 0) {
            memberCount = memberCount + listFilteredMembers.size();
        }

        listFilteredMembers = getFilteredMembersList(mcmFolder.getReaderList());
        if (listFilteredMembers != null && listFilteredMembers.size() > 0) {
            memberCount = memberCount + listFilteredMembers.size();
        }

        logger.debug("Shared Folder Members count:{}", memberCount);
        return memberCount;
    }
}
