package com.netflix.zookeeper_client.framework.nf;

import com.google.inject.Guice;
import com.netflix.config.NetflixConfiguration;
import com.netflix.library.NFLibraryManager;
import com.netflix.lifecycle.NFPropertiesModule;

import java.util.Properties;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.test.TestingServer;

/**
 * One short run: a ZooKeeper server, a client from the Guice-made factory, then the same znode read
 * through the NFLibrary factory.
 */
public class Example
{
    public static void main(String[] args) throws Exception
    {
        TestingServer           server = new TestingServer();
        NFApacheCuratorFactory  factory = Guice.createInjector(new NFPropertiesModule()).getInstance(NFApacheCuratorFactory.class);
        NetflixConfiguration.getConfigInstance().setProperty("example.nfzookeeper.override-hosts", server.getConnectString());

        CuratorFramework        client = factory.getClientFramework("example");
        client.create().forPath("/greeting", "hello from nfzookeeper".getBytes());
        System.out.println("Read through NFApacheCuratorFactory: " + new String(client.getData().forPath("/greeting")));

        NFLibraryManager.loadLibrary(NFZookeeperClientManager.getInstance(), new Properties());
        com.netflix.curator.framework.CuratorFramework  legacy = NFZookeeperFactory.getClientFramework("example");
        System.out.println("Read through NFZookeeperFactory:   " + new String(legacy.getData().forPath("/greeting")));

        NFZookeeperFactory.shutdown();
        NFZookeeperClientManager.getInstance().shutdownLibrary();
        factory.shutdown();
        server.close();
    }
}
