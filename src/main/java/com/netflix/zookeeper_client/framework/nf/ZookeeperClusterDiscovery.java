/*
 * Finds the hosts of a ZooKeeper cluster and its Exhibitor port through a pluggable driver, and
 * builds a connection string from those hosts. The injectable no-argument constructor installs a
 * driver that looks up the cluster name, upper-cased, as an application in the discovery client.
 * In that driver, a missing client, application or instance list causes a RuntimeException.
 * Another constructor accepts any driver.
 */
package com.netflix.zookeeper_client.framework.nf;

import com.google.common.collect.Sets;
import com.google.inject.Singleton;
import com.netflix.appinfo.InstanceInfo;
import com.netflix.discovery.DiscoveryClient;
import com.netflix.discovery.DiscoveryManager;
import com.netflix.discovery.shared.Application;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

@Singleton
public class ZookeeperClusterDiscovery
{
    private final ZookeeperClusterDiscoveryDriver driver;

    /**
     * Chosen by injection; the default driver reads the DiscoveryManager singleton on every call,
     * so discovery must be initialized before the first lookup.
     */
    @Inject
    public ZookeeperClusterDiscovery()
    {
        driver = new ZookeeperClusterDiscoveryDriver()
        {
            @Override
            public int getExhibitorPort(String clusterName) throws Exception
            {
                Application app = getApplication(clusterName);
                List<InstanceInfo> instances = getInstances(clusterName, app);

                // Returns the port of whichever instance is listed first, or 0 when the
                // application has no instances; callers must treat 0 as no port found.
                return (instances.size() > 0) ? instances.get(0).getPort() : 0;
            }

            @Override
            public Collection<String> getSortedHosts(String clusterName) throws Exception
            {
                Application app = getApplication(clusterName);
                List<InstanceInfo> instances = getInstances(clusterName, app);
                // A TreeSet both sorts and removes duplicates: instances on hosts "b", "a" and "b"
                // produce "a", "b".
                Set<String> hosts = Sets.newTreeSet();
                for ( InstanceInfo info : instances )
                {
                    hosts.add(info.getHostName());
                }
                return hosts;
            }

            private List<InstanceInfo> getInstances(String clusterName, Application app)
            {
                List<InstanceInfo> instances = app.getInstances();
                if ( instances == null )
                {
                    // A null instance list is an error, while an empty list passes through and
                    // yields no hosts.
                    throw new RuntimeException("Failed to get instances for discovery application '" + clusterName.toUpperCase() + "'");
                }
                return instances;
            }

            private Application getApplication(String clusterName)
            {
                DiscoveryClient discoveryClient = DiscoveryManager.getInstance().getDiscoveryClient();
                if ( discoveryClient == null )
                {
                    throw new RuntimeException("Failed to get discovery client");
                }

                // Application names are looked up in upper case, so "zkcluster" and "ZkCluster"
                // both resolve to "ZKCLUSTER".
                Application app = discoveryClient.getApplication(clusterName.toUpperCase());
                if ( app == null )
                {
                    throw new RuntimeException("Failed to get application '" + clusterName.toUpperCase() + "' from discovery");
                }
                return app;
            }
        };
    }

    public ZookeeperClusterDiscovery(ZookeeperClusterDiscoveryDriver driver)
    {
        this.driver = driver;
    }

    public int getExhibitorPort(String clusterName) throws Exception
    {
        return driver.getExhibitorPort(clusterName);
    }

    public Collection<String> getSortedHosts(String clusterName) throws Exception
    {
        return driver.getSortedHosts(clusterName);
    }

    public String getHostsFromDiscovery(String clusterName, int clientPort) throws Exception
    {
        // The driver's output is sorted and deduplicated again, so the string is ordered even when
        // a custom driver returns an unsorted or repeating collection.
        Set<String>     hosts = Sets.newTreeSet();
        for ( String host : driver.getSortedHosts(clusterName) )
        {
            hosts.add(host);
        }

        String comma = "";
        StringBuilder list = new StringBuilder();
        for ( String host : hosts )
        {
            // Each host gets the same client port and a comma separator goes before every entry
            // but the first: hosts "b", "a" with port 2181 give "a:2181,b:2181", and no hosts give
            // an empty string.
            list.append(comma).append(host).append(":").append(clientPort);
            comma = ",";
        }

        return list.toString();
    }
}
