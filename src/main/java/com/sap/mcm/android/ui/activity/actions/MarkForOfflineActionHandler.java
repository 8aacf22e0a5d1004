package com.sap.mcm.android.ui.activity.actions;

import android.content.Context;

import com.sap.mcm.android.R;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.model.McmRepositoryType;
import com.sap.mcm.android.ui.activity.IActionHandler;
import com.sap.mcm.android.ui.activity.IActionHandlerInvokerState;
import com.sap.mcm.android.ui.activity.metadata.UpdateSyncFlagTaskImmediatly;

import java.util.ArrayList;
import java.util.List;

/**
 * Action handler that marks the selected objects for offline use; the sync then keeps their
 * content on the device.
 */
public class MarkForOfflineActionHandler implements IActionHandler {

	private Context context;

	public MarkForOfflineActionHandler(Context context) {
		this.context = context;
	}

	@Override
	public void handle(ArrayList<McmObject> selectedObjects, boolean requiresDocumentContents,
			IActionHandlerInvokerState handlerInvokerState) {
		if (!isActionAllowed(selectedObjects)) {
			return;
		}
		// One task for the whole selection; it skips objects that are already marked.
		List<McmObject> objects = new ArrayList<McmObject>(selectedObjects);
		UpdateSyncFlagTaskImmediatly syncTask = new UpdateSyncFlagTaskImmediatly(true);
		syncTask.execute(objects);
	}

	/**
	 * Allowed when the selection is not empty, its repository is neither pushed nor a My Documents
	 * whose root folder is marked for offline use (their documents are all offline already), and at
	 * least one selected object is not marked yet.
	 */
	@Override
	public boolean isActionAllowed(List<McmObject> selectedObjects) {
		if (selectedObjects == null || selectedObjects.isEmpty()) {
			return false;
		}
		McmRepository repository = selectedObjects.get(0).getRepository();
		boolean isMyDocumentsMarkedForAutoSync = repository.getRepositoryType().equals(McmRepositoryType.MyDocuments)
				&& repository.getRootFolder().isSynchronized();
		if (isMyDocumentsMarkedForAutoSync || repository.isPushed()) {
			return false;
		}
		for (McmObject object : selectedObjects) {
			if (!object.isSynchronized()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void performActionAfterDownload(List<McmObject> selectedObjects) {
	}

	@Override
	public Integer getID() {
		return R.id.menu_enable_offline;
	}
}
