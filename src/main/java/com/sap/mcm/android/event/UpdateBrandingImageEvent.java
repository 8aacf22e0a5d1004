/*
 * Wraps a branding-image document under the UpdateBrandingImage event type; the document reference
 * is stored as passed, without a null check.
 */
package com.sap.mcm.android.event;

import com.sap.mcm.android.model.McmDocument;

public class UpdateBrandingImageEvent extends Event {
  private McmDocument document;

  public UpdateBrandingImageEvent(final McmDocument document) {
    this.document = document;
  }

  @Override
  public EventType getEventType() {
    return EventType.UpdateBrandingImage;
  }

  public McmDocument getDocument() {
    return document;
  }
}
