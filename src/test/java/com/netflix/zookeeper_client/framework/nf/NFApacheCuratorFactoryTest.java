/*
 * Tests the Guice-built NFApacheCuratorFactory against one in-process ZooKeeper server shared by
 * the whole class. A local Eureka server lists a live Exhibitor under "ZK" and an Exhibitor that
 * is already closed under "ZKSTOPPED". Each test gets a fresh factory and shuts it down
 * afterwards, but the configuration is a process-wide singleton. For that reason each test uses
 * its own app name, and tests that change "default.*" keys clear them again. A client reaches
 * ZooKeeper either through override-hosts (pointAtServer) or through a cluster name resolved via
 * Eureka and Exhibitor.
 */
package com.netflix.zookeeper_client.framework.nf;

import com.google.common.collect.ImmutableList;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.netflix.appinfo.MyDataCenterInstanceConfig;
import com.netflix.config.NetflixConfiguration;
import com.netflix.discovery.DefaultEurekaClientConfig;
import com.netflix.discovery.DiscoveryManager;
import com.netflix.lifecycle.NFPropertiesModule;
import com.netflix.servo.DefaultMonitorRegistry;
import com.netflix.servo.monitor.CompositeMonitor;
import com.netflix.servo.monitor.Monitor;
import com.netflix.servo.monitor.StepCounter;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.imps.CuratorFrameworkState;
import org.apache.curator.test.TestingServer;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.EurekaServer;
import stubs.ExhibitorServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class NFApacheCuratorFactoryTest
{
    /**
     * Created once for the class, so all tests write to the same server and stay apart only by app
     * name and the namespace that follows from it.
     */
    private static TestingServer    server;
    private static EurekaServer     eureka;
    private static ExhibitorServer  exhibitor;

    /**
     * The same instance every test sees, so a property set here outlives the test that set it.
     */
    private NetflixConfiguration    config = NetflixConfiguration.getConfigInstance();
    private NFApacheCuratorFactory  factory;

    @BeforeClass
    public static void startServers() throws Exception
    {
        server = new TestingServer();
        exhibitor = new ExhibitorServer(server.getPort(), "localhost");
        // Started and closed at once, so Eureka lists a port where no Exhibitor answers; the
        // fallback test resolves "zkstopped" to it.
        ExhibitorServer stopped = new ExhibitorServer(server.getPort(), "localhost");
        stopped.close();

        eureka = new EurekaServer();
        eureka.register("ZK", "localhost", exhibitor.getPort());
        eureka.register("ZKSTOPPED", "localhost", stopped.getPort());

        System.setProperty("eureka.serviceUrl.default", eureka.getServiceUrl());
        System.setProperty("eureka.registration.enabled", "false");
        // Starts discovery only after the service URL is set, so the Eureka client fetches the
        // registry built above.
        DiscoveryManager.getInstance().initComponent(new MyDataCenterInstanceConfig(), new DefaultEurekaClientConfig());
    }

    @AfterClass
    public static void stopServers() throws Exception
    {
        // The reverse of the startup order: discovery is stopped first, then the servers it and
        // the clients talk to.
        DiscoveryManager.getInstance().shutdownComponent();
        eureka.close();
        exhibitor.close();
        server.close();
    }

    @Before
    public void makeFactory()
    {
        // A new injector for each test gives a factory with no clients cached from earlier tests.
        factory = Guice.createInjector(new NFPropertiesModule()).getInstance(NFApacheCuratorFactory.class);
    }

    @After
    public void shutdownFactory()
    {
        factory.shutdown();
    }

    /**
     * Sets override-hosts to the test server's connect string, so the app's client connects to it
     * directly with no discovery.
     */
    private void pointAtServer(String app)
    {
        config.setProperty(app + ".nfzookeeper.override-hosts", server.getConnectString());
    }

    @Test
    public void sharedClientIsStartedCachedAndKeptOpen() throws Exception
    {
        pointAtServer("shared");
        CuratorFramework    client = factory.getClientFramework("shared");
        // The test expects close() on a shared client to leave it open, because the create on the
        // next line must still succeed.
        client.close();
        client.create().forPath("/node", "data".getBytes());

        // A second request for the same app name gives back the cached instance.
        assertSame(client, factory.getClientFramework("shared"));
        assertArrayEquals("data".getBytes(), client.getData().forPath("/node"));
        client.create().forPath("/default");
        // A node created without data is expected to hold this machine's host name, so the
        // factory's clients carry that as their default data.
        assertArrayEquals(InetAddress.getLocalHost().getHostName().getBytes(), client.getData().forPath("/default"));
    }

    @Test
    public void namespaceIsTheAppsNameUnlessSet() throws Exception
    {
        pointAtServer("unnamed");
        pointAtServer("named");
        // Only "named" gets a namespace, and "unnamed" is expected to fall back to its app name.
        config.setProperty("named.nfzookeeper.namespace", "elsewhere");

        factory.getClientFramework("unnamed").create().forPath("/node", "a".getBytes());
        factory.getClientFramework("named").create().forPath("/node", "b".getBytes());

        // The non-namespaced view reads from the root, so both apps' nodes can be checked by full
        // path, for example /unnamed/node and /elsewhere/node.
        CuratorFramework    root = factory.getClientFramework("unnamed").nonNamespaceView();
        assertArrayEquals("a".getBytes(), root.getData().forPath("/unnamed/node"));
        assertArrayEquals("b".getBytes(), root.getData().forPath("/elsewhere/node"));
    }

    @Test
    public void independentClientIsNewAndStartedOnlyByItsCaller() throws Exception
    {
        pointAtServer("independent");
        CuratorFramework    client = factory.getIndependentClientFramework("independent");
        // Independent clients are not cached: each call gives a new one, and it is still LATENT,
        // meaning not started.
        assertNotSame(client, factory.getIndependentClientFramework("independent"));
        assertEquals(CuratorFrameworkState.LATENT, client.getState());

        client.start();
        client.create().forPath("/node");
        // Unlike a shared client, this one really stops on close(), so starting and closing it is
        // up to the caller.
        client.close();
        assertEquals(CuratorFrameworkState.STOPPED, client.getState());
    }

    @Test
    public void builderListenerAdjustsBothKindsOfClient() throws Exception
    {
        pointAtServer("listened");
        // The builder the listener returns is the one the client is built from, so its namespace
        // replaces the app-name default for both kinds of client.
        CuratorBuilderListener  listener = new CuratorBuilderListener()
        {
            @Override
            public CuratorFrameworkFactory.Builder adjustBuilder(CuratorFrameworkFactory.Builder builder)
            {
                return builder.namespace("adjusted");
            }
        };

        assertEquals("adjusted", factory.getClientFramework("listened", listener).getNamespace());
        assertEquals("adjusted", factory.getIndependentClientFramework("listened", listener).getNamespace());
    }

    @Test
    public void shutdownClosesSharedAndIndependentClients() throws Exception
    {
        pointAtServer("closing");
        CuratorFramework    shared = factory.getClientFramework("closing");
        CuratorFramework    independent = factory.getIndependentClientFramework("closing");
        // Started here because the factory's shutdown is expected to stop independent clients it
        // handed out, as well as shared ones.
        independent.start();

        factory.shutdown();
        assertEquals(CuratorFrameworkState.STOPPED, shared.getState());
        assertEquals(CuratorFrameworkState.STOPPED, independent.getState());
        // After shutdown the cache is empty and the same factory hands out a fresh client; @After
        // then shuts this factory down a second time.
        assertNotSame(shared, factory.getClientFramework("closing"));
    }

    @Test
    public void ownDiscoveryDriverNamesTheExhibitors() throws Exception
    {
        // A hand-written driver replaces the Eureka lookup. It names one host and gives the live
        // Exhibitor's port, and the factory is expected to ask that Exhibitor for the ensemble.
        ZookeeperClusterDiscoveryDriver driver = new ZookeeperClusterDiscoveryDriver()
        {
            @Override
            public Collection<String> getSortedHosts(String clusterName)
            {
                return ImmutableList.of("localhost");
            }

            @Override
            public int getExhibitorPort(String clusterName)
            {
                return exhibitor.getPort();
            }
        };
        config.setProperty("driven.nfzookeeper.zookeeper-cluster-name", "zk");

        // Built directly rather than by Guice, so it has to be shut down here; @After only shuts
        // the injected factory.
        NFApacheCuratorFactory  driven = new NFApacheCuratorFactory(new ZookeeperClusterDiscovery(driver), new PropertyLoader());
        try
        {
            CuratorFramework    client = driven.getClientFramework("driven");
            // The connect string is the one Exhibitor reports for the test server, "localhost:"
            // followed by its port.
            assertEquals("localhost:" + server.getPort(), client.getZookeeperClient().getCurrentConnectionString());
            client.create().forPath("/node", "driven".getBytes());
            assertArrayEquals("driven".getBytes(), client.getData().forPath("/node"));
        }
        finally
        {
            driven.shutdown();
        }
    }

    @Test
    public void guiceMakesSingletonsAndLoadsTheLibrarysProperties() throws Exception
    {
        // Cleared first, so the 3 checked below can only come from the library's properties file
        // loaded while the injector creates the factory.
        config.clearProperty("default.nfzookeeper.retry-qty");
        Injector    injector = Guice.createInjector(new NFPropertiesModule());

        // Each pair of lookups must return one object, so all three types act as singletons within
        // an injector.
        assertSame(injector.getInstance(NFApacheCuratorFactory.class), injector.getInstance(NFApacheCuratorFactory.class));
        assertSame(injector.getInstance(NFCuratorFactory.class), injector.getInstance(NFCuratorFactory.class));
        assertSame(injector.getInstance(ZookeeperClusterDiscovery.class), injector.getInstance(ZookeeperClusterDiscovery.class));
        assertEquals(3, config.getInt("default.nfzookeeper.retry-qty"));
    }

    @Test
    public void tracerRecordsTimersAndCountsInServo() throws Exception
    {
        pointAtServer("traced");
        CuratorFramework    client = factory.getClientFramework("traced");
        client.checkExists().forPath("/node");
        // A count sent through the client's tracer driver is expected to appear in Servo as a
        // StepCounter with the same name, here holding 2.
        client.getZookeeperClient().getTracerDriver().addCount("NFZookeeper-traced-count", 2);

        // The checkExists call above should leave a timer named from "NFZookeeper", the app name,
        // the builder class and "Foreground".
        assertNotNull(servoMonitor("NFZookeeper-traced-ExistsBuilderImpl-Foreground"));
        assertEquals(2, ((StepCounter)servoMonitor("NFZookeeper-traced-count")).getCurrentCount(0));
    }

    @Test
    public void missingRetrySettingsAreRefused() throws Exception
    {
        pointAtServer("unretried");
        // With a required default removed, requesting a client is expected to fail with an
        // IOException rather than build a client without it.
        config.clearProperty("default.nfzookeeper.retry-sleep-ms");
        try
        {
            factory.getClientFramework("unretried");
            fail();
        }
        catch ( IOException e )
        {
            assertTrue(e.getMessage().startsWith("Missing properties"));
        }
    }

    @Test
    public void appSettingsBeatDefaultsOfTheSameName() throws Exception
    {
        pointAtServer("overriding");
        config.setProperty("default.nfzookeeper.namespace", "default-namespace");
        config.setProperty("default.nfzookeeper.session-timeout-ms", 12345);
        // The app's own namespace is expected to beat the default of the same key, while the
        // session timeout, set only as a default, still comes through as 12345.
        config.setProperty("overriding.nfzookeeper.namespace", "own-namespace");
        try
        {
            CuratorFrameworkFactory.Builder builder = factory.makeBuilder("overriding", null, null);
            assertEquals("own-namespace", builder.getNamespace());
            assertEquals(12345, builder.getSessionTimeoutMs());
            // The legacy static makeBuilder is expected to resolve the namespace the same way.
            assertEquals("own-namespace", NFZookeeperFactory.makeBuilder("overriding").getNamespace());
        }
        finally
        {
            // Restores the shared configuration, so later tests see no namespace or timeout
            // default.
            config.clearProperty("default.nfzookeeper.namespace");
            config.clearProperty("default.nfzookeeper.session-timeout-ms");
        }
    }

    @Test
    public void ensembleComesFromTheExhibitorsThatEurekaNames() throws Exception
    {
        // Cluster "zk" is looked up in Eureka, where it is registered as "ZK". Its one instance is
        // the live Exhibitor, which reports the test server.
        config.setProperty("discovered.nfzookeeper.zookeeper-cluster-name", "zk");
        CuratorFramework    client = factory.getClientFramework("discovered");

        assertEquals("localhost:" + server.getPort(), client.getZookeeperClient().getCurrentConnectionString());
        client.create().forPath("/node", "discovered".getBytes());
        assertArrayEquals("discovered".getBytes(), client.getData().forPath("/node"));
    }

    @Test
    public void silentExhibitorsFallBackToEurekasHostsAndTheClientPort() throws Exception
    {
        // "zkstopped" resolves to the closed Exhibitor. With no answer from it, the connect string
        // is expected to be Eureka's host joined with the client port set below, for example
        // "localhost:" plus the server's port.
        config.setProperty("backup.nfzookeeper.zookeeper-cluster-name", "zkstopped");
        config.setProperty("backup.nfzookeeper.zookeeper-client-port", server.getPort());
        config.setProperty("backup.nfzookeeper.retry-sleep-ms", 10);
        CuratorFramework    client = factory.getClientFramework("backup");

        assertEquals("localhost:" + server.getPort(), client.getZookeeperClient().getCurrentConnectionString());
        client.create().forPath("/node");
    }

    @Test
    public void clusterUnknownToEurekaIsRefused() throws Exception
    {
        config.setProperty("unknown.nfzookeeper.zookeeper-cluster-name", "nowhere");
        try
        {
            factory.getClientFramework("unknown");
            fail();
        }
        catch ( RuntimeException e )
        {
            // The message shows the cluster name upper-cased, "nowhere" to "NOWHERE", before it is
            // looked up in Eureka.
            assertEquals("Failed to get application 'NOWHERE' from discovery", e.getMessage());
        }
    }

    /**
     * Searches only inside composite monitors registered with Servo's default registry, returning
     * the first sub-monitor with that exact name. A plain top-level monitor is never matched, and
     * null means none was found.
     */
    private static Monitor<?> servoMonitor(String name)
    {
        for ( Monitor<?> registered : DefaultMonitorRegistry.getInstance().getRegisteredMonitors() )
        {
            if ( registered instanceof CompositeMonitor )
            {
                for ( Monitor<?> monitor : ((CompositeMonitor<?>)registered).getMonitors() )
                {
                    if ( monitor.getConfig().getName().equals(name) )
                    {
                        return monitor;
                    }
                }
            }
        }
        return null;
    }
}
