package com.sap.mcm.android.sync;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.sap.mcm.android.app.ApplicationLockedException;
import com.sap.mcm.android.app.ApplicationManager;
import com.sap.mcm.android.app.PerformanceManager;
import com.sap.mcm.android.app.settings.LegalSettingsAPIFacade;
import com.sap.mcm.android.app.settings.SettingsManager;
import com.sap.mcm.android.event.ApplicationState;
import com.sap.mcm.android.event.ApplicationStateChangedEvent;
import com.sap.mcm.android.event.ChangeType;
import com.sap.mcm.android.event.CreateFolderItemEvent;
import com.sap.mcm.android.event.DeleteItemsEvent;
import com.sap.mcm.android.event.DocumentDownloadStatus;
import com.sap.mcm.android.event.Event;
import com.sap.mcm.android.event.EventManager;
import com.sap.mcm.android.event.EventSubscriber;
import com.sap.mcm.android.event.EventType;
import com.sap.mcm.android.event.MetadataTaskStatus;
import com.sap.mcm.android.event.NetworkState;
import com.sap.mcm.android.event.NetworkStateChangedEvent;
import com.sap.mcm.android.event.RenameItemEvent;
import com.sap.mcm.android.event.RepositoryChangedEvent;
import com.sap.mcm.android.event.RepositoryRefreshCompletedEvent;
import com.sap.mcm.android.event.RequestChildrenRefreshEvent;
import com.sap.mcm.android.event.RequestDocumentContentUpdateEvent;
import com.sap.mcm.android.event.RequestDocumentDownloadCancelEvent;
import com.sap.mcm.android.event.RequestDocumentDownloadEvent;
import com.sap.mcm.android.event.RequestDocumentRefreshEvent;
import com.sap.mcm.android.event.RequestDocumentUploadEvent;
import com.sap.mcm.android.event.RequestFolderRefreshEvent;
import com.sap.mcm.android.event.RequestPublicFolderItemCreateEvent;
import com.sap.mcm.android.event.SearchItemsEvent;
import com.sap.mcm.android.event.ShareDocumentsEvent;
import com.sap.mcm.android.event.UpdatePropertiesEvent;
import com.sap.mcm.android.log.LogManager;
import com.sap.mcm.android.model.McmDocument;
import com.sap.mcm.android.model.McmFolder;
import com.sap.mcm.android.model.McmObject;
import com.sap.mcm.android.model.McmObjectType;
import com.sap.mcm.android.model.McmRepository;
import com.sap.mcm.android.model.McmRepositoryFactory;
import com.sap.mcm.android.model.McmRepositoryList;
import com.sap.mcm.android.model.McmRepositoryType;
import com.sap.mcm.android.model.impl.McmRepositoryImpl;
import com.sap.mcm.android.security.CertificateManager;
import com.sap.mcm.android.security.EncryptionManager;
import com.sap.mcm.android.security.SecurityUtility;
import com.sap.mcm.android.security.authentication.MCMOAuthAuthenticationProvider;
import com.sap.mcm.android.security.oauth.OAuthManager;
import com.sap.mcm.android.security.oauth.OAuthToken;
import com.sap.mcm.android.sync.impl.CmisErrorHandler;
import com.sap.mcm.android.sync.impl.CmisErrorType;
import com.sap.mcm.android.sync.impl.CmisObjectMapper;
import com.sap.mcm.android.sync.impl.ContentTask;
import com.sap.mcm.android.sync.impl.ContentTaskType;
import com.sap.mcm.android.sync.impl.ExceptionHandler;
import com.sap.mcm.android.sync.impl.McmAuthenticationProvider;
import com.sap.mcm.android.sync.impl.MetadataTask;
import com.sap.mcm.android.sync.impl.MetadataTaskType;
import com.sap.mcm.android.sync.impl.OfflineSearchEngine;
import com.sap.mcm.android.sync.impl.QueuePriority;
import com.sap.mcm.android.sync.impl.RepositoryConnection;
import com.sap.mcm.android.sync.impl.RequeuePendingTasks;
import com.sap.mcm.android.ui.activity.DynamicReset;
import com.sap.mcm.android.ui.dialog.SSOAccountManager;
import com.sap.mcm.android.util.McmApacheClientHttpInvoker;

import java.net.UnknownHostException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.api.Repository;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.bindings.spi.OAuthAuthenticationProvider;
import org.apache.chemistry.opencmis.client.runtime.OperationContextImpl;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.data.CmisExtensionElement;
import org.apache.chemistry.opencmis.commons.enums.BindingType;
import org.apache.chemistry.opencmis.commons.enums.IncludeRelationships;
import org.apache.chemistry.opencmis.commons.exceptions.CmisConnectionException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisUnauthorizedException;
import org.slf4j.Logger;

/**
 * <p>The RepositoryManager class.</p>
 * <p>Manages the Repository servers.</p>
 *
 * <p>The RepositoryManager is a usual singleton class that keeps a map of RepositoryConnection that connect to a server.</p>
 */
public class RepositoryManager implements EventSubscriber {

    /**
     * AUTHENTICATE_ONLY checks credentials without storing them. The other two store them and
     * reset connections, and AUTHENTICATE_AND_SYNC also syncs the repository list.
     */
    public enum AuthenticationRequestType {
        AUTHENTICATE_ONLY,
        AUTHENTICATE_AND_SYNC,
        AUTHENTICATE_AND_RESET_CONNECTIONS
    }

    private static final Logger logger = LogManager.getLogger(RepositoryManager.class);
    /**
     * One static lock shared by all OAuth token handling; only its write lock is used.
     */
    private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private static RepositoryManager instance = null;

    /**
     * Third search parameter naming the result type for the server search task.
     */
    private static final String FOLDERS = "Folders";
    private static final String FILES = "Files";

    /**
     * Keyed by repository id. Lookups and thread start and stop synchronize on this map.
     */
    private Map<String, RepositoryConnection> connections;
    private Thread repositorySyncThread;
    private OperationContext defaultOperationContext;
    private OperationContext folderOperationContext;
    private OperationContext documentOperationContext;
    private AsyncTask<Void, Void, AuthenticateResult> authenticateAsyncTask;
    private DynamicReset dynamicReset = DynamicReset.getInstance();
    public final String REPOSITORY_PRODUCT_VERSION_SP2;

    /**
     * <p>Full manager constructor.</p>
     *
     * <p>The private constructor does subscribe to a wide set of events listed below.</p>
     *
     * @see com.sap.mcm.android.event.EventSubscriber
     */
    private RepositoryManager() {
        REPOSITORY_PRODUCT_VERSION_SP2 = "1.2";
        // onEvent handles exactly these event types; a new type needs both an entry here and a
        // branch there.
        EventManager.getDefault().subscribe(this, EventType.RequestChildrenRefresh, EventType.RequestDocumentRefresh, EventType.RequestDocumentDownload,
            EventType.RequestDocumentDownloadCancel, EventType.LockStateChanged, EventType.ApplicationStateChanged,
            EventType.NetworkStateChanged, EventType.DeleteItem, EventType.RequestPublicFolderItemCreate, EventType.CreateFolderItem,
            EventType.RenameItem, EventType.Search, EventType.RequestFolderRefresh, EventType.RequestDocumentUpload,
            EventType.RequestDocumentContentUpdate, EventType.UpdateProperties, EventType.DocumentsShared);
        connections = new HashMap<String, RepositoryConnection>();
    }

    /**
     * <p> Returns the RepositoryManager instance.</p>
     * @return the RepositoryManager instance.
     */
    public static RepositoryManager getInstance() {
        // Lazily created on first call without locking, so the first call should come from a
        // single thread. The constructor subscribes the instance to events.
        if (instance == null) {
            instance = new RepositoryManager();
        }

        return instance;
    }

    /**
     * <p>Creates a CMIS session for the given repository, using OAuth if a token exists and
     * user name and password or certificate otherwise.</p>
     *
     * @param repositoryId Repository from which to create the session
     * @return the session that connects to the repository
     * @throws ApplicationLockedException
     */
    public Session createSession(String repositoryId) throws ApplicationLockedException {

        Session session = null;
        Map<String, String> sessionParameters;
        SettingsManager settings = SettingsManager.getInstance();
        String mcmURL =  settings.getString("ServerURL"); // get the server URL
        String userName = null;
        String password = null;

        // A stored OAuth token takes precedence over a certificate or a stored password.
        if (isUsingOAuth()) { // OAuth Authentication
            // The same static write lock guards getRepositoriesWithOAuth. Creating the session and
            // saving the possibly refreshed token therefore happen as one step, and two OAuth
            // calls cannot interleave and store an older token last.
            lock.writeLock().lock();
            try {
                sessionParameters = getSessionParametersForOAuth(mcmURL, repositoryId); // system properties map for OAuth Authentication
                logger.debug("Creating CMIS session for repository using OAuth {}", repositoryId);
                session = SessionFactoryImpl.newInstance().createSession(sessionParameters, null, MCMOAuthAuthenticationProvider.getInstance(), null, null);

                // Save the new token to settings
                MCMOAuthAuthenticationProvider oAuthAuthenticationProvider = (MCMOAuthAuthenticationProvider) session.getBinding().getAuthenticationProvider();
                // The token is read back from the provider after the session exists, so any token
                // obtained while connecting is the one persisted.
                OAuthAuthenticationProvider.Token newToken = oAuthAuthenticationProvider.getToken();
                OAuthManager oauthManager = OAuthManager.getInstance();
                oauthManager.saveAccessToken(newToken); // stores the Access token to settings
                // Later refreshes made by the provider during this session reach OAuthManager and
                // are saved as well.
                oAuthAuthenticationProvider.addTokenListener(oauthManager); // make sure that new tokens are saved
            } finally {
                lock.writeLock().unlock();
            }

        } else { // User Name and Password authentication
            // With a certificate, user and password stay null and are left out of the parameter
            // map.
            if (!isUsingCertificate()) { // we are not using certificates
                userName = settings.getEncryptedString("User");
                password = settings.getEncryptedString("Password");
            }

            sessionParameters = getSessionParameters(mcmURL, userName, password, repositoryId);
            logger.debug("Creating CMIS session for repository {}", repositoryId);
            session = SessionFactoryImpl.newInstance().createSession(sessionParameters, null, McmAuthenticationProvider.getInstance(), null, null);
        }

        // One default context is built lazily and shared by every session created afterwards. It
        // includes document properties and the content hash.
        if (defaultOperationContext == null) {
            defaultOperationContext = createOperationContext(true, true, true);
        }

        // Set and call the default context on the session
        session.setDefaultContext(defaultOperationContext);
        if (logger.isDebugEnabled()) {
            logger.debug("Created CMIS session {} for repository {}", Integer.toHexString(session.hashCode()), repositoryId);
        }
        return session;
    }

    /**
     * <p>Creates an operation context for documents.</p>
     * @param supportsHashing Used to support hashing or not
     * @return the document operation context
     */
    public OperationContext getDocumentOperationContext(boolean supportsHashing) {
        // Created once and cached. supportsHashing only matters on the very first call; later
        // calls return the cached context whatever flag they pass.
        if (documentOperationContext == null) {
            documentOperationContext = createOperationContext(false, true, supportsHashing);
        }

        return documentOperationContext;
    }

    /**
     * <p>Creates an operation context for folder.</p>
     * @param supportsHashing Used to support hashing or not
     * @return the folder operation context
     */
    public OperationContext getFolderOperationContext(boolean supportsHashing) {
        if (folderOperationContext == null) {
            // With document properties off, the filter holds only the seven base properties, so
            // supportsHashing does not change it.
            folderOperationContext = createOperationContext(true, false, supportsHashing);
        }

        return folderOperationContext;
    }

    /**
     * <p>Creates an operation context.</p>
     * @param includeFolderProperties Include folder properties or not
     * @param includeDocumentProperties Include document properties or not
     * @param supportsHashing Support hashing or not
     * @return the new operation context
     */
    private OperationContext createOperationContext(boolean includeFolderProperties, boolean includeDocumentProperties, boolean supportsHashing) {

        // Base filter of seven properties. For example, a document context with hashing gets 7 + 2
        // + 1 = 10 properties, and a folder context gets 7.
        Set<String> filterSet = new HashSet<String>();
        filterSet.add("cmis:objectId");
        filterSet.add("cmis:name");
        filterSet.add("cmis:createdBy");
        filterSet.add("cmis:creationDate");
        filterSet.add("cmis:lastModifiedBy");
        filterSet.add("cmis:lastModificationDate");
        filterSet.add("cmis:changeToken");

        if (includeDocumentProperties) {
            filterSet.add("cmis:contentStreamMimeType");
            filterSet.add("cmis:contentStreamLength");
            if (supportsHashing) {
                filterSet.add("cmis:contentStreamHash");
            }
        }

        OperationContext newContext = new OperationContextImpl();
        newContext.setFilter(filterSet);
        newContext.setIncludeAcls(false);
        newContext.setIncludeAllowableActions(true);
        newContext.setIncludePolicies(false);
        newContext.setIncludePathSegments(false);
        newContext.setIncludeRelationships(IncludeRelationships.NONE);
        // Up to 10000 children per page, so most folders are listed in a single request.
        newContext.setMaxItemsPerPage(10000);
        // The CMIS rendition filter "cmis:none" excludes all renditions from responses.
        newContext.setRenditionFilterString("cmis:none");

        return newContext;
    }

    /**
     * @return list of repositories
     * @throws ApplicationLockedException
     */
    public List<Repository> getRepositories() throws ApplicationLockedException {
        SettingsManager settings = SettingsManager.getInstance();
        String mcmURL = settings.getString("ServerURL");
        String userName = settings.getEncryptedString("User");
        String password = settings.getEncryptedString("Password");

        // The sync flag lets the overload below take the OAuth path when a token exists. The
        // private authenticate clears it first, so an explicit user name and password login never
        // goes through OAuth, even with a stored token.
        dynamicReset.setSync(true);

        return getRepositories(mcmURL, userName, password);
    }

    /**
     * This overloaded method will allow the caller to specify URL, user and password for
     * retrieving all repositories.
     *
     * @param mcmURL the mcm url to authenticate against
     * @param user the user to authenticate as
     * @param password the password
     * @return the available repositories at the specified URL
     * @throws ApplicationLockedException
     */
    public List<Repository> getRepositories(String mcmURL, String user, String password) throws ApplicationLockedException {
        Map<String, String> sessionParameters;
        List<Repository> repositories;

        // OAuth is used only when a token exists and the sync flag is set. Otherwise user name and
        // password are sent, and both are null for certificate logins.
        if (isUsingOAuth() && dynamicReset.getSync()) { // OAuth and Synchronization

            // Create a new session using OAuth credentials
            repositories = getRepositoriesWithOAuth(mcmURL);

        } else { // User Name and Password authentication
            // A null repository id leaves the id out of the map, so the server lists all
            // repositories.
            sessionParameters = getSessionParameters(mcmURL, user, password, null); // system properties map for User and Password Authentication
            SessionFactoryImpl sessionFactory = SessionFactoryImpl.newInstance();
            repositories = sessionFactory.getRepositories(sessionParameters, null, McmAuthenticationProvider.getInstance(), null, null);
         }

        return repositories;
    }

    /**
     * <p>Sets the system properties into a map to create a session.</p>
     *
     * @param mcmURL Parameter for BINDING_BROWSER_URL used to connect to the server
     * @param userName Parameter for USER used to connect to the server
     * @param password Parameter for PASSWORD used to connect to the server
     * @param repositoryId The repository to be accessed, may be null
     * @return the map of system properties
     */
    private Map<String, String> getSessionParameters(String mcmURL, String userName, String password, String repositoryId) {

        SettingsManager settings = SettingsManager.getInstance();
        Map<String, String> sessionParameters = new HashMap<String, String>();

        // Important constants that make the connection work
        sessionParameters.put("org.apache.chemistry.opencmis.binding.spi.type", BindingType.BROWSER.value());
        sessionParameters.put("org.apache.chemistry.opencmis.binding.browser.url", mcmURL);
        sessionParameters.put("org.apache.chemistry.opencmis.binding.compression", String.valueOf(settings.getBool("cmis.compression")));
        sessionParameters.put("org.apache.chemistry.opencmis.binding.clientcompression", String.valueOf(settings.getBool("cmis.clientCompression")));
        sessionParameters.put("org.apache.chemistry.opencmis.binding.connecttimeout", String.valueOf(settings.getInt("cmis.connectTimeout")));
        sessionParameters.put("org.apache.chemistry.opencmis.binding.readtimeout", String.valueOf(settings.getInt("cmis.readTimeout")));
        sessionParameters.put("org.apache.chemistry.opencmis.binding.httpinvoker.classname", McmApacheClientHttpInvoker.class.getName());

        if (userName != null) {
            sessionParameters.put("org.apache.chemistry.opencmis.user", userName);
        }

        if (password != null) {
            sessionParameters.put("org.apache.chemistry.opencmis.password", password);
        }

        if (repositoryId != null) {
            sessionParameters.put("org.apache.chemistry.opencmis.session.repository.id", repositoryId);
        }

        return sessionParameters;
    }

    /**
     * @return the user name used to connect to the server
     * @throws ApplicationLockedException
     */
    public String getUserName() throws ApplicationLockedException {
        // Returns an empty string when a certificate is configured but cannot be loaded.
        String userName = "";
        if (isUsingCertificate()) {
            if (getCertificate() != null) {
                userName = SecurityUtility.getCommonName(getCertificate().getSubjectDN());
            }
        } else {
            userName = SettingsManager.getInstance().getEncryptedString("User");
        }

        return userName;
    }

    /**
     * @return true if the user is authenticated
     */
    public boolean isAuthenticated() {
        SettingsManager settingsManager = SettingsManager.getInstance();
        // Only checks that credentials are stored, not that the server accepts them.
        return settingsManager.settingExists("Password") || isUsingCertificate() || isUsingOAuth();
    }

    /**
     * @return true if using a certificate
     */
    public boolean isUsingCertificate() {
        CertificateManager certificateManager = CertificateManager.getInstance();
        // A missing certificate manager means no certificate is used.
        return (certificateManager == null) ? false : certificateManager.certificateExists();
    }

    /**
     * @return the certificate
     */
    public X509Certificate getCertificate() {
        return  CertificateManager.getInstance().getCertificate();
    }

    /**
     *
     * @return true if using OAuth token on server.
     */
    public boolean isUsingOAuth() {
        return  OAuthManager.getInstance().tokenExists();
    }

    /**
     *
     * @return the OAuth2 token or a null if not found
     * @throws ApplicationLockedException
     */
    public OAuthToken getOAuthToken() throws ApplicationLockedException {
        return OAuthManager.getInstance().getTokenFromSettings();
    }

    /**
     * @param mcmURL The server URL to authenticate against
     * @param user User to authenticate as
     * @param certificate The certificate
     * @param privateKey The private key of the certificate
     * @param requestType Whether to sync or only check against the server
     * @param handler The authenticate callback handler
     * @return The async task that is executing the authenticate call
     */
    public AsyncTask<Void, Void, AuthenticateResult> authenticateWithCertificate(final String mcmURL, final String user, X509Certificate certificate,
            PrivateKey privateKey, AuthenticationRequestType requestType, IAuthenticateHandler handler) {
        try {
            // A failure to store the certificate is only logged. Authentication still proceeds,
            // and with a null password it is treated as a certificate login.
            CertificateManager.getInstance().setCertificate(certificate, privateKey);
        } catch (Exception ex) {
            logger.error("Failed to set certificate", ex);
        }

        return authenticate(mcmURL, user, null, requestType, handler);
    }

    /**
     * <p>Cancels the asynchronous authentication task of the RepositoryManager.</p>
     */
    public void cancelAuthenticateAsyncTask() {
        if (authenticateAsyncTask != null) {
            authenticateAsyncTask.cancel(true);
        }
    }

    /**
     * <p>The authenticate method.</p>
     *
     * <p>Does make an asynchronous call to the authenticate method.</p>
     * @param mcmURL URL of the Server
     * @param userName Name of the user
     * @param password Password of user
     * @param requestType Whether to only authenticate, also sync or also reset the connections
     * @param handler Handler notified of the authentication result
     * @return AsyncTask that did process the login for the user on the server
     */
    public AsyncTask<Void, Void, AuthenticateResult> authenticate(final String mcmURL, final String userName, final String password,
            final AuthenticationRequestType requestType, final IAuthenticateHandler handler) {

        // The task is kept in a field because the private authenticate and
        // checkAuthenticateTaskIsCancelled read its cancelled flag. Starting a new login replaces
        // the field, so those checks and cancelAuthenticateAsyncTask always refer to the most
        // recently started task.
        authenticateAsyncTask = new AsyncTask<Void, Void, AuthenticateResult>() {

            @Override
            protected AuthenticateResult doInBackground(Void... params) {
                AuthenticateResult result;
                try {
                    // When a user is already logged in from the settings screen, the user details
                    // and the connection map are reset. Otherwise only the cookie store is
                    // cleared, so the new session does not reuse cookies of an earlier one.
                    if (dynamicReset.getUserLoggedIn()) { // if user logs in from the Application Settings DynamicReset by user session.
                        dynamicReset.resetUserDetails(mcmURL, userName, password, connections);
                    } else {
                        // Reinitialize the cookiestore before starting a new Authentication session
                        McmAuthenticationProvider.reInitializeCookies();
                    }
                    result = authenticate(mcmURL, userName, password, requestType);
                } catch (ApplicationLockedException e) {
                    result = AuthenticateResult.ApplicationLocked;
                }
                return result;
            }

            @Override
            protected void onCancelled(AuthenticateResult result) {
                // onCancelled forwards the background result to onPostExecute, so the handler is
                // notified even after a cancel. Cookie reset and recovery with the old password
                // only happen when that result is Cancelled, not when the attempt had already
                // succeeded.
                super.onCancelled();
                onPostExecute(result);

                if (AuthenticateResult.Cancelled.equals(result)) {
                    // Reinitialize the cookiestore after the Authentication session is cancelled
                    McmAuthenticationProvider.reInitializeCookies();
                    dynamicReset.recover(password);
                }

            }

            @Override
            protected void onPostExecute(final AuthenticateResult result) {
                // For an Activity handler the callback goes through runOnUiThread; any other
                // handler is called directly on the thread running onPostExecute.
                if (handler instanceof Activity) {
                    Activity activity = (Activity) handler;
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            callOnAuthenticateResponse(result);
                        }
                    });
                } else {
                    callOnAuthenticateResponse(result);
                }
            }

            private void callOnAuthenticateResponse(AuthenticateResult result) {
                try {
                    // The user name is remembered only on success. Basic login values are set only
                    // when no certificate is configured.
                    if (result == AuthenticateResult.Success) {
                        dynamicReset.setOldUserName(userName);
                        if (!isUsingCertificate()) {
                            dynamicReset.setValuesAfterBasicLogin();
                        }
                    }
                    // Exceptions thrown by the handler are logged and swallowed so they cannot
                    // escape the AsyncTask callback.
                    handler.onAuthenticateResponse(result);
                } catch (Exception ex) {
                    logger.error("Failed to call IAuthenticateHandler", ex);
                }
            }

        };

        authenticateAsyncTask.execute();
        return authenticateAsyncTask;
    }

    /**
     * <p>The authenticate method.</p>
     *
     * <p>Does make an asynchronous call to the method that will authenticate with OAuth.</p>
     *
     * @param mcmURL URL of the Server
     * @param requestType Whether to only authenticate, also sync or also reset the connections
     * @param handler Handler notified of the authentication result
     */
    public void authenticateWithOAuth(final String mcmURL, final AuthenticationRequestType requestType, final IAuthenticateHandler handler) {

        AsyncTask<Void, Void, AuthenticateResult> task = new AsyncTask<Void, Void, AuthenticateResult>() {

            @Override
            protected AuthenticateResult doInBackground(Void... params) {
                AuthenticateResult result;
                try {
                    // This task is not stored in authenticateAsyncTask, so
                    // cancelAuthenticateAsyncTask cannot cancel it and it has no cancel handling.
                    result = authenticateWithOAuth(mcmURL, requestType);
                } catch (ApplicationLockedException e) {
                    result = AuthenticateResult.ApplicationLocked;
                }
                return result;
            }

            @Override
            protected void onPostExecute(final AuthenticateResult result) {
                if (handler instanceof Activity) {
                    Activity activity = (Activity) handler;
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            callOnAuthenticateResponse(result);
                        }
                    });
                } else {
                    callOnAuthenticateResponse(result);
                }
            }

            private void callOnAuthenticateResponse(AuthenticateResult result) {
                try {
                    if (result == AuthenticateResult.Success) {
                        dynamicReset.setValuesAfterOAuthLogin();
                    }
                    handler.onAuthenticateResponse(result);
                } catch (Exception ex) {
                    logger.error("Failed to call IAuthenticateHandler", ex);
                }
            }

        };
        task.execute();
    }

    /**
     * @param mcmURL URL of the server
     * @param requestType Whether to only authenticate, also sync or also reset the connections
     * @return The log on attempt result given to the UI class after it did call the method
     * @throws ApplicationLockedException
     */
    private AuthenticateResult authenticateWithOAuth(String mcmURL, AuthenticationRequestType requestType) throws ApplicationLockedException {
        logger.debug("Authenticating user ...");

        // Stays UnknownError unless a branch below sets a more specific result.
        AuthenticateResult result = AuthenticateResult.UnknownError; // Result of the logon attempt
        boolean isUsingCertificate = isUsingCertificate();

        try {
            List<Repository> repositories = getRepositoriesWithOAuth(mcmURL);

            logger.info("Log On with oAuth authentication is successfull");

            // Settings are persisted only when more than a check was requested. Switching to OAuth
            // removes any stored certificate and ends the SSO session.
            if (requestType != AuthenticationRequestType.AUTHENTICATE_ONLY) {
                SettingsManager settingsManager = SettingsManager.getInstance();
                settingsManager.setString("ServerURL", mcmURL);
                deleteCertificate();
                ApplicationManager.getInstance().setIsCredentialsValid(true);
            }

            if (requestType == AuthenticationRequestType.AUTHENTICATE_AND_RESET_CONNECTIONS) {
                resetRepositoryConnections();
            } else if (requestType == AuthenticationRequestType.AUTHENTICATE_AND_SYNC) {
                resetRepositoryConnections();
                syncRepositories(repositories);
            }

            result = AuthenticateResult.Success;

        } catch (CmisUnauthorizedException ex) {
            logger.error("Login failure due to invalid credentials", ex);
            result = AuthenticateResult.InvalidCredentials;
            // Invalid OAuth credentials still reset every connection and run a full repository
            // sync. That sync catches its own failures and publishes a Failed refresh event.
            resetRepositoryConnections();
            syncRepositories();
        } catch (CmisConnectionException ex) {
            logger.error("Login failure due to connection error", ex);
            Log.e("", ex.getMessage(), ex);
            result = AuthenticateResult.ConnectError;
        } catch (CmisRuntimeException ex) {
            logger.error("Failed to log in due to unknown host", ex);
            result = AuthenticateResult.UnknownHost;
        } catch (Exception ex) {
            if (ex != null) {
                if (ex.getCause() instanceof UnknownHostException) {
                    logger.error("Failed to log in due to unknown host", ex);
                    result = AuthenticateResult.UnknownHost;
                    // Returns immediately, so the certificate deletion below does not run for this
                    // case.
                    return result;
                } else {
                    Log.e("RepositoryManager", ex.getMessage(), ex);
                    logger.error("Login failure due to unknown error", ex);
                    result = AuthenticateResult.UnknownError;
                }
            }
        }
        // The certificate flag was captured before the attempt. Any failed OAuth attempt deletes a
        // stored certificate, except the UnknownHost cause path above, which returns before
        // reaching this point.
        if (isUsingCertificate && result != AuthenticateResult.Success) {
            CertificateManager.getInstance().deleteCertificate();
        }

        return result;
    }

    /**
     * <p>Get list of repositories using OAuth Tokens.</p>
     *
     * <p>Getting repositories and saving tokens need to be atomic operations, so we are doing this under a mutex.</p>
     *
     * @param mcmURL URL of the Server
     * @return List of repositories
     * @throws ApplicationLockedException
     */
    private List<Repository> getRepositoriesWithOAuth(String mcmURL) throws ApplicationLockedException {
        List<Repository> repositories;
        lock.writeLock().lock(); // Try to get the repositories and then save the newly created OAuth settings atomically
        try {
            Map<String, String> sessionParameters = getSessionParametersForOAuth(mcmURL, null); // system properties map for OAuth Authentication
            MCMOAuthAuthenticationProvider oAuthAuthenticationProvider = MCMOAuthAuthenticationProvider.getInstance();
            SessionFactoryImpl sessionFactory = SessionFactoryImpl.newInstance();
            repositories = sessionFactory.getRepositories(sessionParameters, null, oAuthAuthenticationProvider, null, null);
            // The refreshed token is saved only when the server returns at least one repository.
            // An empty list leaves the stored token unchanged.
            if (repositories.size() > 0) {
                // Save the new token to settings
                OAuthAuthenticationProvider.Token token = oAuthAuthenticationProvider.getToken();
                OAuthManager.getInstance().saveAccessToken(token);
                logger.info("OAuth settings successfully updated");
            }
        } finally {
            lock.writeLock().unlock();
        }

        return repositories;
    }

    /**
     * <p>Sets the system properties into a map to create a session using OAuth 2.0.</p>
     *
     * @param mcmURL Parameter for BINDING_BROWSER_URL used to connect to the server
     * @param repositoryId The repository to be accessed
     * @return the map of system properties
     * @throws ApplicationLockedException
     */
    private Map<String, String> getSessionParametersForOAuth(String mcmURL, String repositoryId) throws ApplicationLockedException {
        SettingsManager settings = SettingsManager.getInstance();
        OAuthManager oAuthManager = OAuthManager.getInstance();
        OAuthToken authToken = oAuthManager.getTokenFromSettings();

        Map<String, String> sessionParameters = new HashMap<String, String>();

        // Important constants that make the connection work
        sessionParameters.put("org.apache.chemistry.opencmis.binding.spi.type", BindingType.BROWSER.value());
        sessionParameters.put("org.apache.chemistry.opencmis.binding.browser.url", mcmURL);
        // Cookies are turned on only for OAuth sessions; the basic parameter map does not set this
        // key.
        sessionParameters.put("org.apache.chemistry.opencmis.binding.cookies", "true");
        sessionParameters.put("org.apache.chemistry.opencmis.binding.compression", String.valueOf(settings.getBool("cmis.compression")));
        sessionParameters.put("org.apache.chemistry.opencmis.binding.clientcompression", String.valueOf(settings.getBool("cmis.clientCompression")));
        sessionParameters.put("org.apache.chemistry.opencmis.binding.connecttimeout", String.valueOf(settings.getInt("cmis.connectTimeout")));
        sessionParameters.put("org.apache.chemistry.opencmis.binding.readtimeout", String.valueOf(settings.getInt("cmis.readTimeout")));
        sessionParameters.put("org.apache.chemistry.opencmis.binding.httpinvoker.classname", McmApacheClientHttpInvoker.class.getName());
        sessionParameters.put("org.apache.chemistry.opencmis.oauth.tokenEndpoint", authToken.tokenEndPointUri);
        sessionParameters.put("org.apache.chemistry.opencmis.oauth.clientId", authToken.clientId);
        sessionParameters.put("org.apache.chemistry.opencmis.oauth.clientSecret", authToken.clientSecret);
        // An expired access token is left out, along with its expiry. Only the refresh token and
        // client credentials remain, and the provider obtains a new token with those. A token must
        // be stored in settings, because its fields are read unconditionally.
        if (!authToken.isExpired()) {
            sessionParameters.put("org.apache.chemistry.opencmis.oauth.accessToken", authToken.accessToken);
            sessionParameters.put("org.apache.chemistry.opencmis.oauth.expirationTimestamp", String.valueOf(authToken.expirationTimestamp));
        }
        sessionParameters.put("org.apache.chemistry.opencmis.oauth.refreshToken", authToken.refreshToken);

        if (repositoryId != null) {
            sessionParameters.put("org.apache.chemistry.opencmis.session.repository.id", repositoryId);
        }

        return sessionParameters;
    }

    /**
     * <p>Authenticates against the server with user name and password, or with the certificate if no password is given.</p>
     *
     * @param mcmURL URL of the server
     * @param userName Name of the user
     * @param password Password associated to the user
     * @param requestType Whether to only authenticate, also sync or also reset the connections
     * @throws ApplicationLockedException
     *
     * @return The log on attempt result given to the UI class after it did call the method
     */
    private AuthenticateResult authenticate(String mcmURL, String userName, String password, AuthenticationRequestType requestType)
            throws ApplicationLockedException {

        logger.debug("Authenticating user ...");
        // Starts as certificate login, and a non-null password below switches it to basic login.
        boolean isUsingCertificate = true;
        AuthenticateResult result = AuthenticateResult.UnknownError; // Result of the logon attempt

        try {

            // A null password is what selects certificate login. authenticateWithCertificate
            // always passes null here. This flag decides whether User and Password are stored or
            // deleted below.
            if (password != null) {
                isUsingCertificate = false;
            }
            dynamicReset.setSync(false);

            List<Repository> repositories = getRepositories(mcmURL, userName, password);
            // Checked right after the server round trip and before anything is written, so a
            // cancelled login never stores the server URL or credentials and never resets or syncs
            // connections.
            if (authenticateAsyncTask != null && authenticateAsyncTask.isCancelled()) {
                return AuthenticateResult.Cancelled;
            }

            // Delete all map elements stored in SettingManager class.
            if ((repositories != null) && (dynamicReset.getUserLoggedIn())) {
                dynamicReset.deleteUserData(mcmURL, userName, password);
            }

            logger.info("Log On with User Name and Password authentication is successfull. Username-" + userName);

            if (requestType != AuthenticationRequestType.AUTHENTICATE_ONLY) {
                SettingsManager settingsManager = SettingsManager.getInstance();
                settingsManager.setString("ServerURL", mcmURL);

                // Certificate login drops stored User and Password and records the SSO alias.
                // Password login stores both encrypted and removes the certificate, so only one
                // method stays configured.
                if (isUsingCertificate) {
                    settingsManager.deleteSetting("User");
                    settingsManager.deleteSetting("Password");
                    dynamicReset.setmAlias(SSOAccountManager.get().getAlias());
                } else {
                    settingsManager.setEncryptedString("User", userName);
                    settingsManager.setEncryptedString("Password", password);
                    deleteCertificate();
                }

                ApplicationManager.getInstance().setIsCredentialsValid(true);
            }

            // Making sure that old OAuth settings if any are not carried over
            OAuthManager.getInstance().removeOAuthSettings();

            if (requestType == AuthenticationRequestType.AUTHENTICATE_AND_RESET_CONNECTIONS) {
                resetRepositoryConnections();
            } else if (requestType == AuthenticationRequestType.AUTHENTICATE_AND_SYNC) {
                resetRepositoryConnections();
                syncRepositories(repositories);
            }

            result = AuthenticateResult.Success;
        } catch (CmisUnauthorizedException ex) {
            // Cookies from the rejected attempt are discarded, and the previous password state is
            // recovered.
            McmAuthenticationProvider.reInitializeCookies();

            logger.error("Login failure due to invalid credentials", ex);
            result = AuthenticateResult.InvalidCredentials;
            dynamicReset.recover(password);
        } catch (CmisConnectionException ex) {
            logger.error("Login failure due to connection error", ex);
            result = AuthenticateResult.ConnectError;
        } catch (CmisRuntimeException ex) {
            logger.error("Failed to log in due to unknown host", ex);
            result = AuthenticateResult.UnknownHost;
        } catch (Exception ex) {
            // A non-CMIS exception is reported as UnknownHost only when its direct cause is an
            // UnknownHostException; deeper causes count as UnknownError.
            if (ex != null && ex.getCause() instanceof UnknownHostException) {
                logger.error("Failed to log in due to unknown host", ex);
                result = AuthenticateResult.UnknownHost;
                return result;
            } else {
                logger.error("Login failure due to unknown error", ex);
                result = AuthenticateResult.UnknownError;
            }
        }

        // The final cancellation check can turn a failure into Cancelled. The early UnknownHost
        // return skips it.
        result = checkAuthenticateTaskIsCancelled(result);
        return result;
    }

    /**
     * <p> Delete certificates stored in Settings, and cancel login session maintained by SSOAccountManager</p>
     */
    public void deleteCertificate() {
        CertificateManager.getInstance().deleteCertificate();
        SSOAccountManager.get().logout();
    }

    /**
     * @param result - AuthenticateResult of the last logon attempt.
     *
     * @return Cancelled if the authentication task was cancelled and the attempt did not succeed, otherwise the given result.
     */
    private AuthenticateResult checkAuthenticateTaskIsCancelled(AuthenticateResult result) {
        // A Success result always stands, even if the task was cancelled meanwhile. Any other
        // result becomes Cancelled once the current authenticateAsyncTask is cancelled, so the
        // handler sees Cancelled rather than a connection or credential error caused by the abort.
        return ((authenticateAsyncTask != null && authenticateAsyncTask.isCancelled() && !AuthenticateResult.Success.equals(result)) ?
                AuthenticateResult.Cancelled : result);
    }

    /**
     * <p>Stops, disconnects and restarts every repository connection.</p>
     * @throws ApplicationLockedException
     */
    public void resetRepositoryConnections() throws ApplicationLockedException {
        // Each connection is stopped before its session is dropped, so no thread is mid-task on a
        // disconnected session, then restarted. The map is copied under its monitor, and the
        // connections are reset outside it, since their threads call getConnection.
        List<RepositoryConnection> repositoryConnections;
        synchronized (connections) {
            repositoryConnections = new ArrayList<RepositoryConnection>(connections.values());
        }
        for (RepositoryConnection connection : repositoryConnections) {
            connection.stopThreads();
            connection.disconnect();
            connection.startThreads();
        }
    }

    /**
     * @return true if a repository refresh is in progress
     */
    public boolean isRepositoryRefreshInProgress() {
        // A thread that has been created but not yet started also counts as in progress, because
        // only TERMINATED is excluded.
        return (repositorySyncThread != null && (repositorySyncThread.getState() != Thread.State.TERMINATED) ? true : false);
    }

    /**
     * <p>Refresh the repository in a thread.</p>
     */
    public void refreshRepositories() {
        // At most one sync thread runs at a time; a call made while one is alive does nothing.
        if (!isRepositoryRefreshInProgress()) {
            repositorySyncThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // A certificate may be configured while its key material is not loaded, so it
                    // is pulled from the key chain before syncing.
                    if (isUsingCertificate() && CertificateManager.getInstance().getCertificate() == null) {
                        extractKeyFromKeyChain();
                    }
                    syncRepositories();
                }
            });
                repositorySyncThread.setName("repositorySyncThread");
                repositorySyncThread.start();
            }
    }

    /**
     * Start the threads on all repositories connections.
     */
    private void startRepositoryThreads() {
        synchronized (connections) {
            for (RepositoryConnection connection : connections.values()) {
                connection.startThreads();
            }
        }
    }

    /**
     * stop the threads on all repository connections.
     */
    public void stopRepositoryThreads() {
        synchronized (connections) {
            for (RepositoryConnection connection : connections.values()) {
                connection.stopThreads();
            }
        }
    }

    /**
     * <p>Clear all connections.</p>
     */
    public void clearConnections() {
        // Only removes the entries; the connections are neither stopped nor disconnected here.
        if (connections != null && connections.size() > 0) {
            synchronized (connections) {
                connections.clear();
            }
        }
    }

    /**
     * Start the content download threads on all repositories connections.
     */
    public void startRepositoryContentThreads() {
        synchronized (connections) {
            for (RepositoryConnection connection : connections.values()) {
                connection.startContentThreads();
            }
        }
    }

    /**
     * stop only Content download threads on all repository connections.
     */
    public void stopRepositoryContentThreads() {
        synchronized (connections) {
            for (RepositoryConnection connection : connections.values()) {
                connection.stopContentThreads();
            }
        }
    }

    /**
     * <p>Disconnect all connections.</p>
     */
    public void disconnectRepositorySessions() {
        synchronized (connections) {
            for (RepositoryConnection connection : connections.values()) {
                connection.disconnect();
            }
        }
    }

    /**
     * <p>Sync repositories.</p>
     */
    private void syncRepositories() {
        try {
            List<Repository> repositories = getRepositories();
            syncRepositories(repositories);
            // Credentials are marked valid only after the repository list was fetched and synced
            // without an exception.
            ApplicationManager.getInstance().setIsCredentialsValid(true);
            RepositoryRefreshCompletedEvent event = new RepositoryRefreshCompletedEvent(MetadataTaskStatus.Completed, null);
            event.publish();
        } catch (Exception ex) {
            // Every failure, including an authorization failure, is mapped to a CMIS error type,
            // handed to ExceptionHandler, and published with a Failed status.
            CmisErrorType error = CmisErrorHandler.mapException(ex);
            if (logger.isErrorEnabled()) {
                logger.error("Failed to refresh repositories", ex);
            }
            ExceptionHandler.handle(error);
            RepositoryRefreshCompletedEvent event = new RepositoryRefreshCompletedEvent(MetadataTaskStatus.Failed, error);
            event.publish();
        }
        // Cleared after both success and failure, so a new refresh can start. This also happens
        // when the method is called directly rather than on the sync thread.
        repositorySyncThread = null;
    }

    /**
     * Sync repositories.
     * @param repositories the remote repositories
     */
    public void syncRepositories(List<Repository> repositories) {
        logger.debug("Syncing repositories ...");

        // Collect the ids of the remote repositories while syncing each of them
        Set<String> remoteRepositoryIds = new HashSet<String>();

        // Each remote repository is synced before local ones are compared, so repositories created
        // just now are not deleted below.
        for (Repository repository : repositories) {
            String repositoryId = repository.getId();
            remoteRepositoryIds.add(repositoryId);
            syncRepository(repository);
        }

        // Delete local repositories that are no longer on server and update root folders whose synchronized state differs from the pushed setting.
        McmRepositoryList localRepositories = McmRepositoryFactory.getRepositories();
        for (McmRepository localRepository : localRepositories) {
            String repositoryId = localRepository.getId();
            // A local repository whose id the server no longer lists is deleted.
            if (!remoteRepositoryIds.contains(repositoryId)) {
                ((McmRepositoryImpl) localRepository).delete();
            }

            McmFolder repositoryRootFolder = (localRepository.getRootFolder());

            // repository root folder enabled is not in sync with application synced setting.
            if (repositoryRootFolder != null && repositoryRootFolder.isSynchronized() != localRepository.isPushed()
                    && (localRepository.getRepositoryType() == McmRepositoryType.CorporateDocuments)) {

                boolean isPushed = localRepository.isPushed();
                // getConnection creates the connection if absent, so a monitor object always
                // exists here.
                RepositoryConnection remoteConnection = getConnection(repositoryRootFolder.getRepositoryId());

                repositoryRootFolder.updateSynchronizedRecursively(isPushed);

                // A newly pushed repository starts with all its documents marked unread.
                if (isPushed) {
                    localRepository.markAllDocumentsAsUnread();
                }

                // The root flag update, the background refresh queueing and the change event run
                // while holding this connection's monitor. This keeps them together with respect
                // to other code that synchronizes on the same connection.
                synchronized (remoteConnection) {
                    repositoryRootFolder.updateSynchronizedRecursively(isPushed);
                    refreshSynchronizedObjects(localRepository);
                    RepositoryChangedEvent event = new RepositoryChangedEvent(localRepository, ChangeType.Update);
                    EventManager.getDefault().publish(event);
                }
            }
        }
        // Legal settings are fetched after every repository sync, using the stored server URL.
        String mcmURL = SettingsManager.getInstance().getString("ServerURL");
        LegalSettingsAPIFacade legalAPICall = new LegalSettingsAPIFacade(mcmURL);
        legalAPICall.execute("");
    }

    /**
     * Sync a Cmis repository.
     * @param remoteRepository the remote repository
     */
    private void syncRepository(Repository remoteRepository) {

        String repositoryId = remoteRepository.getId();
        McmRepositoryImpl localRepository = (McmRepositoryImpl) McmRepositoryFactory.getRepository(repositoryId);
        if (localRepository == null) {
            localRepository = CmisObjectMapper.mapRepository(remoteRepository);
            // A new repository whose mapping yields no root folder id is neither created nor given
            // extensions. Its id still counts as remote, though.
            if (localRepository.getRootFolderId() == null) {
                return;
            }
            localRepository.create();
        } else if (!CmisObjectMapper.isEqual(remoteRepository, localRepository)) {
            CmisObjectMapper.mapRepository(remoteRepository, localRepository);
            localRepository.update();
        }

        // Setup the root folder for new repositories
        if (localRepository.getRootFolderId() != null && localRepository.getRootFolder() == null) {
            localRepository.createRootFolder();
        }

        // If repository contains settings folder, sync settings folder and documents related to Mobile Configurations
        if (localRepository.containsSettingsFolder()) {
            // The first time a settings folder appears, every repository gets a full background
            // refresh. After that, only the settings objects of this repository are refreshed.
            if (localRepository.getSettingsFolder() == null) {
                localRepository.createSettingsFolder();
                refreshSynchronizedObjects();
            } else {
                // Setting folder is already created. Simply refresh settings related documents
                refreshSettingObjectOnly(localRepository);
            }
        }

        syncRepositoryExtensions(remoteRepository, localRepository);
    }

    /**
     * <p>Sync extensions of Repository.</p>
     * @param remoteRepository the remote repository
     * @param localRepository the local repository
     */
    private void syncRepositoryExtensions(Repository remoteRepository, McmRepositoryImpl localRepository) {

        List<CmisExtensionElement> remoteExtensions = remoteRepository.getExtensions();
        Set<String> remoteExtensionNames = new HashSet<String>();

        for (CmisExtensionElement remoteExtension : remoteExtensions) {
            String name = remoteExtension.getName();
            String remoteValue = remoteExtension.getValue();
            // The "token" extension is neither stored nor added to remoteExtensionNames. As a
            // result, a local extension named "token" is always removed by the deletion loop
            // below.
            if(name.equals("token")){
                continue;
            }

            remoteExtensionNames.add(name);

            String localValue = localRepository.getExtension(name);
            // A remote extension with a null value keeps its name in remoteExtensionNames, so an
            // existing local value is neither updated nor deleted.
            if (remoteValue != null) {
                if (localValue == null) {
                    localRepository.addExtension(name, remoteValue);
                } else {
                    localRepository.updateExtension(name, remoteValue);
                }
            }
        }

        // Delete local extensions that no longer exist on server.
        Map<String, String> localExtensions = localRepository.getExtensions();

        for (Map.Entry<String, String> local : localExtensions.entrySet()) {
            String name = local.getKey();
            if (!remoteExtensionNames.contains(name)) {
                localRepository.deleteExtension(name);
            }
        }
    }

    /**
     * <p>The onEvent method.</p>
     * <p>Handles the subscribed events, mostly by queuing tasks on the matching repository connection.</p>
     */
    @Override
    public void onEvent(Event event) {
        final EventType eventType = event.getEventType();

        if (eventType == EventType.RequestChildrenRefresh) {

            RequestChildrenRefreshEvent requestChildrenRefreshEvent = (RequestChildrenRefreshEvent) event;
            String repositoryId = requestChildrenRefreshEvent.getRepositoryId();
            RepositoryConnection connection = getConnection(repositoryId);
            if (connection == null) {
                logger.error("Cannot queue metadata task since repository {} does not exist", repositoryId);
            } else if (!requestChildrenRefreshEvent.isForceRefresh() && connection.isRecentFolderRefresh(requestChildrenRefreshEvent.getFolderId())) {
                logger.debug("Discarding RequestChildrenRefreshEvent for folderId {} due to throttle", requestChildrenRefreshEvent.getFolderId());
                PerformanceManager.getInstance().stopInteractionStep("List item Clicked");
            } else {
                List<String> objectIds = new ArrayList<String>();
                objectIds.add(requestChildrenRefreshEvent.getFolderId());
                // For a full descendant refresh, the ids of the whole folder subtree are sent at
                // low priority as a synced item refresh. Otherwise only the folder is refreshed at
                // high priority. For example, folder A containing B, which contains C, gives [A,
                // B, C].
                if (requestChildrenRefreshEvent.isRefreshAllDescendents()) {
                    McmRepository repository = McmRepositoryFactory.getRepository(repositoryId);
                    if(repository != null) {
                        McmFolder folder = repository.getFolder(requestChildrenRefreshEvent.getFolderId());
                        if(folder != null) {
                            objectIds.addAll(GetFolderChildrenIds(folder));
                        }
                    }
                }
                QueuePriority priority = (requestChildrenRefreshEvent.isRefreshAllDescendents() ? QueuePriority.Low : QueuePriority.High);
                MetadataTaskType taskType = (requestChildrenRefreshEvent.isRefreshAllDescendents() ? MetadataTaskType.SyncedItemsRefresh : MetadataTaskType.ObjectRefresh);
                MetadataTask task = new MetadataTask(repositoryId, McmObjectType.Folder, objectIds, priority, taskType);
                connection.queue(task);
            }

        } else if (eventType == EventType.RequestDocumentRefresh) {
            RequestDocumentRefreshEvent requestDocumentRefreshEvent = (RequestDocumentRefreshEvent) event;
            MetadataTask task = new MetadataTask(requestDocumentRefreshEvent.getRepositoryId(), McmObjectType.Document, requestDocumentRefreshEvent.getDocumentId(),
                    QueuePriority.High, MetadataTaskType.ObjectRefresh);
            String repositoryId = task.getRepositoryId();
            RepositoryConnection connection = getConnection(repositoryId);
            if (connection == null) {
                logger.error("Cannot queue metadata task since repository {} does not exist", repositoryId);
            } else {
                connection.queue(task);
            }
        } else if (eventType == EventType.RequestFolderRefresh) {
            RequestFolderRefreshEvent requestFolderRefreshEvent = (RequestFolderRefreshEvent) event;
            MetadataTask task = new MetadataTask(requestFolderRefreshEvent.getRepositoryId(), McmObjectType.Folder, requestFolderRefreshEvent.getFolderId(),
                    QueuePriority.High, MetadataTaskType.ObjectRefresh);
            String repositoryId = task.getRepositoryId();
            RepositoryConnection connection = getConnection(repositoryId);
            if (connection == null) {
                logger.error("Cannot queue metadata task since repository {} does not exist", repositoryId);
            } else {
                connection.queue(task);
            }
        } else if (eventType == EventType.RequestDocumentDownload) {
            RequestDocumentDownloadEvent requestDocumentDownloadEvent = (RequestDocumentDownloadEvent) event;
            String repositoryId = requestDocumentDownloadEvent.getRepositoryId();
            RepositoryConnection connection = getConnection(repositoryId);
            if (connection == null) {
                logger.error("Cannot queue content task since repository connection {} does not exist",  repositoryId);
            } else {
                McmRepository repository = McmRepositoryFactory.getRepository(repositoryId);
                if (repository == null) {
                    logger.error("Cannot queue content task since repository {} does not exist", repositoryId);
                } else {
                    String documentId = requestDocumentDownloadEvent.getDocumentId();
                    McmDocument document = repository.getDocument(documentId);
                    if (document == null) {
                        logger.error("Cannot queue content task since document {} does not exist in repository {}", documentId, repositoryId);
                    } else {
                        ContentTask task = new ContentTask(document, QueuePriority.High, ContentTaskType.DocumentDownload, null);
                        connection.queue(task);
                    }
                }
            }
        } else if (eventType == EventType.RequestDocumentDownloadCancel) {
            RequestDocumentDownloadCancelEvent requestDocumentDownloadCancelEvent = (RequestDocumentDownloadCancelEvent) event;
            String repositoryId = requestDocumentDownloadCancelEvent.getRepositoryId();
            RepositoryConnection connection = getConnection(repositoryId);
            if (connection == null) {
                logger.error("Cannot cancel content task since repository connection {} does not exist", repositoryId);
            } else {
                McmRepository repository = McmRepositoryFactory.getRepository(repositoryId);
                if (repository == null) {
                    logger.error("Cannot cancel content task since repository {} does not exist", repositoryId);
                } else {
                    String documentId = requestDocumentDownloadCancelEvent.getDocumentId();
                    McmDocument document = repository.getDocument(documentId);
                    if (document == null) {
                        logger.error("Cannot cancel content task since document {} does not exist in repository {}", documentId, repositoryId);
                    } else {
                        connection.cancelContentDownload(document);
                    }
                }
            }
        } else if (eventType == EventType.LockStateChanged) {

            // Only certificate logins stop threads and drop sessions while locked; password and
            // OAuth connections keep running.
            if (EncryptionManager.getInstance().isLocked()) {
                // With certificate authentication the threads are stopped and the sessions disconnected while locked
                if (isUsingCertificate()) {
                    logger.debug("Application locked and using certificate authentication. Stopping all repository threads and disconnecting ...");
                    stopRepositoryThreads();
                    synchronized (connections) {
                        for (RepositoryConnection connection : connections.values()) {
                            connection.disconnect();
                        }
                    }
                }
            } else {
                // We only start the repository threads if we have network connectivity and valid credentials
                if (ApplicationManager.getInstance().isNetworkConnected() && ApplicationManager.getInstance().isCredentialsValid()) {
                    logger.debug("Application unlocked. Starting all repository threads ...");
                    startRepositoryThreads();
                }
            }
        } else if (eventType == EventType.ApplicationStateChanged) {
            ApplicationStateChangedEvent applicationStateChangedEvent = (ApplicationStateChangedEvent) event;
            if (applicationStateChangedEvent.getApplicationState() == ApplicationState.Started ||
             		applicationStateChangedEvent.getApplicationState() == ApplicationState.InForeground) {
                // An application below the minimum version or required encryption refreshes only
                // settings content, so the settings that could clear that state can still arrive.
                if (ApplicationManager.getInstance().isBelowMinVersion() || ApplicationManager.getInstance().isBelowEncryptionRequired()) {
                    // Application is below the min version or the required encryption. Only refresh settings related content
                    refreshSettingsObjectsOnly();
                } else {
                    // Application is in running state. Do full refresh.
                    refreshSynchronizedObjects();
                    // Pending tasks are requeued only when online with valid credentials; the
                    // refresh above is queued regardless.
                    if (ApplicationManager.getInstance().isNetworkConnected() && ApplicationManager.getInstance().isCredentialsValid()) {
                        requeuePendingTasks(null, false);
                    }
                }
            }
        } else if (eventType == EventType.NetworkStateChanged) {
            NetworkStateChangedEvent networkStateChangedEvent = (NetworkStateChangedEvent) event;
            // Any network state other than Connected stops all repository threads.
            if (networkStateChangedEvent.getNetworkState() == NetworkState.Connected) {
                // We only start the repository threads if the application is unlocked and the credentials are valid
                if (!EncryptionManager.getInstance().isLocked() && ApplicationManager.getInstance().isCredentialsValid()) {
                    logger.debug("Network connected. Starting all repository threads ...");
                    startRepositoryThreads();
                }
            } else {
                logger.debug("Network disconnected. Stopping all repository threads ...");
                stopRepositoryThreads();
            }
        } else if (eventType == EventType.RequestPublicFolderItemCreate) {
            RequestPublicFolderItemCreateEvent requestPublicFolderItemCreateEvent = (RequestPublicFolderItemCreateEvent) event;
            MetadataTask task = new MetadataTask(requestPublicFolderItemCreateEvent.getRepositoryId(), McmObjectType.Folder,
                    requestPublicFolderItemCreateEvent.getFolderId(), QueuePriority.High, MetadataTaskType.PublicFolderItemCreate);
            String repositoryId = task.getRepositoryId();
            RepositoryConnection connection = getConnection(repositoryId);
            if (connection == null) {
                logger.error("Cannot queue metadata task since repository {} does not exist", repositoryId);
            } else {
                connection.queue(task);
            }
        } else if (eventType == EventType.CreateFolderItem) {
            CreateFolderItemEvent createFolderItemEvent = (CreateFolderItemEvent) event;
            MetadataTask task = new MetadataTask(createFolderItemEvent.getRepositoryId(), McmObjectType.Folder, createFolderItemEvent.getFolderId(), QueuePriority.High,
                    MetadataTaskType.CreateFolderItem);
            String repositoryId = task.getRepositoryId();
            RepositoryConnection connection = getConnection(repositoryId);
            if (connection == null) {
                logger.error("Cannot queue metadata task since repository {} does not exist", repositoryId);
            } else {
                connection.queue(task);
            }
        } else if(eventType == EventType.DocumentsShared) {

            ShareDocumentsEvent shareDocumentsEvent = (ShareDocumentsEvent)event;
            String repositoryId = shareDocumentsEvent.getRepositoryId();
            MetadataTask task = new MetadataTask(repositoryId, McmObjectType.Folder, shareDocumentsEvent.getFolderId(), QueuePriority.High, MetadataTaskType.ShareDocuments);
            RepositoryConnection connection = getConnection(shareDocumentsEvent.getRepositoryId());
            if (connection == null) {
                logger.error("Cannot queue metadata task since repository {} does not exist", repositoryId);
            } else {
                connection.queue(task);
            }
        } else if (eventType == EventType.DeleteItem) {

            DeleteItemsEvent deleteObjectsEvent = (DeleteItemsEvent) event;
            MetadataTask task = new MetadataTask(deleteObjectsEvent.getRepositoryId(), McmObjectType.Object, deleteObjectsEvent.getObjectIdsForDelete(),
                    QueuePriority.High, MetadataTaskType.DeleteItems);
            String repositoryId = task.getRepositoryId();

            RepositoryConnection connection = getConnection(repositoryId);
            if (connection == null) {
                logger.error("Cannot queue metadata task since repository {} does not exist", repositoryId);
            } else {
                connection.queue(task);
            }

        } else if (eventType == EventType.RequestDocumentUpload) {

            RequestDocumentUploadEvent requestDocumentUploadEvent = (RequestDocumentUploadEvent) event;
            String documentID = requestDocumentUploadEvent.getDocumentId();
            String repositoryId = requestDocumentUploadEvent.getRepositoryId();
            McmRepository repository = McmRepositoryFactory.getRepository(repositoryId);
            if (repository == null) {
                logger.error("Cannot cancel content task since repository {} does not exist", repositoryId);
            } else {

                logger.info("Document id {] added to the task with folder id {}", documentID,
                        requestDocumentUploadEvent.getDocumentId());
                McmDocument document = repository.getDocument(documentID);
                logger.info("Document {} exist in the repository", document);
                if (document == null) {
                    logger.error("Cannot queue content task since document {} does not exist in repository {}", documentID, repositoryId);
                } else {
                    ContentTask task = new ContentTask(document, QueuePriority.High, ContentTaskType.DocumentUpload, requestDocumentUploadEvent.getFolder());
                    RepositoryConnection connection = getConnection(repositoryId);
                    if (connection == null) {
                        logger.error("Cannot queue metadata task since repository {} does not exist", repositoryId);
                    } else {
                        connection.queue(task);
                    }
                }
            }
        } else if(eventType == EventType.RequestDocumentContentUpdate) {

            RequestDocumentContentUpdateEvent requestContentUploadEvent = (RequestDocumentContentUpdateEvent)event;
            String documentID = requestContentUploadEvent.getDocumentId();
            String repositoryId = requestContentUploadEvent.getRepositoryId();
            McmRepository repository = McmRepositoryFactory.getRepository(repositoryId);
            boolean doOverwrite = requestContentUploadEvent.isOverwrite();

            if (repository == null) {
                logger.error("Cannot cancel content task since repository {} does not exist", repositoryId);
            } else {
                McmDocument document = repository.getDocument(documentID);
                logger.info("Document {} exist in the repository", document);
                if (document == null) {
                    logger.error("Cannot queue content task since document {} does not exist in repository {}", documentID, repositoryId);
                } else {
                    // The overwrite flag only selects the content task type; both types upload to the
                    // given folder.
                    ContentTask task = new ContentTask(document, QueuePriority.High,
                            doOverwrite ? ContentTaskType.DocumentUpdateWithOverwite : ContentTaskType.DocumentUpdate, requestContentUploadEvent.getFolder());
                    RepositoryConnection connection = getConnection(repositoryId);
                    if (connection == null) {
                        logger.error("Cannot queue metadata task since repository {} does not exist", repositoryId);
                    } else {
                        connection.queue(task);
                    }
                }
            }
        } else if (eventType == EventType.RenameItem) {
            RenameItemEvent renameItemEvent = (RenameItemEvent) event;
            MetadataTask task = new MetadataTask(renameItemEvent.getRepositoryId(), McmObjectType.Object, renameItemEvent.getObjectId(), QueuePriority.High,
                    MetadataTaskType.RenameItem);
            String repositoryId = task.getRepositoryId();
            RepositoryConnection connection = getConnection(repositoryId);
            if (connection == null) {
                logger.error("Cannot queue metadata task since repository {} does not exist", repositoryId);
            } else {
                connection.queue(task);
            }
        } else if (eventType == EventType.Search) {
            SearchItemsEvent searchItemsEvent = (SearchItemsEvent) event;

            McmFolder searchFolder = searchItemsEvent.getFolder();
            String query = searchItemsEvent.getQuery();
            McmObjectType searchResultType = searchItemsEvent.getSearchResultType();

            processSearchEvent(searchFolder, query, searchResultType);

        } else if (eventType == EventType.UpdateProperties) {
            UpdatePropertiesEvent updatePropertiesEvent = (UpdatePropertiesEvent) event;
            MetadataTask task = new MetadataTask(updatePropertiesEvent.getRepositoryId(), McmObjectType.Object, updatePropertiesEvent.getObjectId(), QueuePriority.High,
                    MetadataTaskType.UpdateProperties);
            String repositoryId = task.getRepositoryId();
            RepositoryConnection connection = getConnection(repositoryId);
            if (connection == null) {
                logger.error("Cannot queue metadata task since repository {} does not exist", repositoryId);
            } else {
                connection.queue(task);
            }
        }
    }

    /**
     * Process search event.
     * @param searchFolder The folder on which the search need to be performed.
     * @param query The string that needs to be queried
     * @param searchResultType The type of object that needs to be queried
     */
    private void processSearchEvent(McmFolder searchFolder, String query, McmObjectType searchResultType) {

        // Online search queues a server task with parameters [folderId, query] and a third entry,
        // "Files" or "Folders", for those result types. Other types send only two entries. Offline
        // search runs locally on the shared thread pool.
        if ((ApplicationManager.getInstance().isNetworkConnected())) {

            List<String> parameterList = new ArrayList<String>();
            parameterList.add(searchFolder.getId());
            parameterList.add(query);

            switch (searchResultType) {
                case Document:
                    parameterList.add(FILES);
                    break;

                case Folder:
                    parameterList.add(FOLDERS);
                    break;

                default:
                    break;
            }

            MetadataTask task = new MetadataTask(searchFolder.getRepositoryId(), McmObjectType.Object, parameterList, QueuePriority.High, MetadataTaskType.SearchItems);
            String repositoryId = task.getRepositoryId();
            RepositoryConnection connection = getConnection(repositoryId);
            if (connection == null) {
                logger.error("Cannot queue metadata task since repository {} does not exist", repositoryId);
            } else {
                connection.queue(task);
            }
        } else {
            OfflineSearchEngine offlineSearch = new OfflineSearchEngine(searchFolder, query);
            offlineSearch.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * <p>Returns a list of the folder children ids.</p>
     * @param folder the folder whose descendant folders are collected
     * @return list of the ids of all descendant folders
     */
    private List<String> GetFolderChildrenIds(McmFolder folder) {
        // Depth-first pre-order over folders only; documents are skipped, and the given folder
        // itself is not included.
        List<String> newList = new ArrayList<String>();
        for (McmObject object : folder.getChildren()) {
            if (object.getObjectType() == McmObjectType.Folder) {
                McmFolder childFolder = ((McmFolder) object);
                newList.add(childFolder.getId());
                newList.addAll(GetFolderChildrenIds(childFolder));
            }
        }

        return newList;
    }

    /**
     * <p>Get the RepositoryConnection of the given Repository and if it does not exist create and store it in the map to return the new one.</p>
     * @param repositoryId Repository ID to get the connection from the map.
     * @return the RepositoryConnection
     */
    public RepositoryConnection getConnection(String repositoryId) {
        RepositoryConnection connection = null;
        // Never returns null: a missing entry is created, stored and returned under the map's
        // monitor. The null checks of callers therefore never take their error branch.
        synchronized (connections) {
            connection = connections.get(repositoryId);
            if (connection == null) {
                connection = new RepositoryConnection(repositoryId);
                connections.put(repositoryId, connection);
            }
        }

        return connection;
    }


    /**
     * <p>perform the background operation for all the repositories.</p>
     */
    public void refreshSynchronizedObjects() {
        logger.debug("Starting background synchronization of documents and folders marked for synchronization ...");
        try {
            McmRepositoryList repositories = McmRepositoryFactory.getRepositories();
            for (McmRepository repository : repositories) {
                refreshSynchronizedObjects(repository);
            }
        } catch (Exception ex) {
            logger.error("Failed to schedule background synchronization", ex);
        }
    }

    /**
     * <p>perform the background operation for a particular repository.</p>
     * @param repository the repository to refresh
     */
    public void refreshSynchronizedObjects(McmRepository repository) {

        // Folders are queued before documents. The policy filter may unsynchronize documents as a
        // side effect before the documents are queued.
        List<McmDocument> synchronizedDocuments = repository.getSynchronizedDocuments(true);
        queueBackgroundSyncTask(repository.getId(), repository.getSynchronizedFolders(true));
        queueBackgroundSyncTask(repository.getId(), checkWithPolicyAndGetFilteredList(synchronizedDocuments));
    }

    /**
     * Refresh all the Settings objects for All Repositories
     */
    public void refreshSettingsObjectsOnly() {
        logger.debug("Starting background synchronization of settings documents and folders marked for synchronization ...");
        try {
            McmRepositoryList repositories = McmRepositoryFactory.getRepositories();
            for (McmRepository repository : repositories) {
                refreshSettingObjectOnly(repository);
            }
        } catch (Exception ex) {
            logger.error("Failed to schedule background synchronization of settings documents and folders ", ex);
        }
    }

    /**
     * Refresh the objects related to settings folder in repository.
     *
     * @param repository - Repository in which refresh logic should be applied
     */
    public void refreshSettingObjectOnly(McmRepository repository) {

        if (repository.containsSettingsFolder()) {

            McmFolder repoSettingFolder = repository.getSettingsFolder();
            List<McmDocument> synchronizedDocuments = new ArrayList<McmDocument>();

            for (McmObject object : repoSettingFolder.getChildren()) {

                // Filter and collect synchronizable settings related objects
                if (object.isSynchronized()) {

                    // Keeps documents named exactly "android.properties" and any document whose
                    // name does not contain ".properties". For example, "logo.png" is kept, while
                    // "x.properties" or "a.properties.bak" is skipped.
                    if (object.getObjectType() == McmObjectType.Document
                            && (object.getName().equals("android.properties") || !object.getName().contains(".properties"))) {

                        // Keep the android properties document and documents that are not property files
                        synchronizedDocuments.add((McmDocument) object);

                    } else if (object.getObjectType() == McmObjectType.Folder && "icons".equals(object.getName())) {

                        // Add the documents of the icons folder
                        for (McmObject subObject : ((McmFolder) object).getChildren()) {

                            // Children of the icons folder are added whatever their own
                            // synchronized flag. They are cast to McmDocument, so that folder must
                            // hold documents only.
                            synchronizedDocuments.add((McmDocument) subObject);
                        }
                    }

                }
            }
            queueBackgroundSyncTask(repository.getId(), synchronizedDocuments);
        }
    }

    /**
     * <p>perform the background operation for all repositories of the given type.</p>
     * @param repositoryType the type of the repositories to refresh
     */
    public void refreshSynchronizedObjectsForRepositoryType(McmRepositoryType repositoryType) {
        logger.debug("Starting background synchronization of documents and folders marked for synchronization ...");
        try {
            McmRepositoryList repositories = McmRepositoryFactory.getRepositories();
            for (McmRepository repository : repositories) {
                if (repository.getRepositoryType() == repositoryType) {
                    refreshSynchronizedObjects(repository);
                }
            }
        } catch (Exception ex) {
            logger.error("Failed to schedule background synchronization", ex);
        }
    }

    /**
     * <p>Requeues the pending tasks in the background.</p>
     * @param parentFolder the parent folder, may be null
     * @param showDownloadNotification passed on to the requeue task
     */
    public void requeuePendingTasks(McmFolder parentFolder, boolean showDownloadNotification) {
        RequeuePendingTasks requeuePendingTasks = new RequeuePendingTasks(parentFolder, showDownloadNotification);
        // From this release on, execute() runs tasks one at a time on a shared serial executor;
        // the thread pool lets the requeue run alongside other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            requeuePendingTasks.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            requeuePendingTasks.execute();
        }
    }

    /**
     * Check with policy options and then obtain filtered list of objects to be syncronized.
     *
     * @param synchronizedDocuments the synchronized documents
     * @return the list Filtered synchronized objects.
     */
    private List<McmDocument> checkWithPolicyAndGetFilteredList(List<McmDocument> synchronizedDocuments) {

        List<McmDocument> filteredSynchronizedDocuments = new ArrayList<McmDocument>();

        for (McmDocument document : synchronizedDocuments) {
            // Synchronization is disabled on document due to syncDisabled policy option.
            if (document.getPolicy() != null && document.getPolicy().isSyncDisabled() && !document.isSettingsRelated()) {

                document.setSynchronized(false);
                document.update();
                document.requestDownloadCancel();

            } else {
                filteredSynchronizedDocuments.add(document);
            }
        }

        return filteredSynchronizedDocuments;
    }

    /**
     * <p>queue a background sync of the object for the given repository.</p>
     * @param repositoryId the repository id
     * @param objects the objects to sync
     */
    private void queueBackgroundSyncTask(String repositoryId, List<?> objects) {
        // An empty list queues nothing. The object type is taken from the first element, so a list
        // must hold one type only. For example, three folders give one low-priority task of type
        // Folder with three ids.
        if (!objects.isEmpty()) {
            List<String> objectIds = new ArrayList<String>(objects.size());
            McmObjectType objectType = null;
            for (Object object : objects) {
                McmObject mcmObject = (McmObject) object;
                objectIds.add(mcmObject.getId());
                if (objectType == null) {
                    objectType = mcmObject.getObjectType();
                }
            }
            MetadataTask task = new MetadataTask(repositoryId, objectType, objectIds, QueuePriority.Low, MetadataTaskType.SyncedItemsRefresh);
            RepositoryConnection connection = getConnection(repositoryId);
            connection.queue(task);
        }
    }

    /**
     * Get the download status of a document
     *
     * @param repositoryId the repository id
     * @param documentId the document id
     *
     * @return the download status of a document
     */
    public DocumentDownloadStatus getDownloadStatus(String repositoryId, String documentId) {
        RepositoryConnection connection = getConnection(repositoryId);
        DocumentDownloadStatus result;
        if (connection == null) {
            logger.error("Cannot get download status since repository {} does not exist", repositoryId);
            result = null;
        } else {
            result = connection.getDownloadStatus(documentId);
        }
        return result;
    }

    /**
     * @param repositoryId the repository id
     * @param folderId the folder id
     * @return true if a folder is being refreshed
     */
    public boolean isFolderRefreshInProgress(String repositoryId, String folderId) {
        boolean result = false;
        RepositoryConnection connection = getConnection(repositoryId);
        if (connection == null) {
            logger.error("Cannot get download status since repository {} does not exist", repositoryId);
            result = false;
        } else {
            MetadataTaskStatus folderRefreshStatus = connection.getFolderRefreshStatus(folderId);
            // A queued refresh counts as in progress as well as a running one.
            if (folderRefreshStatus == MetadataTaskStatus.InProgress || folderRefreshStatus == MetadataTaskStatus.Queued) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Check if any repository has a task in progress of the specified type
     *
     * @param taskType The type of the task to query
     * @return True if a repository has the task type pending, otherwise false
     */
    public boolean isTaskTypeInProgress(MetadataTaskType taskType) {

        // Looking up each repository creates its connection if none exists. Any exception is
        // logged and reported as false.
        try {
            McmRepositoryList repositories = McmRepositoryFactory.getRepositories();
            for (McmRepository repository : repositories) {
                RepositoryConnection connection = getConnection(repository.getId());
                if (connection.containsTaskType(taskType)) {
                    return true;
                }
            }
        } catch (Exception ex) {
            logger.error("error checking for in progress tasks", ex);
        }

        return false;
    }

    /**
     * <p>Extract the Key From KeyChain.</p>
     *
     * <p>Sets the certificate and private key of the SSO account; on failure the credentials are marked invalid.</p>
     */
    public void extractKeyFromKeyChain() {
        logger.info("Do in background...");
        // The certificate and key come from the SSO account. Any failure marks the credentials
        // invalid, stops all repository threads, ends the SSO session and publishes
        // InvalidCredentials.
        try {
            X509Certificate cert = SSOAccountManager.get().getCertificate();
            PrivateKey pk = SSOAccountManager.get().getPrivateKey();
            CertificateManager.getInstance().setCertificate(cert, pk);
            logger.info("Certifcate being set by issuer ", CertificateManager.getInstance().getCertificate().getIssuerDN());
        } catch (Exception e) {
            logger.error("MobileCoE", "Could not set PK and Certificate from KeyChain", e);
            ApplicationManager.getInstance().setIsCredentialsValid(false);
            getInstance().stopRepositoryThreads();
            SSOAccountManager.get().logout();
            ApplicationStateChangedEvent event = new ApplicationStateChangedEvent(ApplicationState.InvalidCredentials);
            event.publish();
        }
    }
}
