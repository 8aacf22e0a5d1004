package com.sap.mcm.android.host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs each test in a class loader of its own, as in a new process: the app's singletons (login,
 * encryption key, settings cache) start empty, so a job test starts from the program's start
 * whatever ran before it. Robolectric shares one class loader among tests of the same
 * configuration; a configuration that names the test method makes it load a new one.
 */
public class FreshProcessRunner extends RobolectricTestRunner {

	public FreshProcessRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquireClass(method.getDeclaringClass().getName() + "#" + method.getName())
				// android-all holds a few classes of the platform's old Apache HTTP (conn.ssl among
				// them) that the sandbox would take before the app's httpclient and that break HTTPS;
				// from the class path (httpclient listed before android-all) they are httpclient's
				.doNotAcquirePackage("org.apache.http.")
				.build();
	}
}
