/*
 * Stand-in for Exhibitor (a server that runs other machines' ZooKeepers): answers only the cluster list
 * at /exhibitor/v1/cluster/list with the servers and the client port it was started with, in the form
 * Curator's ExhibitorEnsembleProvider reads.
 */
package stubs;

import java.io.IOException;

public class ExhibitorServer extends LoopbackHttpServer
{
    private final int       clientPort;
    private final String[]  servers;

    public ExhibitorServer(int clientPort, String... servers) throws IOException
    {
        super("application/x-www-form-urlencoded");
        this.clientPort = clientPort;
        this.servers = servers;
    }

    @Override
    protected String answer(String path)
    {
        // Only the cluster list is answered; real Exhibitor serves other endpoints too.
        if ( !path.endsWith("/exhibitor/v1/cluster/list") )
        {
            return null;
        }
        StringBuilder   list = new StringBuilder("count=").append(servers.length).append("&port=").append(clientPort);
        for ( int i = 0; i < servers.length; ++i )
        {
            list.append("&server").append(i).append("=").append(servers[i]);
        }
        return list.toString();
    }
}
