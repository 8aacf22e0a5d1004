/*
 * Wraps a MIME type mapping document under the UpdateMimeTypeMapping event type, storing the
 * reference exactly as passed with no null check.
 */
package com.sap.mcm.android.event;

import com.sap.mcm.android.model.McmDocument;

public class UpdateMimeTypeMappingEvent extends Event {
  private McmDocument document;

  public UpdateMimeTypeMappingEvent(final McmDocument document) {
    this.document = document;
  }

  @Override
  public EventType getEventType() {
    return EventType.UpdateMimeTypeMapping;
  }

  public McmDocument getDocument() {
    return document;
  }
}
