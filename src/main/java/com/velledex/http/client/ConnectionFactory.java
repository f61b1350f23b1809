package com.velledex.http.client;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/** Opens the socket of an HTTP exchange. */
public final class ConnectionFactory {

    /** Resolves the host and prepares the socket (binding it to a network, protecting it). */
    public abstract static class SocketAddressFactory {

        public abstract InetAddress[] resolveHost(String host) throws UnknownHostException;

        /** Prepares the unconnected socket and gives the address to connect it to. */
        public abstract InetSocketAddress connectSocket(Socket socket, String host, int port) throws UnknownHostException;
    }

    private ConnectionFactory() {
    }

    /**
     * Connects to host:port, through TLS when secure. An address the factory leaves unresolved is
     * resolved through the factory's resolveHost.
     */
    public static Socket connect(String host, int port, boolean secure, int connectTimeout, int readTimeout,
            SocketAddressFactory factory) throws IOException {
        Socket socket = new Socket();
        try {
            InetSocketAddress address = factory.connectSocket(socket, host, port);
            if (address.isUnresolved()) {
                address = new InetSocketAddress(factory.resolveHost(host)[0], port);
            }
            socket.connect(address, connectTimeout);
            socket.setSoTimeout(readTimeout);
            if (!secure) {
                return socket;
            }
            SSLSocket sslSocket = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                    .createSocket(socket, host, port, true);
            try {
                SSLParameters sslParameters = sslSocket.getSSLParameters();
                sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
                sslSocket.setSSLParameters(sslParameters);
                sslSocket.startHandshake();
            } catch (NoSuchMethodError e) {
                // Android before 7.0 has no endpoint identification: the name is checked after
                // the handshake.
                sslSocket.startHandshake();
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sslSocket.getSession())) {
                    throw new SSLPeerUnverifiedException("Host name not verified: " + host);
                }
            }
            return sslSocket;
        } catch (IOException e) {
            socket.close();
            throw e;
        }
    }
}
