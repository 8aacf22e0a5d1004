package com.sap.mcm.android.log;

import org.slf4j.Logger;

public class UIInteractionLogger {

	public static final UIInteractionLogger INSTANCE = new UIInteractionLogger();

	/**
	 * A common user interaction logging marker
	 */
	private final String USER_INTERACTION = "[USER INTERACTION] ";

	/**
	 * private constructor, the class is implemented as a singleton
	 */
	private UIInteractionLogger() {
	}

	/**
	 * logs the message at info level
	 * 
	 * @param message
	 *            the message
	 */
	public void info(Logger logger, String message) {
		logger.info(USER_INTERACTION + message);
	}

	/**
	 * logs the message at debug level
	 * 
	 * @param message
	 *            the message
	 */
	public void debug(Logger logger, String message) {
		logger.debug(USER_INTERACTION + message);
	}

	/**
	 * logs the message at error level
	 * 
	 * @param message
	 *            the message
	 */
	public void error(Logger logger, String message) {
		logger.error(USER_INTERACTION + message);
	}
}
