/*
 * Delegating CuratorFramework for the com.netflix.curator API whose start and close never reach
 * the wrapped client, so consumers cannot change a client they do not own. All other operations,
 * including builders, listeners, transactions and namespace views, go directly to the wrapped
 * instance.
 */
package com.netflix.zookeeper_client.framework.nf;

import com.netflix.curator.CuratorZookeeperClient;
import com.netflix.curator.framework.CuratorFramework;
import com.netflix.curator.framework.api.CreateBuilder;
import com.netflix.curator.framework.api.CuratorListener;
import com.netflix.curator.framework.api.DeleteBuilder;
import com.netflix.curator.framework.api.ExistsBuilder;
import com.netflix.curator.framework.api.GetACLBuilder;
import com.netflix.curator.framework.api.GetChildrenBuilder;
import com.netflix.curator.framework.api.GetDataBuilder;
import com.netflix.curator.framework.api.SetACLBuilder;
import com.netflix.curator.framework.api.SetDataBuilder;
import com.netflix.curator.framework.api.UnhandledErrorListener;
import com.netflix.curator.framework.api.transaction.CuratorTransaction;
import com.netflix.curator.framework.imps.CuratorFrameworkState;
import com.netflix.curator.framework.listen.Listenable;
import com.netflix.curator.framework.state.ConnectionStateListener;
import com.netflix.curator.utils.EnsurePath;

/**
 * Marked deprecated; WrappedApacheCuratorFramework is the counterpart for the org.apache.curator
 * API and can also own the client's lifecycle.
 */
@Deprecated
public class WrappedCuratorFramework implements CuratorFramework
{
    /**
     * The shared client; this wrapper never starts or closes it.
     */
    private final CuratorFramework implementation;

    public WrappedCuratorFramework(CuratorFramework implementation)
    {
        this.implementation = implementation;
    }

    /**
     * Returns the wrapped client itself, so start and close called on it do take effect.
     */
    public CuratorFramework getImplementation()
    {
        return implementation;
    }

    @Override
    public void start()
    {
        // the wrapped instance is started by its owner
    }

    @Override
    public void close()
    {
        // the wrapped instance is closed by its owner
    }

    @Override
    public boolean isStarted()
    {
        // Reflects whether the owner has started the shared client, since the wrapper's own start
        // is a no-op.
        return implementation.isStarted();
    }

    @Override
    public CreateBuilder create()
    {
        // Builders come from the wrapped client, so their operations run on its connection and in
        // its namespace.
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
        // The background context object is passed through to the wrapped client as given.
        implementation.sync(path, backgroundContextObject);
    }

    @Override
    public Listenable<ConnectionStateListener> getConnectionStateListenable()
    {
        // Listeners are registered on the shared client, so they keep receiving events while the
        // owner keeps it open.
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
        // The result is the wrapped client's own namespaced view rather than a new wrapper, so
        // calling close on it is not suppressed.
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
        // Returns an unwrapped view, the same as usingNamespace.
        return implementation.nonNamespaceView();
    }

    @Override
    public CuratorZookeeperClient getZookeeperClient()
    {
        // Exposes the shared low-level client; work done on it affects every consumer of the
        // shared instance.
        return implementation.getZookeeperClient();
    }

    @Override
    public EnsurePath newNamespaceAwareEnsurePath(String path)
    {
        return implementation.newNamespaceAwareEnsurePath(path);
    }
}
