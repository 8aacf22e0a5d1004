/*
 * Reports that external storage was mounted or unmounted, with the path the change applies to;
 * both values are fixed at construction.
 */
package com.sap.mcm.android.event;

public class SdCardStateChangedEvent extends Event {
  private boolean mounted;
  private String path;

  public SdCardStateChangedEvent(boolean mounted, String path) {
    this.mounted = mounted;
    this.path = path;
  }

  @Override
  public EventType getEventType() {
    return EventType.SdCardStateChanged;
  }

  public boolean isMounted() {
    return mounted;
  }

  public String getPath() {
    return path;
  }
}
