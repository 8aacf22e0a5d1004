/*
 * Picks the MD5 entry from a CMIS document's content stream hashes, returning null when the list
 * is null or holds no MD5 entry.
 */
package com.sap.mcm.android.sync.impl;

import java.util.List;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.commons.data.ContentStreamHash;

public class ContentHashSupport {

	public static ContentStreamHash getContentStreamHash(Document remoteDocument) {
		ContentStreamHash contentStreamHash = null;
		List<ContentStreamHash> contentStreamHashes = remoteDocument.getContentStreamHashes();

		if(contentStreamHashes != null) {
			for(ContentStreamHash hash : contentStreamHashes) {
				// The comparison is exact and case-sensitive; when several entries match, the last
				// one wins.
				if(hash.getAlgorithm().equals(MD5)) {
					contentStreamHash = hash;
				}
			}
		}
		return contentStreamHash;
	}

	private static final Object MD5 = "md5";

}
