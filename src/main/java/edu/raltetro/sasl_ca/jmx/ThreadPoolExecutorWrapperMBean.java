/*
 * Management interface whose attributes the wrapper maps onto its executor; keep-alive time is in
 * milliseconds.
 */
package edu.raltetro.sasl_ca.jmx;

public interface ThreadPoolExecutorWrapperMBean {

    int getCorePoolSize();

    void setCorePoolSize(int value);

    int getCurrentPoolSize();

    long getKeepAliveTime();

    void setKeepAliveTime(long value);

    int getLargestPoolSize();

    int getMaximumPoolSize();

    void setMaximumPoolSize(int value);

    void startAllCoreThreads();
}
