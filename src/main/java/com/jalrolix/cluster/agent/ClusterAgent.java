/*
 * Joins a JGroups cluster and turns membership changes into calls on the Dispatcher. viewAccepted
 * records each new view, clears the senders already counted as ready and queues the view. A
 * handler thread takes queued views one at a time, works out the cluster size and this node's
 * index in the member list, and passes them to Dispatcher.onViewChanged. The dispatcher then calls
 * notifyReady, which after a pause broadcasts the current view id; receive counts distinct senders
 * of that id and calls Dispatcher.onReady once the count equals the view size. The view field, the
 * ready list and the view queue are shared between the JGroups callbacks and the handler thread.
 */
package com.jalrolix.cluster.agent;

import com.jalrolix.cluster.agent.utils.ConfigLoader;
import com.jalrolix.mmserver.base.ProcessThreadMX;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Queue;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.jgroups.Address;
import org.jgroups.ChannelException;
import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.ReceiverAdapter;
import org.jgroups.View;

/**
 * Handle cluster when a new view arrive: 1. Notify ready 2. Queue a new view
 *
 */
class ClusterAgent extends ReceiverAdapter {

    /**
     * Extra pause before the first view is applied; process() also ends with this pause each time
     * it runs.
     */
    private static final long WAIT_IF_FIRST_VIEW_TIME = 5000;
    /**
     * Delay notifyReady waits before broadcasting the view id.
     */
    private static final long WAIT_TO_NOTIFY_READY = 5000;
    private JChannel channel;
    private View view;
    private final Queue<View> queueView = new LinkedList<View>();
    /**
     * Sender address strings that sent a ready message for the current view id; emptied on every
     * new view.
     */
    private final List readyMembersList = new ArrayList();
    /**
     * Read and cleared only by the handler thread, so just the first view it takes gets the extra
     * wait.
     */
    private boolean isFirstView = true;
    private ViewChangedHandler viewChangedHandler;
    private final Dispatcher controller;
    private final Logger logger;

    public ClusterAgent(Dispatcher dispatcher) {
        this.controller = dispatcher;
        this.logger = controller.getLogger();
        // The handler thread is started here, before start() connects, so it is already polling
        // when the first view is queued.
        viewChangedHandler = new ViewChangedHandler("ViewHandler" + controller.getConfigHolder().getId());
        viewChangedHandler.start();
    }

    /**
     * The configured address, port and initial hosts are set as JVM system properties before the
     * channel is built from the configured protocol stack.
     */
    void start() throws ChannelException {
        Properties properties = System.getProperties();
        if (controller.getConfigHolder().getIp() != null) {
            properties.setProperty("jgroups.bind_addr", controller.getConfigHolder().getIp());
        }
        if (controller.getConfigHolder().getPort() != null) {
            properties.setProperty("jgroups.bind_port", controller.getConfigHolder().getPort());
        }
        if (controller.getConfigHolder().getInitialHosts() != null) {
            properties.setProperty("jgroups.tcpping.initial_hosts", controller.getConfigHolder().getInitialHosts());
            // With initial hosts set, preferIPv4Stack must be exactly "true"; if it is absent or
            // any other value, this throws before a channel exists.
            if (properties.getProperty("java.net.preferIPv4Stack") == null
                    || !properties.getProperty("java.net.preferIPv4Stack").equals("true")) {
                throw new ChannelException("Have to set -Djava.net.preferIPv4Stack=true before JVM initializes");
            }
            // The channel is created only when initial hosts are configured; otherwise start
            // throws and channel stays null.
            channel = new JChannel(controller.getConfigHolder().getProtocolStack());
            channel.setName(controller.getConfigHolder().getNodeName());
            // The receiver is set before connect so the first view and any ready messages reach
            // viewAccepted and receive.
            channel.setReceiver(this);
            channel.connect(controller.getConfigHolder().getClusterName());
        } else {
            throw new ChannelException("Have to set first member of cluster "
                    + "in a configuration file before start");
        }
    }

    /**
     * Close channel
     */
    void destroy() {
        // The handler is stopped even when start threw and no channel was created.
        viewChangedHandler.stopProcess();
        if (channel != null) {
            channel.disconnect();
            channel.close();
        }
    }

    public void viewAccepted(View newView) {
        logger.debug("New view: " + newView);
        if (view != null) {
            // Equal sizes also log the reduced-view warning, e.g. a view of 3 replaced by another
            // of 3.
            if (view.getMembers().size() >= newView.getMembers().size()) {
                logger.warn(ConfigLoader.reducedView);
            } else {
                logger.warn(ConfigLoader.increasedView);
            }
        }
        view = newView;
        // Ready senders from the previous view must not count toward the new one.
        synchronized (readyMembersList) {
            readyMembersList.clear();
        }
        synchronized (queueView) {
            // The view is only queued here; the waits and the dispatcher call happen on the
            // handler thread, not in the JGroups callback.
            queueView.add(view);
        }
    }

    /**
     * Receive the ready notification from others member
     *
     * @param msg the ready message carrying the view id
     */
    public void receive(Message msg) {
        logger.debug("Receives a message " + msg.getObject() + " from " + msg.getSrc());
        // Messages carrying any other view id, such as late ones from an older view, are ignored.
        if (msg.getObject().equals(view.getViewId())) {
            // The count is checked when the sender is new, or when the dispatcher is already
            // READY. Example: view of 3 members; the third distinct sender makes the list size 3,
            // equal to view.size(), and onReady is called.
            if (addToReadyMembersList(msg.getSrc().toString()) || controller.getState().equals(Dispatcher.DispatcherState.READY)) {
                if (readyMembersList.size() == view.size()) {
                    if (controller != null) {
                        /**
                         * All members of the view are ready
                         */
                        controller.onReady();
                    }
                }
            }
        }
    }

    /**
     * Linear scan; adds src and returns true only when it was not already listed.
     */
    private boolean addToReadyMembersList(String src) {
        boolean result = true;
        synchronized (readyMembersList) {
            for (int i = 0; i < readyMembersList.size(); i++) {
                if (readyMembersList.get(i).equals(src)) {
                    result = false;
                }
            }
            if (result) {
                readyMembersList.add(src);
            }
        }
        return result;
    }

    /**
     * Notify ready when a view changed, wait to notify ready for policy to be
     * valid
     */
    void notifyReady() {
        try {
            try {
                Thread.sleep(WAIT_TO_NOTIFY_READY);
            } catch (InterruptedException ex) {
                logger.debug("Wait to notify ready fail " + ex);
            }
            // A null destination sends to every member; the view is read after the sleep, so a
            // newer view accepted meanwhile has its id sent instead.
            channel.send(null, channel.getLocalAddress(), view.getViewId());
            logger.debug("Send successfully");
        } catch (Exception ex) {
            logger.error("Sends ready message fail " + ex);
        }
    }

    /**
     * Take the oldest view in queue view and pass the cluster size and the
     * local rank to the dispatcher
     */
    private class ViewChangedHandler extends ProcessThreadMX {

        private View oldestView;

        /**
         * Add JMX agent
         */
        public ViewChangedHandler(String threadName) {
            super(threadName);
            // If JMX registration fails it is only logged and the handler still runs.
            this.objectName = "agent:name=viewChangeHandler"
                    + ClusterAgent.this.controller.getConfigHolder().getId();
            logger = Logger.getLogger(objectName);

            try {
                registerAgent(objectName);
            } catch (Exception ex) {
                logger.error("Can't register view change handler agent... "
                        + ex.toString());
            }
        }

        protected void process() {
            synchronized (queueView) {
                logger.debug("Queue size: " + queueView.size());
                // poll returns null on an empty queue, leaving just the trailing sleep.
                oldestView = queueView.poll();
            }
            if (oldestView != null) {
                logger.debug("Process " + oldestView);
                if (isFirstView) {
                    isFirstView = false;
                    try {
                        /**
                         * the first view waits for WAIT_IF_FIRST_VIEW time
                         */
                        Thread.sleep(WAIT_IF_FIRST_VIEW_TIME);
                    } catch (InterruptedException ex) {
                        logger.debug("Error sleeping on the first view time..." + ex);
                    }
                }
                // Reads the channel, which is null if start threw.
                Address localAddr = channel.getLocalAddress();
                int clusterSize = oldestView.size();
                // Rank stays 0 if the local address is not in the view. Example: members [A, B, C]
                // with local B give clusterSize 3 and rank 1.
                int rank = 0;
                Vector<Address> mbrs = oldestView.getMembers();
                for (int i = 0; i < mbrs.size(); i++) {
                    if (mbrs.get(i).equals(localAddr)) {
                        rank = i;
                        break;
                    }
                }
                if (controller != null) {
                    /**
                     * Let the dispatcher apply the new view
                     */
                    controller.onViewChanged(clusterSize, rank);
                }
            }
            try {
                // The pause happens on every call, whether or not a view was taken.
                Thread.sleep(WAIT_IF_FIRST_VIEW_TIME);
            } catch (InterruptedException ex) {
                logger.error("Error sleeping on the view change handler.. "
                        + ex.toString());
            }
        }
    }
}
