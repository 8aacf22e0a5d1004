package com.sap.mcm.android.event;

/**
 * Receives the events of the types it subscribed to through the EventManager. onEvent is called on
 * the main thread (see EventManager), so implementations may touch views.
 */
public interface EventSubscriber {
	void onEvent(Event event);
}
