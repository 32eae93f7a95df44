/*
 * Runs submitted tasks on one thread pool whose threads are named android_0, android_1 and so on.
 * The work queue is unbounded, so tasks beyond the three core threads wait in the queue instead of
 * starting extra threads.
 */
package com.dorvovan.oaf.apiv3.executor;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Android多线程执行器
 * @see Executor
 */
public class AndroidExecutor implements Executor {
    private final ThreadPoolExecutor pool = new ThreadPoolExecutor(3, // 线程数
            5, // 最大线程数
            10, // 空闲线程存活时间
            TimeUnit.SECONDS, // 时间单位
            new LinkedBlockingQueue<Runnable>(),// 线程执行前所进入的队列
            new NamedThreadFactory() // 给线程取名字
    );

    @Override
    public void execute(Runnable runnable) {
        pool.execute(runnable);
    }

    private static class NamedThreadFactory implements ThreadFactory {

        private int counter = 0;

        @Override
        public synchronized Thread newThread(Runnable runnable) {
            // Synchronized so that two threads created at the same time cannot receive the same
            // number.
            return new Thread(runnable, "android_" + counter++);
        }
    }
}
