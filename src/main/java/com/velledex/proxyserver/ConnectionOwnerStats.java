package com.velledex.proxyserver;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Process;

import com.velledex.network.TcpHandler;
import com.velledex.settings.exceptions.AgentNotFoundException;

import java.net.InetSocketAddress;

/**
 * Which app owns a tunnel flow, asked of Android (ConnectivityManager.getConnectionOwnerUid, which
 * a VPN app may call from Android 10), and when the tunnel last opened a connection.
 */
public class ConnectionOwnerStats implements ActivityStats {

    private final Context context;
    private volatile long lastSeenMs;

    public ConnectionOwnerStats(Context context) {
        this.context = context;
    }

    @Override
    public String[] identify(int protocol, InetSocketAddress source, InetSocketAddress destination)
            throws AgentNotFoundException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            throw new AgentNotFoundException("connection owners are known from Android 10");
        }
        int uid = getUid(protocol, source, destination);
        String[] packages = uid == Process.INVALID_UID ? null : context.getPackageManager().getPackagesForUid(uid);
        if (packages == null || packages.length == 0) {
            throw new AgentNotFoundException("no app owns " + source + " -> " + destination);
        }
        return packages;
    }

    @Override
    public int getUid(int protocol, InetSocketAddress source, InetSocketAddress destination) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? Process.INVALID_UID
                : cm.getConnectionOwnerUid(protocol, source, destination);
    }

    @Override
    public void track(TcpHandler handler) {
        lastSeenMs = System.currentTimeMillis();
    }

    @Override
    public long getLastSeenMs() {
        return lastSeenMs;
    }
}
