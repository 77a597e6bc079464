/*
 * Wraps a log4j logger so that all calls can be muted at once through the static critical flag.
 * info cuts messages to MAX_LOG_LENGTH characters, and the two-argument debug cuts them to a
 * length the caller gives but writes at info level.
 */
package com.cyvalix.agent.logger;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class CyvalixLogger {

    /**
     * Static, so setting critical silences all CyvalixLogger instances at once.
     */
    private static boolean isCritical = false;
    public static boolean isCritical() {
        return isCritical;
    }
    public static void setCritical(boolean critical) {
        isCritical = critical;
    }


    private Logger LOGGER;

    private final static int MAX_LOG_LENGTH = 200;

    public CyvalixLogger(Class clazz) {
        this.LOGGER = LogManager.getLogger(clazz);
    }

    public CyvalixLogger(String className) {
        this.LOGGER = LogManager.getLogger(className);
    }

    public void info(String log) {
        if(!isCritical) {
            this.LOGGER.info(getTrimmedLog(log, MAX_LOG_LENGTH));
        }
    }

    public void debug(String log, int size) {
        if(!isCritical) {
            this.LOGGER.info(getTrimmedLog(log, size));
        }
    }

    public void debug(String log) {
        if(!isCritical) {
            this.LOGGER.debug(log);
        }
    }

    public void warn(String log) {
        if(!isCritical) {
            this.LOGGER.warn(log);
        }
    }

    public void error(String log) {
        if(!isCritical) {
            this.LOGGER.error(log);
        }
    }

    public void error(String log, Exception ex) {
        if(!isCritical) {
            this.LOGGER.error(log, ex);
        }
    }

    public void error(Exception ex) {
        if(!isCritical) {
            this.LOGGER.error(ex);
        }
    }

    /**
     * Example with length 200: a 250-character message becomes its first 200 characters plus
     * "....". A message of exactly 200 characters is also cut and marked, since only shorter ones
     * pass unchanged. A null message throws NullPointerException.
     */
    private String getTrimmedLog(String log, int logLength) {
        if (log.length() < logLength) {
            return log;
        }
        return log.substring(0, logLength) + ".....";
    }
}
