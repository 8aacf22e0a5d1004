/*
 * Announces that the named setting changed, with a ChangeType giving the kind of change; both
 * values are kept exactly as passed.
 */
package com.sap.mcm.android.event;

public class SettingChangedEvent extends Event {
  private ChangeType changeType;
  private String name;

  public SettingChangedEvent(final ChangeType changeType, final String name) {
    this.changeType = changeType;
    this.name = name;
  }

  @Override
  public EventType getEventType() {
    return EventType.SettingChanged;
  }

  public ChangeType getChangeType() {
    return changeType;
  }

  public String getName() {
    return name;
  }
}
