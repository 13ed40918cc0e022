/*
 * Lookup contract for a ZooKeeper cluster's host names and its Exhibitor port.
 */
package com.netflix.zookeeper_client.framework.nf;

import java.util.Collection;

public interface ZookeeperClusterDiscoveryDriver
{
    Collection<String> getSortedHosts(String clusterName) throws Exception;

    int getExhibitorPort(String clusterName) throws Exception;
}
