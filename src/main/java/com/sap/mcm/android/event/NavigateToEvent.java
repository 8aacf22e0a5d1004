package com.sap.mcm.android.event;

import com.sap.mcm.android.model.McmObject;

/**
 * Asks the documents view to show the folder holding an object; select tells whether the object
 * is to be selected there.
 */
public class NavigateToEvent extends Event {
	private McmObject mcmObject;
	private boolean select;

	public NavigateToEvent(McmObject mcmObject, boolean select) {
		this.mcmObject = mcmObject;
		this.select = select;
	}

	@Override
	public EventType getEventType() {
		return EventType.NavigateTo;
	}

	public McmObject getMcmObject() {
		return mcmObject;
	}

	public boolean isSelect() {
		return select;
	}
}
