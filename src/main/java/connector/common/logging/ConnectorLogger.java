/*
 * Wraps a java.util.logging logger named after the class and maps debug, info, warn and error to
 * FINE, INFO, WARNING and SEVERE. The overloads that take a Throwable pass it on, so it is logged
 * together with the message.
 */
package connector.common.logging;

import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logger of the connectors on java.util.logging; messages are built only when their level is
 * enabled.
 */
public class ConnectorLogger {

    private final Logger logger;

    private ConnectorLogger(Logger logger) {
        this.logger = logger;
    }

    public static ConnectorLogger getLogger(Class<?> clazz) {
        // Each call makes a new wrapper, but Logger.getLogger hands back the same named logger, so
        // a level set on that logger holds for every wrapper of the class.
        return new ConnectorLogger(Logger.getLogger(clazz.getName()));
    }

    public void debug(Supplier<String> message) {
        logger.log(Level.FINE, message);
    }

    public void debug(Supplier<String> message, Throwable t) {
        logger.log(Level.FINE, t, message);
    }

    public void info(Supplier<String> message) {
        logger.log(Level.INFO, message);
    }

    public void warn(Supplier<String> message) {
        logger.log(Level.WARNING, message);
    }

    public void warn(Supplier<String> message, Throwable t) {
        logger.log(Level.WARNING, t, message);
    }

    public void error(Supplier<String> message) {
        logger.log(Level.SEVERE, message);
    }

    public void error(Supplier<String> message, Throwable t) {
        logger.log(Level.SEVERE, t, message);
    }
}
