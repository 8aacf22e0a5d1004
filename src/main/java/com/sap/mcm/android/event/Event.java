package com.sap.mcm.android.event;

/**
 * Base of every event. Subclasses carry their data and name their type; publish() hands the event
 * to the default EventManager.
 */
public abstract class Event {

	public abstract EventType getEventType();

	public void publish() {
		EventManager.getDefault().publish(this);
	}
}
