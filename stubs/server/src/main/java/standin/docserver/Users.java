/*
 * Stands in for the document server's user store: the users of a small properties file.
 * A line {@code name=password} defines a user; {@code displayName.name=...} gives the name
 * shown for that user, {@code email.name=...} the user's e-mail address.
 */
package standin.docserver;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class Users {

	private static final String DISPLAY_NAME_PREFIX = "displayName.";
	private static final String EMAIL_PREFIX = "email.";

	private final Properties properties = new Properties();
	private final List<String> names = new ArrayList<String>();

	public Users(Path file) throws IOException {
		try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			properties.load(in);
		}
		for (String key : properties.stringPropertyNames()) {
			if (!key.startsWith(DISPLAY_NAME_PREFIX) && !key.startsWith(EMAIL_PREFIX)) {
				names.add(key);
			}
		}
		names.sort(null);
	}

	/**
	 * @return the user names, sorted
	 */
	public List<String> getNames() {
		return names;
	}

	public boolean check(String user, String password) {
		return user != null && names.contains(user) && properties.getProperty(user).equals(password);
	}

	public String getDisplayName(String user) {
		return properties.getProperty(DISPLAY_NAME_PREFIX + user, user);
	}

	/**
	 * @return the user's e-mail address, or null
	 */
	public String getEmail(String user) {
		return properties.getProperty(EMAIL_PREFIX + user);
	}
}
