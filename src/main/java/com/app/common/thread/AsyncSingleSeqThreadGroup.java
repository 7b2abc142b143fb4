/*
 * Gives each id its own AsyncBase worker, created on the first add for that id. Items for one id
 * are processed in arrival order, while different ids run in parallel. Subclasses override
 * process, and each worker calls it and logs any exception. A worker found dead on add is removed
 * and the add retried, which creates a fresh worker for the id.
 */
package com.app.common.thread;

import com.app.common.logger.AsyncSlf4jLoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

/**
 * 异步单一线程组，按编号排列顺序 即每个id都存在一个异步队列
 * 
 * @param <T>
 * 
 */
public class AsyncSingleSeqThreadGroup<T> {

    /**
     * 线程列表形成的数组
     */
    private ConcurrentHashMap<String, AsyncBase<T>> htAsyncBase = new ConcurrentHashMap<String, AsyncBase<T>>();

    /**
     * 获取id对应的线程，不存在时创建
     * 
     * @param id
     */
    private AsyncBase<T> getOrCreateAsyncBase(String id) {
        AsyncBase<T> asyncBase = htAsyncBase.get(id);
        if (asyncBase == null) {
            // Rechecked under a lock on the interned name string, one object for equal strings, so
            // concurrent first adds for one id build a single worker.
            synchronized ((className + id).intern()) {
                asyncBase = htAsyncBase.get(id);
                if (asyncBase == null) {
                    // The worker has an unbounded queue and is not started yet, so className is
                    // set before start names the thread.
                    asyncBase = new AsyncBase<T>(false, Integer.MAX_VALUE) {

                        @Override
                        protected void process(T data) {
                            try {
                                AsyncSingleSeqThreadGroup.this
                                        .process(data);
                            } catch (Exception e) {
                                logger.error("{} process error[{}].", className,
                                        e);
                            }
                        }
                    };
                    asyncBase.className = className + id;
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

    /**
     * 添加队列数据
     * 
     * @param id
     * @param item
     */
    public void add(String id, T item) {
        logger.debug("{} add {} {} begin", new Object[] { className, id, item });
        AsyncBase<T> asyncBase = getOrCreateAsyncBase(id);
        if (asyncBase != null) {
            if (!asyncBase.getThread().isAlive()) {
                // 删除失败线程
                htAsyncBase.remove(id, asyncBase);
                logger.debug("{} add {} threadNum remove", className, id);
                // 重新生成新队列
                this.add(id, item);
            } else {
                // 继续队列数据
                asyncBase.add(item);
            }

            logger.debug("{} threadStatus:{},Queue:{}", new Object[] {
                    className, asyncBase.getThread().isAlive(),
                    asyncBase.getQueue().size() });
            // Warns once the id's queue holds more than 100 waiting items.
            if (asyncBase.getQueue().size() > 100) {
                logger.warn("queue[{}] is critical[size:{}]",
                        className + asyncBase.className, asyncBase.getQueue()
                                .size());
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
        for (Map.Entry<String, AsyncBase<T>> entry : htAsyncBase.entrySet()) {
            AsyncBase<T> asyncBase = entry.getValue();
            asyncBase.dispose();
        }
    }

}
