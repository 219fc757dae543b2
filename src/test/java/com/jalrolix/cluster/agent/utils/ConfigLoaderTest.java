/*
 * Writes temporary settings files and checks what ConfigLoader keeps from them. The shared file
 * has one complete section, one without a protocol stack and one with only a node name, and it is
 * mixed with comments, malformed lines, an empty value and a non-numeric timeout. Other tests
 * check that a reload picks up an edited file and that the view-change messages are read from the
 * settings.
 */
package com.jalrolix.cluster.agent.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.BeforeClass;
import org.junit.Test;

public class ConfigLoaderTest {

    /**
     * Settings shared by every section; it follows nodeName, so the lines added after it in full
     * come later in that section.
     */
    private static final String COMMON = "clusterName=c\nip=127.0.0.1\nport=7000\ninitialHosts=127.0.0.1[7000]\n"
            + "sql=SELECT %order%\ncheckInterval=250\nextraLog=TRUE\n";
    private static ConfigLoader loader;

    @BeforeClass
    public static void load() throws Exception {
        File file = File.createTempFile("config", ".conf");
        file.deleteOnExit();
        FileWriter writer = new FileWriter(file);
        // In full, the empty ip= line must not replace the earlier value, timeout=abc must not
        // parse, and the lines without a key or an equals sign must be skipped.
        writer.write("# comment\n// comment\n[full]\nnodeName=n1\n" + COMMON
                + "ip=\nnot a setting\n=x\ntimeout=abc\nprotocolStack=cluster-tcp.xml\n"
                + "reducedWarn=fewer members\nincreasedWarn=more members\n"
                + "[nostack]\nnodeName=n2\ntimeout=5\n" + COMMON
                + "[incomplete]\nnodeName=n3\n");
        writer.close();
        // One loader is built once and shared by the tests that read the shared file.
        loader = new ConfigLoader(file.getPath());
    }

    @Test
    public void readsCompleteSectionsAndSkipsMalformedLines() {
        ConfigHolder full = loader.getConfigHolder("full");
        assertEquals("n1", full.getNodeName());
        assertEquals("127.0.0.1", full.getIp());
        assertEquals("7000", full.getPort());
        assertEquals("127.0.0.1[7000]", full.getInitialHosts());
        assertEquals("SELECT %order%", full.getSqlMoPattern());
        // The non-numeric timeout leaves the default of 60000.
        assertEquals(60000, full.getTimeout());
        assertEquals(250, full.getCheckInterval());
        assertTrue(full.isEnableExtraLog());
        assertEquals("cluster-tcp.xml", full.getProtocolStack());
        assertEquals(5, loader.getConfigHolder("nostack").getTimeout());
        // A section that has only a node name, and a section name that is absent from the file,
        // both give null.
        assertNull(loader.getConfigHolder("incomplete"));
        assertNull(loader.getConfigHolder("unknown"));
    }

    @Test
    public void sectionWithoutStackGetsDefault() {
        // A section without a protocolStack line falls back to tcp.xml.
        assertEquals("tcp.xml", loader.getConfigHolder("nostack").getProtocolStack());
    }

    @Test
    public void reloadReadsTheEditedFile() throws Exception {
        File file = File.createTempFile("reload", ".conf");
        file.deleteOnExit();
        FileWriter writer = new FileWriter(file);
        writer.write("[r]\nnodeName=before\ntimeout=5\n" + COMMON);
        writer.close();
        ConfigLoader reloaded = new ConfigLoader(file.getPath());
        writer = new FileWriter(file);
        writer.write("[r]\nnodeName=after\ntimeout=5\n" + COMMON);
        writer.close();
        // The file was rewritten after the loader was built; only the reload brings the new node
        // name in.
        reloaded.reloadConfig();
        assertEquals("after", reloaded.getConfigHolder("r").getNodeName());
    }

    @Test
    public void viewChangeMessagesComeFromFile() {
        // reducedWarn and increasedWarn from the shared file end up in these static fields.
        assertEquals("fewer members", ConfigLoader.reducedView);
        assertEquals("more members", ConfigLoader.increasedView);
    }
}
