/*
 * Shows a long toast built from the lock message, with the open-action label as its format
 * argument, whenever the action is handled; it does nothing with the selected objects, never
 * allows the action and has no ID.
 */
package com.sap.mcm.android.ui.activity;

import android.app.Activity;
import android.widget.Toast;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.model.McmObject;

import java.util.ArrayList;
import java.util.List;

public class OpenInLockActionHandler implements IActionHandler {
    private Activity activity;

    /**
     * Create an OpenInLockActionHandler to perform an action.
     *
     * @param activity the activity where the action come from
     */
    public OpenInLockActionHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void handle(ArrayList<McmObject> selectedObjects, boolean docContentRequired, IActionHandlerInvokerState state) {
        Toast.makeText(this.activity, ApplicationManager.getInstance().getString(R.string.action_item_lock, ApplicationManager.getInstance().getString(R.string.action_item_open)), Toast.LENGTH_LONG).show();
   }

    @Override
    public void performActionAfterDownload(List<McmObject> objects) {

    }

    @Override
    public boolean isActionAllowed(List<McmObject> objects) {
        // Refuses every object list, empty or not, so this handler never reports the action as
        // allowed.
        return false;
    }

    @Override
    public Integer getID() {
        // No numeric ID is given; callers receive null.
        return null;
    }
}
