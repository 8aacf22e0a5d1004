/*
 * Packs an object's four permission flags into one int bitmask and unpacks such a mask back onto
 * an object.
 */
package com.sap.mcm.android.persistence.impl;

import com.sap.mcm.android.model.McmObject;

public class AllowedActionsMapper {

  /**
   * Each constant is a distinct power of two, so each permission owns one bit and they combine by
   * OR without overlap.
   */
  private static final int DELETE_OBJECT = 1;
  private static final int CREATE_CHILD = 2;
  private static final int UPDATE_OBJECT = 4;
  private static final int MOVE_OBJECT = 8;
  
  /**
   * Example: create-child and update allowed, delete and move not, gives 2 | 4 = 6.
   */
  public static int mapFromObject( McmObject object ) {
    int flags = 0;
    if( object.isCreateChildFolderAllowed() ) {
      flags |= CREATE_CHILD;
    }
    if( object.isDeleteObjectAllowed() ) {
      flags |= DELETE_OBJECT;
    }
    if( object.isMoveObjectAllowed() ) {
      flags |= MOVE_OBJECT;
    }
    if( object.isUpdatePropertiesAllowed() ) {
      flags |= UPDATE_OBJECT;
    }
    return flags;
  }

  /**
   * Sets all four permissions, false as well as true, so the mask overwrites every earlier value;
   * higher bits are ignored. Unpacking 6 gives create-child and update true, delete and move
   * false.
   */
  public static void mapToObject( McmObject object, int flags ) {
    if( ( flags & DELETE_OBJECT ) == DELETE_OBJECT ){
      object.setDeleteObjectAllowed( true );
    } else {
      object.setDeleteObjectAllowed( false );
    }
    if( ( flags & CREATE_CHILD ) == CREATE_CHILD ){
      object.setCreateChildFolderAllowed( true );
    } else {
      object.setCreateChildFolderAllowed( false );
    }
    if( ( flags & UPDATE_OBJECT ) == UPDATE_OBJECT ){
      object.setUpdatePropertiesAllowed( true );
    } else {
      object.setUpdatePropertiesAllowed( false );
    }
    if( ( flags & MOVE_OBJECT ) == MOVE_OBJECT ){
      object.setMoveObjectAllowed( true );
    } else {
      object.setMoveObjectAllowed( false );
    }
  }

}
