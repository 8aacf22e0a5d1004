package com.sap.mcm.android.sync.impl;

/** Enumeration to specify content task type
 */
public enum ContentTaskType{
/**
 * document download task type
 */
DocumentDownload,
/**
 * document upload task type
 */
DocumentUpload,
/**
 * document update task type
 */
DocumentUpdate,
/**
 * document update with overwrite
 */
DocumentUpdateWithOverwite;
}
