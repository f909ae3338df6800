/*
 * Forwards each ILogger call, at the same level and with or without a throwable, to one log4j
 * Logger. Levels, appenders and formatting all come from the log4j configuration.
 */
package at.evronix.pos.logger;

import org.apache.log4j.Logger;

/**
 * ILogger on log4j 1.2, configured by the log4j.properties on the classpath.
 */
public class Log4JLogger implements ILogger {

	/**
	 * Named "at.evronix" rather than after this class, so every message lands in that one
	 * category. log4j hands back the same Logger for the same name, so all instances share it.
	 */
	private final Logger logger = Logger.getLogger("at.evronix");

	@Override
	public void debug(Object message) {
		logger.debug(message);
	}

	@Override
	public void debug(Object message, Throwable exception) {
		logger.debug(message, exception);
	}

	@Override
	public void info(Object message) {
		logger.info(message);
	}

	@Override
	public void info(Object message, Throwable exception) {
		logger.info(message, exception);
	}

	@Override
	public void warn(Object message) {
		logger.warn(message);
	}

	@Override
	public void warn(Object message, Throwable exception) {
		logger.warn(message, exception);
	}

	@Override
	public void error(Object message) {
		logger.error(message);
	}

	@Override
	public void error(Object message, Throwable exception) {
		logger.error(message, exception);
	}

	@Override
	public void fatal(Object message) {
		logger.fatal(message);
	}

	@Override
	public void fatal(Object message, Throwable exception) {
		logger.fatal(message, exception);
	}
}
