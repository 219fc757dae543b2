/*
 * Declares the contract for a database-backed record source: holding an SQL statement, fetching
 * and parsing records, handling processed or timed-out records by id, and checking the database.
 */
package com.jalrolix.cluster.agent.integration;

import java.sql.ResultSet;
import java.util.List;

public interface DbProcessor {

    /**
     * Interface fields are implicitly public static final, so these two int codes, 0 and 1, are
     * shared constants.
     */
    int DATABASE_IS_ALIVE = 0;
    int DATABASE_ID_DEAD = 1;

    public void setStatement(String statement);

    public String getStatement();

    public void updateStatement(String statement);

    public List<Record> getRecords();

    public int updateProcessedRecord(List<Long> recordList);

    public void processTimeoutRecord(List<Long> recordList);

    public Record parse(ResultSet resultSet);

    public int checkDatabase();

}
