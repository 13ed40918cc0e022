/*
 * Adapts an Apache Curator CuratorFramework so it can be handed out while its lifecycle stays
 * under the control of whoever created it. Every data, listener, namespace and transaction call
 * passes straight through to the wrapped instance. Only start and close are gated: they reach the
 * wrapped instance only when the wrapper was built as independent, so a shared client is not
 * started or closed by each consumer.
 */
package com.netflix.zookeeper_client.framework.nf;

import org.apache.curator.CuratorZookeeperClient;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.api.CreateBuilder;
import org.apache.curator.framework.api.CuratorListener;
import org.apache.curator.framework.api.DeleteBuilder;
import org.apache.curator.framework.api.ExistsBuilder;
import org.apache.curator.framework.api.GetACLBuilder;
import org.apache.curator.framework.api.GetChildrenBuilder;
import org.apache.curator.framework.api.GetDataBuilder;
import org.apache.curator.framework.api.SetACLBuilder;
import org.apache.curator.framework.api.SetDataBuilder;
import org.apache.curator.framework.api.UnhandledErrorListener;
import org.apache.curator.framework.api.transaction.CuratorTransaction;
import org.apache.curator.framework.imps.CuratorFrameworkState;
import org.apache.curator.framework.listen.Listenable;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.curator.utils.EnsurePath;

public class WrappedApacheCuratorFramework implements CuratorFramework
{
    private final CuratorFramework  implementation;
    /**
     * True when this wrapper owns the wrapped client's lifecycle; false when the client is shared
     * and managed elsewhere.
     */
    private final boolean           independent;

    public WrappedApacheCuratorFramework(CuratorFramework implementation, boolean independent)
    {
        this.implementation = implementation;
        this.independent = independent;
    }

    /**
     * Gives access to the wrapped client, whose start and close are not gated.
     */
    public CuratorFramework getImplementation()
    {
        return implementation;
    }

    @Override
    public void start()
    {
        // For a shared client this is a no-op, so isStarted can still report false if the owner
        // has not started it.
        if ( independent )
        {
            implementation.start();
        }
    }

    @Override
    public void close()
    {
        // Skipping close for a shared client keeps other consumers' connections alive.
        if ( independent )
        {
            implementation.close();
        }
    }

    @Override
    public boolean isStarted()
    {
        // Always reports the wrapped client's real state, independent or not.
        return implementation.isStarted();
    }

    @Override
    public CreateBuilder create()
    {
        return implementation.create();
    }

    @Override
    public DeleteBuilder delete()
    {
        return implementation.delete();
    }

    @Override
    public ExistsBuilder checkExists()
    {
        return implementation.checkExists();
    }

    @Override
    public GetDataBuilder getData()
    {
        return implementation.getData();
    }

    @Override
    public SetDataBuilder setData()
    {
        return implementation.setData();
    }

    @Override
    public GetChildrenBuilder getChildren()
    {
        return implementation.getChildren();
    }

    @Override
    public GetACLBuilder getACL()
    {
        return implementation.getACL();
    }

    @Override
    public SetACLBuilder setACL()
    {
        return implementation.setACL();
    }

    @Override
    public void sync(String path, Object backgroundContextObject)
    {
        implementation.sync(path, backgroundContextObject);
    }

    @Override
    public Listenable<ConnectionStateListener> getConnectionStateListenable()
    {
        return implementation.getConnectionStateListenable();
    }

    @Override
    public Listenable<CuratorListener> getCuratorListenable()
    {
        return implementation.getCuratorListenable();
    }

    @Override
    public Listenable<UnhandledErrorListener> getUnhandledErrorListenable()
    {
        return implementation.getUnhandledErrorListenable();
    }

    @Override
    public CuratorFramework usingNamespace(String newNamespace)
    {
        // The returned framework is the wrapped client's own view, not a wrapper, so start and
        // close on it are not gated by the independent flag.
        return implementation.usingNamespace(newNamespace);
    }

    @Override
    public CuratorFrameworkState getState()
    {
        return implementation.getState();
    }

    @Override
    public CuratorTransaction inTransaction()
    {
        return implementation.inTransaction();
    }

    @Override
    public String getNamespace()
    {
        return implementation.getNamespace();
    }

    @Override
    public CuratorFramework nonNamespaceView()
    {
        // Like usingNamespace, this returns an unwrapped view.
        return implementation.nonNamespaceView();
    }

    @Override
    public CuratorZookeeperClient getZookeeperClient()
    {
        return implementation.getZookeeperClient();
    }

    @Override
    public EnsurePath newNamespaceAwareEnsurePath(String path)
    {
        return implementation.newNamespaceAwareEnsurePath(path);
    }
}
