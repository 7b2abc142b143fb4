/*
 * Spreads items over a fixed set of AsyncBase workers chosen by a hash of the item's id. All items
 * with one id go to the same worker and are processed in the order they were added, while ids on
 * different workers run in parallel. Subclasses override process, and each worker calls it and
 * logs any exception. A worker whose thread has died is removed when an add lands on it, which
 * changes the mapping for other ids too.
 */
package com.app.common.thread;

import com.app.common.logger.AsyncSlf4jLoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * 异步队列按编号顺序排列，线程组
 * 即同一个编号按同一个顺序排列
 * @param <T>
 */
public class AsyncSeqThreadGroup<T> {

    /**
     * 队列数组
     */
    private List<AsyncBase<T>> htAsyncBase = new ArrayList<AsyncBase<T>>();

    /**
     * 初始化队列组
     * 
     * @param asyncBaseNum
     *            队列组大小
     */
    public AsyncSeqThreadGroup(int asyncBaseNum) {
        // 使用asyncBaseNum个线程
        for (int i = 0; i < asyncBaseNum; i++) {
            // Each worker has an unbounded queue and is not started here, so className can be set
            // before start names the thread. className and logger are already set, because field
            // initializers run before this constructor body.
            AsyncBase<T> asyncBase = new AsyncBase<T>(false, Integer.MAX_VALUE) {

                @Override
                protected void process(T data) {
                    try {
                        AsyncSeqThreadGroup.this.process(data);
                    } catch (Exception e) {
                        logger.error("{} process error[{}].", className, e);
                    }
                }
            };
            // 按序号命名线程
            asyncBase.className = className + i;
            asyncBase.start();
            htAsyncBase.add(asyncBase);
        }
    }

    /**
     * 日志对象`
     * 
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
        // 定义插入同步队列的编号; with no worker left the item is logged as not queued
        int index = htAsyncBase.size() == 0 ? -1 : Math.abs((id + "").hashCode() % htAsyncBase.size());
        // The index is the id's hash remainder made non-negative. Example: hash -7 with three
        // workers gives -7 % 3 = -1, so index 1. A null id hashes as the text null.
        logger.debug("{} add {} threadNum:{} ", new Object[] { className, id,
                index });

        AsyncBase<T> asyncBase = index < 0 ? null : htAsyncBase.get(index);
        if (asyncBase != null) {
            // 线程已停止时移除该队列并重新选择
            if (!asyncBase.getThread().isAlive()) {
                htAsyncBase.remove(index);
                logger.debug("{} add {} threadNum:{} remove", new Object[] {
                        className, id, index });
                // 重新选择队列
                this.add(id, item);
            } else {
                // 添加队列
                asyncBase.add(item);
            }

            logger.debug("{} threadStatus:{},Queue:{}", new Object[] {
                    className, asyncBase.getThread().isAlive(),
                    asyncBase.getQueue().size() });
            // Warns once the chosen worker holds more than 100 waiting items.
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
     * 销毁
     */
    public void dispose() {
        for (AsyncBase<T> asyncBase : htAsyncBase) {
            asyncBase.dispose();
        }
    }

}
