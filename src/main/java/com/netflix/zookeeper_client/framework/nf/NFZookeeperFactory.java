/*
 * Lazily builds one NFCuratorFactory from the manager's current discovery and a PropertyLoader,
 * and gives NFLibrary-mode code static access to its clients and shutdown.
 */
package com.netflix.zookeeper_client.framework.nf;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.netflix.curator.framework.CuratorFramework;
import com.netflix.curator.framework.CuratorFrameworkFactory;
import com.netflix.lifecycle.LifecycleMode;

/**
 * Static access to an {@link NFCuratorFactory} for code running under the NFLibrary lifecycle.
 */
public class NFZookeeperFactory
{
    /**
     * The holder idiom defers building the factory until first use, and the JVM's class
     * initialization makes that construction happen once, safely across threads.
     */
    private static class Holder
    {
        static final NFCuratorFactory                   curatorFactory = new NFCuratorFactory(NFZookeeperClientManager.getDiscovery(), new PropertyLoader());
    }

    public static CuratorFramework getClientFramework(String appName) throws Exception
    {
        // Fails with IllegalStateException outside NFLIBRARY mode.
        Preconditions.checkState(LifecycleMode.get() == LifecycleMode.NFLIBRARY, "NFZookeeperFactory has been deprecated for Dependency Injection. Please inject NFCuratorFactory.");
        return Holder.curatorFactory.getClientFramework(appName);
    }

    public static void shutdown()
    {
        // Unlike getClientFramework this does no lifecycle check, and if no client was ever
        // requested it builds the factory just to shut it down.
        Holder.curatorFactory.shutdown();
    }

    @VisibleForTesting
    static CuratorFrameworkFactory.Builder makeBuilder(String appName) throws Exception
    {
        return Holder.curatorFactory.makeBuilder(appName, null, null);
    }

    private NFZookeeperFactory()
    {
    }
}
