// Stand-in for the host platform: loggers writing to stderr.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            public void info(String message) {
                System.err.println("INFO " + name + ": " + message);
            }

            public void warn(String message) {
                System.err.println("WARN " + name + ": " + message);
            }

            public void error(String message) {
                System.err.println("ERROR " + name + ": " + message);
            }

            public void error(String message, Throwable t) {
                error(message + ": " + t);
            }

            public void error(Throwable t) {
                error(String.valueOf(t));
            }
        };
    }
}
