/*
 * The fallback ILogger. Each line is a timestamp with milliseconds, a level tag and the message.
 * The one-argument debug, info and warn write to stdout, and error and fatal write to stderr. The
 * Throwable argument is never printed. The two-argument warn, error and fatal write to stderr with
 * no level tag and no space after the timestamp.
 */
package at.evronix.pos.logger;

import java.text.SimpleDateFormat;
import java.util.Date;

class ConsoleLogger implements ILogger {

	private SimpleDateFormat sdf;
	
	public ConsoleLogger() {
		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");		
	}
	
	@Override
	public void debug(Object message) {
		System.out.println(sdf.format(new Date()) + " DEBUG " + message);
	}

	@Override
	public void debug(Object message, Throwable exception) {
		System.out.println(sdf.format(new Date()) + " DEBUG " + message);
	}

	@Override
	public void info(Object message) {
		System.out.println(sdf.format(new Date()) + " INFO  " + message);
	}

	@Override
	public void info(Object message, Throwable exception) {
		System.out.println(sdf.format(new Date()) + " INFO  " + message);
	}

	@Override
	public void warn(Object message) {
		System.out.println(sdf.format(new Date()) + " WARN  " + message);
	}

	@Override
	public void warn(Object message, Throwable exception) {
		System.err.println(sdf.format(new Date()) + message);
	}

	@Override
	public void error(Object message) {
		System.err.println(sdf.format(new Date()) + " ERROR " + message);
	}

	@Override
	public void error(Object message, Throwable exception) {
		System.err.println(sdf.format(new Date()) + message);
	}

	@Override
	public void fatal(Object message) {
		System.err.println(sdf.format(new Date()) + " FATAL " + message);
	}

	@Override
	public void fatal(Object message, Throwable exception) {
		System.err.println(sdf.format(new Date()) + message);
	}
}
