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
				.build();
	}
}
