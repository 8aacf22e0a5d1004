package com.sap.mcm.android.ui.activity;

import android.widget.ImageView;

/**
 * Interface which defines the onStateChanged method that should be implemented
 * by the objects that want to be notified once a ImageView state is changed.
 */
public interface OnStateChangeListener {

    /**
     * Called once the state of the input ImageView is changed.
     *
     * @param image
     *            the ImageView which state was changed
     * @return true if the state is processed and no additional actions must be
     *         performed. false if default behavior must be used.
     */
    boolean onStateChanged(ImageView image);
}
