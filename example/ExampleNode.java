/*
 * Runs one cluster node from the command line: args[0] is the settings file, args[1] names the
 * section, the logger and the dispatcher, and args[2] gives the run time in seconds (60 if
 * absent). NumberLoaders supplies the records. It walks the numbers ten at a time and keeps only
 * those that fall to this node under the policy the dispatcher gives it. main polls the dispatcher
 * once a second, prints what it got, acknowledges it, and destroys the dispatcher when the time is
 * up.
 */
import com.jalrolix.cluster.agent.Dispatcher;
import com.jalrolix.cluster.agent.integration.Record;
import com.jalrolix.cluster.agent.integration.RecordLoaders;
import com.jalrolix.cluster.agent.utils.ConfigLoader;
import com.jalrolix.cluster.agent.utils.PolicyInfo;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * One node of the example cluster: java ExampleNode.java <settings file> <section> [seconds]
 */
public class ExampleNode {

    /** Serves this node's share of the numbered records 0, 1, 2, ..., ten numbers a load. */
    static class NumberLoaders implements RecordLoaders {

        /**
         * Set through setPolicy or updatePolicy; it must be non-null before the first getRecords
         * call.
         */
        private PolicyInfo policy;
        /**
         * Carries over between calls, so each load starts where the previous one stopped.
         */
        private long next = 0;

        public void setPolicy(PolicyInfo data) { policy = data; }

        public PolicyInfo getPolicy() { return policy; }

        public void updatePolicy(PolicyInfo info) { policy = info; }

        public List<Record> getRecords() {
            List<Record> records = new ArrayList<Record>();
            // end is fixed from the starting value, so every call consumes exactly ten numbers,
            // kept or not; for example 3 members and order 1 with next at 0 keep 1, 4 and 7, and
            // leave next at 10.
            for (long end = next + 10; next < end; next++) {
                if (next % policy.getNumMembers() == policy.getOrder()) {
                    // The anonymous Record below captures this final copy, not the changing field.
                    final String id = String.valueOf(next);
                    records.add(new Record() {
                        public String getID() { return id; }
                        public String getBatchId() { return null; }
                        public void setBatchId(String batchId) { }
                    });
                }
            }
            return records;
        }

        public int getRecordDbSize() { return 0; }

        /**
         * Nothing is stored; every id is reported as updated.
         */
        public int updateProcessedRecord(List<String> ids) { return ids.size(); }

        public void processTimeoutRecord(List<String> ids) { System.out.println("timed out: " + ids); }

        public int parseQueueDbSize(ResultSet resultSet) { return 0; }
    }

    public static void main(String[] args) throws Exception {
        // The console appender prints everything, but the root level of WARN silences other
        // loggers below warnings while this node's own logger stays at DEBUG.
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.WARN);
        Logger logger = Logger.getLogger(args[1]);
        logger.setLevel(Level.DEBUG);
        // Settings are loaded before the dispatcher is created.
        ConfigLoader.createInstance(args[0]);
        Dispatcher dispatcher = Dispatcher.createInstance(new NumberLoaders(), args[1], logger);
        // createInstance returns null when the node does not start, for example when the name is
        // already taken.
        if (dispatcher == null) {
            System.err.println(args[1] + " did not start; the log above says why");
            System.exit(1);
        }
        // For example, an argument of 30 gives a deadline 30000 ms from now.
        long end = System.currentTimeMillis() + 1000L * (args.length > 2 ? Integer.parseInt(args[2]) : 60);
        while (System.currentTimeMillis() < end) {
            List<String> ids = new ArrayList<String>();
            for (Record record : dispatcher.getRecords(5)) {
                ids.add(record.getID());
            }
            if (!ids.isEmpty()) {
                System.out.println(args[1] + " got " + ids);
                // Only a non-empty batch is acknowledged.
                dispatcher.updateProcessedRecord(ids);
            }
            Thread.sleep(1000);
        }
        Dispatcher.destroy();
    }
}
