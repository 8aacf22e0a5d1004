/*
 * Stands in for the document server's type system: the mcm:* types and properties the app
 * writes and reads, added to every repository of the InMemory server.
 * <ul>
 * <li>mcm:share, the folder type of a public share: password, expiry, upload flag, owner;</li>
 * <li>mcm:sharedObject and mcm:publicLink, the markers of a share;</li>
 * <li>mcm:copiedObject, the marker of a document shared from another document (mcm:sourceId,
 * mcm:sourceRepositoryId);</li>
 * <li>mcm:classifiedObject, which carries a document's mcm:classification;</li>
 * <li>mcm:sharedFolder and mcm:sharedDocument, a public folder and its documents as a server
 * older than 1.2 has them (Make Public): password, expiry, upload flag; source document.</li>
 * </ul>
 */
package standin.docserver;

import java.util.ArrayList;
import java.util.List;

import org.apache.chemistry.opencmis.commons.definitions.MutablePropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.MutableTypeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.enums.Cardinality;
import org.apache.chemistry.opencmis.commons.enums.PropertyType;
import org.apache.chemistry.opencmis.commons.enums.Updatability;
import org.apache.chemistry.opencmis.inmemory.TypeCreator;
import org.apache.chemistry.opencmis.inmemory.types.DocumentTypeCreationHelper;
import org.apache.chemistry.opencmis.server.support.TypeDefinitionFactory;

public class McmTypes implements TypeCreator {

	public static final String SHARE = "mcm:share";
	public static final String SHARED_OBJECT = "mcm:sharedObject";
	public static final String PUBLIC_LINK = "mcm:publicLink";
	public static final String COPIED_OBJECT = "mcm:copiedObject";
	public static final String CLASSIFIED_OBJECT = "mcm:classifiedObject";
	public static final String SHARED_FOLDER = "mcm:sharedFolder";
	public static final String SHARED_DOCUMENT = "mcm:sharedDocument";

	public static final String SHARE_PASSWORD = "mcm:sharePassword";
	public static final String VALID_TO_DATE = "mcm:validToDate";
	public static final String ENABLE_UPLOAD = "mcm:enableUpload";
	public static final String SHARE_OWNER = "mcm:shareOwner";
	public static final String OWNER = "sap:owner";
	public static final String SOURCE_ID = "mcm:sourceId";
	public static final String SOURCE_REPOSITORY_ID = "mcm:sourceRepositoryId";
	public static final String CLASSIFICATION = "mcm:classification";
	public static final String SHARING_PASSWORD = "mcm:sharingPassword";
	public static final String EXPIRATION_DATE = "mcm:expirationDate";
	public static final String UPLOAD_ALLOWED = "mcm:uploadAllowed";

	@Override
	public List<TypeDefinition> createTypesList() {
		TypeDefinitionFactory factory = DocumentTypeCreationHelper.getTypeDefinitionFactory();
		List<TypeDefinition> types = new ArrayList<TypeDefinition>();

		MutableTypeDefinition share = factory.createChildTypeDefinition(DocumentTypeCreationHelper.getCmisFolderType(), SHARE);
		addProperty(factory, share, SHARE_PASSWORD, PropertyType.STRING);
		addProperty(factory, share, VALID_TO_DATE, PropertyType.DATETIME);
		addProperty(factory, share, ENABLE_UPLOAD, PropertyType.BOOLEAN);
		addProperty(factory, share, SHARE_OWNER, PropertyType.STRING);
		addProperty(factory, share, OWNER, PropertyType.STRING);
		types.add(share);

		types.add(secondary(factory, SHARED_OBJECT));
		types.add(secondary(factory, PUBLIC_LINK));

		MutableTypeDefinition copied = secondary(factory, COPIED_OBJECT);
		addProperty(factory, copied, SOURCE_ID, PropertyType.STRING);
		addProperty(factory, copied, SOURCE_REPOSITORY_ID, PropertyType.STRING);
		types.add(copied);

		MutableTypeDefinition classified = secondary(factory, CLASSIFIED_OBJECT);
		addProperty(factory, classified, CLASSIFICATION, PropertyType.STRING);
		types.add(classified);

		MutableTypeDefinition sharedFolder = factory.createChildTypeDefinition(DocumentTypeCreationHelper.getCmisFolderType(),
				SHARED_FOLDER);
		addProperty(factory, sharedFolder, SHARING_PASSWORD, PropertyType.STRING);
		addProperty(factory, sharedFolder, EXPIRATION_DATE, PropertyType.DATETIME);
		addProperty(factory, sharedFolder, UPLOAD_ALLOWED, PropertyType.BOOLEAN);
		types.add(sharedFolder);
		MutableTypeDefinition sharedDocument = factory.createChildTypeDefinition(
				DocumentTypeCreationHelper.getCmisDocumentType(), SHARED_DOCUMENT);
		addProperty(factory, sharedDocument, SOURCE_ID, PropertyType.STRING);
		addProperty(factory, sharedDocument, SOURCE_REPOSITORY_ID, PropertyType.STRING);
		types.add(sharedDocument);

		return types;
	}

	private static MutableTypeDefinition secondary(TypeDefinitionFactory factory, String id) {
		return factory.createChildTypeDefinition(DocumentTypeCreationHelper.getCmisSecondaryType(), id);
	}

	private static void addProperty(TypeDefinitionFactory factory, MutableTypeDefinition type, String id, PropertyType propertyType) {
		MutablePropertyDefinition<?> property = factory.createPropertyDefinition(id, id, null, propertyType, Cardinality.SINGLE,
				Updatability.READWRITE, false, false, true, true);
		type.addPropertyDefinition(property);
	}
}
