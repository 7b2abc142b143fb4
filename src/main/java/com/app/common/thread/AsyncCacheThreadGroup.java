package com.app.common.thread;

import com.app.common.logger.AsyncSlf4jLoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * 异步队列线程组
 * 多个线程处理
 * @param <T>
 */
public class AsyncCacheThreadGroup<T> {

    /**
     * 线程列表形成的数组
     */
    private List<AsyncCacheBase<T>> htAsyncBase = new ArrayList<AsyncCacheBase<T>>();

    /**
     * 每轮处理后的休眠时间
     */
    protected int sleepTime=-1;

    /**
     * 初始化线程组
     * 
     * @param asyncBaseNum
     *            线程组大小
     * @param sleepTime
     *            休眠时间
     */
    public AsyncCacheThreadGroup(int asyncBaseNum, int sleepTime) {
        this.sleepTime = sleepTime;
        initCacheThreadGroup(asyncBaseNum);
    }

    /**
     * 初始化线程组
     * 
     * @param asyncBaseNum
     *            线程组大小
     */
    public AsyncCacheThreadGroup(int asyncBaseNum) {
        initCacheThreadGroup(asyncBaseNum);
    }

    /**
     * 初始化线程组
     * 
     * @param asyncBaseNum
     *            线程组大小
     */
    private void initCacheThreadGroup(int asyncBaseNum) {
        // 使用asyncBaseNum个线程
        for (int i = 0; i < asyncBaseNum; i++) {
            AsyncCacheBase<T> asyncBase = new AsyncCacheBase<T>(false,
                    Integer.MAX_VALUE) {

                @Override
                protected void process(T data) {
                    try {
                        AsyncCacheThreadGroup.this.process(data);
                    } catch (Exception e) {
                        logger.error("{} process error[{}].", className, e);
                    }
                }
            };
            // The className is set before start, so the thread carries the group name plus its
            // index, like Name0.
            asyncBase.className = className + i;
            asyncBase.sleepTime=sleepTime;
            asyncBase.start();
            htAsyncBase.add(asyncBase);
        }
    }

    /**
     * 日志对象`
     */
    final private Logger logger = AsyncSlf4jLoggerFactory
            .getLogger(getClass());

    /**
     * 抽象方法，用于重写处理
     * 
     * @param item
     */
    protected void process(T item) {
        logger.debug("{} process {}", className, item);
    }

    /**
     * 类名
     */
    protected String className = this.getClass().getSimpleName();

    /**
     * 添加队列数据
     * 
     * @param id
     * @param item
     */
    public void add(String id, T item) {
        logger.debug("{} add {} {} begin", new Object[] { className, id, item });

        // A dead thread is removed, so the list shrinks and an id can move to another thread; with
        // none left there is no worker, and the item is logged as not queued.
        int index = htAsyncBase.size() == 0 ? -1 : Math.abs((id + "").hashCode() % htAsyncBase.size());
        // 添加队列数据时存放在线程内存放队列
        logger.debug("{} add {} threadNum:{} ", new Object[] { className, id,
                index });
        AsyncCacheBase<T> asyncBase = index < 0 ? null : htAsyncBase.get(index);
        // 缓存同步队列
        if (asyncBase != null) {
            if (!asyncBase.getThread().isAlive()) {
                htAsyncBase.remove(index);
                logger.debug("{} add {} threadNum:{} remove", new Object[] {
                        className, id, index });
                // 重新选择队列
                this.add(id, item);
            } else {
                // 继续队列数据
                asyncBase.add(id, item);
            }

        } else {

            logger.error("{} add {} asyncBase is null", className, id);
        }
        logger.debug("{} add {} {} end", new Object[] { className, id, item });

    }

    /**
     * 销毁队列
     */
    public void dispose() {
        for (AsyncCacheBase<T> asyncBase : htAsyncBase) {
            asyncBase.dispose();
        }
    }

}
