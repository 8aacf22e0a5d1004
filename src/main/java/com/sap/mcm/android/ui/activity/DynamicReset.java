/*
 * Keeps one shared object that handles a change of server, user or authentication type by deciding
 * what local user data to wipe and by resetting repository threads, sessions, authentication state
 * and the socket factory. It also keeps a certificate alias that is mirrored into a private
 * SharedPreferences file. The context is set only by init, so persistData, removeAlias and
 * setmAlias need init to have run on the current instance. deleteUserData compares the new server
 * and user with the stored ones. recover and loadOldUserName take the certificate path when an
 * alias is stored. showRepository then selects the first available repository in the menu.
 */
package com.sap.mcm.android.ui.activity;

import android.content.Context;
import android.content.SharedPreferences;

import com.sap.mcm.android.app.ApplicationLockedException;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.app.ExtractCertFromKeyChainTask;
import com.sap.mcm.android.app.settings.SettingsManager;
import com.sap.mcm.android.branding.MimeTypeMappingManager;
import com.sap.mcm.android.event.UpdateBrandingImageEvent;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmRepositoryFactory;
import com.sap.mcm.android.model.McmRepositoryList;
import com.sap.mcm.android.model.McmRepositoryType;
import com.sap.mcm.android.persistence.PersistenceFactory;
import com.sap.mcm.android.security.CertificateManager;
import com.sap.mcm.android.security.EncryptionManager;
import com.sap.mcm.android.security.SecurityUtility;
import com.sap.mcm.android.security.oauth.OAuthManager;
import com.sap.mcm.android.sync.RepositoryManager;
import com.sap.mcm.android.sync.impl.McmAuthenticationProvider;
import com.sap.mcm.android.sync.impl.RepositoryConnection;
import com.sap.mcm.android.ui.dialog.LoginController;
import com.sap.mcm.android.ui.dialog.SSOAccountManager;

import java.util.Map;

import org.slf4j.Logger;

/* Class which will reset data like repository connections ,socket factory
 * on dynamic change of server,user and auth type
 */
public class DynamicReset {

	private boolean isSync;
	/**
	 * Certificate alias; a non-null value makes recover and loadOldUserName use the certificate
	 * instead of the password-based user name.
	 */
	private String mAlias;

	/**
	 * User name to compare against on the same server; deleteUserData loads it lazily when null,
	 * and setValuesAfterOAuthLogin clears it so the next check reloads it.
	 */
	private String oldUserName = null;
	private LoginController loginController = new LoginController();
	private boolean isUserLoggedIn = false;

	public static final String SHARED_PREFERENCES_NAME = "ANROID_DYN_PREF";
	private static final String DYNAMIC_ALIAS = "previous_certificate_alias";
	private static DynamicReset instance = null;
	private static final Logger logger = LogManager
			.getLogger(DynamicReset.class);
	private Context context;

	/**
	 * Reuses an existing instance, so in-memory fields survive, but loadData then overwrites
	 * mAlias with the persisted value.
	 */
	public static void init(Context context) {
		instance = getInstance();
		instance.context = context;
		instance.loadData();
	}

	public static DynamicReset getInstance() {
		if (instance == null)
			instance = new DynamicReset();
		return instance;
	}

	/**
	 * commit writes synchronously; storing a null alias removes the key, so the next loadData
	 * yields null.
	 */
	public void persistData() {
		SharedPreferences prefs = context.getSharedPreferences(
				SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edt = prefs.edit();
		edt.putString(DYNAMIC_ALIAS, mAlias);
		edt.commit();
	}

	private void loadData() {
		SharedPreferences prefs = context.getSharedPreferences(
				SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

		mAlias = prefs.getString(DYNAMIC_ALIAS, null);

	}

	/**
	 * Clears the whole preferences file, so any other key stored under SHARED_PREFERENCES_NAME is
	 * lost as well, not just the alias.
	 */
	public void removeAlias() {

		mAlias = null;
		SharedPreferences prefs = context.getSharedPreferences(
				SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edt = prefs.edit();
		edt.clear();
		edt.commit();
	}

	/**
	 * Drops the singleton; the fresh instance has default fields and a null context until init is
	 * called on it.
	 */
	public static DynamicReset getNewInstance() {
		instance = null;
		return getInstance();
	}

	/**
	 * Acts only when the map holds at least one connection. Repository threads and sessions are
	 * shut down before the authentication provider and its cookies are reset.
	 */
	public void resetUserDetails(String currentServerURL,
			String currentUserName, String currentPassword,
			Map<String, RepositoryConnection> mRepoConnection)
			throws ApplicationLockedException {
		logger.debug("Resetting repository connections, socket factory and AuthenticationProvider");
		if (mRepoConnection != null && mRepoConnection.size() != 0) {

			resetAllRepositoryThreads();
			McmAuthenticationProvider.clearInstance();
			McmAuthenticationProvider.reInitializeCookies();
			// Reset Socket Factory only if a password is given
			if (currentPassword != null)
				CertificateManager.getInstance().resetSocketFactory();
		}
	}

	/**
	 * Decision table: on a different server the data is wiped, and the mime type cache, settings
	 * and encryption key are reset. On the same server, the same happens without the cache reset,
	 * but only when the user differs. A null password keeps the certificate; otherwise it is
	 * deleted and CertificateManager is initialised again.
	 */
	public void deleteUserData(String server, String user, String pwd)
			throws ApplicationLockedException {
		if (!checkSameServer(server)) {
			if (pwd == null) {
				wipeUserDataExceptCertificate();
			} else {
				wipeUserData();
				CertificateManager.initialize(ApplicationManager.getInstance());
			}
			MimeTypeMappingManager.getInstance().resetCache();
			SettingsManager.getInstance().deleteAllSettings();
			EncryptionManager.getInstance()
					.initializeEncryptionKeyWithDefaultPasscode();
		} else {
			// If loading fails, oldUserName stays null, checkSameUser returns false and the data
			// is wiped.
			if (oldUserName == null) {
				loadOldUserName();
			}

			if (!(checkSameUser(oldUserName, user))) {

				if (pwd == null) {
					wipeUserDataExceptCertificate();
				} else {
					wipeUserData();
					CertificateManager.initialize(ApplicationManager
							.getInstance());
				}

				SettingsManager.getInstance().deleteAllSettings();
				EncryptionManager.getInstance()
						.initializeEncryptionKeyWithDefaultPasscode();
			}
		}
	}

	/**
	 * Runs unconditionally and always deletes the certificate, unlike deleteUserData, which can
	 * keep it.
	 */
	public void deleteOAuthUserData() {

		resetAllRepositoryThreads();
		wipeUserData();
		SettingsManager.getInstance().deleteAllSettings();
		EncryptionManager.getInstance()
				.initializeEncryptionKeyWithDefaultPasscode();
	}

	public void resetAllRepositoryThreads() {
		RepositoryManager.getInstance().stopRepositoryThreads();
		RepositoryManager.getInstance().disconnectRepositorySessions();
	}

	/**
	 * Adds certificate deletion and an SSO logout on top of wipeUserDataExceptCertificate.
	 */
	public void wipeUserData() {
		wipeUserDataExceptCertificate();
		CertificateManager.getInstance().deleteCertificate();
		SSOAccountManager.get().logout();
	}

	public void wipeUserDataExceptCertificate() {
		logger.debug("DELETING PREVIOUS USER DATA");
		OAuthManager.getInstance().removeOAuthSettings();
		PersistenceFactory.getMetadataPersistence().deleteDatabase();
		PersistenceFactory.getContentPersistence().deleteAllContent();
		LogManager.wipeLogs();
	}

	/**
	 * Returns false only when both trimmed URLs are non-null and differ ignoring case; a null on
	 * either side counts as the same server, so no data is wiped.
	 */
	public boolean checkSameServer(String server) {

		String url = SettingsManager.getInstance().getString("ServerURL");

		url = loginController.trimFullServerUrl(url);
		String serverName = loginController.trimFullServerUrl(server);
		if (url != null && serverName != null
				&& !url.equalsIgnoreCase(serverName))
			return false;
		else
			return true;
	}

	/**
	 * An unknown old user gives false, which forces a wipe. A known old user with a null new user
	 * gives true. "JDoe" against "jdoe" gives true.
	 */
	public boolean checkSameUser(String oldUser, String user) {

		if (oldUser != null) {
			if (user != null && !oldUser.equalsIgnoreCase(user))
				return false;
			else
				return true;
		} else
			return false;
	}

	/**
	 * Forgets the last folder for all three repository types, refreshes the menu, then selects the
	 * first available repository in this order: My Documents, Corporate, Shared. If none is
	 * available, nothing is selected.
	 */
	public void showRepository(MainActivity mainActivity) {
		ApplicationManager.getInstance().removeLastStackFolderNavigated(
				McmRepositoryType.MyDocuments);
		ApplicationManager.getInstance().removeLastStackFolderNavigated(
				McmRepositoryType.CorporateDocuments);
		ApplicationManager.getInstance().removeLastStackFolderNavigated(
				McmRepositoryType.PublicDocuments);

		McmRepositoryList repositories = McmRepositoryFactory.getRepositories();
		boolean corpDocsEnabled = repositories
				.containsType(McmRepositoryType.CorporateDocuments);
		boolean shareDocsEnabled = repositories
				.containsType(McmRepositoryType.PublicDocuments);
		boolean myDocsEnabled = false;
		// My Documents counts only if its root folder id is known, so without one selection falls
		// through to Corporate.
		if (repositories.containsType(McmRepositoryType.MyDocuments)) {
			myDocsEnabled = repositories
					.getByType(McmRepositoryType.MyDocuments).getRootFolderId() != null;
		}

		// The cast throws if the activity's menu fragment is of another type.
		RepositoryMenuFragment repositoryMenuFragment = (RepositoryMenuFragment) mainActivity
				.getMenuFragment();
		repositoryMenuFragment.updateRepositoryMenuList();

		if (myDocsEnabled) {
			mainActivity
					.onRepositoryMenuItemSelect(
							RepositoryMenuFragment.RepositoryMenuType.REPOSITORY_MENU_MY_DOCUMENTS,
							null);
			repositoryMenuFragment.onRepositoryChanged(0);
			// Only the My Documents branch starts a background refresh.
			refreshList();

		} else if (corpDocsEnabled) {
			mainActivity
					.onRepositoryMenuItemSelect(
							RepositoryMenuFragment.RepositoryMenuType.REPOSITORY_MENU_CORPORATE_DOCUMENTS,
							null);
			repositoryMenuFragment.onRepositoryChanged(0);

		} else if (shareDocsEnabled) {
			mainActivity
					.onRepositoryMenuItemSelect(
							RepositoryMenuFragment.RepositoryMenuType.REPOSITORY_MENU_SHARED_DOCUMENTS,
							null);
			repositoryMenuFragment.onRepositoryChanged(0);

		}
	}

	/**
	 * With a stored alias, the certificate is extracted asynchronously. Connections are reset only
	 * if that succeeds, and a lock exception is only logged. A null password logs out of SSO first.
	 * Without an alias, a null password deletes the certificate.
	 */
	public void recover(String password) {

		if (getmAlias() != null) {

			if (password == null) {

				SSOAccountManager.get().logout();
			}

			SSOAccountManager.get().setAlias(getmAlias());

			ExtractCertFromKeyChainTask extractCert = new ExtractCertFromKeyChainTask(
					new ICallback() {

						@Override
						public void postExecute(boolean callingSuccess) {
							if (callingSuccess) {
								try {
									RepositoryManager.getInstance()
											.resetRepositoryConnections();
								} catch (ApplicationLockedException e) {
									logger.warn("Dynamic reset reset repository connection failed");
								}
							}

						}
					});
			extractCert.execute();
		} else {
			if (password == null) {
				RepositoryManager.getInstance().deleteCertificate();
			}
		}
	}

	/**
	 * Does nothing offline or with invalid credentials. Otherwise the branding event and both
	 * repository refreshes run on a new thread, so the caller is not blocked.
	 */
	private void refreshList() {
		if (ApplicationManager.getInstance().isNetworkConnected()
				&& ApplicationManager.getInstance().isCredentialsValid()) {
			Thread t = new Thread("Refresh Documents Thread") {
				@Override
				public void run() {
					UpdateBrandingImageEvent updateBrandingImageEvent = new UpdateBrandingImageEvent(
							null);
					updateBrandingImageEvent.publish();
					// Refresh synchronized repositories
					RepositoryManager.getInstance().refreshRepositories();
					RepositoryManager.getInstance().refreshSynchronizedObjects();
				}
			};
			t.start();			
		}
	}

	/**
	 * Both setters persist, so the stored alias is removed as well.
	 */
	public void setValuesAfterOAuthLogin() {
		setOldUserName(null);
		setmAlias(null);
	}

	public void setValuesAfterBasicLogin() {

		setmAlias(null);
	}

	/**
	 * With an alias, the name is the common name from the certificate's subject DN. Otherwise it
	 * comes from the repository user name. On a lock exception, the previous value is kept.
	 */
	public void loadOldUserName() {

		if (getmAlias() != null) {
			oldUserName = SecurityUtility.getCommonName(RepositoryManager
					.getInstance().getCertificate().getSubjectDN());
		} else {
			try {
				oldUserName = RepositoryManager.getInstance().getUserName();
			} catch (ApplicationLockedException e) {
				logger.error("loadOldUserName failed", e);
			}
		}
	}

	public void setOldUserName(String oldUserName) {
		this.oldUserName = oldUserName;
	}

	public boolean getUserLoggedIn() {
		return isUserLoggedIn;
	}

	public void setUserLoggedIn(boolean userLoggedIn) {
		this.isUserLoggedIn = userLoggedIn;
	}

	public boolean getSync() {
		return isSync;
	}

	public void setSync(boolean isSync) {
		this.isSync = isSync;
	}

	public String getmAlias() {
		return mAlias;
	}

	/**
	 * Persists at once, so a context set by init is required.
	 */
	public void setmAlias(String mAlias) {
		this.mAlias = mAlias;
		persistData();
	}
}
