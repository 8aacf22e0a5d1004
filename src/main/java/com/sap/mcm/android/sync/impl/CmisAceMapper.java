/*
 * Converts OpenCMIS access control lists into the app's McmAcl model, and compares a stored McmAcl
 * with a remote Acl. Both methods read the same parts of each remote entry: the principal id, only
 * the first permission, and the named children of only the first principal extension, keyed by
 * displayName, email and type. mapAcl builds the local copy. isEqual compares entries by position,
 * so two lists holding the same entries in a different order compare unequal.
 */
package com.sap.mcm.android.sync.impl;

import com.sap.mcm.android.model.McmAce;
import com.sap.mcm.android.model.McmAcl;
import com.sap.mcm.android.model.impl.McmAceImpl;
import com.sap.mcm.android.model.impl.McmAclImpl;

import java.util.List;

import org.apache.chemistry.opencmis.commons.data.Ace;
import org.apache.chemistry.opencmis.commons.data.Acl;
import org.apache.chemistry.opencmis.commons.data.CmisExtensionElement;

public class CmisAceMapper {
	private static final String DISPLAY_NAME = "displayName";
	private static final String EMAIL = "email";
	private static final String TYPE = "type";

	/**
	 * Returns null for a null input, and an empty McmAclImpl when the remote list has no entries.
	 * Otherwise it returns one McmAceImpl per remote entry, kept in the remote order.
	 */
	public static McmAcl mapAcl(Acl acl) {

		McmAcl outAcl = new McmAclImpl();
		if (acl == null) {
			outAcl = null;
		} else if (!acl.getAces().isEmpty()) {
			List<Ace> inAces = acl.getAces();
			for (Ace inAce : inAces) {

				McmAce outAce = new McmAceImpl();
				outAce.setId(inAce.getPrincipalId());

				List<String> permissions = inAce.getPermissions();
				if (permissions != null && !permissions.isEmpty()) {
					// Currently we do not support multiple permissions.
					outAce.setPermission(permissions.get(0));
				}

				List<CmisExtensionElement> extensions = inAce.getPrincipal().getExtensions();
				if (extensions != null && !extensions.isEmpty()) {
					// Currently we do not support multiple extensions.
					CmisExtensionElement ext = extensions.get(0);
					List<CmisExtensionElement> children = ext.getChildren();

					if (children != null) {
						// Children with any other name are ignored, and a repeated name overwrites
						// the earlier value.
						for (CmisExtensionElement child : children) {
							String key = child.getName();
							String value = child.getValue();

							if (EMAIL.equals(key)) {
								outAce.setEmailId(value);
							} else if (DISPLAY_NAME.equals(key)) {
								outAce.setDisplayName(value);
							} else if (TYPE.equals(key)) {
								outAce.setType(value);
							}
						}
					}
				}
				// Entries are appended even when permission or extension data is missing, leaving
				// those fields unset.
				outAcl.getAces().add(outAce);
			}
		}

		return outAcl;
	}

	/**
	 * Null handling is asymmetric: both null, or only the remote null, returns true, while only
	 * the local null returns false. Otherwise the sizes must match and every index must agree on
	 * the fields checked below.
	 */
	public static boolean isEqual(McmAcl localAcl, Acl remoteAcl) {
		boolean isEqual = false;

		if (localAcl == null && remoteAcl != null) {
			return isEqual;
		} else if (localAcl != null && remoteAcl == null) {
			return true;
		} else if (localAcl == null && remoteAcl == null) {
			return true;
		}

		List<McmAce> localAces = localAcl.getAces();
		List<Ace> remoteAces = remoteAcl.getAces();

		if (localAces.size() != remoteAces.size()) {
			return isEqual;
		}

		for (int i = 0; i < remoteAces.size(); i++) {
			Ace remoteAce = remoteAces.get(i);
			McmAce localAce = localAces.get(i);

			// The principal id is compared only when the remote principal has one; a remote entry
			// without an id matches any local id.
			if (remoteAce.getPrincipal().getId() != null && !remoteAce.getPrincipalId().equals(localAce.getId())) {
				return isEqual;
			}

			// Only the first remote permission is checked; when the remote entry lists no
			// permissions, the local permission is not checked at all.
			if (remoteAce.getPermissions() != null && !remoteAce.getPermissions().isEmpty()
					&& !remoteAce.getPermissions().get(0).equals(localAce.getPermission())) {
				return isEqual;
			}

			if (remoteAce.getPermissions() != null && !remoteAce.getPermissions().isEmpty()
					&& !remoteAce.getPermissions().get(0).equals(localAce.getPermission())) {
				return isEqual;
			}

			// Only fields the remote extension actually sends are checked, so a local value with
			// no remote counterpart never causes a mismatch.
			List<CmisExtensionElement> extensions = remoteAce.getPrincipal().getExtensions();
			if (extensions != null && !extensions.isEmpty()) {

				CmisExtensionElement ext = extensions.get(0);
				List<CmisExtensionElement> children = ext.getChildren();

				if (children != null) {
					for (CmisExtensionElement child : children) {
						String key = child.getName();
						String value = child.getValue();

						// A null local value matches only a null or empty remote value. An empty
						// local value matches anything, and a non-empty local value must equal the
						// remote one exactly. For example, local "" against remote "a@b" passes,
						// while local null against remote "a@b" fails. The same rule applies to
						// displayName and type.
						if (EMAIL.equals(key)) {
							if (localAce.getEmailId() == null) {
								if (value == null || value.isEmpty()) {
									// Both values are empty, check the next element.
									continue;
								} else {
									return isEqual;
								}
							} else if (!localAce.getEmailId().isEmpty() && !localAce.getEmailId().equals(value)) {
								return isEqual;
							}
						} else if (DISPLAY_NAME.equals(key)) {
							if (localAce.getDisplayName() == null) {
								if (value == null || value.isEmpty()) {
									// Both values are empty, check the next element.
									continue;
								} else {
									return isEqual;
								}
							} else if (!localAce.getDisplayName().isEmpty()
									&& !localAce.getDisplayName().equals(value)) {
								return isEqual;
							}
						} else if (TYPE.equals(key)) {
							if (localAce.getType() == null) {
								if (value == null || value.isEmpty()) {
									// Both values are empty, check the next element.
									continue;
								} else {
									return isEqual;
								}
							} else if (!localAce.getType().isEmpty() && !localAce.getType().equals(value)) {
								return isEqual;
							}
						}
					}
				}
			}
		}

		return true;
	}
}
