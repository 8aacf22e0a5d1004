package com.sap.mcm.android.ui.dialog;

import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.model.McmRepositoryFactory;
import com.sap.mcm.android.model.McmRepositoryType;

/**
 * This class is responsible for proposing expiry dates.
 * It uses the sharing expiration settings of the public documents repository
 * together with the days to expiry passed in the constructor.
 */
public class ExpiryDateProposal {

	/**
	 * Used when no public documents repository exists.
	 */
	private final int DEFAULT_MAX_SHARING_DAYS = 0;

	private int daysToExpiry;

	public ExpiryDateProposal(int daysToExpiry)
	{
		this.daysToExpiry = daysToExpiry;
	}

	int getDefaultDaysToExpiry() {
		int maxSharingDays = DEFAULT_MAX_SHARING_DAYS;
		McmRepository repository = McmRepositoryFactory.getRepositories().getByType(McmRepositoryType.PublicDocuments);
		if (repository != null) {
			maxSharingDays = repository.getSharingDefaultExpirationDays();
		}
		return maxSharingDays;
	}

	int getMaxDaysToExpiry()
	{
		int maxDaysToExpiry = DEFAULT_MAX_SHARING_DAYS;
		McmRepository repository = McmRepositoryFactory.getRepositories().getByType(McmRepositoryType.PublicDocuments);
		if (repository != null)
			maxDaysToExpiry = repository.getSharingMaxExpirationDays();
		return maxDaysToExpiry;
	}

	//Gets the default proposal.
	//A non-zero days to expiry passed in the constructor is kept as it is.

	public int getDefaultProposal() {
		int defaultDaysToExpiry = getDefaultDaysToExpiry();
		int maxDaysToExpiry = getMaxDaysToExpiry();
		/*
		 * If no days to expiry are set yet, use the repository default; if
		 * that default is 0 and a larger maximum exists, use the maximum
		 */
		if ((defaultDaysToExpiry >= 0) && (daysToExpiry == 0)) {
			if ((defaultDaysToExpiry == 0)
					&& (maxDaysToExpiry > defaultDaysToExpiry)) {
				daysToExpiry = maxDaysToExpiry;
			} else {
				daysToExpiry = defaultDaysToExpiry;
			}
		}

		return daysToExpiry;
	}

}
