package com.sap.mcm.android.security;

import android.os.Build;

import com.sap.mcm.android.log.LogManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;
import java.security.Security;

import org.slf4j.Logger;

/**
 * Works around the badly seeded pseudo-random number generator of Android 4.1 to 4.3 (API 16 to
 * 18), whose OpenSSL generator could hand out predictable keys and IVs: it seeds the OpenSSL
 * generator from /dev/urandom and puts a SecureRandom that reads /dev/urandom first among the
 * security providers. Other releases are left as they are.
 */
public final class PRNGFixes {

	private static final Logger logger = LogManager.getLogger(PRNGFixes.class);

	private static final int FIRST_AFFECTED_SDK = 16;
	private static final int LAST_AFFECTED_SDK = 18;
	private static final int SEED_LENGTH = 1024;
	private static final File URANDOM = new File("/dev/urandom");

	private static boolean applied;

	private PRNGFixes() {
	}

	/**
	 * Applies the fixes once per process; later calls do nothing.
	 *
	 * @throws SecurityException when a fix cannot be applied on an affected release
	 */
	public static synchronized void apply() {
		if (applied) {
			return;
		}
		int sdk = Build.VERSION.SDK_INT;
		if (sdk >= FIRST_AFFECTED_SDK && sdk <= LAST_AFFECTED_SDK) {
			seedOpenSsl();
			installUrandomProvider();
			logger.info("PRNG fixes applied for SDK {}", sdk);
		}
		applied = true;
	}

	/**
	 * Mixes bytes from /dev/urandom into the OpenSSL generator through the platform's NativeCrypto
	 * bindings.
	 */
	private static void seedOpenSsl() {
		try {
			Class<?> nativeCrypto = Class.forName("org.apache.harmony.xnet.provider.jsse.NativeCrypto");
			nativeCrypto.getMethod("RAND_seed", byte[].class).invoke(null, readUrandom(SEED_LENGTH));
			int loaded = (Integer) nativeCrypto.getMethod("RAND_load_file", String.class, long.class)
					.invoke(null, URANDOM.getPath(), (long) SEED_LENGTH);
			if (loaded != SEED_LENGTH) {
				throw new IOException("Read " + loaded + " bytes from " + URANDOM + " instead of " + SEED_LENGTH);
			}
		} catch (Exception e) {
			throw new SecurityException("Seeding the OpenSSL PRNG failed", e);
		}
	}

	/**
	 * Makes new SecureRandom() and SecureRandom.getInstance("SHA1PRNG") read /dev/urandom.
	 */
	private static void installUrandomProvider() {
		Provider[] providers = Security.getProviders("SecureRandom.SHA1PRNG");
		if (providers == null || providers.length == 0 || !(providers[0] instanceof UrandomProvider)) {
			Security.insertProviderAt(new UrandomProvider(), 1);
		}
		String providerClass = new SecureRandom().getProvider().getClass().getName();
		if (!UrandomProvider.class.getName().equals(providerClass)) {
			throw new SecurityException("new SecureRandom() is backed by " + providerClass);
		}
	}

	private static byte[] readUrandom(int length) throws IOException {
		byte[] bytes = new byte[length];
		DataInputStream in = new DataInputStream(new FileInputStream(URANDOM));
		try {
			in.readFully(bytes);
		} finally {
			in.close();
		}
		return bytes;
	}

	/**
	 * The provider that offers {@link UrandomSecureRandom} as SHA1PRNG.
	 */
	private static final class UrandomProvider extends Provider {
		private static final long serialVersionUID = 1L;

		UrandomProvider() {
			super("UrandomPRNG", 1.0, "SecureRandom reading /dev/urandom");
			put("SecureRandom.SHA1PRNG", UrandomSecureRandom.class.getName());
			put("SecureRandom.SHA1PRNG ImplementationType", "Software");
		}
	}

	/**
	 * Reads its random bytes from /dev/urandom; seeds given to it are written to /dev/urandom, which
	 * mixes them into the kernel pool.
	 */
	public static final class UrandomSecureRandom extends SecureRandomSpi {
		private static final long serialVersionUID = 1L;
		private static final Object LOCK = new Object();
		private static DataInputStream in;
		private static OutputStream out;

		@Override
		protected void engineSetSeed(byte[] seed) {
			try {
				synchronized (LOCK) {
					if (out == null) {
						out = new FileOutputStream(URANDOM);
					}
					out.write(seed);
					out.flush();
				}
			} catch (IOException e) {
				// The kernel pool does not need the caller's seed; failing to add it is harmless.
				logger.warn("Could not mix a seed into {}", URANDOM, e);
			}
		}

		@Override
		protected void engineNextBytes(byte[] bytes) {
			try {
				synchronized (LOCK) {
					if (in == null) {
						InputStream stream = new FileInputStream(URANDOM);
						in = new DataInputStream(stream);
					}
					in.readFully(bytes);
				}
			} catch (IOException e) {
				throw new SecurityException("Reading " + URANDOM + " failed", e);
			}
		}

		@Override
		protected byte[] engineGenerateSeed(int numBytes) {
			byte[] seed = new byte[numBytes];
			engineNextBytes(seed);
			return seed;
		}
	}
}
