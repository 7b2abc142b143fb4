/*
 * Feeds "id-n" items into the AsyncBase family, recording each item and the threads that processed
 * each id. It checks that the plain and sequence variants process every item in order on one
 * thread per id. It also checks that the cache variants keep only the newest waiting item per key,
 * using a latch to keep workers busy while items pile up.
 */
package com.app.common.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.app.common.TestEnv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

class AsyncTest {
	/** Items seen, by the id in front of "-", with the threads that processed them. */
	final Map<String, List<String>> items = new ConcurrentHashMap<String, List<String>>();
	/**
	 * Each thread name is stored once per id, so a size of 1 means a single thread handled that
	 * id.
	 */
	final Map<String, List<String>> threads = new ConcurrentHashMap<String, List<String>>();

	void seen(String item) {
		// The id is the text before the first "-".
		String id = item.split("-")[0];
		items.computeIfAbsent(id, k -> new CopyOnWriteArrayList<String>()).add(item);
		List<String> t = threads.computeIfAbsent(id, k -> new CopyOnWriteArrayList<String>());
		if (!t.contains(Thread.currentThread().getName())) {
			t.add(Thread.currentThread().getName());
		}
	}

	/**
	 * Holds the worker in process until the latch is released.
	 */
	void seenAndWait(String item, CountDownLatch release) {
		seen(item);
		try {
			release.await();
		} catch (InterruptedException e) {
		}
	}

	List<String> expected(String id, int count) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			list.add(id + "-" + i);
		}
		return list;
	}

	@Test
	void asyncBaseKeepsOrderOnItsThread() throws Exception {
		AsyncBase<String> base = new AsyncBase<String>() {
			@Override
			protected void process(String item) {
				seen(item);
			}
		};
		for (String item : expected("a", 100)) {
			base.add(item);
		}
		assertTrue(TestEnv.waitFor(() -> expected("a", 100).equals(items.get("a"))));
		// The items ran on a worker thread, not the thread that added them.
		assertNotEquals(Thread.currentThread().getName(), threads.get("a").get(0));
		base.dispose();
	}

	@Test
	void seqGroupsKeepEachIdOnOneThreadInOrder() throws Exception {
		// Four threads serve three ids. Each id must stay on one thread, in order.
		AsyncSeqThreadGroup<String> group = new AsyncSeqThreadGroup<String>(4) {
			@Override
			protected void process(String item) {
				seen(item);
			}
		};
		AsyncSingleSeqThreadGroup<String> single = new AsyncSingleSeqThreadGroup<String>() {
			@Override
			protected void process(String item) {
				seen(item);
			}
		};
		for (int i = 0; i < 50; i++) {
			for (String id : Arrays.asList("a", "b", "c")) {
				group.add(id, id + "-" + i);
			}
			single.add("x", "x-" + i);
			single.add("y", "y-" + i);
		}
		for (String id : Arrays.asList("a", "b", "c", "x", "y")) {
			assertTrue(TestEnv.waitFor(() -> expected(id, 50).equals(items.get(id))), id);
			assertEquals(1, threads.get(id).size(), id);
		}
		// In the single group, x and y each get a thread of their own.
		assertNotEquals(threads.get("x"), threads.get("y"));
		group.dispose();
		single.dispose();
	}

	@Test
	void cacheWorkersKeepOnlyTheLatestItemPerKey() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		AsyncCacheBase<String> base = new AsyncCacheBase<String>(false, 10) {
			@Override
			protected void process(String item) {
				seen(item);
			}
		};
		// These are added before start(), so k-new replaces k-old, and only k-new and j-1 are
		// processed.
		base.add("k", "k-old");
		base.add("k", "k-new");
		base.add("j", "j-1");
		base.start();
		AsyncCacheThreadGroup<String> group = new AsyncCacheThreadGroup<String>(3) {
			@Override
			protected void process(String item) {
				seenAndWait(item, release);
			}
		};
		AsyncSingleCacheThreadGroup<String> single = new AsyncSingleCacheThreadGroup<String>() {
			@Override
			protected void process(String item) {
				seenAndWait(item, release);
			}
		};
		// The first item of each id holds its worker, so the later ones wait and replace each other.
		group.add("g", "g-0");
		single.add("s", "s-0");
		single.add("t", "t-0");
		// Waiting until the first items are inside process makes the later items queue behind busy
		// workers.
		assertTrue(TestEnv.waitFor(() -> items.containsKey("g") && items.containsKey("s") && items.containsKey("t")));
		for (int i = 1; i <= 3; i++) {
			// g-1 to g-3 arrive while g-0 is blocked, and each replaces the one before. After the
			// release only g-3 runs, giving [g-0, g-3]; s works the same way.
			group.add("g", "g-" + i);
			single.add("s", "s-" + i);
		}
		release.countDown();
		assertTrue(TestEnv.waitFor(() -> items.get("g").size() == 2 && items.get("s").size() == 2));
		// The pause gives any item that was not replaced time to show up and fail the exact-list
		// checks.
		Thread.sleep(200);
		assertEquals(Arrays.asList("k-new"), items.get("k"));
		assertEquals(Arrays.asList("j-1"), items.get("j"));
		assertEquals(Arrays.asList("g-0", "g-3"), items.get("g"));
		assertEquals(Arrays.asList("s-0", "s-3"), items.get("s"));
		// s and t are handled by different threads in the single-cache group.
		assertNotEquals(threads.get("s"), threads.get("t"));
		base.dispose();
		group.dispose();
		single.dispose();
	}
}
