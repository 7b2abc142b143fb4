/*
 * Gives each id its own AsyncCacheBase worker, created on the first add for that id. Ids are
 * processed in parallel, and within an id only the latest value per key is processed. Subclasses
 * override process, and each worker calls it and logs any exception.
 */
package com.app.common.thread;

import com.app.common.logger.AsyncSlf4jLoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

/**
 * 异步单一线程组 即每个id都存在一个异步队列
 * 
 * @param <T>
 * 
 */
public class AsyncSingleCacheThreadGroup<T> {

    /**
     * 线程列表形成的数组
     */
    private ConcurrentHashMap<String, AsyncCacheBase<T>> htAsyncBase = new ConcurrentHashMap<String, AsyncCacheBase<T>>();

    /**
     * 每轮处理后的休眠时间
     */
    protected int sleepTime=-1;
    
    
    /**
     * 获取id对应的线程，不存在时创建
     * 
     * @param id
     */
    private AsyncCacheBase<T> getOrCreateAsyncBase(String id) {
        AsyncCacheBase<T> asyncBase = htAsyncBase.get(id);
        if (asyncBase == null) {
            // Checked again under a lock on the interned name, which is one object for equal
            // strings. Two first adds for the same id therefore create one worker, while different
            // ids lock different objects.
            synchronized ((className + id).intern()) {
                asyncBase = htAsyncBase.get(id);
                if (asyncBase == null) {
                    asyncBase = new AsyncCacheBase<T>(false, Integer.MAX_VALUE) {

                        @Override
                        protected void process(T data) {
                            try {
                                AsyncSingleCacheThreadGroup.this
                                        .process(data);
                            } catch (Exception e) {
                                logger.error("{} process error[{}].", className,
                                        e);
                            }
                        }
                    };
                    asyncBase.className = className + id;
                    // sleepTime is copied when the worker is made, so a later change affects only
                    // workers created afterwards.
                    asyncBase.sleepTime=sleepTime;
                    asyncBase.start();
                    // Stored only after start, so a caller that finds the entry gets a worker
                    // whose thread has been started.
                    htAsyncBase.put(id, asyncBase);
                }
            }
        }
        return asyncBase;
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

    public void add(String id, T item) {
        // Example: adding item x with id a stores x under key a in worker a, replacing any value
        // there not yet processed.
        this.add(id, id, item);
    }

    /**
     * 添加队列数据
     * 
     * @param id
     * @param key
     * @param item
     */
    public void add(String id, String key, T item) {
        logger.debug("{} add {} {} begin", new Object[] { className, id,
                item });
        AsyncCacheBase<T> asyncBase = getOrCreateAsyncBase(id);

        if (asyncBase != null) {
            if (!asyncBase.getThread().isAlive()) {
                // Drops the dead worker, not one another caller already put in its place, so the
                // retry makes or finds a new one for the same id.
                htAsyncBase.remove(id, asyncBase);
                logger.debug("{} add {} threadNum remove", className, id);
                // 重新生成新队列
                this.add(id, key, item);
            } else {
                // 继续队列数据
                asyncBase.add(key, item);
            }
        } else {
            logger.error("{} add {} asyncBase is null", className, id);
        }
        logger.debug("{} add {} {} end", new Object[] { className, id, item });
    }

    /**
     * 销毁全部异步队列
     */
    public void dispose() {
        // Each worker gets isStop and an interrupt but stays in the map, so a later add that finds
        // its thread ended replaces it.
        for (Map.Entry<String, AsyncCacheBase<T>> entry : htAsyncBase.entrySet()) {
            AsyncCacheBase<T> asyncBase = entry.getValue();
            asyncBase.dispose();
        }
    }

}
