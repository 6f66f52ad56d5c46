// Stand-in for the host platform: loggers writing to stderr.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            public void error(String message, Throwable t) {
                // Prints no stack trace, unlike the platform logger.
                System.err.println("ERROR " + name + ": " + message + ": " + t);
            }

            public void error(Throwable t) {
                System.err.println("ERROR " + name + ": " + t);
            }
        };
    }
}
