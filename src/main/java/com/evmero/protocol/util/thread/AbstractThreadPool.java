/*
 * Base for named worker pools. Each instance builds one ManagedThreadPool from getters that
 * subclasses may override (by default 5 core threads, 10 max threads, a 10-second keep-alive and a
 * queue size of 200000), and execute hands tasks to it.
 */
package com.evmero.protocol.util.thread;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

/**
 * 线程池基础,维护一个线程池即可
 *
 */
public abstract class AbstractThreadPool {
    private ManagedThreadPool pool =  null;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());// 主线程handler

    // 需要子类实现
    protected abstract String getPoolName();

    public void execute(ManagedThreadPool.AsyncTask task) {
        this.pool.execute(task);
    }
    /**
     * The getters run inside this constructor, before a subclass's own field initializers, so
     * overrides must return constants rather than read subclass fields.
     */
    public AbstractThreadPool() {
        if(this.pool == null){
            this.pool = new ManagedThreadPool(this.getPoolName(),
                    this.getCorePoolSize(),
                    this.getMaxPoolSize(),
                    this.getKeepAliveTime(),
                    TimeUnit.SECONDS,
                    this.getQueueSize());
        }
    }

    // 默认配置,子类可以直接重写
    protected int getCorePoolSize() {
        return 5;
    }
    protected int getMaxPoolSize() {
        return 10;
    }
    protected long getKeepAliveTime() {
        return 10L;
    }
    protected int getQueueSize() {
        return 200000;
    }
}
