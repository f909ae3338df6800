/*
 * Keeps one logger shared by the whole process, created lazily on the first getLogger call. It
 * tries Log4JLogger first and falls back to ConsoleLogger when the log4j classes are missing and a
 * NoClassDefFoundError is thrown. setLogger replaces the logger and rejects null.
 */
package at.evronix.pos.logger;

public class LogManager {

 private static ILogger logger = null;

 private LogManager() {
 }

 public static ILogger getLogger() {
  if (logger == null) {
   try {
    logger = new Log4JLogger(); 
   } catch (NoClassDefFoundError e) {
    logger = new ConsoleLogger();
    logger.info("No Logger was given (setLogger(ILogger logger)) and log4j-1.2.17.jar not referenced - using STDOUT for Logging!");
   }
  }
  return logger;
 }

 public static void setLogger(ILogger logger) {
  if (logger != null)
   LogManager.logger = logger; 
  else
   throw new IllegalArgumentException("Logger must not null!"); 
 }

}
