/*
 * Runs the library once from end to end, using an in-process ZooKeeper server, a local Exhibitor
 * that reports it, and a local Eureka server that lists that Exhibitor as app "ZK". A znode is
 * written through a client pointed straight at the server. It is then read back through a client
 * that finds the ensemble by cluster name, and through the legacy NFLibrary factory. Each client
 * is steered by "<app>.nfzookeeper.*" keys in the one process-wide configuration, and those keys
 * are set before that client is asked for.
 */
package com.netflix.zookeeper_client.framework.nf;

import com.google.inject.Guice;
import com.netflix.appinfo.MyDataCenterInstanceConfig;
import com.netflix.config.NetflixConfiguration;
import com.netflix.discovery.DefaultEurekaClientConfig;
import com.netflix.discovery.DiscoveryManager;
import com.netflix.library.NFLibraryManager;
import com.netflix.lifecycle.NFPropertiesModule;

import java.util.Properties;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.test.TestingServer;

import stubs.EurekaServer;
import stubs.ExhibitorServer;

/**
 * One short run: a ZooKeeper server, a client from the Guice-made factory, the same znode read through
 * a client whose ensemble comes from Eureka and Exhibitor, then through the NFLibrary factory.
 */
public class Example
{
    public static void main(String[] args) throws Exception
    {
        // the host's part: a ZooKeeper server, its Exhibitor registered in Eureka, Eureka's client
        TestingServer           server = new TestingServer();
        ExhibitorServer         exhibitor = new ExhibitorServer(server.getPort(), "localhost");
        EurekaServer            eureka = new EurekaServer();
        eureka.register("ZK", "localhost", exhibitor.getPort());
        System.setProperty("eureka.serviceUrl.default", eureka.getServiceUrl());
        System.setProperty("eureka.registration.enabled", "false");
        // Runs after the two system properties are set, so the Eureka client reads the local
        // server's URL and does not register itself.
        DiscoveryManager.getInstance().initComponent(new MyDataCenterInstanceConfig(), new DefaultEurekaClientConfig());

        NetflixConfiguration    config = NetflixConfiguration.getConfigInstance();
        NFApacheCuratorFactory  factory = Guice.createInjector(new NFPropertiesModule()).getInstance(NFApacheCuratorFactory.class);
        // Set before the first request for "example", so that client connects straight to the test
        // server.
        config.setProperty("example.nfzookeeper.override-hosts", server.getConnectString());

        CuratorFramework        client = factory.getClientFramework("example");
        client.create().forPath("/greeting", "hello from nfzookeeper".getBytes());
        System.out.println("Read through NFApacheCuratorFactory: " + new String(client.getData().forPath("/greeting")));

        config.setProperty("discovered.nfzookeeper.zookeeper-cluster-name", "zk");
        config.setProperty("discovered.nfzookeeper.namespace", "example");
        // With no override-hosts, cluster "zk" is resolved through Eureka and Exhibitor, and
        // namespace "example" lets this client see the /greeting written above.
        CuratorFramework        discovered = factory.getClientFramework("discovered");
        System.out.println("Connection string from Exhibitor:    " + discovered.getZookeeperClient().getCurrentConnectionString());
        System.out.println("Read through it:                     " + new String(discovered.getData().forPath("/greeting")));

        // Loads the library through the host before the legacy factory is used; the empty
        // overrides leave the library's own file settings in force.
        NFLibraryManager.loadLibrary(NFZookeeperClientManager.getInstance(), new Properties());
        com.netflix.curator.framework.CuratorFramework  legacy = NFZookeeperFactory.getClientFramework("example");
        System.out.println("Read through NFZookeeperFactory:     " + new String(legacy.getData().forPath("/greeting")));

        NFZookeeperFactory.shutdown();
        NFZookeeperClientManager.getInstance().shutdownLibrary();
        factory.shutdown();
        DiscoveryManager.getInstance().shutdownComponent();
        eureka.close();
        exhibitor.close();
        server.close();
    }
}
