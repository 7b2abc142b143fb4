/*
 * Sets up the async SLF4J factory from a test properties file and captures log4j events with an
 * appender on the root logger. It checks that messages are formatted, prefixed with the event time
 * and written from a worker thread, and that debug is filtered. It also checks that AsyncQueue
 * warns once a queue is larger than MaxSize.
 */
package com.app.common.logger;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.app.common.TestEnv;
import com.app.common.thread.AsyncQueue;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.Test;

class LoggingTest {
	/**
	 * The list is static so the appender and logged() share it. It is copy-on-write because the
	 * appender runs on worker threads.
	 */
	static final List<String> lines = new CopyOnWriteArrayList<String>();

	static boolean logged(String regex) throws InterruptedException {
		// Polls because lines are written later, from another thread.
		return TestEnv.waitFor(() -> lines.stream().anyMatch(l -> l.matches(regex)));
	}

	@Test
	void asyncLoggerWritesFromAWorkerWithTheEventTime() throws Exception {
		AsyncSlf4jLoggerFactory.initialize(new PropertiesConfiguration("src/test/resources/gw.properties"));
		Logger.getRootLogger().addAppender(new AppenderSkeleton() {
			@Override
			protected void append(LoggingEvent event) {
				// The thread name comes first so the regexes can check which thread wrote the
				// line.
				lines.add(event.getThreadName() + "|" + event.getRenderedMessage()
						+ (event.getThrowableInformation() == null ? "" : "|thrown"));
			}

			@Override
			public void close() {
			}

			@Override
			public boolean requiresLayout() {
				return false;
			}
		});
		org.slf4j.Logger logger = AsyncSlf4jLoggerFactory.getLogger(LoggingTest.class);
		assertTrue(logger instanceof AsyncSlf4jLogger);
		logger.info("hello {} {}", "a", "b");
		logger.warn("plain");
		logger.error("failed", new IllegalStateException());
		// Debug is below the configured level, so this never reaches the appender, as the
		// noneMatch shows.
		logger.debug("not at this level");
		// Matches an HH:mm:ss.SSS time followed by a space at the start of each message.
		String time = "\\d\\d:\\d\\d:\\d\\d\\.\\d\\d\\d ";
		// The info line must come from a thread named AsyncThreadGroup plus one digit.
		assertTrue(logged("AsyncThreadGroup\\d\\|" + time + "hello a b"));
		assertTrue(logged(".*\\|" + time + "plain"));
		assertTrue(logged(".*\\|" + time + "failed\\|thrown"));
		assertTrue(lines.stream().noneMatch(l -> l.contains("not at this level")));

		// Setting MaxSize to 1 means a two-item queue exceeds it and triggers the warning.
		AsyncQueue.MaxSize = 1;
		AsyncQueue.printQueueSize("q1", new LinkedList<Object>(List.of(1, 2)));
		assertTrue(logged(".*queues\\[q1:size:2\\] is greater than 1"));
	}
}
