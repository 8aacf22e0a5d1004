/*
 * Declares a serializable access-control list whose entries are read and replaced as one list.
 */
package com.sap.mcm.android.model;

import java.io.Serializable;
import java.util.List;

public interface McmAcl extends Serializable {
	List<McmAce> getAces();
	void setAces(List<McmAce> mcmAces);	
}
