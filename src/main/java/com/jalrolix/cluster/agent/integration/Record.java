/*
 * Contract for a record exposing an id and a settable batch id.
 */
package com.jalrolix.cluster.agent.integration;

public interface Record {
    public String getID();
    public String getBatchId();
    public void setBatchId(String batchId);
}
