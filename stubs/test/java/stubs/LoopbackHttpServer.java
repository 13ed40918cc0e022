/*
 * The small HTTP server on a loopback port under the stand-ins for the servers that can't be had here
 * (EurekaServer, ExhibitorServer).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public abstract class LoopbackHttpServer implements Closeable
{
    private final HttpServer server;

    protected LoopbackHttpServer(final String contentType) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext
        (
            "/",
            new HttpHandler()
            {
                @Override
                public void handle(HttpExchange exchange) throws IOException
                {
                    String      answer = answer(exchange.getRequestURI().getPath());
                    byte[]      body = (answer != null) ? answer.getBytes("UTF-8") : new byte[0];
                    exchange.getResponseHeaders().set("Content-Type", contentType);
                    exchange.sendResponseHeaders((answer != null) ? 200 : 404, (body.length > 0) ? body.length : -1);
                    OutputStream    out = exchange.getResponseBody();
                    out.write(body);
                    out.close();
                }
            }
        );
        server.start();
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    /**
     * The body to answer a GET of this path with, or null for 404
     */
    protected abstract String answer(String path) throws IOException;

    @Override
    public void close()
    {
        server.stop(0);
    }
}
