package com.sap.mcm.android.app.settings;

import android.content.Context;

import com.sap.mcm.android.R;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.event.Event;
import com.sap.mcm.android.event.EventManager;
import com.sap.mcm.android.event.EventSubscriber;
import com.sap.mcm.android.event.EventType;
import com.sap.mcm.android.event.SettingChangedEvent;
import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmObjectType;
import com.sap.mcm.android.util.StringUtility;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Document policy manager for apps security constraints.
 */
public class DocumentPolicyManager implements EventSubscriber {

  /**
   * Cache key and classification of the all-allowed policy used for documents whose classification
   * is null.
   */
  public static final String NOT_CLASSIFIED = "not_classified";
  /**
   * Context for string resources.
   */
  private Context appContext;
  /**
   * Singleton instance.
   */
  private static DocumentPolicyManager instance;
  /**
   * Caches policies by classification.
   */
  private static ConcurrentHashMap<String, DocumentPolicy> policyCache = new ConcurrentHashMap<String, DocumentPolicy>(8, 0.9f, 1);
  /**
   * Maps a classification to its policy number.
   */
  private static ConcurrentHashMap<String, String> classificationAndNumberCache = new ConcurrentHashMap<String, String>(8, 0.9f, 1);
  /**
   * Reference to the Settings Manager.
   */
  private static SettingsManager settings;
  private DocumentPolicyManager() {
    appContext = ApplicationManager.getInstance();
    // This subscription lets onEvent clear both caches whenever a policy setting changes.
    EventManager.getDefault().subscribe(this, EventType.SettingChanged);
  }
  /**
   * Gets instances of the same manager object.
   *
   * @return singleton object.
   */
  public static DocumentPolicyManager getInstance() {
    if (instance == null) {
      instance = new DocumentPolicyManager();
    }
    return instance;
  }
  /**
   * Gets a policy for the documents.
   *
   * @param mcmObjects Documents
   * @param settingsManager SettingsManager instance to use
   * @return Policy of the single classification, merged policy for several classifications, null if there are no documents.
   */
  public DocumentPolicy getPolicy(List<McmObject> mcmObjects, SettingsManager settingsManager) {
    // Kept in a static field because the static getPolicyNumber reads from it. A null argument
    // falls back to the shared instance.
    settings = settingsManager;
    if (settings == null) {
      settings = SettingsManager.getInstance();
    }
    // Because this is a set, documents sharing a classification count once. A null classification
    // is kept as one entry.
    Set<String> classifications = new HashSet<String>();

    for (McmObject item : mcmObjects) {
      if (item.getObjectType() == McmObjectType.Document) {
        McmDocument doc = ((McmDocument) item);
        classifications.add(doc.getClassification());
      }
      // else ignore folders.
    }
    // A single distinct classification, including a lone null, returns that policy as is. It is
    // null when the classification has no configured policy number.
    if (classifications.size() == 1) {
      return getPolicy(classifications.toArray(new String[1])[0]);
    } else if (classifications.size() > 1) {
      return mergePolicies(classifications);
    } else {
      // An empty list, or a list holding only folders, yields null.
      return null;
    }
  }
  /**
   * Gets a policy for the classification.
   *
   * @param classification Classification name
   * @return Policy object that may be applied to documents
   */
  private DocumentPolicy getPolicy(String classification) {
    DocumentPolicy policy = null;
    // A null classification maps to the all-allowed policy, cached under NOT_CLASSIFIED.
    if (classification == null) {
      if (policyCache.containsKey(NOT_CLASSIFIED)) {
        policy = policyCache.get(NOT_CLASSIFIED);
      } else {
        policy = getAllAllowedPolicy();
        policyCache.put(policy.getClassification(), policy);
      }
    } else if (policyCache.containsKey(classification)) {
      policy = policyCache.get(classification);
    } else {
      // Policy values come from settings keys built from this number, e.g. number "2" gives
      // "policy.2.open.disabled". Without a number nothing is cached and null is returned, so the
      // lookup runs again on the next call.
      String policyNum = getPolicyNumber(classification);
      if (!StringUtility.isEmpty(policyNum)) {
        policy = new DocumentPolicy();
        policy.classification = settings.getString("policy.xxx.classification".replace("xxx", policyNum));
        policy.isOpenDisabled = settings.getBool("policy.xxx.open.disabled".replace("xxx", policyNum));
        policy.isPrintDisabled = settings.getBool("policy.xxx.print.disabled".replace("xxx", policyNum));
        policy.isOpenInDisabled = settings.getBool("policy.xxx.openIn.disabled".replace("xxx", policyNum));
        policy.isClipboardDisabled = settings.getBool("policy.xxx.clipboard.disabled".replace("xxx", policyNum));
        policy.isCopyDisabled = settings.getBool("policy.xxx.copy.disabled".replace("xxx", policyNum));
        policy.isSendDisabled = settings.getBool("policy.xxx.send.disabled".replace("xxx", policyNum));
        policy.isSyncDisabled = settings.getBool("policy.xxx.sync.disabled".replace("xxx", policyNum));
        policy.isPublishDisabled = settings.getBool("policy.xxx.publish.disabled".replace("xxx", policyNum));
        policy.isShareDisabled = settings.getBool("policy.xxx.publish.disabled".replace("xxx", policyNum));
        policy.isDocumentProviderDisabled = settings.getBool("policy.xxx.documentProvider.disabled".replace("xxx", policyNum));
        // Cached under the classification read back from settings, which is the value
        // getPolicyNumber mapped to this number.
        policyCache.put(policy.classification, policy);
      }
    }
    return policy;
  }
  /**
   * Gets the policy number configured for the classification.
   *
   * @param classification Classification name
   * @return Policy number, null if the classification is not configured.
   */
  private static String getPolicyNumber(String classification) {
    String result;
    if (classificationAndNumberCache.containsKey(classification)) {
      result = classificationAndNumberCache.get(classification);
    } else {
      // Only slots 0 to 4 are scanned, and empty slots are skipped. If two slots hold the same
      // classification, the higher slot wins. A miss rescans all slots on every call.
      for (int i = 0; i < 5; i++) {
        String docClass = settings.getString("policy.xxx.classification".replace("xxx", Integer.toString(i)));
        if (docClass == null) {
          continue;
        }
        classificationAndNumberCache.put(docClass, Integer.toString(i));
      }
      result = classificationAndNumberCache.get(classification);
    }
    return result;
  }

  /**
   * Merges two or more property objects for the documents.
   * Dropmenu actions are skipped if at least one policy excludes it.
   *
   * @param classifications Collection of the property names (classifications) of the selected documents
   * @return Merged property object
   */
  private DocumentPolicy mergePolicies(Set<String> classifications) {
    // Starts with every action allowed. Each flag ends up disabled if any input policy disables
    // it.
    DocumentPolicy mergedPolicy = new DocumentPolicy();
    String[] classificationsIds = appContext.getResources().getStringArray(R.array.document_classifications_properties);
    // The merged classification is the second-to-last entry of the properties resource array, not
    // a value taken from the inputs.
    mergedPolicy.classification = classificationsIds[classificationsIds.length - 2];
    for (String classification : classifications) {
      // Unclassified documents add no restrictions to the merge.
      if (classification == null) {
        continue;
      }
      DocumentPolicy policy = getPolicy(classification);
      if (policy == null) {
        continue;
      }
      if (policy.isClipboardDisabled) {
        mergedPolicy.isClipboardDisabled = true;
      }
      if (policy.isCopyDisabled) {
        mergedPolicy.isCopyDisabled = true;
      }
      if (policy.isSendDisabled) {
        mergedPolicy.isSendDisabled = true;
      }
      if (policy.isOpenDisabled) {
        mergedPolicy.isOpenDisabled = true;
      }
      if (policy.isOpenInDisabled) {
        mergedPolicy.isOpenInDisabled = true;
      }
      if (policy.isPrintDisabled) {
        mergedPolicy.isPrintDisabled = true;
      }
      if (policy.isPublishDisabled) {
        mergedPolicy.isPublishDisabled = true;
      }
      if (policy.isShareDisabled) {
        mergedPolicy.isShareDisabled = true;
      }
      if (policy.isSyncDisabled) {
        mergedPolicy.isSyncDisabled = true;
      }
      if (policy.isDocumentProviderDisabled) {
        mergedPolicy.isDocumentProviderDisabled = true;
      }
    }
    return mergedPolicy;
  }
  /**
   * Creates a new permission object that allows everything.
   *
   * @return Default object.
   */
  private DocumentPolicy getAllAllowedPolicy() {
    DocumentPolicy emptyPolicy =  new DocumentPolicy();
    emptyPolicy.classification = NOT_CLASSIFIED;
    return emptyPolicy;
  }
  @Override
  public void onEvent(Event event) {
    if (event.getEventType() == EventType.SettingChanged) {
      SettingChangedEvent settingEvent = (SettingChangedEvent) event;
      // Any setting under the "policy." prefix empties both caches, so the next request reads
      // fresh values. Other settings leave the caches intact.
      if ((settingEvent.getName() != null) && (settingEvent.getName().startsWith("policy."))) {
        policyCache.clear();
        classificationAndNumberCache.clear();
      }
    }
  }
}
