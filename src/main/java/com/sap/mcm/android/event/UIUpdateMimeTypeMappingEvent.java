/*
 * Wraps a MIME type mapping document under the UIUpdateMimeTypeMapping event type, kept apart from
 * the UpdateMimeTypeMapping type of a sibling event.
 */
package com.sap.mcm.android.event;

import com.sap.mcm.android.model.McmDocument;

public class UIUpdateMimeTypeMappingEvent extends Event {
  private McmDocument document;

  public UIUpdateMimeTypeMappingEvent(final McmDocument document) {
    this.document = document;
  }

  @Override
  public EventType getEventType() {
    return EventType.UIUpdateMimeTypeMapping;
  }

  public McmDocument getDocument() {
    return document;
  }
}
