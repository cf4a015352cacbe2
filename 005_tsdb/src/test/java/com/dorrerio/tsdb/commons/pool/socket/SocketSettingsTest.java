/*
 * Checks how the socket settings classes locate the TSDB. CavMainSocketConfiguration takes the
 * test run from $NS_WDIR/webapps/sys/config.ini and the port from that run's
 * .ports/CavMainQueryPort file. A webapps/sys/application.properties in the work folder overrides
 * host, timeout and pool size. PortReaderTask refreshes TSDBSocketConfiguration's port from
 * QueryHead/.port. The files share the NS_WDIR that LoopbackTSDB rewrites to test run 1 whenever
 * it starts, so each test writes the files it reads first.
 */
package com.dorrerio.tsdb.commons.pool.socket;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorrerio.tsdb.LoopbackTSDB;
import com.dorrerio.tsdb.commons.pool.cavMainSocket.CavMainSocketConfiguration;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class SocketSettingsTest {

    private static final Path NS_WDIR = LoopbackTSDB.NS_WDIR;

    @Test
    void cavMainSettingsReadHostPortFileAndTestRun() throws Exception {
        Path portFile = NS_WDIR.resolve("webapps/logs/TR7/.ports/CavMainQueryPort");
        Files.createDirectories(portFile.getParent());
        // The spaces around 7007 check that the port is read trimmed; test run 8 has no port file
        // and gives -1.
        Files.writeString(portFile, " 7007 \n");
        Files.createDirectories(NS_WDIR.resolve("webapps/sys"));
        Files.writeString(NS_WDIR.resolve("webapps/sys/config.ini"), "nde.testRunNum=7\n");

        assertEquals("127.0.0.1", CavMainSocketConfiguration.getHostAddress());
        assertEquals(10000, CavMainSocketConfiguration.getTimeoutInMS());
        assertEquals(7007, CavMainSocketConfiguration.getPort(7));
        assertEquals(-1, CavMainSocketConfiguration.getPort(8));
        assertEquals("7", CavMainSocketConfiguration.getTestRunNumber(NS_WDIR.toString()));
        // A folder without webapps/sys/config.ini gives "-1" as the test run rather than throwing.
        assertEquals("-1", CavMainSocketConfiguration.getTestRunNumber(NS_WDIR.resolve("none").toString()));
    }

    /** Loads the settings classes afresh, so that their static blocks read the files again. */
    private static Object freshSetting(URLClassLoader loader, Class<?> settings, String getter) throws Exception {
        // Calls the static no-arg getter on the class as defined by the given loader, not on the
        // copy this test class already uses.
        return loader.loadClass(settings.getName()).getMethod(getter).invoke(null);
    }

    @Test
    void workFolderSettingsOverrideTheShippedOnes() throws Exception {
        Path properties = NS_WDIR.resolve("webapps/sys/application.properties");
        Files.createDirectories(properties.getParent());
        Files.writeString(properties, "tsdb.server.host=localhost\ntsdb.server.timeoutinms=2500\ntsdb.server.maxcon=4\n");
        URL classes = TSDBSocketConfiguration.class.getProtectionDomain().getCodeSource().getLocation();
        // Child-first for the pool package only: those classes are defined again from the same
        // class folder, so their static blocks reread the properties file, while all other classes
        // come from the parent loader.
        try (URLClassLoader fresh = new URLClassLoader(new URL[] {classes}, SocketSettingsTest.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith("com.dorrerio.tsdb.commons.pool.")) return super.loadClass(name, resolve);
                // The lock and the findLoadedClass check stop this loader from defining one class
                // twice, which the JVM would refuse with a LinkageError.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    return loaded != null ? loaded : findClass(name);
                }
            }
        }) {
            assertEquals("localhost", freshSetting(fresh, CavMainSocketConfiguration.class, "getHostAddress"));
            assertEquals(2500, freshSetting(fresh, CavMainSocketConfiguration.class, "getTimeoutInMS"));
            assertEquals(4, freshSetting(fresh, TSDBSocketConfiguration.class, "getMaxConnections"));
        } finally {
            // Deleted even when an assertion fails, so later tests and loads see the settings
            // without the override.
            Files.delete(properties);
        }
    }

    @Test
    void portReaderTaskRereadsTheQueryHeadPort() throws Exception {
        Path portFile = NS_WDIR.resolve("QueryHead/.port");
        Files.createDirectories(portFile.getParent());
        Files.writeString(portFile, "5005\n");
        // Each run reads the file once and sets the static port that getPort returns, so every
        // rewrite of the file needs another run.
        new PortReaderTask().run();
        assertEquals(5005, TSDBSocketConfiguration.getPort());
        assertEquals(150, TSDBSocketConfiguration.getBufferSizeDivider());

        Files.writeString(portFile, "6006\n");
        new PortReaderTask().run();
        assertEquals(6006, TSDBSocketConfiguration.getPort());

        Files.writeString(portFile, "not a port\n");
        new PortReaderTask().run();
        // Text that is not a number leaves the last good port, 6006, in place.
        assertEquals(6006, TSDBSocketConfiguration.getPort());

        // an empty file, as when the class is first used, keeps the port too
        Files.writeString(portFile, "");
        TSDBSocketConfiguration.getPortFromFile(portFile.toString());
        assertEquals(6006, TSDBSocketConfiguration.getPort());
    }
}
