/*
 * Stand-in for the gateway platform (host): the platform logger, handing on to slf4j.
 */
package kd.ebg.egf.common.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EBGLogger {

    private static final EBGLogger INSTANCE = new EBGLogger(LoggerFactory.getLogger(EBGLogger.class));

    private final Logger logger;

    private EBGLogger(Logger logger) {
        this.logger = logger;
    }

    public static EBGLogger getInstance() {
        return INSTANCE;
    }

    public EBGLogger getLogger(Class<?> clazz) {
        return new EBGLogger(LoggerFactory.getLogger(clazz));
    }

    public void info(String message, Object... args) {
        logger.info(message, args);
    }

    /**
     * Logs the first line of a job.
     */
    public void infoIndex(String message) {
        logger.info("==== " + message);
    }

    /**
     * A trailing Throwable is logged with its stack trace, as slf4j does.
     */
    public void error(String message, Object... args) {
        logger.error(message, args);
    }
}
