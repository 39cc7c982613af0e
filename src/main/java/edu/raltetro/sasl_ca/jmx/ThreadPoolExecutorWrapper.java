/*
 * Exposes a ThreadPoolExecutor through the ThreadPoolExecutorWrapperMBean management interface,
 * passing each read straight to the executor and each write through a range check. Setters are
 * synchronized on the wrapper so concurrent management writes apply one at a time; keep-alive
 * values are in milliseconds.
 */
package edu.raltetro.sasl_ca.jmx;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolExecutorWrapper implements ThreadPoolExecutorWrapperMBean {

    private ThreadPoolExecutor executor;

    public ThreadPoolExecutorWrapper(ThreadPoolExecutor executor) {
        this.executor = executor;
    }

    public int getCorePoolSize() {
        return executor.getCorePoolSize();
    }

    /**
     * Values of 0 or less are silently ignored, so setCorePoolSize(0) leaves the core size
     * unchanged.
     */
    public synchronized void setCorePoolSize(int value) {
        if (value > 0) {
            executor.setCorePoolSize(value);
        }
    }

    public int getCurrentPoolSize() {
        // Counts threads actively running tasks, not all pooled threads, so an idle pool reports
        // 0.
        return executor.getActiveCount();
    }

    public long getKeepAliveTime() {
        return executor.getKeepAliveTime(TimeUnit.MILLISECONDS);
    }

    public synchronized void setKeepAliveTime(long value) {
        // technically it shouldn't be negative, but a zero keep-alive time is valid
        if (value > -1) {
            executor.setKeepAliveTime(value, TimeUnit.MILLISECONDS);
        }
    }

    public int getLargestPoolSize() {
        return executor.getLargestPoolSize();
    }

    public int getMaximumPoolSize() {
        return executor.getMaximumPoolSize();
    }

    /**
     * The executor itself throws IllegalArgumentException when the value is below the core size.
     */
    public synchronized void setMaximumPoolSize(int value) {
        if (value > 0) {
            executor.setMaximumPoolSize(value);
        }
    }

    public void startAllCoreThreads() {
        // The count of newly started threads that this call returns is discarded.
        executor.prestartAllCoreThreads();
    }

}
