/*
 * Wraps a ThreadPoolExecutor that runs each task's background step on a pool thread and posts the
 * result to the main thread. Executors are shared through a static cache, so constructors with
 * identical settings reuse one executor. execute blocks the calling thread while the executor's
 * queue is full, polling until space frees.
 */
package com.evmero.protocol.util.thread;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 管理一个线程池<br/>
 * <br>
 * 包含任务队列、线程最大数量等功能<br>
 * 如果任务没有更多的空闲线程当前就排队
 *
 */
public class ManagedThreadPool {
    /**
     * Maps a key from buildKey to its ThreadPoolExecutor; Hashtable synchronizes each access, and
     * this class only ever adds entries.
     */
    private static Map poolCache = new Hashtable();

    /**
     * The default pool yields "HB-ThreadPools#5#10#10#SECONDS#200000"; the key holds the requested
     * capacity, not the scaled one.
     */
    private String buildKey(String poolName, int coreSize, int maxSize,
                            long keepLive, TimeUnit unit, int capacity, String separator) {
        StringBuilder keyBuilder = new StringBuilder();
        keyBuilder.append(poolName).append(separator);
        keyBuilder.append(coreSize).append(separator);
        keyBuilder.append(maxSize).append(separator);
        keyBuilder.append(keepLive).append(separator);
        keyBuilder.append(unit.toString()).append(separator);
        keyBuilder.append(capacity);
        return keyBuilder.toString();
    }

    public interface AsyncTask {
        // 工作在线程池/子线程
        Object doInBackground();

        // 结果通知主线程
        void onComplete(Object result);
    }
    private Handler handler;
    private ThreadPoolExecutor executor;
    private String poolName;
    private int queueCapacity;

    public int getQueueSize(){
        return executor.getQueue().size();
    }

    /**
     * 任务数量比较多时，添加延迟
     */
    private void waitForQueueSpace(){
        // Polls every 100 ms and blocks the caller, including the main thread if it calls execute,
        // until the queue holds fewer than queueCapacity tasks.
        while(getQueueSize() >= queueCapacity){
            SystemClock.sleep(100);
        }
    }
    /**
     * 执行任务
     */
    public void execute(final ManagedThreadPool.AsyncTask task) {
        waitForQueueSpace();
        Runnable runnable = new Runnable() {
            public void run() {
                // If doInBackground throws, the pool thread stops here and onComplete is never
                // posted.
                final Object obj = task.doInBackground();
                handler.post(new Runnable() {
                    public void run() {
                        task.onComplete(obj);
                    }
                });
            }
        };

        executor.execute(runnable);
    }

    public ManagedThreadPool(String poolName, int coreSize, int maxSize, long keepLive, TimeUnit unit, int capacity) {
        super();
        synchronized (this) {
            this.poolName = poolName;
            // The queue is sized at 1.5 times the request, truncated, so 200000 gives 300000.
            this.queueCapacity = (int)(capacity * 1.5);
            this.handler = new Handler(Looper.getMainLooper());
            String key = this.buildKey(poolName, coreSize, maxSize, keepLive, unit, capacity, "#");
            if (poolCache.containsKey(key)) {
                this.executor = (ThreadPoolExecutor)poolCache.get(key);
            } else {
                this.executor = new ThreadPoolExecutor(coreSize, maxSize, keepLive, unit, new LinkedBlockingQueue(this.queueCapacity));
                poolCache.put(key, executor);
            }

        }
    }
}
