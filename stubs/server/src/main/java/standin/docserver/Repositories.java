/*
 * Stands in for the document server's repository layout, as the app finds it through the
 * repository info extensions:
 * <ul>
 * <li>My Documents: one home folder per user ("myDocuments" extension) and the ".settings" folder
 * ("settings") under the CMIS root;</li>
 * <li>Corporate: the "Corporate" folder ("corporate") under the CMIS root;</li>
 * <li>Public: the CMIS root holds the shares ("sharing").</li>
 * </ul>
 */
package standin.docserver;

import java.util.HashMap;
import java.util.Map;

public class Repositories {

	public static final String MY_DOCUMENTS = "mydocuments";
	public static final String CORPORATE = "corporate";
	public static final String PUBLIC = "public";

	public static final String CORPORATE_FOLDER_NAME = "Corporate";
	public static final String SETTINGS_FOLDER_NAME = ".settings";

	/** Home folder id by user name. */
	final Map<String, String> homeFolderIds = new HashMap<String, String>();
	String corporateFolderId;
	String settingsFolderId;
	/** The "pushedContent" extension of the Corporate repository. */
	boolean corporatePushed;
	/** The product version every repository info reports. */
	String productVersion;
	/** The space quota reported for each user's My Documents, in bytes. */
	long spaceQuota;

	public String getRepositoryName(String repositoryId) {
		switch (repositoryId) {
		case MY_DOCUMENTS:
			return "My Documents";
		case CORPORATE:
			return "Corporate Documents";
		default:
			return "Public Documents";
		}
	}
}
