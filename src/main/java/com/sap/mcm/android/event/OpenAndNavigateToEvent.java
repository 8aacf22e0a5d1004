package com.sap.mcm.android.event;

import com.sap.mcm.android.model.McmObject;

/**
 * Like NavigateToEvent, and the object is opened once it is shown.
 */
public class OpenAndNavigateToEvent extends Event {
	private McmObject mcmObject;
	private boolean select;

	public OpenAndNavigateToEvent(McmObject mcmObject, boolean select) {
		this.mcmObject = mcmObject;
		this.select = select;
	}

	@Override
	public EventType getEventType() {
		return EventType.OpenAndNavigateTo;
	}

	public McmObject getMcmObject() {
		return mcmObject;
	}

	public boolean isSelect() {
		return select;
	}
}
