/*
 * Runs one HTTP request for a test over a socket that is tied to the Wi-Fi network when
 * NetworkUtils returns one, and turns failures into HttpClient fetch exceptions. fetch looks up
 * the Wi-Fi Network and then gives ConnectionFactory a NetworkSocketConnector that holds that
 * Network, the proxy server and the socket-protector provider. For each socket, the connector
 * resolves the host, binds the socket to the Network when it is not null, and asks the current
 * SocketProtector to protect it. With no Wi-Fi Network, the default DNS and routing are used and
 * no binding is made.
 */
package com.velledex.cacheengine;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Network;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.connector.SocketProtector;
import com.velledex.connector.ConfigProvider;
import com.velledex.http.client.ConnectionFactory;
import com.velledex.http.client.HttpExchange;
import com.velledex.http.HttpRequest;
import com.velledex.http.ResponseModel;
import com.velledex.proxyserver.ForegroundAppHandler;
import com.velledex.proxyserver.HttpClient;
import com.velledex.settings.exceptions.AgentNotFoundException;
import com.velledex.settings.logging.LoggerProvider;
import com.velledex.util.NetworkUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import org.slf4j.Logger;

/**
 * An HttpClient that uses the references below only for the Wi-Fi lookup and to build one
 * NetworkSocketConnector per fetch call; it keeps no per-request state.
 */
final class CompressionProxyTester
        implements HttpClient
{
    private static final Logger log = LoggerProvider.INSTANCE.getLogger(CompressionProxyTester.class.getSimpleName());
    /**
     * Needed only for the Wi-Fi Network lookup in fetch.
     */
    private Context context;
    /**
     * Passed through to the connector, which reads its connection type for a log line.
     */
    private ForegroundAppHandler proxyServer;
    /**
     * Queried on every connectSocket call rather than once at construction.
     */
    private ConfigProvider socketProtectorProvider;

    /**
     * Stores the references as given, with no null checks.
     */
    public CompressionProxyTester(final ForegroundAppHandler proxyServer, final ConfigProvider socketProtectorProvider, final Context context)
    {
        this.proxyServer = proxyServer;
        this.socketProtectorProvider = socketProtectorProvider;
        this.context = context;
    }

    @Override
    public final ResponseModel fetch(URL url, final HttpRequest httpRequest, final int connection_timeout, final int read_timeout)
            throws HttpClient.FetchException
    {
        MoboConfigInstance.get().getGlobal();
        // Bind the test connection to the Wi-Fi network when one is available
        Network wifiNetwork = null;
        try
        {
            // When this throws AgentNotFoundException, the warning is logged and wifiNetwork stays
            // null, so the connector falls back to the system resolver and an unbound socket.
            wifiNetwork = NetworkUtils.getNetwork(context, ConnectionType.WIFI);
        }
        catch (AgentNotFoundException e)
        {
            log.warn("CPTester: Unable to get wifi network");
        }

        try
        {
            // A URL with no explicit port reports -1, so the scheme default is used; an https URL
            // without a port connects to 443. TLS is chosen only when the protocol equals "https",
            // ignoring case.
            return HttpExchange.execute(httpRequest, ConnectionFactory.connect(url.getHost(),
                    url.getPort() != -1 ? url.getPort() : url.getDefaultPort(),
                    url.getProtocol().equalsIgnoreCase("https"),
                    connection_timeout, read_timeout,
                    new NetworkSocketConnector(wifiNetwork, proxyServer, socketProtectorProvider)));
        }
        catch (final SocketTimeoutException e)
        {
            // This catch must come before the general one because SocketTimeoutException is itself
            // an Exception; it keeps timeouts distinct from other failures by raising
            // FetchTimeoutException.
            throw new HttpClient.FetchTimeoutException(e.getMessage());
        }
        catch (final Exception e)
        {
            // Any other failure is rethrown as FetchException carrying only the original message
            // text. This includes unknown hosts and runtime exceptions from the connector.
            throw new HttpClient.FetchException(e.getMessage());
        }
    }

    /*
     * Factory used configure the HTTP connection via a 'Network'
     */
    static class NetworkSocketConnector
            extends ConnectionFactory.SocketAddressFactory
    {
        /**
         * A logger separate from the outer class's, named after this nested class.
         */
        private static final Logger log = LoggerProvider.INSTANCE.getLogger(NetworkSocketConnector.class.getSimpleName());
        /**
         * Null when no Wi-Fi Network was found; resolution then uses the system resolver and
         * sockets are left unbound.
         */
        private final Network network;
        /**
         * Used only to report the connection type in bindToNetwork's log line.
         */
        private final ForegroundAppHandler proxyServer;

        private final ConfigProvider socketProtectorProvider;

        NetworkSocketConnector(final Network network, final ForegroundAppHandler proxyServer, final ConfigProvider socketProtectorProvider)
        {
            this.network = network;
            this.proxyServer = proxyServer;
            this.socketProtectorProvider = socketProtectorProvider;
        }

        /**
         * Resolves through the bound Network's DNS when one is set, and otherwise through the
         * system resolver. Both paths throw UnknownHostException for a name that does not resolve.
         * The Network call needs API 21.
         */
        @Override
        @TargetApi(21)
        public final InetAddress[] resolveHost(String host) throws UnknownHostException
        {
            if (network != null)
            {
                return network.getAllByName(host);
            }
            else
            {
                return InetAddress.getAllByName(host);
            }
        }

        /**
         * Binds first, protects second, then returns the resolved address; the socket is not
         * connected here. A null SocketProtector skips protection. A refused protection is only
         * logged, and the address is still returned.
         */
        @Override
        public final InetSocketAddress connectSocket(Socket socket, String host, int port) throws UnknownHostException
        {
            final InetSocketAddress inetSocketAddress = bindToNetwork(socket, host, port);
            SocketProtector socketProtector = socketProtectorProvider.getConfig();
            if (socketProtector != null && !socketProtector.protectSocket(socket))
            {
                log.error("Unable to protect CP test to: {}:{}/{}", host, port, inetSocketAddress.getAddress());
            }
            return inetSocketAddress;
        }

        @TargetApi(21)
        private InetSocketAddress bindToNetwork(Socket socket, String host, int port) throws UnknownHostException
        {
            // success feeds only the log line below. Only the first address from resolveHost is
            // used, so any further addresses for the host are not tried.
            boolean success = false;
            // The host resolves through resolveHost, so the bound network's DNS is used when present.
            // A port outside 0 to 65535 throws IllegalArgumentException.
            final InetSocketAddress inetSocketAddress = new InetSocketAddress(resolveHost(host)[0], port);
            // A failed bind is logged and the socket stays unbound, so the request can still go
            // out over the default network instead of failing.
            if (network != null)
            {
                try
                {
                    network.bindSocket(socket);
                    success = true;
                }
                catch (final IOException e)
                {
                    log.warn("Error binding socket", e);
                }
            }

            // Logged at warn level on every call, whether or not the bind succeeded.
            log.warn("success binding to network? " + success + ", current connection type: " + proxyServer.getConnectionType() + " inetAddress: " + inetSocketAddress);

            return inetSocketAddress;
        }
    }
}
