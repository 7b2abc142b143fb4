/*
 * Runs one worker thread that processes the latest value stored under each string key, so repeated
 * adds for a key before the worker reaches it collapse into one process call. add stores into a
 * concurrent map and notifies. The worker waits on that map while it is empty, then removes and
 * processes every entry it sees, and may sleep for sleepTime milliseconds before the next pass.
 * Values are processed in map iteration order, not in the order they were added.
 */
package com.app.common.thread;

import com.app.common.logger.AsyncSlf4jLoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * 异步实现队列顺序
 * 
 * @param <T>
 */
public class AsyncCacheBase<T> {

    /**
     * 队列
     */
    private ConcurrentHashMap<String, T> queue;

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
     * 最大队列数
     */
    protected int maxSize = Integer.MAX_VALUE;
    
    /**
     * 每轮处理后的休眠时间
     */
    public int sleepTime=-1;

    public AsyncCacheBase(int maxSize) {
        this(true, maxSize);
    }

    /**
     * Logs the failing thread's name, the throwable's class and message, and the thread's state,
     * but not the stack.
     */
    public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
        @Override
        public void uncaughtException(Thread failedThread, Throwable e) {
            logger.error("An exception has been captured\n");
            logger.error("Thread: {}\n", failedThread.getName());
            logger.error("Exception: {}: {}\n", e.getClass().getSimpleName(),
                    e.getMessage());
            logger.error("Stack Trace: \n");
            logger.error("Thread status: {}\n", failedThread.getState());
        }
    }

    /**
     * 初始化
     * 
     * @param autoStart
     * @param size
     */
    public AsyncCacheBase(boolean autoStart, int size) {
        queue = new ConcurrentHashMap<String, T>();
        thread = new Thread(new Runnable() {
            @Override
            public final void run() {
                T obj;
                // 如果未被停止，则一直存在处理循环
                while (!isStop) {
                    try {
                        // The size check and the wait share the lock that add takes to notify, so
                        // a notify cannot fall between them and be missed. A wakeup with the map
                        // still empty just gives an empty pass.
                        synchronized (queue) {
                            if (queue.size() == 0) {
                                queue.wait();
                            }
                        }
                        // Each entry is removed before processing, so a put for that key during
                        // processing queues a fresh value; one put after the read stays queued.
                        for(Map.Entry<String, T> entry:queue.entrySet()){
                            obj = entry.getValue();
                            String key=entry.getKey();
                            queue.remove(key, obj);
                            // override处理方法
                            process(obj);
                        }
                        // Example: with sleepTime 200, three adds for one key during the pause
                        // leave one value, which is processed on the next pass.
                        if(sleepTime>0){
                            Thread.sleep(sleepTime);
                        }
                    } catch (InterruptedException ex) {
                        // do nothing
                    } catch (Exception ex) {
                        logger.warn("deliver process error", ex);
                    }
                }
                logger.info("{} exit", className);
            }
        });
        // 设置异常处理类
        thread.setUncaughtExceptionHandler(new ExceptionHandler());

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
    public ConcurrentHashMap<String, T> getQueue() {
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
     * 添加队列数据，同一key只保留最新数据
     * 
     * @param key
     * @param item
     */
    public void add(String key, T item) {
        // The put comes before the lock, so the value is already in the map when the notify wakes
        // the worker.
        queue.put(key, item);
        synchronized (queue) {
            queue.notify();
        }
    }

    /**
     * 销毁
     */
    public void dispose() {
        // The interrupt ends a wait or sleep; the loop then sees isStop and exits, leaving stored
        // values unprocessed.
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
