/*
 * Creates and caches one started ZooKeeper client per application name through the
 * com.netflix.curator API, configured from Netflix properties. getClientFramework creates a client
 * lazily through makeClientFramework. That method calls makeBuilder to read settings with default
 * fallbacks, then builds the client and attaches a tracer. The ensemble comes either from a fixed
 * host string or from an Exhibitor provider fed by ZookeeperClusterDiscovery. shutdown closes
 * every cached client and empties the cache.
 */
package com.netflix.zookeeper_client.framework.nf;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.netflix.config.NetflixConfiguration;
import com.netflix.curator.RetryPolicy;
import com.netflix.curator.ensemble.exhibitor.DefaultExhibitorRestClient;
import com.netflix.curator.ensemble.exhibitor.ExhibitorEnsembleProvider;
import com.netflix.curator.ensemble.exhibitor.Exhibitors;
import com.netflix.curator.framework.CuratorFramework;
import com.netflix.curator.framework.CuratorFrameworkFactory;
import com.netflix.curator.retry.ExponentialBackoffRetry;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.util.concurrent.NFExecutorPool;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.PreDestroy;

import org.apache.commons.configuration.CombinedConfiguration;
import org.apache.commons.configuration.SubsetConfiguration;
import org.apache.commons.configuration.tree.OverrideCombiner;

/**
 * Builds/caches clients using the Netflix libraries.
 */
@Singleton
@Deprecated
public class NFCuratorFactory
{
    private static final ILog log = LogManager.getLogger(NFCuratorFactory.class);

    private final ZookeeperClusterDiscovery discovery;
    /**
     * One Holder per application name, created on the first request and filled in lazily.
     */
    private final ConcurrentMap<String, Holder> cache = Maps.newConcurrentMap();

    /**
     * Each name gets its own lock object, so building one name's client does not block other
     * names.
     */
    private static class Holder
    {
        final AtomicReference<WrappedCuratorFramework> ref = new AtomicReference<WrappedCuratorFramework>(null);
    }

    /**
     * Keys are looked up first under '<applicationName>.nfzookeeper.' and then under
     * 'default.nfzookeeper.'.
     */
    private static final String CONFIGURATION_PREFIX = ".nfzookeeper.";
    private static final String DEFAULT_CONFIGURATION_PREFIX = "default" + CONFIGURATION_PREFIX;
    /**
     * One minute converted to milliseconds, i.e. 60000.
     */
    private static final int DEFAULT_EXHIBITOR_POLLING_MS = (int)TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES);

    private static final String PROPERTY_SESSION_TIMEOUT = "session-timeout-ms";
    private static final String PROPERTY_CONNECTION_TIMEOUT = "connection-timeout-ms";
    private static final String PROPERTY_RETRY_COUNT = "retry-qty";
    private static final String PROPERTY_RETRY_SLEEP = "retry-sleep-ms";
    private static final String PROPERTY_OVERRIDE_HOSTS = "override-hosts";
    private static final String PROPERTY_NAMESPACE = "namespace";
    private static final String PROPERTY_CLUSTER_NAME = "zookeeper-cluster-name";
    private static final String PROPERTY_CLIENT_PORT = "zookeeper-client-port";
    private static final String PROPERTY_CLUSTER_CHANGE_MONITORING_ENABLED = "cluster-change-monitoring-enabled";
    private static final String PROPERTY_EXHIBITOR_POLLING_MS = "zookeeper-exhibitor-polling-ms";

    private static final String thisMachineHost;
    /**
     * The host name becomes default node data for every client. It falls back to 'unknown', with
     * the exception logged, when the lookup fails.
     */
    static
    {
        String  localHost = "unknown";
        try
        {
            localHost = InetAddress.getLocalHost().getHostName();
        }
        catch ( UnknownHostException e )
        {
            log.error(e);
        }
        thisMachineHost = localHost;
    }

    @Inject
    public NFCuratorFactory(ZookeeperClusterDiscovery discovery, PropertyLoader propertyLoader)
    {
        // The loader is checked for null but not stored.
        Preconditions.checkNotNull(propertyLoader, "propertyLoader cannot be null");

        this.discovery = discovery;
    }

    /**
     * putIfAbsent makes concurrent callers for a name share one Holder, and the inner null check
     * under its lock lets only one of them build the client. The client is started before being
     * stored in ref, so other threads never receive an unstarted client from it. If building or
     * starting throws, ref stays null and a later call retries.
     */
    public CuratorFramework getClientFramework(String applicationName) throws Exception
    {
        Holder  newHolder = new Holder();
        Holder  oldHolder = cache.putIfAbsent(applicationName, newHolder);
        Holder  useHolder = (oldHolder != null) ? oldHolder : newHolder;
        if ( useHolder.ref.get() == null )
        {
            synchronized(useHolder)
            {
                if ( useHolder.ref.get() == null )
                {
                    WrappedCuratorFramework client = makeClientFramework(applicationName);
                    client.getImplementation().start();
                    useHolder.ref.set(client);
                }
            }
        }
        return useHolder.ref.get();
    }

    @PreDestroy
    public void shutdown()
    {
        for ( Holder holder : cache.values() )
        {
            // Detaching with getAndSet(null) means each cached client is closed once by this loop.
            WrappedCuratorFramework wrapped = holder.ref.getAndSet(null);
            if ( wrapped != null )
            {
                wrapped.getImplementation().close();
            }
        }
        cache.clear();
    }

    /**
     * Out-parameter written by makeBuilder and read by makeEnsembleProvider and its backup
     * callback.
     */
    private static class ClusterInfo
    {
        int clientPort;
        String clusterName;
    }

    /**
     * An OverrideCombiner gives the first added subset priority, so
     * 'orders.nfzookeeper.session-timeout-ms=30000' beats
     * 'default.nfzookeeper.session-timeout-ms=60000' for application 'orders'. Null reference
     * arguments are simply not written.
     */
    @VisibleForTesting
    CuratorFrameworkFactory.Builder makeBuilder(String applicationName, AtomicBoolean clusterChangeMonitoringEnabledRef, ClusterInfo clusterInfo) throws Exception
    {
        NetflixConfiguration    config = NetflixConfiguration.getConfigInstance();

        CombinedConfiguration   combined = new CombinedConfiguration(new OverrideCombiner());
        combined.addConfiguration(new SubsetConfiguration(config, applicationName + CONFIGURATION_PREFIX));
        combined.addConfiguration(new SubsetConfiguration(config, DEFAULT_CONFIGURATION_PREFIX));

        // -1 means unset, and those timeouts keep the builder's defaults.
        int     sessionTimeoutMs = combined.getInt(PROPERTY_SESSION_TIMEOUT, -1);
        int     connectionTimeoutMs = combined.getInt(PROPERTY_CONNECTION_TIMEOUT, -1);

        int     retryCount = combined.getInt(PROPERTY_RETRY_COUNT, -1);
        int     retrySleepMs = combined.getInt(PROPERTY_RETRY_SLEEP, -1);

        // Port 2181 and the application name are the fallbacks when no value is configured.
        int     clientPort = combined.getInt(PROPERTY_CLIENT_PORT, 2181);
        String  overrideHosts = combined.getString(PROPERTY_OVERRIDE_HOSTS, null);
        String  namespace = combined.getString(PROPERTY_NAMESPACE, applicationName);
        String  clusterName = combined.getString(PROPERTY_CLUSTER_NAME, null);

        int     exhibitorPollingMs = combined.getInt(PROPERTY_EXHIBITOR_POLLING_MS, DEFAULT_EXHIBITOR_POLLING_MS);

        // Retry settings are required. The IOException is thrown before any out-parameter is
        // written.
        if ( (retryCount == -1) || (retrySleepMs == -1) )
        {
            throw new IOException(String.format("Missing properties: %s and/or %s", PROPERTY_RETRY_COUNT, PROPERTY_RETRY_SLEEP));
        }

        // An empty override counts as none. The monitoring flag is true only if enabled in the
        // configuration and no fixed hosts bypass the discovered ensemble.
        boolean     hasOverrideHosts = (overrideHosts != null) && (overrideHosts.length() > 0);
        if ( clusterChangeMonitoringEnabledRef != null )
        {
            boolean     clusterChangeMonitoringEnabled = combined.getBoolean(PROPERTY_CLUSTER_CHANGE_MONITORING_ENABLED, false);
            clusterChangeMonitoringEnabledRef.set(clusterChangeMonitoringEnabled && !hasOverrideHosts);
        }
        if ( clusterInfo != null )
        {
            clusterInfo.clientPort = clientPort;
            clusterInfo.clusterName = clusterName;
        }

        CuratorFrameworkFactory.Builder builder = CuratorFrameworkFactory.builder();
        // Exponential backoff starting from retrySleepMs for at most retryCount retries, e.g. 500
        // ms and 5 retries.
        builder.retryPolicy(new ExponentialBackoffRetry(retrySleepMs, retryCount));
        // Override hosts are used as a fixed connect string. Otherwise an Exhibitor provider is
        // built from the clusterInfo just filled in.
        if ( hasOverrideHosts )
        {
            builder.connectString(overrideHosts);
        }
        else
        {
            builder.ensembleProvider
            (
                makeEnsembleProvider(clusterInfo, retryCount, retrySleepMs, exhibitorPollingMs)
            );
        }
        // For the Exhibitor path this logs the ensemble obtained by the initial poll.
        log.info("Zookeeper initial connection string: " + builder.getEnsembleProvider().getConnectionString());

        if ( sessionTimeoutMs != -1 )
        {
            builder.sessionTimeoutMs(sessionTimeoutMs);
        }
        if ( connectionTimeoutMs != -1 )
        {
            builder.connectionTimeoutMs(connectionTimeoutMs);
        }
        // Null only when applicationName is null and no namespace property exists.
        if ( namespace != null )
        {
            builder.namespace(namespace);
        }

        // Daemon threads do not prevent JVM exit.
        builder.threadFactory(new NFExecutorPool.DaemonThreadFactory());

        // Encoded with the platform default charset.
        builder.defaultData(thisMachineHost.getBytes());

        return builder;
    }

    /**
     * Exhibitor hosts and port come from discovery for the configured cluster name. The backup
     * provider builds a host string from the cluster name and client port, logging and rethrowing
     * any failure.
     */
    @SuppressWarnings({"ConstantConditions"})
    private ExhibitorEnsembleProvider makeEnsembleProvider(final ClusterInfo clusterInfo, int retryCount, int retrySleepMs, int exhibitorPollingMs) throws Exception
    {
        Collection<String>          sortedHosts = discovery.getSortedHosts(clusterInfo.clusterName);
        int                         exhibitorPort = discovery.getExhibitorPort(clusterInfo.clusterName);
        Exhibitors.BackupConnectionStringProvider     provider = new Exhibitors.BackupConnectionStringProvider()
        {
            @Override
            public String getBackupConnectionString() throws Exception
            {
                try
                {
                    return discovery.getHostsFromDiscovery(clusterInfo.clusterName, clusterInfo.clientPort);
                }
                catch ( Exception e )
                {
                    log.error("Getting backup connection string", e);
                    throw e;
                }
            }
        };

        Exhibitors exhibitors = new Exhibitors(sortedHosts, exhibitorPort, provider);

        // Exhibitor REST polling reuses the client's retry settings and repeats every
        // exhibitorPollingMs.
        RetryPolicy                 retryPolicy = new ExponentialBackoffRetry(retrySleepMs, retryCount);
        ExhibitorEnsembleProvider   ensembleProvider = new ExhibitorEnsembleProvider(exhibitors, new DefaultExhibitorRestClient(), "/REST/exhibitor/v1/cluster/list", exhibitorPollingMs, retryPolicy);

        // Blocks for one poll so a connection string exists before makeBuilder logs it and before
        // the client starts.
        ensembleProvider.pollForInitialEnsemble();
        return ensembleProvider;
    }

    /**
     * The monitoring flag and cluster info are local to this call. The tracer prefix is
     * 'NFZookeeper-<applicationName>-', e.g. 'NFZookeeper-orders-'.
     */
    private WrappedCuratorFramework makeClientFramework(String applicationName) throws Exception
    {
        AtomicBoolean   clusterChangeMonitoringEnabled = new AtomicBoolean(false);
        ClusterInfo     clusterInfo = new ClusterInfo();
        CuratorFrameworkFactory.Builder builder = makeBuilder(applicationName, clusterChangeMonitoringEnabled, clusterInfo);

        CuratorFramework client = builder.build();
        client.getZookeeperClient().setTracerDriver(new NFTracerDriver("NFZookeeper-" + applicationName + "-"));

        return new WrappedCuratorFramework(client);
    }
}
