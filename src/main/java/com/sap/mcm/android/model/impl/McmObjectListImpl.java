/*
 * Wraps an ArrayList of content objects that iterates in insertion order and finds, checks or
 * removes entries by id with a linear scan, one pass over the list per lookup.
 */
package com.sap.mcm.android.model.impl;

import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmObjectList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class McmObjectListImpl implements McmObjectList, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Every object held here needs a non-null id, since each id search calls getId().equals on it.
     */
    private List<McmObject> list;

    public McmObjectListImpl() {
        list = new ArrayList<McmObject>();
    }

    @Override
    public Iterator<McmObject> iterator() {
        return list.iterator();
    }

    @Override
    public boolean containsId(String id) {
        return (getById(id) != null);
    }

    @Override
    public McmObject getById(String id) {
        for (McmObject object : list) {
            if (object.getId().equals(id)) {
                return object;
            }
        }

        return null;
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public boolean isEmpty() {
        return list.isEmpty();
    }

    public void add(McmObject object) {
        list.add(object);
    }

    public void addFirst(McmObject object) {
        // Inserts at the front, shifting all other entries one place.
        list.add(0, object);
    }

    public void addAll(Collection<McmObject> c) {
        list.addAll(c);
    }

    public void remove(String id) {
        // Removes only the first entry with the given id; an id not in the list leaves it
        // unchanged.
        for (int i = 0; i < list.size(); i++) {
            McmObject object = list.get(i);
            if (object.getId().equals(id)) {
                list.remove(i);
                break;
            }
        }
    }

    /**
     * Overload for any Iterable, adding its objects one by one in iteration order.
     */
    public void addAll(Iterable<McmObject> objects) {
        for (McmObject object : objects) {
            list.add(object);
        }
    }
}
