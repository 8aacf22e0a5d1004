package com.sap.mcm.android.event;

/**
 * The application was locked or unlocked; EncryptionManager.isLocked() tells which.
 */
public class LockStateChangedEvent extends Event {
	public LockStateChangedEvent() {
	}

	@Override
	public EventType getEventType() {
		return EventType.LockStateChanged;
	}
}
