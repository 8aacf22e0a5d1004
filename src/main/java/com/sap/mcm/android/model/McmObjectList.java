/*
 * Declares an iterable collection of objects with size, emptiness and lookup by id; it declares no
 * mutators.
 */
package com.sap.mcm.android.model;

public interface McmObjectList extends Iterable<McmObject>{
	int size();
	boolean containsId(String id);
	boolean isEmpty();
	McmObject getById(String id);
}
