package com.jalrolix.mmserver.base;

/**
 * Management interface of a ProcessThreadMX: what its thread already tells.
 */
public interface ProcessThreadMXMBean {

    /**
     * Both methods are inherited from Thread, so implementers need no extra code for them.
     */
    public String getName();

    public boolean isAlive();
}
