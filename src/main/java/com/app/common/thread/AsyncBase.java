/*
 * Runs one worker thread that takes items in arrival order from a bounded blocking queue and
 * passes each to process, which subclasses override. add drops an item rather than wait when the
 * queue is full. start names and launches the thread, and dispose sets the stop flag and then
 * interrupts so a blocked take ends and the loop exits.
 */
package com.app.common.thread;

import com.app.common.logger.AsyncSlf4jLoggerFactory;

import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * 异步实现队列顺序
 * 
 * @param <T>
 */
public class AsyncBase<T> {

	/**
	 * 队列
	 */
	private LinkedBlockingQueue<T> queue;
	/**
	 * 日志对象`
	 */
	final protected Logger logger = AsyncSlf4jLoggerFactory
			.getLogger(getClass());
	/**
	 * 线程变量
	 */
	public Thread thread;
	/**
	 * 停止标记
	 */
	protected boolean isStop = false;
	/**
	 * 类名
	 */
	public String className = null;
	/**
	 * 默认队列大小
	 */
	protected static int maxSize = Integer.MAX_VALUE;

	public AsyncBase() {
		// The capacity comes from the static maxSize, which is Integer.MAX_VALUE unless changed.
		this(true, maxSize);
	}

	public AsyncBase(int maxSize) {
		this(true, maxSize);
	}

	/**
	 * Only throwables that are not Exceptions reach this handler, since the loop catches every
	 * Exception from take and process.
	 */
	public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
		@Override
		public void uncaughtException(Thread failedThread, Throwable e) {
			logger.error("An exception has been captured\n");
			logger.error("Thread: {}\n", failedThread.getName());
			logger.error("Exception: {}: {}\n", e.getClass().getSimpleName(),
					e.getMessage());
			logger.error("Stack Trace: {}\n", e);
			logger.error("Thread status: {}\n", failedThread.getState());
		}
	}

	/**
	 * 初始化
	 * 
	 * @param autoStart
	 * @param size
	 */
	public AsyncBase(boolean autoStart, int size) {
		queue = new LinkedBlockingQueue<T>(size);

		thread = new Thread(new Runnable() {
			@Override
			public final void run() {
				T obj;
				// 如果未被停止，则一直存在处理循环
				while (!isStop) {
					try {
						logger.debug("{} process begin", className);
						// Blocks until an item arrives; an interrupt from dispose throws here, is
						// ignored, and the loop then sees isStop.
						obj = queue.take();
						logger.debug("{} process data[{}]", className, obj);
						// override处理方法
						process(obj);
						logger.debug("{} process end", className);
					} catch (InterruptedException ex) {
						// do nothing
					} catch (Exception ex) {
						logger.warn("deliver process error[{}]", ex);
					}
				}
				logger.info("{} exit", className);
			}
		});
		// 设置异常处理类
		thread.setUncaughtExceptionHandler(new ExceptionHandler());

		// The groups pass false so they can set className before start names the thread.
		if (autoStart) {
			this.start();
		} else {
			this.isStop = true;
		}
	}

	/**
	 * 获取线程变量
	 * 
	 * @return
	 */
	public Thread getThread() {
		return thread;
	}

	/**
	 * 获取队列变量
	 * 
	 * @return
	 */
	public LinkedBlockingQueue<T> getQueue() {
		return queue;
	}

	/**
	 * 启动
	 */
	public void start() {

		// 将当前类名初始化
		className = className != null ? className : this.getClass()
				.getSimpleName();

		logger.debug("{} start", className);

		if (!StringUtils.isEmpty(className))
			// 同时将线程命名为当前类名
			thread.setName(className);

		// 设定未停止
		isStop = false;
		// 启动线程
		if (!thread.isAlive())
			thread.start();
	}

	/**
	 * 抽象方法，用于重写处理
	 * 
	 * @param item
	 */
	protected void process(T item) {

	}

	/**
	 * 添加队列数据，队列已满时丢弃
	 * 
	 * @param item
	 */
	public void add(T item) {
		// This call does not block: if the queue is full, the item appears in the warning and is
		// discarded.
		boolean flag = queue.offer(item);
		if (!flag) {
			logger.warn("queue[{}] is full[size:{}],so drop[{}]", new Object[] {
					className, queue.size(), item });
		}
	}

	/**
	 * 销毁
	 */
	public void dispose() {
		// The flag is set before the interrupt so the woken loop exits instead of taking again;
		// items still queued are not processed.
		isStop = true;

		try {
			if (thread.isAlive())
				// 中断线程
				thread.interrupt();
		} catch (Exception e) {
		}
		logger.info("{} stop", className);
	}

}
