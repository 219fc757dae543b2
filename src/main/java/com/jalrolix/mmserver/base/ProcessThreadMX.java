package com.jalrolix.mmserver.base;

import java.lang.management.ManagementFactory;

import javax.management.ObjectName;

import org.apache.log4j.Logger;

/**
 * A named background thread that calls process() again and again until stopProcess(), and that can
 * register itself as an MBean in the platform MBean server.
 */
public abstract class ProcessThreadMX extends Thread implements ProcessThreadMXMBean {

    protected String objectName;
    protected Logger logger = Logger.getLogger(ProcessThreadMX.class);
    /**
     * The field is volatile so that run() sees a stop set from another thread.
     */
    private volatile boolean stopped = false;

    public ProcessThreadMX(String threadName) {
        super(threadName);
        // A background thread must not keep the JVM alive before it is stopped.
        setDaemon(true);
    }

    /**
     * The name must be a valid ObjectName. The platform server rejects a second registration under
     * the same name.
     */
    public void registerAgent(String objectName) throws Exception {
        ManagementFactory.getPlatformMBeanServer().registerMBean(this, new ObjectName(objectName));
    }

    protected abstract void process();

    /** Ends the loop once the current process() call returns. */
    public void stopProcess() {
        stopped = true;
    }

    @Override
    public void run() {
        // process() is called back to back with no pause, so any waiting has to happen inside
        // process().
        while (!stopped) {
            process();
        }
    }
}
