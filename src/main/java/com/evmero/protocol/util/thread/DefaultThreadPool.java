/*
 * Provides one shared pool named "HB-ThreadPools" with the base defaults; the holder class is
 * initialized on the first getInstance call, which builds the single instance.
 */
package com.evmero.protocol.util.thread;

/**
 * 默认线程池子类实现
 *
 */
public class DefaultThreadPool extends AbstractThreadPool {
    public DefaultThreadPool() {
    }

    /**
     * 单例
     */
    public abstract static class InstanceHolder {
        private static final DefaultThreadPool instance = new DefaultThreadPool();
    }
    public static AbstractThreadPool getInstance() {
        return InstanceHolder.instance;
    }

    @Override
    protected String getPoolName() {
        return "HB-ThreadPools";
    }
}
