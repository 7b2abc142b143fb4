package com.app.common.thread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 异步线程组: items go to the workers in turn, with no order kept between workers.
 * 
 * @param <T>
 */
public class AsyncThreadGroup<T> {

	private final Logger logger = LoggerFactory.getLogger(AsyncThreadGroup.class);

	private final List<AsyncBase<T>> workers = new ArrayList<AsyncBase<T>>();

	/**
	 * Past Integer.MAX_VALUE the counter turns negative; Math.abs of the remainder keeps the index
	 * valid, e.g. -7 % 3 = -1 → 1.
	 */
	private final AtomicInteger next = new AtomicInteger();

	/**
	 * Items one worker may hold waiting; past it add drops the item, as AsyncBase does.
	 */
	protected int maxQueueSize = Integer.MAX_VALUE;

	/**
	 * With threads 0 the list stays empty and add throws ArithmeticException on % 0.
	 */
	public AsyncThreadGroup(int threads) {
		for (int i = 0; i < threads; i++) {
			// Each worker is unbounded; the group's maxQueueSize limit is checked in add instead.
			AsyncBase<T> asyncBase = new AsyncBase<T>(false, Integer.MAX_VALUE) {
				@Override
				protected void process(T data) {
					AsyncThreadGroup.this.process(data);
				}
			};
			// The names AsyncThreadGroup0, AsyncThreadGroup1, … appear in the drop warning.
			asyncBase.className = AsyncThreadGroup.class.getSimpleName() + i;
			asyncBase.start();
			workers.add(asyncBase);
		}
	}

	/**
	 * 抽象方法，用于重写处理
	 */
	protected void process(T item) {
	}

	public void add(T item) {
		AsyncBase<T> asyncBase = workers.get(Math.abs(next.getAndIncrement() % workers.size()));
		if (asyncBase.getQueue().size() >= maxQueueSize) {
			logger.warn("queue[{}] is full[size:{}],so drop[{}]", asyncBase.className, maxQueueSize, item);
		} else {
			asyncBase.add(item);
		}
	}
}
