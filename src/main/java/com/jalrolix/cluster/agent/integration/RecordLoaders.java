/*
 * Contract for a record source that holds a PolicyInfo, lists pending records, reports record
 * counts, and takes lists of record ids to mark as processed or timed out.
 */
package com.jalrolix.cluster.agent.integration;

import com.jalrolix.cluster.agent.utils.PolicyInfo;

import java.sql.ResultSet;
import java.util.List;

public interface RecordLoaders {

    /**
     * Integer status codes, 0 and 1, for whether the database is reachable.
     */
    public int DATABASE_IS_ALIVE = 0;
    public int DATABASE_ID_DEAD = 1;

    public void setPolicy(PolicyInfo data);

    public PolicyInfo getPolicy();

    public void updatePolicy(PolicyInfo info);
    
    public List<Record> getRecords();

    public int getRecordDbSize();
    
    public int updateProcessedRecord(List<String> failedId);

    public void processTimeoutRecord(List<String>  failedId);

    public int parseQueueDbSize(ResultSet resultSet);
}
