/*
 * Tests the legacy static NFZookeeperFactory and NFZookeeperClientManager as used under the
 * NFLibrary host, against one in-process ZooKeeper server for the class. The library is loaded
 * through NFLibraryManager before clients are requested. The last test switches the lifecycle-mode
 * system property to dependency injection and expects both entry points to refuse.
 */
package com.netflix.zookeeper_client.framework.nf;

import com.netflix.config.NetflixConfiguration;
import com.netflix.curator.framework.CuratorFramework;
import com.netflix.curator.framework.imps.CuratorFrameworkState;
import com.netflix.library.NFLibraryManager;
import com.netflix.lifecycle.LifecycleMode;

import java.util.Properties;

import org.apache.curator.test.TestingServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class NFZookeeperFactoryTest
{
    private static TestingServer server;

    @BeforeClass
    public static void startServer() throws Exception
    {
        server = new TestingServer();
    }

    @AfterClass
    public static void stopServer() throws Exception
    {
        // Shuts the static factory before the server, so no legacy client is left connected to a
        // closed server.
        NFZookeeperFactory.shutdown();
        server.close();
    }

    @Test
    public void legacyFactoryServesTheLoadedLibrary() throws Exception
    {
        Properties  overrides = new Properties();
        overrides.setProperty("legacy.nfzookeeper.override-hosts", server.getConnectString());
        // The override-hosts given here reach the "legacy" client through the library load,
        // pointing it at the test server.
        NFLibraryManager.loadLibrary(NFZookeeperClientManager.getInstance(), overrides);

        CuratorFramework    client = NFZookeeperFactory.getClientFramework("legacy");
        assertSame(client, NFZookeeperFactory.getClientFramework("legacy"));
        client.create().forPath("/node", "legacy".getBytes());
        // Written through the namespaced client and read from the root, because the namespace
        // defaults to the app name "legacy".
        assertArrayEquals("legacy".getBytes(), client.nonNamespaceView().getData().forPath("/legacy/node"));

        NFZookeeperFactory.shutdown();
        assertEquals(CuratorFrameworkState.STOPPED, client.getState());
    }

    @Test
    public void pluginLoadsItsPropertiesWithTheAppsOverridesOnTop() throws Exception
    {
        NFZookeeperClientManager    manager = NFZookeeperClientManager.getInstance();
        Properties                  overrides = new Properties();
        overrides.setProperty("default.nfzookeeper.retry-sleep-ms", "250");
        overrides.setProperty("plugin.nfzookeeper.namespace", "ns");
        NFLibraryManager.loadLibrary(manager, overrides);
        // Called again with true, so the same overrides also land in the system properties, which
        // are checked below.
        manager.loadProperties(overrides, true);

        Properties  loaded = manager.getLibraryProperties();
        // 3 comes from the library's own properties file; the 250 retry sleep below is the
        // override winning over that file.
        assertEquals("3", loaded.getProperty("default.nfzookeeper.retry-qty"));
        assertEquals("250", loaded.getProperty("default.nfzookeeper.retry-sleep-ms"));
        assertEquals("ns", NetflixConfiguration.getConfigInstance().getString("plugin.nfzookeeper.namespace"));
        assertEquals("250", System.getProperty("default.nfzookeeper.retry-sleep-ms"));
        manager.shutdownLibrary();
    }

    @Test
    public void legacyAccessIsRefusedUnderDependencyInjection() throws Exception
    {
        // Set before both calls, and LifecycleMode reads the property on every call; the finally
        // clears it so other tests run in NFLIBRARY mode.
        System.setProperty(LifecycleMode.PROPERTY, LifecycleMode.DEPENDENCY_INJECTION.name());
        try
        {
            NFZookeeperFactory.getClientFramework("refused");
            fail();
        }
        catch ( IllegalStateException e )
        {
            assertTrue(e.getMessage().contains("deprecated for Dependency Injection"));
        }
        try
        {
            // The manager's getInstance is expected to refuse as well, not only the factory.
            NFZookeeperClientManager.getInstance();
            fail();
        }
        catch ( IllegalStateException e )
        {
            assertTrue(e.getMessage().contains("deprecated for Dependency Injection"));
        }
        finally
        {
            System.clearProperty(LifecycleMode.PROPERTY);
        }
    }
}
