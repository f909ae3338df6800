package at.evronix.pos.logger;

/**
 * The logging calls the library makes; LogManager hands out the one in use.
 */
public interface ILogger {

	/**
	 * Every level has a message-only form and a form that logs a Throwable with the message.
	 */
	void debug(Object message);

	void debug(Object message, Throwable exception);

	void info(Object message);

	void info(Object message, Throwable exception);

	void warn(Object message);

	void warn(Object message, Throwable exception);

	void error(Object message);

	void error(Object message, Throwable exception);

	void fatal(Object message);

	void fatal(Object message, Throwable exception);
}
