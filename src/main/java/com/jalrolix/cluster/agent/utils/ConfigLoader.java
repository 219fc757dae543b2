package com.jalrolix.cluster.agent.utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This class is used to read configMap info from file. The file consists of
 * [tag] lines followed by key=value lines.
 *
 */
public class ConfigLoader {

    private static final String CLUSTER_NAME = "clusterName";
    private static final String IP = "ip";
    private static final String PORT = "port";
    private static final String NODE_NAME = "nodeName";
    private static final String INITIAL_HOSTS = "initialHosts";
    public static final String JGROUP_PROTOCOL_STACK = "protocolStack";
    private static final String SQL_MO_PATTERN = "sql";
    private static final String TIMEOUT = "timeout";
    private static final String CHECK_INTERVAL = "checkInterval";
    private static final String ENABLE_EXTRA_LOG = "extraLog";
    public static final String REDUCED_CLUSTER = "reducedWarn";
    public static final String INCREASED_CLUSTER = "increasedWarn";

    public static final String CHANGED_CLUSTER_CANNOT_CONNECT_DB = "changedClusterCannotConnectDbWarn";
    public static final String CHANGED_CLUSTER_CANNOT_CONNECT_DB_2 = "changedClusterCannotConnectDbWarn2";

    private static final String DEFAULT_PROTOCOL_STACK = "tcp.xml";
    private static final long DEFAULT_TIMEOUT = 60000;
    private static final long DEFAULT_CHECK_INTERVAL = 10000;

    private static final String DEFAULT_REDUCED_CLUSTER = "Cluster changes, a few members have out from the cluster";
    private static final String DEFAULT_INCREASED_CLUSTER = "Cluster changes, a few members have joined the cluster";
    private static final String DEFAULT_CHANGED_CLUSTER_CANNOT_CONNECT_DB = "Cluster changes, cluster has one node. This node cann't connect database";
    private static final String DEFAULT_CHANGED_CLUSTER_CANNOT_CONNECT_DB_2 = "Cluster changes, cluster has many nodes. This node cann't connect database";

    /**
     * These four messages are static, so any loaded section that sets them overwrites them for
     * every holder and every later load.
     */
    public static String reducedView = DEFAULT_REDUCED_CLUSTER;
    public static String increasedView = DEFAULT_INCREASED_CLUSTER;
    public static String changedViewCannotConnectDb = DEFAULT_CHANGED_CLUSTER_CANNOT_CONNECT_DB;
    public static String changedViewCannotConnectDb2 = DEFAULT_CHANGED_CLUSTER_CANNOT_CONNECT_DB_2;

    private String configPath;
    // current tag, tag and its kv belong to
    private String id;
    //current node name
    private String nodeName;
    //sql will insert data to database.
    private String sqlMoPattern;
    //timeout check record
    private Long timeout;
    private Long checkInterval;
    //jgroup config
    private String clusterName;
    private String ip;
    private String port;
    private String initialHosts;
    private String protocolStack;
    //agrs extra log
    private Boolean enableExtraLog;

    //holder all tag
    private final List<ConfigHolder> configList = new ArrayList<ConfigHolder>();
    /**
     * Single shared instance; createInstance keeps the first one and ignores later paths.
     */
    private static ConfigLoader configLoader = null;

    /**
     * Create ConfigLoader instance from configMap file.
     *
     * @param configPath
     * @return
     */
    public static ConfigLoader createInstance(String configPath) {
        // Not synchronized, so two threads calling at once can each build a loader.
        if (configLoader == null) {
            configLoader = new ConfigLoader(configPath);
        }
        return configLoader;
    }

    /**
     * Returns null until createInstance has run.
     */
    public static ConfigLoader getInstance() {
        return configLoader;
    }

    /**
     * The constructor initializes the ConfigMap instance with the input
     * parameter is file name that stored config.
     *
     * @param configPath
     */
    public ConfigLoader(String configPath) {
        this.configPath = configPath;
        loadConfig();
    }

    /**
     * Get the first tag that has its key match with the input parameter.
     *
     * @param id
     * @return
     */
    public ConfigHolder getConfigHolder(String id) {
        for (ConfigHolder holder : configList) {
            // Holders always have a non-null id, so a null argument just finds no match.
            if (holder.getId().equals(id)) {
                return holder;
            }
        }

        return null;
    }

    /**
     * Load configMap from file.
     */
    private void loadConfig() {
        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        try {
            fileReader = new FileReader(configPath);
            bufferedReader = new BufferedReader(fileReader);
            String line = null;

            // Each line is either a comment, a [tag] or key=value; anything else is skipped.
            while (true) {
                line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                // this is comment expression
                if (line.startsWith("#") || line.startsWith("//")) {
                    continue;
                }

                // The line "[]" gives len 1 and is ignored, while "[a]" gives len 2 and the tag
                // "a". Lines are not trimmed, so leading spaces stop a tag from matching.
                if (line.startsWith("[") && line.endsWith("]")) {
                    int len = line.length() - 1;
                    if (len > 1) {
                        String tagName = line.substring(1, len);
                        onTag(tagName);
                    }
                    continue;
                }

                // Needs a non-empty key and at least one character after the first '=', so "=x"
                // and "key=" are both skipped.
                if (line.indexOf("=", 0) > 0 && line.indexOf("=", 0) < line.length() - 1) {
                    int split = line.indexOf('=');
                    String key = line.substring(0, split).trim();
                    String value = line.substring(split + 1).trim();
                    onValue(key, value);
                }
            }

            // Flushes the last section, which has no following tag to trigger it.
            onEndFile();
        } catch (Exception ex) {
            Logger.getLogger("configLoader").error("Can't load config file: " + configPath);
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }

            } catch (IOException ex) {
                Logger.getLogger("configLoader").debug("close buffer reader exception:" + ex);
            }

            try {
                if (fileReader != null) {
                    fileReader.close();
                }
            } catch (IOException ex) {
                Logger.getLogger("configLoader").debug("close file reader exception:" + ex);
            }
        }
    }

    /**
     * reload config
     */
    void reloadConfig() {
        configList.clear();
        loadConfig();
    }

    /**
     * When read tag [], update value tag for current holder
     *
     * @param name
     */
    private void onTag(String name) {
        createNewConfigHolder();
        //update current holder
        id = name;
    }

    /**
     * Upadte current configMap holder
     *
     * @param name key
     * @param value value
     */
    private void onValue(String name, String value) {
        //update current configMap holder
        if (name.equals(NODE_NAME)) {
            nodeName = value;
        } else if (name.equals(SQL_MO_PATTERN)) {
            sqlMoPattern = value;
        } else if (name.equals(TIMEOUT)) {
            timeout = parseLong(value, DEFAULT_TIMEOUT);
        } else if (name.equals(CHECK_INTERVAL)) {
            checkInterval = parseLong(value, DEFAULT_CHECK_INTERVAL);
        } else if (name.equals(CLUSTER_NAME)) {
            clusterName = value;
        } else if (name.equals(IP)) {
            ip = value;
        } else if (name.equals(PORT)) {
            port = value;
        } else if (name.equals(INITIAL_HOSTS)) {
            initialHosts = value;
        } else if (name.equals(JGROUP_PROTOCOL_STACK)) {
            // value comes from a trimmed substring and is never null here; a section without
            // this key gets the default when its holder is built.
            if (value == null) {
                protocolStack = DEFAULT_PROTOCOL_STACK;
            } else {
                protocolStack = value;
            }
        } else if (name.equals(ENABLE_EXTRA_LOG)) {
            // Any value other than "true" in any letter case, including typos, becomes false.
            enableExtraLog = parseBoolean(value, false);
        } else if (name.equals(REDUCED_CLUSTER)) {
            reducedView = value;
        } else if (name.equals(INCREASED_CLUSTER)) {
            increasedView = value;
        } else if (name.equals(CHANGED_CLUSTER_CANNOT_CONNECT_DB)) {
            changedViewCannotConnectDb = value;
        } else if (name.equals(CHANGED_CLUSTER_CANNOT_CONNECT_DB_2)) {
            changedViewCannotConnectDb2 = value;
        }
    }

    /**
     * When read the end of file, create new configMap holder and add it to list.
     */
    private void onEndFile() {
        // Builds the last section only when all required keys were present.
        createNewConfigHolder();
    }

    /**
     * Parse inout string to long value.
     *
     * @param value
     * @param defaultValue
     * @return
     */
    private long parseLong(String value, long defaultValue) {
        // A missing or unparsable number falls back to the default, for example timeout "abc"
        // gives 60000.
        long result = defaultValue;
        try {
            if (value != null) {
                result = Long.parseLong(value);
            } else {
                result = defaultValue;
            }
        } catch (Exception ex) {
            result = defaultValue;
            Logger.getLogger("configLoader").error("Can't not parse value " + value + " to a long");
        }

        return result;
    }

    /**
     * Parse inout string to boolean value.
     *
     * @param value
     * @param defaultValue
     * @return
     */
    private boolean parseBoolean(String value, boolean defaultValue) {
        boolean result = defaultValue;
        try {
            if (value != null) {
                if (value.equalsIgnoreCase("true")) {
                    result = true;
                }
            }
        } catch (Exception ex) {
            result = defaultValue;
            Logger.getLogger("configLoader").error("Can't not parse value " + value + " to a boolean");
        }

        return result;
    }

    /**
     * Create new configMap holder and add it to holder list.
     */
    private void createNewConfigHolder() {
        // An incomplete section is not stored and its values are not cleared, so they carry into
        // the next tag, which then needs only the keys it lacks. protocolStack is not checked; a
        // section without it gets DEFAULT_PROTOCOL_STACK.
        if (id != null && nodeName != null && sqlMoPattern != null && timeout != null && checkInterval != null
                && clusterName != null && ip != null && port != null && initialHosts != null
                && enableExtraLog != null) {
            ConfigHolder holder = new ConfigHolder(id, nodeName, sqlMoPattern, timeout, checkInterval,
                    clusterName, ip, port, initialHosts, protocolStack != null ? protocolStack : DEFAULT_PROTOCOL_STACK,
                    enableExtraLog);
            configList.add(holder);

            //create new configMap holder
            id = null;
            nodeName = null;
            sqlMoPattern = null;
            timeout = null;
            checkInterval = null;
            clusterName = null;
            ip = null;
            port = null;
            initialHosts = null;
            protocolStack = null;
            enableExtraLog = null;
        }
    }
}
