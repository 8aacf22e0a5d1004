/*
 * Maps each of the four task types to a newly created operation object on every call. A null type
 * yields null, and the download thread then skips execution.
 */
package com.sap.mcm.android.sync.impl;

import com.sap.mcm.android.sync.IContentOperation;

public abstract class ContentOperationsFactory {
	public static IContentOperation getOperation(
			ContentTaskType contentTaskType) {
		if (contentTaskType == ContentTaskType.DocumentDownload){
			return new DocumentDownloadOperation();
		}else if(contentTaskType == ContentTaskType.DocumentUpload){
			return new DocumentUploadOperation();
		}else if(contentTaskType == ContentTaskType.DocumentUpdate){
			return new DocumentUpdateOperation();
		}else if(contentTaskType == ContentTaskType.DocumentUpdateWithOverwite){
			return new DocumentUpdateOperationWithOverwrite();
		}
		
		return null;
	}

}
