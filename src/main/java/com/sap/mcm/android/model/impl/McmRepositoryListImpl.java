/*
 * Holds an ordered list of repositories and finds them by id or type through linear scans that
 * return the first match or null. The backing CopyOnWriteArrayList copies its array on every
 * change, so iteration runs over a snapshot and is not disturbed by concurrent add or remove
 * calls. getAllByType returns a new list that shares the same repository objects.
 */
package com.sap.mcm.android.model.impl;

import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.model.McmRepositoryList;
import com.sap.mcm.android.model.McmRepositoryType;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Concrete implementation of {@link McmRepositoryList}.
 */
public class McmRepositoryListImpl implements McmRepositoryList {

	/**
	 * Each add or remove copies the array, which suits a small list that is read far more often
	 * than changed.
	 */
	private List<McmRepository> list = new CopyOnWriteArrayList<McmRepository>();

	/* (non-Javadoc)
	 * @see com.sap.mcm.android.model.McmRepositoryList#iterator()
	 */
	@Override
	public Iterator<McmRepository> iterator() {
		// The iterator walks a snapshot taken now and throws UnsupportedOperationException on
		// remove.
		return list.iterator();
	}

	/* (non-Javadoc)
	 * @see com.sap.mcm.android.model.McmRepositoryList#size()
	 */
	@Override
	public int size() {
		return list.size();
	}

	/* (non-Javadoc)
	 * @see com.sap.mcm.android.model.McmRepositoryList#get(int)
	 */
	@Override
	public McmRepository get(int location) {
		return list.get(location);
	}

	/* (non-Javadoc)
	 * @see com.sap.mcm.android.model.McmRepositoryList#containsId(java.lang.String)
	 */
	@Override
	public boolean containsId(String id) {
		// Every stored repository must have a non-null id, because getById calls equals on it.
		return getById(id) != null;
	}

	/* (non-Javadoc)
	 * @see com.sap.mcm.android.model.McmRepositoryList#containsType(com.sap.mcm.android.model.McmRepositoryType)
	 */
	@Override
	public boolean containsType(McmRepositoryType repositoryType) {
		boolean ret = false;

		// Stops at the first repository of the given type; an empty list returns false.
		for (McmRepository repository : list) {
			if (repository.getRepositoryType() == repositoryType) {
				ret = true;
				break;
			}
		}

		return ret;
	}

	/* (non-Javadoc)
	 * @see com.sap.mcm.android.model.McmRepositoryList#getById(java.lang.String)
	 */
	@Override
	public McmRepository getById(String id) {
		McmRepository ret = null;

		for (McmRepository repository : list) {
			// Only the first repository with an equal id is returned, so duplicates after it are
			// never reached.
			if (repository.getId().equals(id)) {
				ret = repository;
				break;
			}
		}

		return ret;
	}

	/* (non-Javadoc)
	 * @see com.sap.mcm.android.model.McmRepositoryList#getByType(com.sap.mcm.android.model.McmRepositoryType)
	 */
	@Override
	public McmRepository getByType(McmRepositoryType repositoryType) {
		McmRepository ret = null;

		for (McmRepository repository : list) {
			if (repository.getRepositoryType() == repositoryType) {
				ret = repository;
				break;
			}
		}
		
		return ret;
	}

	/* (non-Javadoc)
	 * @see com.sap.mcm.android.model.McmRepositoryList#getAllByType(com.sap.mcm.android.model.McmRepositoryType)
	 */
	@Override
	public McmRepositoryList getAllByType(McmRepositoryType repositoryType) {
		// The result is a separate list: adding to or removing from it leaves this list unchanged,
		// though both hold the same repository objects.
		McmRepositoryListImpl ret = new McmRepositoryListImpl();

		for (McmRepository repository : list) {
			if (repository.getRepositoryType() == repositoryType) {
				ret.add(repository);
			}
		}

		return ret;
	}

	/**
	 * Adds a repository to the list.
	 */
	public void add(McmRepository repository) {
		list.add(repository);
	}

	/**
	 * Removes a repository from the list.
	 */
	public void remove(McmRepository repository) {
		// Removes the first element equal to the argument, using the repository's equals method.
		list.remove(repository);
	}

	/**
	 * Removes the repository with the specified ID from the list.
	 */
	public void remove(String id) {
		// Removes only the first repository whose id matches; nothing happens when none does.
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getId().equals(id)) {
				list.remove(i);
				break;
			}
		}
	}
	
	/**
	 * Clears the list.
	 */
	public void clear() {
		list.clear();
	}

}
