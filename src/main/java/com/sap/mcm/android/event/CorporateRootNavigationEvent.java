package com.sap.mcm.android.event;

/**
 * Asks the shown documents fragment to go back to the root of the corporate repository before a
 * navigation to an object in it.
 */
public class CorporateRootNavigationEvent extends Event {
	public CorporateRootNavigationEvent() {
	}

	@Override
	public EventType getEventType() {
		return EventType.CorporateRootNavigation;
	}
}
