/*
 * Stands in for the document server's CMIS service factory: the three repositories (My Documents,
 * Corporate, Public) of an OpenCMIS InMemory server with the mcm:* types, each call's service
 * wrapped in {@link McmCmisService}.
 */
package standin.docserver;

import java.util.HashMap;
import java.util.Map;

import org.apache.chemistry.opencmis.commons.enums.CmisVersion;
import org.apache.chemistry.opencmis.commons.impl.server.AbstractServiceFactory;
import org.apache.chemistry.opencmis.commons.server.CallContext;
import org.apache.chemistry.opencmis.commons.server.CmisService;
import org.apache.chemistry.opencmis.inmemory.ConfigConstants;
import org.apache.chemistry.opencmis.inmemory.server.InMemoryServiceFactoryImpl;
import org.apache.chemistry.opencmis.server.impl.CallContextImpl;

public class McmServiceFactory extends AbstractServiceFactory {

	private final InMemoryServiceFactoryImpl inMemory = new InMemoryServiceFactoryImpl();
	private final Repositories repositories;
	private final Users users;

	public McmServiceFactory(Repositories repositories, Users users) {
		this.repositories = repositories;
		this.users = users;
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put(ConfigConstants.REPOSITORY_ID, Repositories.MY_DOCUMENTS);
		parameters.put(ConfigConstants.TYPE_CREATOR_CLASS, McmTypes.class.getName());
		inMemory.init(parameters);
		inMemory.getStoreManger().createAndInitRepository(Repositories.CORPORATE, McmTypes.class.getName());
		inMemory.getStoreManger().createAndInitRepository(Repositories.PUBLIC, McmTypes.class.getName());
	}

	@Override
	public CmisService getService(CallContext context) {
		return new McmCmisService(inMemory.getService(context), context, repositories, users);
	}

	/**
	 * @return the InMemory service acting as the given user, for loading the seed content
	 */
	CmisService getServiceAs(String user) {
		CallContextImpl context = new CallContextImpl(CallContext.BINDING_LOCAL, CmisVersion.CMIS_1_1, null, null, null, null,
				inMemory, null);
		context.put(CallContext.USERNAME, user);
		return inMemory.getService(context);
	}
}
