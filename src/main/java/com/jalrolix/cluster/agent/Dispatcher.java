/*
 * Hands batches of records from a database-backed loader to workers, one dispatcher per configured
 * node, and uses ClusterAgent to coordinate with the other members. A state machine drives it:
 * READY until every member reports ready, when onReady switches to RUNNING; getRecords drains the
 * queue, and on emptying it switches to WAIT_TO_LOAD_MESSAGES and runs RecordLoader on the
 * executor. RecordLoader waits for handed-out ids to be acknowledged through
 * updateProcessedRecord, or times them out, then fetches in LOADING_MESSAGES and returns to
 * RUNNING. A view change builds a new policy, waits or times out for acknowledgements, clears the
 * queue and notifies ready. State and queue changes are mostly guarded by lock, and the ids in
 * process by the list's own monitor.
 */
package com.jalrolix.cluster.agent;

import com.jalrolix.cluster.agent.integration.Record;
import com.jalrolix.cluster.agent.integration.RecordLoaders;
import com.jalrolix.cluster.agent.utils.ConfigHolder;
import com.jalrolix.cluster.agent.utils.ConfigLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.jgroups.ChannelException;

/**
 * The processing agent when first startup or each new view
 *
 */
public class Dispatcher {

    /**
     * Status of a member in cluster
     */
    public static enum DispatcherState {

        /**
         * Records are served to workers
         */
        RUNNING, /**
         * Start up state and state after checking ready, waiting for the
         * other members to be ready
         */
        READY, /**
         * Queue is empty, waiting for processing records to be acknowledged
         * before loading
         */
        WAIT_TO_LOAD_MESSAGES, /**
         * State while process loading messages from DB
         */
        LOADING_MESSAGES, /**
         * State after a view change while waiting for processing records to
         * be acknowledged
         */
        WAIT_TO_APPLY_NEW_POLICY,
    };
    private DispatcherState state;
    private Queue<Record> queue = new LinkedList<Record>(); // loaded record queue
    /**
     * Ids are added in getRecords, removed in updateProcessedRecord and cleared on timeout; an
     * empty list lets loading or a new policy go ahead.
     */
    private final List<String> processingList = Collections.synchronizedList(new ArrayList<String>()); // unacknowledged record ids in process
    private final Object lock = new Object();
    /**
     * Static, so these counters are shared by every dispatcher in the JVM; they only label the
     * extra log lines.
     */
    private static int loadTimes = 0;
    private static int timeoutTimes = 1;
    private ExecutorService executor = Executors.newCachedThreadPool();
    private Logger logger;
    private RecordLoaders recordLoaders;
    private Policy policy;
    private ClusterAgent agent;
    private ConfigHolder configHolder;
    private RecordLoader loader;
    /**
     * At most one dispatcher per ConfigHolder, keyed by ConfigHolder equality.
     */
    private static final Map<ConfigHolder, Dispatcher> DISPATCHER_MAP = new HashMap<ConfigHolder, Dispatcher>();

    ExecutorService getExecutor() {
        return executor;
    }

    Logger getLogger() {
        return logger;
    }

    RecordLoaders getRecordLoaders() {
        return recordLoaders;
    }

    ClusterAgent getAgent() {
        return agent;
    }

    ConfigHolder getConfigHolder() {
        return configHolder;
    }

    /**
     * Returns null if the id has no config, if a dispatcher for that config already exists
     * (getInstance returns it), or if its agent failed to start.
     */
    public static Dispatcher createInstance(RecordLoaders recordLoaders, String id, Logger logger) {
        Dispatcher dis = null;
        ConfigHolder configHolder = ConfigLoader.getInstance().getConfigHolder(id);
        if (configHolder != null) {
            synchronized (DISPATCHER_MAP) {
                if (!DISPATCHER_MAP.containsKey(configHolder)) {
                    dis = new Dispatcher(recordLoaders, configHolder, logger);
                    // A node whose agent could not join the cluster is not kept or returned.
                    if (dis.agent != null) {
                        DISPATCHER_MAP.put(configHolder, dis);
                    } else {
                        dis = null;
                    }
                }
            }
        }
        return dis;
    }

    public static Dispatcher getInstance(String id) {
        Dispatcher dis = null;
        ConfigHolder configHolder = ConfigLoader.getInstance().getConfigHolder(id);
        if (configHolder != null) {
            synchronized (DISPATCHER_MAP) {
                dis = DISPATCHER_MAP.get(configHolder);
            }
        }
        return dis;
    }

    /**
     * Every registered agent is destroyed and the map emptied, so later getInstance calls return
     * null.
     */
    public static void destroy() {
        synchronized (DISPATCHER_MAP) {
            for (Dispatcher dispatcher : DISPATCHER_MAP.values()) {
                dispatcher.agent.destroy();
            }
            DISPATCHER_MAP.clear();
        }
    }

    private Dispatcher(RecordLoaders recordLoaders, ConfigHolder configHolder, Logger logger) {
        this.recordLoaders = recordLoaders;
        this.configHolder = configHolder;
        this.logger = logger;
        loader = new RecordLoader();
        policy = new Policy(this);
        // Starting in READY makes the first view go straight to notifyReady.
        state = DispatcherState.READY;
        logger.debug("Node is " + state);
        logger.debug("Create Dispatcher with params: \n"
                + "Cluster name: " + configHolder.getClusterName() + "\n"
                + "IP: " + configHolder.getIp() + "\n"
                + "Node Name: " + configHolder.getNodeName() + "\n"
                + "initital Hosts: " + configHolder.getInitialHosts() + "\n"
                + "SqlMo: " + configHolder.getSqlMoPattern());
        // Created after the fields above are set, since the agent's constructor reads the logger
        // and config through this object.
        agent = new ClusterAgent(this);
        try {
            agent.start();
        } catch (ChannelException ex) {
            logger.error("Can't start agent " + ex);
            // Stops the handler thread the agent's constructor started; the channel is null when
            // start threw before creating it.
            agent.destroy();
            agent = null;
        }
    }

    /**
     * Create a new policy and notify ready
     *
     * @param nbMembers number of members in the view
     * @param order rank of this member in the view
     */
    void onViewChanged(int nbMembers, int order) {
        // The policy is rebuilt and pushed to the loaders before the state changes.
        policy.createNewPolicy(nbMembers, order);
        switch (state) {
            // Records may be out with workers, so checkReady waits for their acknowledgement,
            // blocking the calling thread for up to the timeout.
            case RUNNING:
            case WAIT_TO_LOAD_MESSAGES:
                synchronized (lock) {
                    logger.debug("Switch state from " + state
                            + " to WAIT_TO_APPLY_NEW_POLICY");
                    state = DispatcherState.WAIT_TO_APPLY_NEW_POLICY;
                }
                checkReady();
                break;
            case READY:
                logger.debug("I'm " + state + ". Wait others ready");
                agent.notifyReady();
                break;
            // An in-flight loadMoMessages then sees READY, so it neither queues its fetch nor
            // switches to RUNNING.
            case LOADING_MESSAGES:
                synchronized (lock) {
                    queue.clear();
                    logger.debug("Switch state from " + state + " to READY");
                    state = DispatcherState.READY;
                }
                agent.notifyReady();
                break;
        }
    }

    /**
     * Check ready or loaded list has been Acked. Timeout if the loaded list
     * hasn't been Acked
     */
    private void checkReady() {
        // Integer division sets the number of checks, e.g. timeout 30000 and interval 1000 give 30
        // checks one second apart; a timeout below the interval gives none and goes straight to
        // the timeout path.
        for (int i = 0; i < configHolder.getTimeout()
                / configHolder.getCheckInterval(); i++) {
            if (processingList.isEmpty()) {
                logger.debug("Switch state from " + state + " to READY");
                state = DispatcherState.READY;
                break;
            }
            try {
                Thread.sleep(configHolder.getCheckInterval());
            } catch (InterruptedException ex) {
                logger.debug("Sleeping check interval on checkReady fail");
            }
        }
        // Still waiting after the loop means ids were never acknowledged, so they are reported to
        // the loaders as timed out.
        synchronized (lock) {
            if (state == DispatcherState.WAIT_TO_APPLY_NEW_POLICY) {
                logger.debug("Timeout when waiting ready checker");
                processTimeoutRecords();
                logger.debug("Switching state from " + state + " to READY");
                state = DispatcherState.READY;
            }
            // Cleared on both paths so records loaded under the old policy are never served.
            queue.clear();
        }
        agent.notifyReady();
    }

    /**
     * On ready to process records
     */
    void onReady() {
        // The queue is empty after a view change, so the first getRecords call in RUNNING returns
        // nothing and starts a load.
        synchronized (lock) {
            logger.debug("Switch state from " + state
                    + " to RUNNING");
            state = DispatcherState.RUNNING;
            logger.debug("Apply a new policy: " + policy.getSqlStatement());
        }
    }

    /**
     * Get member status
     *
     * @return the current state
     */
    public synchronized DispatcherState getState() {
        return state;
    }

    /**
     * Provide mo messages for many workers
     *
     * @param number maximum number of records to take
     * @return the records taken from the queue
     */
    public List<Record> getRecords(int number) {
        List<Record> list = new ArrayList<Record>();
        Record temp = null;
        synchronized (lock) {
            if (state == DispatcherState.RUNNING) {
                // Takes the smaller of the request and the queue: queue 7 and number 10 take 7 and
                // empty it, starting the loader; queue 20 and number 10 take 10 and stay RUNNING.
                int min = queue.size() > number ? number : queue.size();
                for (int i = 0; i < min && state == DispatcherState.RUNNING; i++) {
                    temp = queue.remove();
                    list.add(temp);
                    synchronized (processingList) {
                        processingList.add(temp.getID());
                    }
                }
                // Leaving RUNNING here means emptying the queue starts only one loader run.
                if (state == DispatcherState.RUNNING && queue.size() == 0) {
                    logger.debug("Switch state from " + state + " to WAIT_TO_LOAD_MESSAGES");
                    state = DispatcherState.WAIT_TO_LOAD_MESSAGES;
                    executor.execute(loader);
                }
            }
        }
        return list;
    }

    public int getQueueMemSize() {
        synchronized (lock) {
            return queue.size();
        }
    }

    public int getQueueDbSize() {
        return recordLoaders.getRecordDbSize();
    }

    /**
     * Mark records as processed and remove them from the unacknowledged list.
     */
    public synchronized int updateProcessedRecord(List<String> idList) {
        int result = recordLoaders.updateProcessedRecord(idList);
        synchronized (processingList) {
            processingList.removeAll(idList);
        }
        return result;
    }

    /**
     * Hand the unacknowledged records to the loaders as timed out and clear
     * the processing list.
     */
    private void processTimeoutRecords() {
        // With N = NUMBERS_RECORDS_ON_A_LINE, nb reaches N after N-1 ids, so the first line holds
        // N-1 ids and each later line N, e.g. 9 then 10 for N = 10.
        synchronized (processingList) {
            if (configHolder.isEnableExtraLog()) {
                int nb = 1;
                StringBuffer buf = new StringBuffer("\n The " + timeoutTimes + " timeout: ");
                for (String id : processingList) {
                    if (nb % ConfigHolder.NUMBERS_RECORDS_ON_A_LINE == 0) {
                        buf.append("\n The " + timeoutTimes + " timeout: " + id + " ");
                        nb = 1;
                    } else {
                        buf.append(id + " ");
                        nb++;
                    }
                }
                logger.debug(buf.toString());
            }
            // The loaders get the ids before the list is cleared.
            recordLoaders.processTimeoutRecord(processingList);
            processingList.clear();
        }
        // Starts at 1 and rises once per timeout, labelling the next timeout log.
        timeoutTimes++;
    }

    /**
     * Log loaded messages
     */
    private void showLoadedRecords() {
        if (configHolder.isEnableExtraLog()) {
            int nb = 1;
            StringBuffer buf = new StringBuffer("\n The " + loadTimes + " load: ");
            for (Record mo : queue) {
                if (nb % ConfigHolder.NUMBERS_RECORDS_ON_A_LINE == 0) {
                    buf.append("\n The " + loadTimes + " load: " + mo.getID() + " ");
                    nb = 1;
                } else {
                    buf.append(mo.getID() + " ");
                    nb++;
                }
            }
            logger.debug(buf.toString());
        }
    }

    /**
     * Runnable to process load mo message
     */
    private class RecordLoader implements Runnable {

        @Override
        public void run() {
            int i = 0;
            // Checks at most timeout / checkInterval times, and stops early if a view change moves
            // the state off WAIT_TO_LOAD_MESSAGES.
            while (i < configHolder.getTimeout()
                    / configHolder.getCheckInterval() && state == DispatcherState.WAIT_TO_LOAD_MESSAGES) {
                i++;
                if (processingList.size() == 0) {
                    loadMoMessages();
                    return;
                } else {
                    try {
                        Thread.sleep(configHolder.getCheckInterval());
                    } catch (InterruptedException ex) {
                        logger.debug("Sleeping check interval on RecordLoader fail");
                    }
                }
            }
            // On timeout the unacknowledged ids are timed out and loading goes ahead regardless.
            if (state == DispatcherState.WAIT_TO_LOAD_MESSAGES) {
                logger.debug("Timeout when waiting to load message.");
                processTimeoutRecords();
                loadMoMessages();
            }
        }

        /**
         * The state is marked under lock, the fetch runs without lock so getRecords and view
         * changes are not blocked, then the state is checked again before queuing.
         */
        private void loadMoMessages() {
            synchronized (lock) {
                if (state == DispatcherState.WAIT_TO_LOAD_MESSAGES) {
                    logger.debug("Switch state from " + state + " to LOADING_MESSAGES");
                    state = DispatcherState.LOADING_MESSAGES;
                }
            }
            List<Record> listRecord = null;
            try {
                listRecord = recordLoaders.getRecords();
                // Counts every fetch that returned without throwing, including null or empty
                // results.
                loadTimes++;
                if (listRecord != null && !listRecord.isEmpty()) {
                    // A view change made during the fetch means the records are discarded, not queued.
                    synchronized (lock) {
                        if (state == DispatcherState.LOADING_MESSAGES) {
                            queue.addAll(listRecord);
                        }
                    }
                    listRecord.clear();
                    listRecord = null;
                }
            } catch (Exception ex) {
                // A failed fetch is only logged; the finally block still returns to RUNNING with
                // an empty queue, so the next getRecords starts another load.
                logger.debug(new Date() + "\nERROR process" + ex.getMessage());
            } finally {
                synchronized (lock) {
                    // Only a load not interrupted by a view change returns to RUNNING and logs
                    // what was loaded.
                    if (state == DispatcherState.LOADING_MESSAGES) {
                        logger.debug("Switch state from " + state + " to RUNNING");
                        state = DispatcherState.RUNNING;
                        showLoadedRecords();
                    }
                }
            }
        }
    }
}
