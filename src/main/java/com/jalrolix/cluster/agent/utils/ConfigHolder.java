/*
 * Holds the settings of one tagged section of the config file: node name, SQL pattern, timeout and
 * check interval, cluster group settings and the extra-log flag. ConfigLoader builds one holder
 * per complete section and looks it up by id. Every field is set once in the constructor and only
 * read afterwards through getters, since there are no setters.
 */
package com.jalrolix.cluster.agent.utils;

public class ConfigHolder {

    /**
     * Number of record ids per line of the extra log; Dispatcher reads it.
     */
    public static final int NUMBERS_RECORDS_ON_A_LINE = 10;
    private String id;
    private String nodeName;
    private String sqlMoPattern;
    /**
     * ConfigLoader falls back to 60000 when the timeout value cannot be parsed as a long.
     */
    private long timeout;
    /**
     * ConfigLoader falls back to 10000 when the check interval cannot be parsed.
     */
    private long checkInterval;
    //jgroup config
    private String clusterName;
    private String ip;
    private String port;
    private String initialHosts;
    private String protocolStack;
    private boolean enableExtraLog;

    public ConfigHolder(String id, String nodeName, String sqlMoPattern, long timeout, long checkInterval,
            String clusterName, String ip, String port, String initialHosts, String protocolStack,
            boolean enableExtraLog) {
        this.id = id;
        this.nodeName = nodeName;
        this.sqlMoPattern = sqlMoPattern;
        this.timeout = timeout;
        this.checkInterval = checkInterval;
        this.clusterName = clusterName;
        this.ip = ip;
        this.port = port;
        this.initialHosts = initialHosts;
        this.protocolStack = protocolStack;
        this.enableExtraLog = enableExtraLog;
    }

    public String getId() {
        return id;
    }

    public long getCheckInterval() {
        return checkInterval;
    }

    public String getClusterName() {
        return clusterName;
    }

    public String getInitialHosts() {
        return initialHosts;
    }

    public String getProtocolStack() {
        return protocolStack;
    }

    public String getIp() {
        return ip;
    }

    public String getPort() {
        return port;
    }

    public String getNodeName() {
        return nodeName;
    }

    public String getSqlMoPattern() {
        return sqlMoPattern;
    }

    public long getTimeout() {
        return timeout;
    }

    public boolean isEnableExtraLog() {
        return enableExtraLog;
    }

    /**
     * Equality uses only the id. When either id is null the result is false, even when a holder is
     * compared with itself.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ConfigHolder) {
            ConfigHolder cl = (ConfigHolder) obj;
            if (id != null && cl.getId() != null) {
                return id.equals(cl.getId());
            }
        }
        return false;
    }

    /**
     * Hashes only the id so that it agrees with equals. A null id adds 0, which gives 41 * 5 =
     * 205.
     */
    @Override
    public int hashCode() {
        int hash = 5;
        hash = 41 * hash + (this.id != null ? this.id.hashCode() : 0);
        return hash;
    }
}
