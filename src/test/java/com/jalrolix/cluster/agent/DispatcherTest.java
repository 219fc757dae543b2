/*
 * Drives Dispatcher through start, record serving, timeouts, clustering and shutdown, using
 * RecordingLoaders as the caller's side. The settings come from cluster-test.conf, loaded once
 * before any test. Background progress is observed by polling: waitFor retries a condition, and
 * running() tells when a dispatcher is RUNNING with a given member count and order.
 */
package com.jalrolix.cluster.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.jalrolix.cluster.agent.integration.Record;
import com.jalrolix.cluster.agent.integration.RecordLoaders;
import com.jalrolix.cluster.agent.utils.ConfigLoader;
import com.jalrolix.cluster.agent.utils.PolicyInfo;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.management.ObjectName;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.BeforeClass;
import org.junit.Test;

public class DispatcherTest {

    /** The caller's part: hands out five records a load and records what the dispatcher passes. */
    static class RecordingLoaders implements RecordLoaders {

        /**
         * volatile so that the polling in running() sees the latest policy written through
         * setPolicy or updatePolicy.
         */
        volatile PolicyInfo policy;
        /**
         * Number of loads so far; it is the prefix of each id, so load 0 yields 0-0 to 0-4 and
         * load 1 yields 1-0 to 1-4.
         */
        int loads;
        final List<String> processed = new ArrayList<String>();
        final List<String> timedOut = new ArrayList<String>();

        public void setPolicy(PolicyInfo data) { policy = data; }

        public PolicyInfo getPolicy() { return policy; }

        public void updatePolicy(PolicyInfo info) { policy = info; }

        public synchronized List<Record> getRecords() {
            List<Record> records = new ArrayList<Record>();
            for (int i = 0; i < 5; i++) {
                final String id = loads + "-" + i;
                records.add(new Record() {
                    public String getID() { return id; }
                    public String getBatchId() { return null; }
                    public void setBatchId(String batchId) { }
                });
            }
            loads++;
            return records;
        }

        /**
         * Fixed value that the test expects back from getQueueDbSize.
         */
        public int getRecordDbSize() { return 42; }

        /**
         * Keeps the acknowledged ids in the order given and reports all of them as updated.
         */
        public synchronized int updateProcessedRecord(List<String> ids) {
            processed.addAll(ids);
            return ids.size();
        }

        public synchronized void processTimeoutRecord(List<String> ids) { timedOut.addAll(ids); }

        public int parseQueueDbSize(ResultSet resultSet) { return 0; }
    }

    @BeforeClass
    public static void loadConfig() {
        ConfigLoader.createInstance(DispatcherTest.class.getResource("/cluster-test.conf").getPath());
    }

    /**
     * The condition is checked before the deadline, so one already true returns at once; otherwise
     * it is retried every 100 ms, and the test fails after 60 seconds.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    private static Callable<Boolean> running(final Dispatcher dispatcher, final RecordLoaders loaders,
            final int members, final int order) {
        return new Callable<Boolean>() {
            public Boolean call() {
                PolicyInfo policy = loaders.getPolicy();
                // A null policy yields false rather than an exception.
                return dispatcher.getState() == Dispatcher.DispatcherState.RUNNING && policy != null
                        && policy.getNumMembers() == members && policy.getOrder() == order;
            }
        };
    }

    private static List<String> ids(List<Record> records) {
        List<String> ids = new ArrayList<String>();
        for (Record record : records) {
            ids.add(record.getID());
        }
        return ids;
    }

    @Test
    public void singleNodeServesRecordsInBatches() throws Exception {
        final List<String> logged = Collections.synchronizedList(new ArrayList<String>());
        Logger logger = Logger.getLogger("single");
        logger.addAppender(new AppenderSkeleton() {
            protected void append(LoggingEvent event) { logged.add(event.getRenderedMessage()); }
            public void close() { }
            public boolean requiresLayout() { return false; }
        });
        final RecordingLoaders loaders = new RecordingLoaders();
        final Dispatcher dispatcher = Dispatcher.createInstance(loaders, "single", logger);
        // A second node under the same name is refused, and the first stays registered under it.
        assertNull(Dispatcher.createInstance(loaders, "single", logger));
        assertSame(dispatcher, Dispatcher.getInstance("single"));
        // The object name is the fixed prefix followed by the node name.
        assertTrue(ManagementFactory.getPlatformMBeanServer()
                .isRegistered(new ObjectName("agent:name=viewChangeHandlersingle")));
        waitFor(running(dispatcher, loaders, 1, 0));
        // The logged SQL is filled in for one member and order 0.
        assertTrue(logged.contains("Apply a new policy: SELECT id FROM records WHERE MOD(id, 1) = 0"));

        // The first request finds nothing; the queue then fills to five records, one load's worth.
        assertTrue(dispatcher.getRecords(2).isEmpty());
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return dispatcher.getQueueMemSize() == 5; }
        });
        // Records come out in load order, two per call, which leaves one in memory after the
        // second call.
        assertEquals(Arrays.asList("0-0", "0-1"), ids(dispatcher.getRecords(2)));
        assertEquals(Arrays.asList("0-2", "0-3"), ids(dispatcher.getRecords(2)));
        assertEquals(1, dispatcher.getQueueMemSize());
        assertEquals(42, dispatcher.getQueueDbSize());
        dispatcher.updateProcessedRecord(Arrays.asList("0-0", "0-1"));
        // Acknowledged ids are passed straight through to the loaders.
        assertEquals(Arrays.asList("0-0", "0-1"), loaders.processed);

        // The queue is drained with three records unacknowledged: the next load waits for them
        // until the configured timeout, then hands them back.
        assertEquals(Arrays.asList("0-4"), ids(dispatcher.getRecords(5)));
        // A second after the queue is emptied, no second load has run, because 0-2, 0-3 and 0-4
        // are still unacknowledged.
        Thread.sleep(1000);
        assertEquals(1, loaders.loads);
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return dispatcher.getQueueMemSize() == 5; }
        });
        // The three unacknowledged records come back through processTimeoutRecord in the order
        // they were served, and the queue is then refilled by load 1.
        assertEquals(Arrays.asList("0-2", "0-3", "0-4"), loaders.timedOut);
        assertEquals(Arrays.asList("1-0"), ids(dispatcher.getRecords(1)));

        Dispatcher.destroy();
        assertNull(Dispatcher.getInstance("single"));
        new ServerSocket(7900, 1, InetAddress.getByName("127.0.0.1")).close();
    }

    @Test
    public void nodeThatCannotJoinIsNotServed() {
        // A node that cannot start yields null and leaves nothing registered under its name.
        assertNull(Dispatcher.createInstance(new RecordingLoaders(), "badstack", Logger.getLogger("badstack")));
        assertNull(Dispatcher.getInstance("badstack"));
    }

    @Test
    public void twoNodesShareTheClusterAndOneLeaves() throws Exception {
        RecordingLoaders loadersA = new RecordingLoaders();
        RecordingLoaders loadersB = new RecordingLoaders();
        Dispatcher a = Dispatcher.createInstance(loadersA, "a", Logger.getLogger("a"));
        Dispatcher b = Dispatcher.createInstance(loadersB, "b", Logger.getLogger("b"));
        waitFor(running(a, loadersA, 2, 0));
        // With two members, a takes order 0 and b takes order 1.
        waitFor(running(b, loadersB, 2, 1));

        // Only b's agent is stopped, so a must see the cluster shrink to one member at order 0.
        b.getAgent().destroy();
        waitFor(running(a, loadersA, 1, 0));
        Dispatcher.destroy();
    }
}
