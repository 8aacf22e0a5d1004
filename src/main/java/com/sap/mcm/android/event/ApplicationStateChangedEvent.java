/*
 * Carries an ApplicationState to the subscribers of ApplicationStateChanged events; the
 * constructor sets the state once, and no setter changes it afterwards.
 */
package com.sap.mcm.android.event;

public class ApplicationStateChangedEvent extends Event {
	private ApplicationState applicationState;

	public ApplicationStateChangedEvent(ApplicationState applicationState) {
		this.applicationState = applicationState;
	}

	@Override
	public EventType getEventType() {
		return EventType.ApplicationStateChanged;
	}

	public ApplicationState getApplicationState() {
		return applicationState;
	}
}
