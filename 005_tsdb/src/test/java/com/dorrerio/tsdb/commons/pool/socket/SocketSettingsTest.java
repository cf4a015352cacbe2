package com.dorrerio.tsdb.commons.pool.socket;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorrerio.tsdb.LoopbackTSDB;
import com.dorrerio.tsdb.commons.pool.cavMainSocket.CavMainSocketConfiguration;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class SocketSettingsTest {

    private static final Path NS_WDIR = LoopbackTSDB.NS_WDIR;

    @Test
    void cavMainSettingsReadHostPortFileAndTestRun() throws Exception {
        Path portFile = NS_WDIR.resolve("webapps/logs/TR7/.ports/CavMainQueryPort");
        Files.createDirectories(portFile.getParent());
        Files.writeString(portFile, " 7007 \n");
        Files.createDirectories(NS_WDIR.resolve("webapps/sys"));
        Files.writeString(NS_WDIR.resolve("webapps/sys/config.ini"), "nde.testRunNum=7\n");

        assertEquals("127.0.0.1", CavMainSocketConfiguration.getHostAddress());
        assertEquals(10000, CavMainSocketConfiguration.getTimeoutInMS());
        assertEquals(7007, CavMainSocketConfiguration.getPort(7));
        assertEquals(-1, CavMainSocketConfiguration.getPort(8));
        assertEquals("7", CavMainSocketConfiguration.getTestRunNumber(NS_WDIR.toString()));
        assertEquals("-1", CavMainSocketConfiguration.getTestRunNumber(NS_WDIR.resolve("none").toString()));
    }

    @Test
    void portReaderTaskRereadsTheQueryHeadPort() throws Exception {
        Path portFile = NS_WDIR.resolve("QueryHead/.port");
        Files.createDirectories(portFile.getParent());
        Files.writeString(portFile, "5005\n");
        new PortReaderTask().run();
        assertEquals(5005, TSDBSocketConfiguration.getPort());
        assertEquals(150, TSDBSocketConfiguration.getBufferSizeDivider());

        Files.writeString(portFile, "6006\n");
        new PortReaderTask().run();
        assertEquals(6006, TSDBSocketConfiguration.getPort());

        Files.writeString(portFile, "not a port\n");
        new PortReaderTask().run();
        assertEquals(6006, TSDBSocketConfiguration.getPort());
    }
}
