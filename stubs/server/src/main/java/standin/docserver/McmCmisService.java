/*
 * Stands in for the document server's own part of the CMIS service; everything else goes to
 * the wrapped OpenCMIS InMemory service. What it adds is what the app reads:
 * <ul>
 * <li>repository infos with product version 1.2 (or --product-version) and the extensions that name
 * the My Documents root and settings folder, the Corporate and Public roots, pushed content and the
 * sharing limits;</li>
 * <li>the "mcm.userdata" extension (quota and display name) on the user's My Documents root;</li>
 * <li>paths resolved without regard to case, as the app names them (for example {@code /ALICE/projects});</li>
 * <li>the display name and e-mail address of the user store on each access entry of a known user;</li>
 * <li>the statement {@code SAPSEARCH INTREE '<id>' FORTYPE <type> SEARCHTERM <term>}, run as a
 * CMIS query that keeps the objects whose name contains every word of the term, ignoring case;</li>
 * <li>the owner of a new mcm:share folder, with cmis:all on it, and cmis:read for anyone else;</li>
 * <li>the content of a document created with mcm:sourceId and no content: a copy of the source
 * document's content (from mcm:sourceRepositoryId, or the same repository).</li>
 * </ul>
 */
package standin.docserver;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.Ace;
import org.apache.chemistry.opencmis.commons.data.Acl;
import org.apache.chemistry.opencmis.commons.data.CmisExtensionElement;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.ExtensionsData;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderData;
import org.apache.chemistry.opencmis.commons.data.ObjectList;
import org.apache.chemistry.opencmis.commons.data.Properties;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.data.RepositoryInfo;
import org.apache.chemistry.opencmis.commons.enums.IncludeRelationships;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.AccessControlEntryImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.AccessControlListImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.AccessControlPrincipalDataImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.CmisExtensionElementImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ObjectDataImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ObjectListImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertiesImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyStringImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.RepositoryInfoImpl;
import org.apache.chemistry.opencmis.commons.server.CallContext;
import org.apache.chemistry.opencmis.commons.server.CmisService;
import org.apache.chemistry.opencmis.server.support.wrapper.AbstractCmisServiceWrapper;

/**
 * Wraps another CMIS service, passes every call through and changes the results of a few.
 * Repository infos get a name, a product version and extensions chosen by repository id. The
 * caller's My Documents root gets usage and quota data, and access entries of known users get a
 * display name and an e-mail address. A path lookup that fails is retried by walking the folders
 * without regard to case. A SAPSEARCH statement becomes an IN_TREE query filtered by the words of
 * the term and paged here. A new share folder gets owner properties and access entries, and a
 * document with a source id but no content copies the source's content.
 */
public class McmCmisService extends AbstractCmisServiceWrapper {

	private static final String NAMESPACE = "http://standin.docserver/cmis";

	private static final Pattern SAPSEARCH = Pattern.compile(
			"\\s*SAPSEARCH\\s+INTREE\\s+'((?:\\\\.|[^'\\\\])*)'\\s+FORTYPE\\s+(\\S+)\\s+SEARCHTERM\\s*(.*)",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private final Repositories repositories;
	private final Users users;

	public McmCmisService(CmisService service, CallContext context, Repositories repositories, Users users) {
		super(service);
		setCallContext(context);
		this.repositories = repositories;
		this.users = users;
	}

	@Override
	public List<RepositoryInfo> getRepositoryInfos(ExtensionsData extension) {
		List<RepositoryInfo> infos = getWrappedService().getRepositoryInfos(extension);
		for (RepositoryInfo info : infos) {
			addRepositoryExtensions(info);
		}
		return infos;
	}

	@Override
	public RepositoryInfo getRepositoryInfo(String repositoryId, ExtensionsData extension) {
		RepositoryInfo info = getWrappedService().getRepositoryInfo(repositoryId, extension);
		addRepositoryExtensions(info);
		return info;
	}

	private void addRepositoryExtensions(RepositoryInfo repositoryInfo) {
		RepositoryInfoImpl info = (RepositoryInfoImpl) repositoryInfo;
		String id = info.getId();
		info.setName(repositories.getRepositoryName(id));
		info.setDescription(repositories.getRepositoryName(id));
		info.setProductVersion(repositories.productVersion);

		List<CmisExtensionElement> extensions = new ArrayList<CmisExtensionElement>();
		if (Repositories.MY_DOCUMENTS.equals(id)) {
			extensions.add(element("myDocuments", repositories.homeFolderIds.get(getCallContext().getUsername())));
			extensions.add(element("settings", repositories.settingsFolderId));
		} else if (Repositories.CORPORATE.equals(id)) {
			extensions.add(element("corporate", repositories.corporateFolderId));
			extensions.add(element("pushedContent", String.valueOf(repositories.corporatePushed)));
		} else {
			extensions.add(element("sharing", info.getRootFolderId()));
			extensions.add(element("sharing.defaultExpirationDays", "7"));
			extensions.add(element("sharing.maxExpirationDays", "30"));
			extensions.add(element("sharing.baseURL", getBaseUrl() + "/mcm/public/share/"));
			extensions.add(element("sharing.uploadAllowed", "true"));
			extensions.add(element("sharing.minPasswordLength", "4"));
			extensions.add(element("sharing.maxFileSize", String.valueOf(10L * 1024 * 1024)));
		}
		extensions.add(element("cmisRepositoryId", info.getRootFolderId()));
		info.setExtensions(extensions);
	}

	private String getBaseUrl() {
		HttpServletRequest request = (HttpServletRequest) getCallContext().get(CallContext.HTTP_SERVLET_REQUEST);
		return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort();
	}

	private static CmisExtensionElement element(String name, String value) {
		return new CmisExtensionElementImpl(NAMESPACE, name, null, value);
	}

	@Override
	public ObjectData getObject(String repositoryId, String objectId, String filter, Boolean includeAllowableActions,
			IncludeRelationships includeRelationships, String renditionFilter, Boolean includePolicyIds,
			Boolean includeAcl, ExtensionsData extension) {
		ObjectData object = getWrappedService().getObject(repositoryId, objectId, filter, includeAllowableActions,
				includeRelationships, renditionFilter, includePolicyIds, includeAcl, extension);
		addUserData(repositoryId, object);
		addPrincipalData(object.getAcl());
		return object;
	}

	@Override
	public ObjectData getObjectByPath(String repositoryId, String path, String filter, Boolean includeAllowableActions,
			IncludeRelationships includeRelationships, String renditionFilter, Boolean includePolicyIds,
			Boolean includeAcl, ExtensionsData extension) {
		ObjectData object;
		try {
			object = getWrappedService().getObjectByPath(repositoryId, path, filter, includeAllowableActions,
					includeRelationships, renditionFilter, includePolicyIds, includeAcl, extension);
		} catch (CmisObjectNotFoundException notFound) {
			object = getWrappedService().getObject(repositoryId, getIdIgnoringCase(repositoryId, path, notFound), filter,
					includeAllowableActions, includeRelationships, renditionFilter, includePolicyIds, includeAcl, extension);
		}
		addUserData(repositoryId, object);
		addPrincipalData(object.getAcl());
		return object;
	}

	/** Walks the path from the root folder, matching each name without regard to case. */
	private String getIdIgnoringCase(String repositoryId, String path, CmisObjectNotFoundException notFound) {
		String id = getWrappedService().getRepositoryInfo(repositoryId, null).getRootFolderId();
		for (String name : path.split("/")) {
			if (name.isEmpty()) {
				continue;
			}
			String found = null;
			for (ObjectInFolderData child : getWrappedService().getChildren(repositoryId, id, null, null, false,
					IncludeRelationships.NONE, null, false, null, null, null).getObjects()) {
				if (name.equalsIgnoreCase(String.valueOf(getValue(child.getObject(), PropertyIds.NAME)))) {
					found = child.getObject().getId();
				}
			}
			if (found == null) {
				throw notFound;
			}
			id = found;
		}
		return id;
	}

	/**
	 * The user's My Documents root carries the "mcm.userdata" extension: space usage (the content
	 * below it), space quota, warning level and the user's display name.
	 */
	private void addUserData(String repositoryId, ObjectData object) {
		String user = getCallContext().getUsername();
		String homeId = repositories.homeFolderIds.get(user);
		if (!Repositories.MY_DOCUMENTS.equals(repositoryId) || homeId == null || !homeId.equals(object.getId())) {
			return;
		}
		List<CmisExtensionElement> principal = new ArrayList<CmisExtensionElement>();
		principal.add(element("displayName", users.getDisplayName(user)));
		List<CmisExtensionElement> userData = new ArrayList<CmisExtensionElement>();
		userData.add(element("space.usage", String.valueOf(getSpaceUsage(repositoryId, homeId))));
		userData.add(element("space.quota", String.valueOf(repositories.spaceQuota)));
		userData.add(element("quota.warningLevel", "80"));
		userData.add(new CmisExtensionElementImpl(NAMESPACE, "principal", null, principal));

		ObjectDataImpl data = (ObjectDataImpl) object;
		List<CmisExtensionElement> extensions = new ArrayList<CmisExtensionElement>();
		if (data.getExtensions() != null) {
			extensions.addAll(data.getExtensions());
		}
		extensions.add(new CmisExtensionElementImpl(NAMESPACE, "mcm.userdata", null, userData));
		data.setExtensions(extensions);
	}

	/**
	 * The principal of each access entry of a known user carries a "principal" extension with the
	 * user's display name and e-mail address.
	 */
	private void addPrincipalData(Acl acl) {
		if (acl == null) {
			return;
		}
		for (Ace ace : acl.getAces()) {
			String user = ace.getPrincipalId();
			if (users.getNames().contains(user)) {
				List<CmisExtensionElement> principal = new ArrayList<CmisExtensionElement>();
				principal.add(element("displayName", users.getDisplayName(user)));
				principal.add(element("email", users.getEmail(user)));
				ace.getPrincipal().setExtensions(Collections.<CmisExtensionElement> singletonList(
						new CmisExtensionElementImpl(NAMESPACE, "principal", null, principal)));
			}
		}
	}

	private long getSpaceUsage(String repositoryId, String folderId) {
		ObjectList documents = getWrappedService().query(repositoryId,
				"SELECT cmis:contentStreamLength FROM cmis:document WHERE IN_TREE('" + escape(folderId) + "')", false, false,
				IncludeRelationships.NONE, "cmis:none", null, null, null);
		long usage = 0;
		for (ObjectData document : documents.getObjects()) {
			Object length = getValue(document, PropertyIds.CONTENT_STREAM_LENGTH);
			if (length instanceof BigInteger) {
				usage += ((BigInteger) length).longValue();
			}
		}
		return usage;
	}

	@Override
	public ObjectList query(String repositoryId, String statement, Boolean searchAllVersions,
			Boolean includeAllowableActions, IncludeRelationships includeRelationships, String renditionFilter,
			BigInteger maxItems, BigInteger skipCount, ExtensionsData extension) {
		Matcher matcher = SAPSEARCH.matcher(statement);
		if (!matcher.matches()) {
			return getWrappedService().query(repositoryId, statement, searchAllVersions, includeAllowableActions,
					includeRelationships, renditionFilter, maxItems, skipCount, extension);
		}
		String folderId = matcher.group(1).replaceAll("\\\\(.)", "$1");
		String type = matcher.group(2);
		if (!"cmis:document".equals(type) && !"cmis:folder".equals(type)) {
			throw new CmisInvalidArgumentException("FORTYPE must be cmis:document or cmis:folder: " + type);
		}
		String[] words = matcher.group(3).replace("\"", "").replace("*", "").trim().toLowerCase(Locale.ROOT).split("\\s+");

		ObjectList all = getWrappedService().query(repositoryId,
				"SELECT cmis:objectId, cmis:name FROM " + type + " WHERE IN_TREE('" + escape(folderId) + "')",
				searchAllVersions, includeAllowableActions, includeRelationships, renditionFilter, null, null, extension);
		List<ObjectData> hits = new ArrayList<ObjectData>();
		for (ObjectData object : all.getObjects()) {
			String name = String.valueOf(getValue(object, PropertyIds.NAME)).toLowerCase(Locale.ROOT);
			boolean matches = true;
			for (String word : words) {
				matches &= name.contains(word);
			}
			if (matches) {
				hits.add(object);
			}
		}

		int skip = skipCount == null ? 0 : Math.min(skipCount.intValue(), hits.size());
		int end = maxItems == null ? hits.size() : (int) Math.min((long) skip + maxItems.longValue(), hits.size());
		ObjectListImpl result = new ObjectListImpl();
		result.setObjects(new ArrayList<ObjectData>(hits.subList(skip, end)));
		result.setNumItems(BigInteger.valueOf(hits.size()));
		result.setHasMoreItems(end < hits.size());
		return result;
	}

	private static String escape(String literal) {
		return literal.replace("\\", "\\\\").replace("'", "\\'");
	}

	private static Object getValue(ObjectData object, String propertyId) {
		for (PropertyData<?> property : object.getProperties().getPropertyList()) {
			if (propertyId.equals(property.getId()) || propertyId.equals(property.getQueryName())) {
				return property.getFirstValue();
			}
		}
		return null;
	}

	@Override
	public String createFolder(String repositoryId, Properties properties, String folderId, List<String> policies,
			Acl addAces, Acl removeAces, ExtensionsData extension) {
		PropertyData<?> type = properties.getProperties().get(PropertyIds.OBJECT_TYPE_ID);
		if (type != null && McmTypes.SHARE.equals(type.getFirstValue())) {
			String user = getCallContext().getUsername();
			PropertiesImpl withOwner = new PropertiesImpl(properties);
			withOwner.replaceProperty(new PropertyStringImpl(McmTypes.SHARE_OWNER, user));
			withOwner.replaceProperty(new PropertyStringImpl(McmTypes.OWNER, user));
			properties = withOwner;
			List<Ace> aces = new ArrayList<Ace>(addAces == null ? Collections.<Ace> emptyList() : addAces.getAces());
			aces.add(new AccessControlEntryImpl(new AccessControlPrincipalDataImpl(user), Collections.singletonList("cmis:all")));
			aces.add(new AccessControlEntryImpl(new AccessControlPrincipalDataImpl("anyone"), Collections.singletonList("cmis:read")));
			addAces = new AccessControlListImpl(aces);
			// InMemory keeps added entries only where the default entry ("anyone", cmis:all) goes
			removeAces = new AccessControlListImpl(Collections.<Ace> singletonList(
					new AccessControlEntryImpl(new AccessControlPrincipalDataImpl("anyone"), Collections.singletonList("cmis:all"))));
		}
		return getWrappedService().createFolder(repositoryId, properties, folderId, policies, addAces, removeAces, extension);
	}

	@Override
	public String createDocument(String repositoryId, Properties properties, String folderId, ContentStream contentStream,
			VersioningState versioningState, List<String> policies, Acl addAces, Acl removeAces, ExtensionsData extension) {
		PropertyData<?> sourceId = properties.getProperties().get(McmTypes.SOURCE_ID);
		if (contentStream == null && sourceId != null && sourceId.getFirstValue() != null) {
			PropertyData<?> sourceRepository = properties.getProperties().get(McmTypes.SOURCE_REPOSITORY_ID);
			String sourceRepositoryId = sourceRepository == null || sourceRepository.getFirstValue() == null ? repositoryId
					: (String) sourceRepository.getFirstValue();
			contentStream = getWrappedService().getContentStream(sourceRepositoryId, (String) sourceId.getFirstValue(), null,
					null, null, null);
		}
		return getWrappedService().createDocument(repositoryId, properties, folderId, contentStream, versioningState, policies,
				addAces, removeAces, extension);
	}
}
