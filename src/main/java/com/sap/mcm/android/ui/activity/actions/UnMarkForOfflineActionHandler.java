package com.sap.mcm.android.ui.activity.actions;

import android.content.Context;
import android.widget.Toast;

import com.sap.mcm.android.R;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.model.McmRepositoryType;
import com.sap.mcm.android.ui.activity.IActionHandler;
import com.sap.mcm.android.ui.activity.IActionHandlerInvokerState;
import com.sap.mcm.android.ui.activity.metadata.UpdateSyncFlagTaskImmediatly;

import java.util.ArrayList;
import java.util.List;

public class UnMarkForOfflineActionHandler implements IActionHandler{
	private Context context;
	
	public UnMarkForOfflineActionHandler(Context context){
		this.context= context;
	}

	@Override
	public void handle(ArrayList<McmObject> selectedObjects, boolean requiresDocumentContents, IActionHandlerInvokerState handlerInvokerState) {
		// The list must be non-empty, and only the first object's repository is checked, so all
		// selected objects are assumed to share that repository.
		McmObject object = selectedObjects.get(0);
		McmRepository repository = object.getRepository();
		//Only if repository is not pushed and is not MyDocuments with root folder marked for offline access
		if(!repository.isPushed() && !(repository.getRepositoryType().equals(McmRepositoryType.MyDocuments) &&    repository.getRootFolder().isSynchronized())){
			for (McmObject mcmObject : selectedObjects) {
				//disable offline access if document is already marked for offline access
				this.toogleState(true, mcmObject);
			}
			// One toast is shown for the whole selection, not one per document.
			Toast.makeText(this.context, R.string.text_document_removed_from_offline_access, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean isActionAllowed(List<McmObject> selectedObjects) {
		//Disable offline access is enabled only if selected document is already marked for offline access
		//and also document do exist on device store
		boolean isEnabled = true;
		if(selectedObjects.size()== 0){
			isEnabled = false;
		}else{
			McmObject firstObject = selectedObjects.get(0);
			McmRepository repository = firstObject.getRepository();
			// Offline Access should be disabled if user selected repository is MyDocuments and repository root folder is marked for Offline Access
			boolean isMyDocumentsMarkedForAutoSync = repository.getRepositoryType().equals(McmRepositoryType.MyDocuments) && 
								repository.getRootFolder().isSynchronized();
			if(isMyDocumentsMarkedForAutoSync){
				isEnabled = false;
			}else{
				//Offline Access should be disabled if selected repository is already pushed one. it means all the documents from those repositories 
				//are marked for Offline Access automatically
				if(repository.isPushed()){
					isEnabled = false;
				}else{
					// The loop does not stop at the first unsynchronized object; the result only
					// ever goes from true to false.
					for (McmObject mcmObject : selectedObjects) {
						if(!mcmObject.isSynchronized()){
							isEnabled = false;
						}
					}
				}
				
			}
		}
		return isEnabled;
	}

	@Override
	public void performActionAfterDownload(List<McmObject> selectedObjects) {
	}
	
	/**
	 * Method to update the sync status of McmObject
	 * @param previousAutoSyncStatus
	 * @param document
	 */
	private void toogleState(boolean previousAutoSyncStatus,McmObject document){		
		// Passing true makes this write false, so unmarking clears the sync flag. Each document
		// gets its own task.
		boolean newAutoSyncStatus = !previousAutoSyncStatus;		
		List<McmObject> selectedObjects = new ArrayList<McmObject>();
		selectedObjects.add(document);
		UpdateSyncFlagTaskImmediatly syncTask = new UpdateSyncFlagTaskImmediatly(newAutoSyncStatus);
		syncTask.execute(selectedObjects);
	}

	@Override
	public Integer getID() {
		// This must match the menu item id so the handler is matched to the item that triggers it.
		return R.id.menu_disable_offline;
	}
	
}
