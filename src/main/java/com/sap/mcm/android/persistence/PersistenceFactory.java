/*
 * Lazily builds one instance of each persistence service in static fields, creating it on the
 * first call to its getter and returning the same object afterwards. Metadata and settings share a
 * single SQLitePersistence from getSQLitePersistence, so both use one store.
 */
package com.sap.mcm.android.persistence;

import com.sap.mcm.android.persistence.impl.EncryptedContentPersistence;
import com.sap.mcm.android.persistence.impl.MetadataPersistenceCache;
import com.sap.mcm.android.persistence.impl.MetadataPersistenceEventPublisher;
import com.sap.mcm.android.persistence.impl.SQLitePersistence;
import com.sap.mcm.android.persistence.impl.SettingPersistenceCache;

public abstract class PersistenceFactory {

  /**
   * Null until first requested; nothing in this class resets them.
   */
  private static MetadataPersistence metadataPersistenceInstance;
  private static ContentPersistence contentPersistenceInstance;
  private static SettingPersistence settingPersistenceInstance;
  
  private static SQLitePersistence sqliteInstance;
  
  public static MetadataPersistence getMetadataPersistence() {
    if( metadataPersistenceInstance == null ) {
      // The publisher is outermost, so its event goes out only after the cache and the SQLite
      // store have handled the write.
      metadataPersistenceInstance = new MetadataPersistenceEventPublisher(
          new MetadataPersistenceCache(
              getSQLitePersistence() ) );
    }
    return metadataPersistenceInstance;
  }

  public static ContentPersistence getContentPersistence() {
    if( contentPersistenceInstance == null ) {
      contentPersistenceInstance = new EncryptedContentPersistence();
    }
    return contentPersistenceInstance;
  }

  public static SettingPersistence getSettingPersistence() {
    if( settingPersistenceInstance == null ) {
      settingPersistenceInstance = new SettingPersistenceCache( getSQLitePersistence() );
    }
    return settingPersistenceInstance;
  }
  
  private static SQLitePersistence getSQLitePersistence() {
    if( sqliteInstance == null ) {
      sqliteInstance = new SQLitePersistence();
    }
    return sqliteInstance;
  }
  
}
