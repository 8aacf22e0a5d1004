/*
 * Wraps a branding-image document under the UIUpdateBrandingImage event type, which is separate
 * from the UpdateBrandingImage type used by a sibling event.
 */
package com.sap.mcm.android.event;

import com.sap.mcm.android.model.McmDocument;

public class UIUpdateBrandingImageEvent extends Event {
  private McmDocument document;

  public UIUpdateBrandingImageEvent(final McmDocument document) {
    this.document = document;
  }

  @Override
  public EventType getEventType() {
    return EventType.UIUpdateBrandingImage;
  }

  public McmDocument getDocument() {
    return document;
  }
}
