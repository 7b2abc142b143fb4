/*
 * Logs the size of a named list and warns when it exceeds a limit, using static settings shared by
 * every caller.
 */
package com.app.common.thread;

import com.app.common.logger.AsyncSlf4jLoggerFactory;

import java.util.LinkedList;

import org.slf4j.Logger;

/*
 * 队列的大小
 */
public class AsyncQueue {

    // 是否打印队列大小
    public static boolean isPrint = false;
    // 打印日志的级别0:debug;1:info;2:warn
    public static int printLevel = 1;
    // 正常队列最大为多少
    public static int MaxSize = 100;
    static Logger logger = AsyncSlf4jLoggerFactory
            .getLogger(AsyncQueue.class);

    /**
     * 打印队列大小
     * 
     * @param name
     * @param queue
     */
    public static void printQueueSize(String name, LinkedList queue) {
        // 计算队列的大小
        int size = queue.size();
        // printLevel 2 logs at warn, 1 at info and 0 at debug; any other value prints nothing.
        if (isPrint) {
            if (printLevel == 2) {
                logger.warn("{} size:{}", name, queue.size());
            } else if (printLevel == 1) {
                logger.info("{} size:{}", name, queue.size());
            } else if (printLevel == 0) {
                logger.debug("{} size:{}", name, queue.size());
            }
        }
        // Checked even when isPrint is false; with MaxSize 100, a list of 101 entries warns.
        if (size > MaxSize) {
            logger.warn("queues[{}:size:{}] is greater than {}", new Object[] {
                    name, queue.size(), MaxSize });
        }
    }

}
