package com.sap.mcm.android.model.impl;

import com.sap.mcm.android.model.McmAce;
import com.sap.mcm.android.model.McmAcl;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of {@link McmAcl}
 */
public class McmAclImpl implements McmAcl {

	private static final long serialVersionUID = 4736433721890953594L;

	private List<McmAce> aces;

	/**
	 * Standard constructor. Creates a new, empty list of {@link McmAce}.
	 */
	public McmAclImpl() {
		setAces(new ArrayList<McmAce>());
	}

	@Override
	public List<McmAce> getAces() {
		return aces;
	}

	@Override
	public void setAces(List<McmAce> aces) {
		// Stores the caller's list itself, not a copy, so later changes to that list show up in
		// this ACL.
		this.aces = aces;
	}
}
