/*
 * Implements slf4j's Logger by funnelling every debug, info, warn and error overload into one
 * private log method that hands the level, format, throwable and arguments to
 * AsyncSlf4jLoggerFactory.asyncLog. Each marker overload drops the marker and calls the plain
 * overload of its level, so all four levels share one path. The enabled checks are not called on
 * the queueing path; each call is queued whatever the wrapped logger's level.
 */
package com.app.common.logger;

import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.Marker;

/**
 * Logger whose debug, info, warn and error calls are queued to AsyncSlf4jLoggerFactory's workers
 * with the time of the call; markers are not kept. Trace calls and the level checks go straight to
 * the wrapped logger.
 */
public class AsyncSlf4jLogger implements Logger {

	/**
	 * Receives trace calls, answers level checks and is given out by getSlf4jLogger.
	 */
	private final Logger logger;

	public AsyncSlf4jLogger(Logger logger) {
		this.logger = logger;
	}

	/**
	 * Calls on the returned logger write directly and bypass the queue.
	 */
	public Logger getSlf4jLogger() {
		return logger;
	}

	/**
	 * The time is taken here on the caller's thread, so a queued entry keeps the moment of the
	 * call; logType is one of log4j's Level int constants.
	 */
	private void log(int logType, String format, Throwable t, Object[] args) {
		AsyncSlf4jLoggerFactory.asyncLog(this, format, logType, t, args, System.currentTimeMillis(), true);
	}

	@Override
	public String getName() {
		return logger.getName();
	}

	@Override
	public boolean isTraceEnabled() {
		// Answered by the wrapped logger at once, so it reflects that logger's current level.
		return logger.isTraceEnabled();
	}

	@Override
	public boolean isTraceEnabled(Marker marker) {
		return logger.isTraceEnabled(marker);
	}

	@Override
	public void trace(String msg) {
		// Trace is written synchronously on the caller's thread.
		logger.trace(msg);
	}

	@Override
	public void trace(String format, Object arg) {
		logger.trace(format, arg);
	}

	@Override
	public void trace(String format, Object arg1, Object arg2) {
		logger.trace(format, arg1, arg2);
	}

	@Override
	public void trace(String format, Object... arguments) {
		logger.trace(format, arguments);
	}

	@Override
	public void trace(String msg, Throwable t) {
		logger.trace(msg, t);
	}

	@Override
	public void trace(Marker marker, String msg) {
		// Unlike the other levels, trace keeps the marker.
		logger.trace(marker, msg);
	}

	@Override
	public void trace(Marker marker, String format, Object arg) {
		logger.trace(marker, format, arg);
	}

	@Override
	public void trace(Marker marker, String format, Object arg1, Object arg2) {
		logger.trace(marker, format, arg1, arg2);
	}

	@Override
	public void trace(Marker marker, String format, Object... argArray) {
		logger.trace(marker, format, argArray);
	}

	@Override
	public void trace(Marker marker, String msg, Throwable t) {
		logger.trace(marker, msg, t);
	}

	@Override
	public boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

	@Override
	public boolean isDebugEnabled(Marker marker) {
		return logger.isDebugEnabled(marker);
	}

	@Override
	public void debug(String msg) {
		// No arguments are passed as an empty array rather than null.
		log(Level.DEBUG_INT, msg, null, new Object[0]);
	}

	@Override
	public void debug(String format, Object arg) {
		log(Level.DEBUG_INT, format, null, new Object[] { arg });
	}

	@Override
	public void debug(String format, Object arg1, Object arg2) {
		log(Level.DEBUG_INT, format, null, new Object[] { arg1, arg2 });
	}

	@Override
	public void debug(String format, Object... arguments) {
		// A null varargs array becomes empty, so the factory gets null args only from the
		// Throwable overloads.
		log(Level.DEBUG_INT, format, null, arguments == null ? new Object[0] : arguments);
	}

	@Override
	public void debug(String msg, Throwable t) {
		// The throwable has its own slot and args is null.
		log(Level.DEBUG_INT, msg, t, null);
	}

	@Override
	public void debug(Marker marker, String msg) {
		// The marker is dropped; the call then takes the path of the overload without it.
		debug(msg);
	}

	@Override
	public void debug(Marker marker, String format, Object arg) {
		debug(format, arg);
	}

	@Override
	public void debug(Marker marker, String format, Object arg1, Object arg2) {
		debug(format, arg1, arg2);
	}

	@Override
	public void debug(Marker marker, String format, Object... arguments) {
		// arguments is an Object[], so this picks the varargs overload rather than the
		// single-argument one.
		debug(format, arguments);
	}

	@Override
	public void debug(Marker marker, String msg, Throwable t) {
		debug(msg, t);
	}

	@Override
	public boolean isInfoEnabled() {
		return logger.isInfoEnabled();
	}

	@Override
	public boolean isInfoEnabled(Marker marker) {
		return logger.isInfoEnabled(marker);
	}

	@Override
	public void info(String msg) {
		// Same path as debug with Level.INFO_INT; isInfoEnabled is not consulted first.
		log(Level.INFO_INT, msg, null, new Object[0]);
	}

	@Override
	public void info(String format, Object arg) {
		log(Level.INFO_INT, format, null, new Object[] { arg });
	}

	@Override
	public void info(String format, Object arg1, Object arg2) {
		log(Level.INFO_INT, format, null, new Object[] { arg1, arg2 });
	}

	@Override
	public void info(String format, Object... arguments) {
		// A null array is replaced as in debug.
		log(Level.INFO_INT, format, null, arguments == null ? new Object[0] : arguments);
	}

	@Override
	public void info(String msg, Throwable t) {
		log(Level.INFO_INT, msg, t, null);
	}

	@Override
	public void info(Marker marker, String msg) {
		info(msg);
	}

	@Override
	public void info(Marker marker, String format, Object arg) {
		info(format, arg);
	}

	@Override
	public void info(Marker marker, String format, Object arg1, Object arg2) {
		info(format, arg1, arg2);
	}

	@Override
	public void info(Marker marker, String format, Object... arguments) {
		// Resolves to the varargs info overload for the same reason as in debug.
		info(format, arguments);
	}

	@Override
	public void info(Marker marker, String msg, Throwable t) {
		info(msg, t);
	}

	@Override
	public boolean isWarnEnabled() {
		return logger.isWarnEnabled();
	}

	@Override
	public boolean isWarnEnabled(Marker marker) {
		return logger.isWarnEnabled(marker);
	}

	@Override
	public void warn(String msg) {
		// Queued with Level.WARN_INT.
		log(Level.WARN_INT, msg, null, new Object[0]);
	}

	@Override
	public void warn(String format, Object arg) {
		log(Level.WARN_INT, format, null, new Object[] { arg });
	}

	@Override
	public void warn(String format, Object arg1, Object arg2) {
		log(Level.WARN_INT, format, null, new Object[] { arg1, arg2 });
	}

	@Override
	public void warn(String format, Object... arguments) {
		log(Level.WARN_INT, format, null, arguments == null ? new Object[0] : arguments);
	}

	@Override
	public void warn(String msg, Throwable t) {
		// The throwable is passed on unformatted, with null args.
		log(Level.WARN_INT, msg, t, null);
	}

	@Override
	public void warn(Marker marker, String msg) {
		warn(msg);
	}

	@Override
	public void warn(Marker marker, String format, Object arg) {
		warn(format, arg);
	}

	@Override
	public void warn(Marker marker, String format, Object arg1, Object arg2) {
		warn(format, arg1, arg2);
	}

	@Override
	public void warn(Marker marker, String format, Object... arguments) {
		warn(format, arguments);
	}

	@Override
	public void warn(Marker marker, String msg, Throwable t) {
		warn(msg, t);
	}

	@Override
	public boolean isErrorEnabled() {
		return logger.isErrorEnabled();
	}

	@Override
	public boolean isErrorEnabled(Marker marker) {
		return logger.isErrorEnabled(marker);
	}

	@Override
	public void error(String msg) {
		// Queued with Level.ERROR_INT, like the other levels, with no synchronous write.
		log(Level.ERROR_INT, msg, null, new Object[0]);
	}

	@Override
	public void error(String format, Object arg) {
		log(Level.ERROR_INT, format, null, new Object[] { arg });
	}

	@Override
	public void error(String format, Object arg1, Object arg2) {
		log(Level.ERROR_INT, format, null, new Object[] { arg1, arg2 });
	}

	@Override
	public void error(String format, Object... arguments) {
		log(Level.ERROR_INT, format, null, arguments == null ? new Object[0] : arguments);
	}

	@Override
	public void error(String msg, Throwable t) {
		log(Level.ERROR_INT, msg, t, null);
	}

	@Override
	public void error(Marker marker, String msg) {
		// Marker dropped, as for the other levels.
		error(msg);
	}

	@Override
	public void error(Marker marker, String format, Object arg) {
		error(format, arg);
	}

	@Override
	public void error(Marker marker, String format, Object arg1, Object arg2) {
		error(format, arg1, arg2);
	}

	@Override
	public void error(Marker marker, String format, Object... arguments) {
		// Resolves to the varargs error overload, since arguments is an Object[].
		error(format, arguments);
	}

	@Override
	public void error(Marker marker, String msg, Throwable t) {
		error(msg, t);
	}
}
