/*
 * Defines a hook that receives a Curator client builder and returns the builder to use.
 */
package com.netflix.zookeeper_client.framework.nf;

import org.apache.curator.framework.CuratorFrameworkFactory;

public interface CuratorBuilderListener
{
    CuratorFrameworkFactory.Builder     adjustBuilder(CuratorFrameworkFactory.Builder builder);
}
