/*
 * Holds one mime type mapping: a name, a target file name and id, an optional drawable, and four
 * lists of match criteria (object ids, object types, mime types and repositories). The lists are
 * created empty and filled through the add methods. calculateWeight scores the mapping by which
 * lists hold at least one value.
 */
package com.sap.mcm.android.branding;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains the attributes that may be included in a 
 * particular mime type mapping.
 * 
 *
 */

public class MimeTypeMapping {
	private String name;
	private String fileName;
	private String fileId;
	
	private Drawable drawable;
	
	/**
	 * Starts at zero; calculateWeight adds to it, and setWeight can overwrite it.
	 */
	private int weight;
	private List<String> objectId;
	private List<String> objectType;
	private List<String> mimeType;
	private List<String> repository;
	
	public MimeTypeMapping() {
		objectId = new ArrayList<String>();
		objectType = new ArrayList<String>();
		mimeType = new ArrayList<String>();
		repository = new ArrayList<String>();
	}
	
	/**
	 * Calculates the weight of the mapping according
	 * to the fields that are already set.
	 * 
	 * @return weight of mapping. 
	 */
	public int calculateWeight() {
		// Each non-empty list adds its own bit: objectId 1, mimeType 2, objectType 4, repository
		// 8. From zero, a mapping with object ids and repositories gets 1 + 8 = 9. Because the sum
		// starts from the current field, a second call adds the bits again.
		if (objectId != null && objectId.size() > 0){
			weight = weight + 1;
		}
		if (mimeType != null && mimeType.size() > 0){
			weight = weight + 2;
		}
		if (objectType != null && objectType.size() > 0){
			weight = weight + 4;
		}
		if (repository != null && repository.size() > 0){
			weight = weight + 8;
		}
		return weight;
	}
	
	public int getWeight() {
		return weight;
	}
	public void setWeight(int weight) {
		this.weight = weight;
	}
	public List<String> getObjectId() {
		return objectId;
	}
	public List<String> getObjectType() {
		return objectType;
	}
	
	public List<String> getMimeType() {
		return mimeType;
	}

	public List<String> getRepository() {
		return repository;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getFileId() {
		return fileId;
	}
	public void setFileId(String fileId) {
		this.fileId = fileId;
	}
	public void setDrawable(Drawable drawable) {
		this.drawable = drawable;
	}
	public Drawable getDrawable() {
		return drawable;
	}
	public String getName() {
		return name;
	}

	/**
	 * Appends without checking for duplicates; the add methods are the only way to fill the
	 * criteria lists.
	 */
	public void addToObjectId(String stringValue) {
		objectId.add(stringValue);
		
	}

	public void addToMimeType(String stringValue) {
		mimeType.add(stringValue);
	}
	
	public void addToObjectType(String stringValue) {
		objectType.add(stringValue);
		
	}

	public void addToRepository(String stringValue) {
		repository.add(stringValue);		
	}
	
}
