/*
 * Sets up log4j from a configuration and hands out SLF4J loggers that can defer writing to a pool
 * of worker threads. initialize must run first: until then getLogger returns plain SLF4J loggers,
 * and a deferred asyncLog call has no group to queue into. A deferred call packs its arguments
 * into a six-slot array. The group's process unpacks it and calls asyncLog again with async false,
 * so the level check and the write through AsyncLogger happen on a worker.
 */
package com.app.common.logger;

import com.app.common.thread.AsyncThreadGroup;

import java.util.Hashtable;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.Level;
import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Log4j线程异步输出日志
 */
public class AsyncSlf4jLoggerFactory {

    private static AsyncThreadGroup<Object[]> threadGroup;

    /**
     * Holds one wrapper per underlying SLF4J logger, so repeated getLogger calls for the same
     * class return the same object.
     */
    private static Hashtable<Logger, AsyncSlf4jLogger> hashtable = new Hashtable<Logger, AsyncSlf4jLogger>();

    /**
     * Set once the thread group exists; later initialize calls only reconfigure log4j, and
     * getLogger wraps loggers only after this is set.
     */
    private static boolean isInit = false;

    public static synchronized void initialize(
            PropertiesConfiguration config) {
        // Log4j rereads the named file when it changes, checking every 1000 ms.
        PropertyConfigurator.configureAndWatch(config
                .getString("log4j.file"), 1000);
        if (config.getBoolean("log4j.async", true) && !isInit) {

            final int maxSize = config.getInt("log4j.size", 10);
            AsyncLogger.setWriteTime(config.getBoolean("log4j.writeTime", false));
            
            threadGroup = new AsyncThreadGroup<Object[]>(config.getInt("log4j.thread",
                    10)) {
                {
                    maxQueueSize = maxSize;
                }

                @Override
                protected void process(Object[] item) {
                    // The slot order must match the array built in asyncLog: logger, format,
                    // level, throwable, arguments, time.
                    AsyncSlf4jLoggerFactory.asyncLog((AsyncSlf4jLogger) item[0], (String) item[1],
                            (Integer) item[2], (Throwable) item[3],
                            (Object[]) item[4], (Long) item[5], false);
                }
            };
            isInit = true;
        }
    }

    public static synchronized Logger getLogger(Class clazz) {
        Logger slf4jLogger = LoggerFactory.getLogger(clazz);
        // Loggers fetched before initialize stay plain and write on the caller's thread.
        if (!isInit) {
            return slf4jLogger;
        }
        AsyncSlf4jLogger logger = hashtable.get(slf4jLogger);
        if (logger == null) {
            logger = new AsyncSlf4jLogger(slf4jLogger);
            hashtable.put(slf4jLogger, logger);
        }
        return logger;
    }

    /**
     * 
     * @param logger
     * @param format
     * @param logType
     *            Level.DEBUG_INT, INFO_INT, WARN_INT or ERROR_INT
     * @param t
     * @param arguments
     * @param time
     * @param async
     *            true:异步调用，false：同步调用
     */
    public static void asyncLog(AsyncSlf4jLogger logger, String format,
            int logType, Throwable t, Object[] arguments, long time, boolean async) {
        // The time value travels with the item, so the prefix shows the given timestamp, not when
        // the worker ran.
        if (async) {
            threadGroup.add(new Object[] { logger, format,
                    Integer.valueOf(logType), t, arguments, time });
        } else {
            // Any type other than the four levels is dropped silently.
            switch (logType) {
            case Level.DEBUG_INT: {
                if (logger.isDebugEnabled()) {
                    AsyncLogger.debug(logger.getSlf4jLogger(), format, t, arguments, time);
                }
                break;
            }
            case Level.INFO_INT: {
                if (logger.isInfoEnabled()) {
                    AsyncLogger.info(logger.getSlf4jLogger(), format, t, arguments, time);
                }
                break;
            }
            case Level.WARN_INT: {
                if (logger.isWarnEnabled()) {
                    AsyncLogger.warn(logger.getSlf4jLogger(), format, t, arguments, time);
                }
                break;
            }
            case Level.ERROR_INT: {
                if (logger.isErrorEnabled()) {
                    AsyncLogger.error(logger.getSlf4jLogger(), format, t, arguments, time);
                }
                break;
            }
            }
        }

    }
}
