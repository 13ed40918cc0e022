/*
 * Registers ZooKeeper client support as an NFLibrary named "nfzookeeper" and holds one
 * process-wide ZookeeperClusterDiscovery that other classes read through getDiscovery. The
 * singleton is only handed out while the lifecycle mode is NFLIBRARY. loadProperties merges the
 * caller's overrides into cascaded configuration. Initialization and shutdown only log.
 * NFZookeeperFactory reads the discovery once, when its holder class is first used, so a
 * replacement set after that point does not reach the factory it already built.
 */
package com.netflix.zookeeper_client.framework.nf;

import com.google.common.base.Preconditions;
import com.netflix.library.INFLibrary;
import com.netflix.library.NFLibraryException;
import com.netflix.library.NFLibraryHelper;
import com.netflix.library.NFLibraryManager;
import com.netflix.lifecycle.LifecycleMode;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;

import java.io.FileNotFoundException;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.configuration.ConfigurationException;

public class NFZookeeperClientManager implements INFLibrary
{
    private final ILog logger = LogManager.getLogger(getClass());
    /**
     * Static and atomic so any thread can swap the discovery at runtime; it starts as the default
     * discovery-client-backed instance, and setDiscovery can replace it with one built on another
     * ZookeeperClusterDiscoveryDriver.
     */
    private static final AtomicReference<ZookeeperClusterDiscovery> discovery = new AtomicReference<ZookeeperClusterDiscovery>(new ZookeeperClusterDiscovery());
    private static final NFZookeeperClientManager instance = new NFZookeeperClientManager();

    public static NFZookeeperClientManager getInstance()
    {
        // In any other lifecycle mode this throws IllegalStateException with this message instead
        // of returning the singleton.
        Preconditions.checkState(LifecycleMode.get() == LifecycleMode.NFLIBRARY, "NFZookeeperClientManager has been deprecated for Dependency Injection. Please inject NFCuratorFactory.");
        return instance;
    }

    @Override
    public ILog getLogger()
    {
        return logger;
    }

    @Override
    public String getLibraryName()
    {
        // Used both in log lines and as the key for the cascaded configuration lookup; it matches
        // PropertyLoader.LIBRARY_NAME.
        return "nfzookeeper";
    }

    public static ZookeeperClusterDiscovery getDiscovery()
    {
        return discovery.get();
    }

    public static void setDiscovery(ZookeeperClusterDiscovery newDiscovery)
    {
        discovery.set(newDiscovery);
    }

    @Override
    public void loadProperties(Properties appOverrideProps, boolean shouldLoadConfigToSystemProps) throws NFLibraryException
    {
        try
        {
            // Overrides are copied into a fresh Properties so the loader works on its own object,
            // and a null argument simply means no overrides.
            Properties props = new Properties();
            if ( appOverrideProps != null )
            {
                props.putAll(appOverrideProps);
            }
            NFLibraryHelper.loadCascadedConfiguration(getLibraryName(), props, shouldLoadConfigToSystemProps);
        }
        catch ( ConfigurationException e )
        {
            // Both checked configuration failures are rethrown wrapped, so callers only handle
            // NFLibraryException.
            throw new NFLibraryException(e);
        }
        catch ( FileNotFoundException e )
        {
            throw new NFLibraryException(e);
        }
    }

    @Override
    public void initLibrary() throws NFLibraryException
    {
        logger.info("Initializing Library:" + getLibraryName());
    }

    @Override
    public void shutdownLibrary() throws NFLibraryException
    {
        logger.info("Shutting down Library:" + getLibraryName());
    }

    @Override
    public Properties getLibraryProperties() throws NFLibraryException
    {
        try
        {
            // Properties are resolved from this class rather than from the library name string.
            return NFLibraryManager.getLibraryNamedProperties(getClass());
        }
        catch ( ConfigurationException e )
        {
            throw new NFLibraryException(e);
        }
        catch ( FileNotFoundException e )
        {
            throw new NFLibraryException(e);
        }
    }
}
