/*
 * Stands in for the document server's content: loads the seed folder into the repositories at
 * start.
 * <ul>
 * <li>{@code mydocuments/}: copied into every user's home folder of My Documents;</li>
 * <li>{@code corporate/}: the content of the Corporate folder;</li>
 * <li>{@code settings/}: the content of the settings folder of My Documents ({@code android.properties},
 * the branding image, {@code icons/}); in android.properties (or the {@code --settings} file) a
 * {@code {name}} stands for the id of the document of that name seeded beside it;</li>
 * <li>{@code classifications.properties}: {@code <seed path>=<classification>}, set as the
 * document's mcm:classification.</li>
 * </ul>
 */
package standin.docserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertiesImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyIdImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyStringImpl;
import org.apache.chemistry.opencmis.commons.server.CmisService;

public class Seeder {

	private static final Map<String, String> MIME_TYPES = new HashMap<String, String>();

	static {
		MIME_TYPES.put("txt", "text/plain");
		MIME_TYPES.put("properties", "text/plain");
		MIME_TYPES.put("json", "application/json");
		MIME_TYPES.put("html", "text/html");
		MIME_TYPES.put("png", "image/png");
		MIME_TYPES.put("jpg", "image/jpeg");
		MIME_TYPES.put("zip", "application/zip");
		MIME_TYPES.put("slc", "application/zip");
		MIME_TYPES.put("wav", "audio/wav");
		MIME_TYPES.put("mp4", "video/mp4");
		MIME_TYPES.put("pdf", "application/pdf");
	}

	private final McmServiceFactory factory;
	private final Repositories repositories;
	private final Path seed;
	private final Path settingsFile;
	/** The seed's android.properties, loaded after the rest of the settings folder. */
	private final Path seedSettings;
	/** Ids of the documents seeded into the settings folder, by name (copyTree records them). */
	private final Map<String, String> settingsIds = new HashMap<String, String>();
	private final Properties classifications = new Properties();

	/**
	 * @param settingsFile a file to load as android.properties instead of the seed's, or null
	 */
	public Seeder(McmServiceFactory factory, Repositories repositories, Path seed, Path settingsFile) throws IOException {
		this.factory = factory;
		this.repositories = repositories;
		this.seed = seed;
		this.settingsFile = settingsFile;
		this.seedSettings = seed.resolve("settings").resolve("android.properties");
		Path classificationFile = seed.resolve("classifications.properties");
		if (Files.isRegularFile(classificationFile)) {
			try (Reader in = Files.newBufferedReader(classificationFile, StandardCharsets.UTF_8)) {
				classifications.load(in);
			}
		}
	}

	public void load(List<String> users) throws IOException {
		for (String user : users) {
			CmisService service = factory.getServiceAs(user);
			String root = rootFolderId(service, Repositories.MY_DOCUMENTS);
			String home = createFolder(service, Repositories.MY_DOCUMENTS, root, user);
			repositories.homeFolderIds.put(user, home);
			copyTree(service, Repositories.MY_DOCUMENTS, seed.resolve("mydocuments"), home);
		}

		CmisService service = factory.getServiceAs(users.get(0));
		repositories.settingsFolderId = createFolder(service, Repositories.MY_DOCUMENTS,
				rootFolderId(service, Repositories.MY_DOCUMENTS), Repositories.SETTINGS_FOLDER_NAME);
		settingsIds.clear();
		copyTree(service, Repositories.MY_DOCUMENTS, seed.resolve("settings"), repositories.settingsFolderId);
		Path settingsPath = settingsFile != null ? settingsFile : seedSettings;
		String settings = new String(Files.readAllBytes(settingsPath), StandardCharsets.UTF_8);
		for (Map.Entry<String, String> document : settingsIds.entrySet()) {
			settings = settings.replace("{" + document.getKey() + "}", document.getValue());
		}
		createDocument(service, Repositories.MY_DOCUMENTS, repositories.settingsFolderId, settingsPath, "android.properties",
				settings.getBytes(StandardCharsets.UTF_8));
		String corporateRoot = rootFolderId(service, Repositories.CORPORATE);
		repositories.corporateFolderId = createFolder(service, Repositories.CORPORATE, corporateRoot,
				Repositories.CORPORATE_FOLDER_NAME);
		copyTree(service, Repositories.CORPORATE, seed.resolve("corporate"), repositories.corporateFolderId);
	}

	private static String rootFolderId(CmisService service, String repositoryId) {
		return service.getRepositoryInfo(repositoryId, null).getRootFolderId();
	}

	private void copyTree(CmisService service, String repositoryId, Path directory, String folderId) throws IOException {
		if (!Files.isDirectory(directory)) {
			return;
		}
		List<Path> children;
		try (Stream<Path> list = Files.list(directory)) {
			children = list.sorted().collect(Collectors.toList());
		}
		for (Path child : children) {
			String name = child.getFileName().toString();
			if (Files.isDirectory(child)) {
				copyTree(service, repositoryId, child, createFolder(service, repositoryId, folderId, name));
			} else if (!child.equals(seedSettings)) {
				settingsIds.put(name, createDocument(service, repositoryId, folderId, child, name, Files.readAllBytes(child)));
			}
		}
	}

	private static String createFolder(CmisService service, String repositoryId, String parentId, String name) {
		PropertiesImpl properties = new PropertiesImpl();
		properties.addProperty(new PropertyIdImpl(PropertyIds.OBJECT_TYPE_ID, BaseTypeId.CMIS_FOLDER.value()));
		properties.addProperty(new PropertyStringImpl(PropertyIds.NAME, name));
		return service.createFolder(repositoryId, properties, parentId, null, null, null, null);
	}

	private String createDocument(CmisService service, String repositoryId, String folderId, Path file, String name,
			byte[] content) {
		List<PropertyData<?>> properties = new ArrayList<PropertyData<?>>();
		properties.add(new PropertyIdImpl(PropertyIds.OBJECT_TYPE_ID, BaseTypeId.CMIS_DOCUMENT.value()));
		properties.add(new PropertyStringImpl(PropertyIds.NAME, name));
		String classification = classifications.getProperty(seed.relativize(file).toString().replace('\\', '/'));
		if (classification != null) {
			properties.add(new PropertyIdImpl(PropertyIds.SECONDARY_OBJECT_TYPE_IDS, Arrays.asList(McmTypes.CLASSIFIED_OBJECT)));
			properties.add(new PropertyStringImpl(McmTypes.CLASSIFICATION, classification));
		}
		int dot = name.lastIndexOf('.');
		String mimeType = MIME_TYPES.getOrDefault(name.substring(dot + 1).toLowerCase(Locale.ROOT), "application/octet-stream");
		ContentStreamImpl stream = new ContentStreamImpl(name, BigInteger.valueOf(content.length), mimeType,
				new ByteArrayInputStream(content));
		return service.createDocument(repositoryId, new PropertiesImpl(properties), folderId, stream, VersioningState.NONE, null,
				null, null, null);
	}
}
