/*
 * Answers questions about the device's networks by querying Android's ConnectivityManager,
 * WifiManager, TelephonyManager and SubscriptionManager: which connection type is active or
 * connected, which Network, interfaces and addresses belong to a type, the carrier name, MCC/MNC
 * codes, SSID, Wi-Fi security and cellular signal level. Most static methods branch on the SDK
 * level, using per-Network capability queries on newer releases and legacy type-based NetworkInfo
 * lookups on older ones. ConnectionType and the legacy ConnectivityManager type constants are
 * translated through toNetworkType and toConnectionType, and several loops catch their
 * AgentNotFoundException to skip a network. Carrier and MCC/MNC lookups share
 * getDefaultSubscriptionInfo and, on a SecurityException, ask an optional PermissionRequester for
 * READ_PHONE_STATE. Instances serve as the PrHelper that reports location and usage-access needs,
 * and the only shared mutable state is the static availability cache read by isConnected.
 */
package com.velledex.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.ConnectivityManager.NetworkCallback;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.RadioStateFormatter;
import com.velledex.cacheengine.WifiSecurityChecker;
import com.velledex.cacheengine.manager.PermissionRequester;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.WifiBondingConfig;
import com.velledex.cache.ConnectionPolicy;
import com.velledex.cache.PrHelper;
import com.velledex.connector.SocketProtector;
import com.velledex.net.probe.ConnectionTester;
import com.velledex.net.probe.socket.SocketAddressFactory;
import com.velledex.settings.Callback;
import com.velledex.settings.DebugFlags;
import com.velledex.settings.SecurityStatus;
import com.velledex.settings.WifiSecurityType;
import com.velledex.cacheengine.manager.SsidAutoSecureManager;
import com.velledex.settings.exceptions.AgentNotFoundException;
import com.velledex.settings.logging.LoggerProvider;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

/**
 * NetworkUtils have a collection of Network handling functions and utilities to work with Android's network manager.
 */
@SuppressWarnings("WeakerAccess,unused")
public class NetworkUtils implements PrHelper {

    private static final Logger logger = LoggerProvider.INSTANCE.getLogger(NetworkUtils.class.getSimpleName());

    /**
     * Cache for isConnected, indexed by ConnectionType ordinal. It stays null until the first
     * isConnected call. refreshAvailability then fills only the CELLULAR and WIFI slots, and every
     * other slot stays null, which isConnected reads as false. Being static, it is shared by all
     * callers in the process.
     */
    static Boolean[] availability;

    private NetworkUtils() { }

    /**
     * Only the PrHelper instance methods read this; the static helpers take a Context argument
     * instead. The public constructor is the only place it is set.
     */
    private Context context;

    /** The permission helper the module hands out: SSIDs need location, data usage needs usage access. */
    public NetworkUtils(Context context) {
        this.context = context;
    }

    @Override
    public List<String> getPermissions() {
        // The fixed list that getPermissionsToRequest filters. It holds only ACCESS_FINE_LOCATION,
        // so any permission added here becomes part of what callers are told to request.
        return Collections.singletonList(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Override
    public List<String> getPermissionsToRequest() {
        // Keeps each permission from getPermissions that is not yet granted, in the same order; an
        // empty list means nothing needs requesting. Context.checkSelfPermission is an API 23
        // call.
        List<String> missing = new ArrayList<>();
        for (String permission : getPermissions()) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    @Override
    public boolean needsDataUsagePermission() {
        // Usage access is an app-op rather than a runtime permission, so it is checked through
        // AppOpsManager for this app's uid and package. Any mode other than MODE_ALLOWED,
        // MODE_DEFAULT included, is reported as still needing the permission. unsafeCheckOpNoThrow
        // is an API 29 method.
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        return appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                context.getPackageName()) != AppOpsManager.MODE_ALLOWED;
    }

    /**
     * Reads the legacy active NetworkInfo and maps its type through toConnectionType. A roaming
     * network returns ROAMING whatever its transport, and a network that is active but not
     * connected is still returned after a warning. Any exception, including the
     * AgentNotFoundException that toConnectionType throws for types other than mobile and Wi-Fi,
     * falls through to NONE with the same warning as a null NetworkInfo.
     */
    public static ConnectionType getActiveConnectionType(Context context) {
        try {
            final ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                final ConnectionType connType = toConnectionType(networkInfo.getType());

                if (!networkInfo.isConnected())
                    logger.warn("Active network {} not connected", connType);

                // Checked after the type is mapped, so a roaming network of an unmappable type has
                // already thrown and ends as NONE rather than ROAMING.
                if (networkInfo.isRoaming()) {
                    return ConnectionType.ROAMING;
                } else {
                    return connType;
                }
            }
        } catch (Exception ignored) { }

        logger.warn("No active network");
        return ConnectionType.NONE;
    }

    /**
     * Check if a given network is available or not.
     * @param context Application context
     * @param connectionType Connection Type to check
     * @return true if available, false otherwise.
     *
     * Caution: {@link android.net.ConnectivityManager#getNetworkInfo(int)} is considered deprecated on API level 23
     * and up
     * @see #isNetworkConnected(Context, ConnectionType)
     *
     */
    public static boolean isConnected(Context context, ConnectionType connectionType) {
        // The cache is built only on this first call and is never rebuilt here, so later changes
        // in which networks exist are not seen through this method; isNetworkConnected queries
        // live state instead.
        if (availability == null) {
            refreshAvailability(context);
        }

        // ROAMING, NONE and any other value without a filled slot read null and so return false.
        if (availability[connectionType.ordinal()] != null) {
            return availability[connectionType.ordinal()];
        }

        return false;
    }

    /**
     * Update availability.
     * @param context Application Context to use
     */
    private static synchronized void refreshAvailability(Context context) {
        @SuppressWarnings("UnnecessaryLocalVariable")
        final Boolean[] availability = new Boolean[ConnectionType.values().length];

        final ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // A slot is true when the platform has a NetworkInfo for that legacy type at all, whether
        // or not it is connected; a missing NetworkInfo gives false.
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        availability[ConnectionType.CELLULAR.ordinal()] = (networkInfo != null);

        networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        availability[ConnectionType.WIFI.ordinal()] = (networkInfo != null);

        // The array is built in a local and assigned to the field only after both entries are set,
        // inside this synchronized method.
        NetworkUtils.availability = availability;
        logger.warn("Available networks: {}", Arrays.toString(availability));
    }


    /**
     * Maps the type to a legacy network type first, so ROAMING is checked as mobile. NONE and any
     * other type that toNetworkType rejects return false with a warning instead of throwing.
     */
    public static boolean isNetworkConnected(Context context, ConnectionType connectionType) {
        try {
            final int networkType = toNetworkType(connectionType);
            return isNetworkTypeConnected(context, networkType);
        } catch (AgentNotFoundException e) {
            logger.warn("isNetworkConnected: Unknown connection type " + connectionType);
            return false;
        }
    }

    /**
     * Answers from live ConnectivityManager state, unlike the cached isConnected. On API 28 and up
     * networkType must be TYPE_MOBILE or TYPE_WIFI, since toTransportType throws
     * IllegalStateException for anything else and that exception is not caught here.
     */
    public static boolean isNetworkTypeConnected(Context context, int networkType) {
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            for (final Network network : connectivityManager.getAllNetworks()) {
                final NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                // Networks without internet capability are skipped, so a connected Wi-Fi without
                // NET_CAPABILITY_INTERNET does not count for TYPE_WIFI.
                if (capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
                    continue;
                // Fetched before the foreground check, which does not use it: on API 28 and up a
                // foreground network with the requested transport returns true even when this
                // NetworkInfo is null or reports not connected.
                final NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);

                // A foreground network of the requested transport counts as connected
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                        capabilities.hasTransport(toTransportType(networkType)) &&
                        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_FOREGROUND)) {
                    logger.warn("ConnJob: networkType=" + networkType +
                            " connected due to NET_CAPABILITY_FOREGROUND (NetworkInfo=" + networkInfo + ")");
                    return true;
                }

                // The first internet-capable network whose legacy type matches decides the result,
                // connected or not; later networks of the same type are not examined. With no
                // match the loop ends and the method returns false.
                if ((networkInfo != null) && (networkInfo.getType() == networkType)) {
                    return networkInfo.isConnected();
                }
            }
        } else {
            // Before API 22 the legacy per-type lookup is used, and a missing NetworkInfo for the
            // type means false.
            final NetworkInfo networkInfo = connectivityManager.getNetworkInfo(networkType);
            if (networkInfo != null) {
                return networkInfo.isConnected();
            }
        }
        return false;
    }

    /**
     * Maps the two legacy types to NetworkCapabilities transports for the foreground check. Any
     * other value throws IllegalStateException, which propagates out of isNetworkTypeConnected.
     */
    private static int toTransportType(int networkType) {
        switch (networkType) {
            case ConnectivityManager.TYPE_MOBILE: return NetworkCapabilities.TRANSPORT_CELLULAR;
            case ConnectivityManager.TYPE_WIFI: return NetworkCapabilities.TRANSPORT_WIFI;
            default: throw new IllegalStateException("Invalid type " + networkType);
        }
    }

    /**
     * ROAMING and CELLULAR both map to TYPE_MOBILE, so roaming is treated as the mobile transport
     * everywhere this is used. NONE and any other value throw AgentNotFoundException, which
     * callers either turn into false or catch per network to skip it.
     */
    private static int toNetworkType(ConnectionType connectionType) throws AgentNotFoundException {
        switch (connectionType) {
            case CELLULAR:
            case ROAMING:
                return ConnectivityManager.TYPE_MOBILE;
            case WIFI:
                return ConnectivityManager.TYPE_WIFI;
            default: throw new AgentNotFoundException("Invalid type: " + connectionType);
        }
    }

    /**
     * Inverse of toNetworkType for the two supported types only. It never yields ROAMING, which
     * getActiveConnectionType derives separately from the roaming flag.
     */
    public static ConnectionType toConnectionType(int networkType) throws AgentNotFoundException {
        switch (networkType) {
            case ConnectivityManager.TYPE_MOBILE: return ConnectionType.CELLULAR;
            case ConnectivityManager.TYPE_WIFI: return ConnectionType.WIFI;
            default: throw new AgentNotFoundException("Invalid type: " + networkType);
        }
    }

    /**
     * For WIFI the answer is the name of a SecurityStatus chosen by WifiSecurityChecker. Every
     * other type, NONE included, reads the telephony data state and network type and hands them to
     * RadioStateFormatter, so the two branches return strings of different kinds.
     */
    public static String getNetworkState(Context context,
                                         ConnectionType connectionType) {
        if (connectionType==ConnectionType.WIFI) {
            SecurityStatus securityStatus = WifiSecurityChecker.isSecured(context) ? SecurityStatus.SECURED
                    : SecurityStatus.NON_SECURED;
            return securityStatus.toString();
        } else {
            TelephonyManager tManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            int netState = tManager.getDataState();
            int networkType = tManager.getNetworkType();
            return RadioStateFormatter.format(netState, networkType);
        }
    }

    /**
     * Unlike the overloads above, this checks one given Network directly; a Network for which the
     * platform returns no NetworkInfo gives false.
     */
    public static boolean isNetworkConnected(Context context, Network network) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Asks the platform for a network with internet capability on the given NetworkCapabilities
     * transport. Results arrive later through networkCallback, so true means only that the request
     * was filed. An IllegalArgumentException from either platform call is logged and makes the
     * method return false.
     */
    public static boolean requestNetwork(Context context, int transportType,
                                         NetworkCallback networkCallback,
                                         boolean allConnections) {
        boolean success = false;

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // With allConnections set, the callback is unregistered before it is registered again,
            // so the same callback is not registered twice. If it was not registered,
            // unregisterNetworkCallback throws IllegalArgumentException, the request below is
            // skipped and the method returns false.
            if (allConnections) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            }

            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            builder.addTransportType(transportType);
            connectivityManager.requestNetwork(builder.build(), networkCallback);
            success = true;
        } catch (IllegalArgumentException error) {
            logger.error("Error requesting network: {}", error.getMessage());
        }
        return success;
    }

    /**
     * Null callbacks are ignored. The IllegalArgumentException the platform throws for a callback
     * it does not hold is swallowed and logged only at trace level, so a second call for the same
     * callback only produces that trace line.
     */
    public static void unregisterCallback(Context context, NetworkCallback networkCallback) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            if (networkCallback != null) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            }
        } catch (IllegalArgumentException error) {
            logger.trace("was callback previously registered? ", error);
        }
    }

    /**
     * With reset on an enabled radio, Wi-Fi is first turned off and then on again, and a failed
     * disable is logged and ignored. The returned value is that of the final enable request alone.
     * The WifiManager comes from the application context.
     */
    public static boolean enableWifi(Context context, boolean reset) {
        final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()) {
            if (reset && !wifiManager.setWifiEnabled(false)) {
                logger.error("Unable to disable wifi, ignoring");
            }
        }
        return wifiManager.setWifiEnabled(true);
    }


    /**
     * Uses the legacy per-type NetworkInfo, so it reports the Wi-Fi NetworkInfo state regardless
     * of internet capability or which network is active.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cManager;
        cManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return (info != null && info.isConnected());
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static boolean isAirplaneModeOn(Context context) {
        // API 17 and up keep the flag in Settings.Global, older releases in Settings.System.
        // Either way a missing setting reads as 0 and so gives false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Settings.System.getInt(context.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        }
        else {
            return Settings.Global.getInt(context.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        }
    }

    /**
     * Get NetworkInterfaces of the connected networks matching the given ConnectionType.
     * If ConnectionType is not provided, the active one is taken from ConnectionPolicy.
     *
     * @param activityContext activity Context used to get connectivity manager.
     * @param connectionType optional connection type
     * @param connectionPolicy connection policy, used only when no connection type is given.
     * @return List of NetworkInterface objects
     * @throws SocketException if an interface lookup fails
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static List<NetworkInterface> getNetworkInterfaces(Context activityContext,
                                                      ConnectionType connectionType,
                                                      ConnectionPolicy connectionPolicy)
            throws SocketException {

        // Below API 22 the type and policy are ignored and the Wi-Fi-or-all-interfaces fallback is
        // returned instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1)
            return getFallbackNetworkInterfaces(activityContext);

        // connectionPolicy is read only here, so it may be null whenever connectionType is given.
        if (connectionType == null) {
            connectionType = connectionPolicy.getActiveType();
        }

        List<NetworkInterface> networkInterfaceList = new LinkedList<>();
        ConnectivityManager connectivityManager = (ConnectivityManager)
                activityContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps interfaces of connected, internet-capable networks whose legacy type matches the
        // requested one. A connectionType of NONE makes toNetworkType throw for every network, so
        // the list ends empty instead of the method failing.
        Network[] networks = connectivityManager.getAllNetworks();
        if (networks != null) {
            for (Network network : networks) {
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                if (networkCapabilities == null
                        || !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    continue;
                }
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                try {
                    if (networkInfo != null && networkInfo.getType() == toNetworkType(connectionType)
                            && networkInfo.isConnected()) {
                        LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
                        if (linkProperties == null) {
                            continue;
                        }
                        // One entry is added per link address, so an interface carrying both an
                        // IPv4 and an IPv6 address can appear more than once. Addresses that no
                        // local interface owns give null and are dropped.
                        for (LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
                            NetworkInterface networkInterface = NetworkInterface.getByInetAddress(linkAddress.getAddress());
                            if (networkInterface != null) {
                                networkInterfaceList.add(networkInterface);
                            }
                        }
                    }
                } catch (AgentNotFoundException error) {
                    // unknown type
                }
            }
        }
        // Guarded so the array copy and string building happen only when debug logging is on.
        if (logger.isDebugEnabled()) {
            logger.debug("Network interfaces: {}",
                    Arrays.toString(networkInterfaceList.toArray(new NetworkInterface[0])));
        }
        return networkInterfaceList;
    }

    /**
     * Get the active interface, if it can be bound by IP (WiFi), or all
     * available interfaces otherwise (used below API 22)
     *
     * This function depends on information that can be changed,so its result
     * can change without notification.
     *
     * @param activityContext activity Context used to get WiFi manager
     * @return List of NetworkInterface objects
     */
    private static List<NetworkInterface> getFallbackNetworkInterfaces(Context activityContext) {
        // Returns at most the single Wi-Fi interface, or every interface the system lists when
        // Wi-Fi cannot be resolved. The result is empty only when both lookups fail.
        List<NetworkInterface> networkInterfaceList = new LinkedList<>();
        NetworkInterface networkInterface = null;

        try {
            // try to get WifiManager details
            WifiManager wifiManager = (WifiManager)
                    activityContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo == null) {
                // Thrown only to reach the catch below, which leaves networkInterface null and so
                // selects the all-interfaces path.
                throw new AgentNotFoundException("WiFi not connected");
            }

            // get interface details from the IP address taken from WifiInfo
            int ipAddress = wifiInfo.getIpAddress();
            // WifiInfo packs the IPv4 address with its first octet in the lowest byte, so the
            // bytes are taken low to high. For example 0x0100A8C0 gives C0, A8, 00, 01, which is
            // 192.168.0.1.
            byte[] bytes = new byte[] {(byte) (ipAddress & 0xFF),
                    (byte) ((ipAddress >> 8) & 0xFF),
                    (byte) ((ipAddress >> 16) & 0xFF),
                    (byte) ((ipAddress >> 24) & 0xFF)
            };
            InetAddress address = InetAddress.getByAddress(bytes);
            // getByInetAddress returns null when no interface holds the address, and that null
            // also leads to the all-interfaces path.
            networkInterface = NetworkInterface.getByInetAddress(address);
            logger.debug("WiFi NetworkInterface");
        } catch (Exception error) {
            // WiFi details could not be resolved
            logger.debug("Error getting wifi interface", error);
        }

        if (networkInterface != null) {
            // if Wifi details is valid, add it to the list of interfaces
            networkInterfaceList.add(networkInterface);
        } else {
            logger.debug("Cellular NetworkInterfaces");
            // get the list off all interfaces from the system,
            // either Wifi returns nothing, or is disconnected
            Enumeration<NetworkInterface> rawInterfaceList = null;
            try {
                rawInterfaceList = NetworkInterface.getNetworkInterfaces();
            } catch (Exception error) {
                logger.warn("Error getting network interfaces", error);
            }
            if (rawInterfaceList != null) {
                // The full system list replaces the empty result; nothing filters it by type, so
                // loopback and inactive interfaces are included.
                return Collections.list(rawInterfaceList);
            }
        }
        return networkInterfaceList;
    }

    /** Get the addresses of the given network's links. */
    public static List<InetAddress> getNetworkAddresses(Context context, Network network) {
        // Returns every address on the network's links in platform order. Below API 21, or for a
        // Network without LinkProperties, the list is empty rather than null.
        List<InetAddress> addresses = new ArrayList<>();
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
            if (linkProperties != null) {
                for (LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
                    addresses.add(linkAddress.getAddress());
                }
            }
        }
        return addresses;
    }

    /**
     * Reports only through resultHandler. When background data is not restricted the handler gets
     * false at once; otherwise ConnectionTester runs a socket test against the configured address,
     * port and timeout and reports its own result.
     */
    public static void testConnection(Context context,
                                      Callback<Boolean> resultHandler,
                                      final SocketProtector protector) {
        // Without a handler there is nowhere to report, so the method logs and returns before
        // touching any system service.
        if (resultHandler == null) {
            logger.error("isCellBlocked: called without test result handler");
            return;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean cellBlocked = false;
        // Restricted when Data Saver limits background data for this app on API 24 and up, or when
        // the legacy background data setting is off on any release.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                (connectivityManager.getRestrictBackgroundStatus() ==
                        ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED))
                || (!connectivityManager.getBackgroundDataSetting())) {
            cellBlocked = true;
        }
        if (cellBlocked) {
            // Read at call time, so a config change applies to the next test.
            final WifiBondingConfig config = MoboConfigInstance.get().getGlobal().getWifiBonding();
            ConnectionTester.runTest(config.getConnectionTestAddress(),
                    config.getConnectionTestPort(),
                    config.getConnectionTestTimeoutMS(),
                    new SocketAddressFactory() {
                        @Override
                        public InetSocketAddress resolveAddress(Socket socket,
                                                                String host, int port) throws UnknownHostException {
                            // The socket is passed to the protector before the host is resolved; a
                            // protect failure is logged and the test still runs.
                            if (protector != null) {
                                try {
                                    protector.protectSocket(socket);
                                } catch (Exception error) {
                                    logger.error("Unable to protect socket", error);
                                }
                            }
                            // Building an InetSocketAddress from a host name resolves that name at
                            // this point. No configured address fails like an unknown host, so
                            // the test still reports.
                            if (host == null) {
                                throw new UnknownHostException("No connection test address");
                            }
                            return new InetSocketAddress(host, port);
                        }
                    },
                    resultHandler);
        } else {
            // No test runs on this path; the handler gets false directly.
            resultHandler.callback(false);
        }
    }

    /*
     * Logs details about the current network state.
     */
    public static void dumpNetworkProperties(Context context, String display) {
        // Runs only when the diagnostics config turns on network-property logging or debug flags
        // are set; otherwise it returns before any system service is queried.
        if (!MoboConfigInstance.get().getGlobal().getDiagnosticsConfig().isLogNetworkProperties()
                && !DebugFlags.isEnabled()) {
            // only when enabled by config or debug
            return;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        if (activeNetworkInfo != null) {
            // Before API 24 there is no background-restriction status to read, so the fixed value
            // 45 is logged in its place.
            logger.warn("Network: active={} restrictbg={}/{} details={}",
                    activeNetworkInfo.getTypeName(),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                            connectivityManager.getRestrictBackgroundStatus() :
                            45,
                    connectivityManager.getBackgroundDataSetting() ? "allowed" : "blocked",
                    activeNetworkInfo);
        }

        // display is logged as its own line ahead of one line per Network with that network's
        // LinkProperties.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            logger.warn(display);
            Network[] networks = connectivityManager.getAllNetworks();
            if (networks != null) {
                for (Network network : networks) {
                    logger.warn("Network: {}: {}",
                            network, connectivityManager.getLinkProperties(network));
                }
            }
        } else {
            logger.warn("dumpNetworkProperties requires API {} or above (current={})",
                    Build.VERSION_CODES.LOLLIPOP, Build.VERSION.SDK_INT);
        }
    }

    /**
     * Returns the first internet-capable Network whose legacy type matches, without checking that
     * it is connected; ROAMING finds the mobile network. Below API 22, or when nothing matches, it
     * throws AgentNotFoundException naming the type and SDK level.
     */
    public static Network getNetwork(Context context,
                                     ConnectionType connectionType)
            throws AgentNotFoundException {

        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            for (Network network : connectivityManager.getAllNetworks()) {
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                if (networkInfo != null) {
                    try {
                        // For NONE, toNetworkType throws on every network; each one is skipped and
                        // the final throw below reports the failure.
                        if (networkInfo.getType() == toNetworkType(connectionType)) {
                            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                            if (capabilities != null &&
                                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                                return network;
                            }
                        }
                    } catch(AgentNotFoundException error) {
                        // cannot translate type, skip
                    }
                }
            }
        }

        throw new AgentNotFoundException("Unable to get Network, type=" + connectionType
            + " SDK version=" + Build.VERSION.SDK_INT);
    }

    /**
     * Gives the plain display name of the default or single subscription without any permission
     * request, falling back to the SIM and network operator pair.
     */
    public static String getCarrierName(Context context) {
        return resolveCarrierName(context, null, null, false);
    }

    /**
     * manager and requester may be null; manager is fetched only on paths that need
     * TelephonyManager. matchAll selects the carrier-plus-display pair format and, with several
     * SIMs and no default, a joined list of all of them; without it the display name of one
     * subscription is returned. A SecurityException from the subscription queries asks requester,
     * if present, for READ_PHONE_STATE and falls back to the operator names.
     */
    public static String resolveCarrierName(Context context, TelephonyManager manager,
                                             PermissionRequester requester,
                                             boolean matchAll) {
        String carrierName = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (manager == null) {
                manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            }
            // Below API 22 there is no subscription API. Without matchAll the SIM operator name
            // alone is used, and if the platform returns null the fallback below replaces it.
            carrierName = (matchAll) ? formatCarrierName(manager.getSimOperatorName(), manager.getNetworkOperator())
                    : manager.getSimOperatorName();
            logger.debug("getCarrierName() Version<LOLLIPOP_MR1, carrierName={}", carrierName);
        } else {
            final SubscriptionManager subscriptionManager = SubscriptionManager.from(context);
            try {
                // The default data subscription wins over the active list. Both queries can throw
                // SecurityException, which the catch at the end handles.
                SubscriptionInfo subscriptionInfo = getDefaultSubscriptionInfo(subscriptionManager);
                List<SubscriptionInfo> infoList = subscriptionManager.getActiveSubscriptionInfoList();
                if (subscriptionInfo != null) {
                    carrierName = (matchAll)
                            ? formatCarrierName(subscriptionInfo.getCarrierName(), subscriptionInfo.getDisplayName())
                            : subscriptionInfo.getDisplayName().toString();
                    logger.debug("getCarrierName() Found active subscription info, carrierName={}", carrierName);
                } else if (infoList != null && !infoList.isEmpty() && (infoList.size() == 1 || (!matchAll))) {
                    SubscriptionInfo info = infoList.get(0);
                    carrierName = (matchAll) ? formatCarrierName(info.getCarrierName(), info.getDisplayName())
                            : info.getDisplayName().toString();
                    logger.warn("getCarrierName() Only 1 SIM, returning carrierName={}", carrierName);
                } else if (infoList != null && infoList.size() > 1) {
                    // Pairs are joined with no separator: subscriptions with carrier X, display x
                    // and carrier Y, display y give "X xY y".
                    logger.debug("getCarrierName() Multiple SIMs detected! Cannot determine active carrier name!");
                    StringBuilder builder = new StringBuilder();
                    for (SubscriptionInfo info : infoList) {
                        builder.append(formatCarrierName(info.getCarrierName(), info.getDisplayName()));
                    }
                    carrierName = builder.toString();
                } else {
                    logger.warn("getCarrierName() No valid subscription info");
                }
            } catch (SecurityException error) {
                // carrierName stays null here, so the operator-name fallback still runs after the
                // permission request.
                if (requester != null) {
                    requester.requestPermission(Manifest.permission.READ_PHONE_STATE);
                }
                logger.warn("getCarrierName() Unable to get subscription info: SecurityException");
            }
        }
        if (carrierName == null) {
            logger.warn("getCarrierName() Fallback to using telephony manager SIM/Network operator names");
            if (manager == null) {
                manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            }
            // formatCarrierName never returns null, so neither does this method; a missing part
            // shows up as the text null.
            carrierName = formatCarrierName(manager.getSimOperatorName(), manager.getNetworkOperator());
        }
        return carrierName;
    }

    /**
     * Finds the active subscription info of the default data subscription.
     *
     * @param subscriptionManager the subscription manager to query, may be null
     * @return the default data subscription info, or null if it cannot be determined
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private static SubscriptionInfo getDefaultSubscriptionInfo(final SubscriptionManager subscriptionManager) {
        // A null manager yields null at once.
        if (subscriptionManager == null) {
            return null;
        }
        // On API 24 and up the public default-data id is used when valid. Otherwise, including on
        // every older release, the id comes from a getDefaultDataSubId method found by reflection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            int defaultDataSubId = SubscriptionManager.getDefaultDataSubscriptionId();
            if (defaultDataSubId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                return subscriptionManager.getActiveSubscriptionInfo(defaultDataSubId);
            }
        }
        // Fall back to the hidden getDefaultDataSubId via reflection
        try {
            // Looks the method up on the manager's runtime class. Reflection failures are logged
            // and give null, but a SecurityException from getActiveSubscriptionInfo is not caught
            // here and reaches the callers' handlers.
            Class<?> clazz = Class.forName(subscriptionManager.getClass().getName());
            try {
                Method method = clazz.getMethod("getDefaultDataSubId");
                try {
                    return subscriptionManager.getActiveSubscriptionInfo((Integer) method.invoke(subscriptionManager));
                } catch (IllegalAccessException error) {
                    logger.error("AndroidTelephonyManager.getActiveSubscriptionInfo() IllegalAccessException", error);
                } catch (InvocationTargetException error) {
                    logger.error("AndroidTelephonyManager.getActiveSubscriptionInfo() InvocationTargetException", error);
                }
            } catch (NoSuchMethodException error) {
                logger.error("AndroidTelephonyManager.getActiveSubscriptionInfo() NoSuchMethodException", error);
            }
        } catch (ClassNotFoundException error) {
            logger.error("AndroidTelephonyManager.getActiveSubscriptionInfo() ClassNotFoundException", error);
        }
        return null;
    }

    /**
     * Returns MCC/MNC strings from the default data subscription, else the only SIM, else all
     * active SIMs; below API 22 it holds the TelephonyManager network operator string. The list is
     * empty when nothing is found or access is denied. Unlike resolveCarrierName there is no
     * TelephonyManager fallback on API 22 and up.
     */
    public static List<String> getActiveMccMncs(Context context,
                                                TelephonyManager manager,
                                                PermissionRequester requester) {
        List<String> activeMccMncs = new ArrayList<>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (manager == null) {
                manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            }
            // Added as the platform returns it, without the padding that formatMccMnc applies.
            String networkOperator = manager.getNetworkOperator();
            activeMccMncs.add(networkOperator);
        } else {
            final SubscriptionManager subscriptionManager = SubscriptionManager.from(context);
            try {
                SubscriptionInfo subscriptionInfo = getDefaultSubscriptionInfo(subscriptionManager);
                List<SubscriptionInfo> infoList = subscriptionManager.getActiveSubscriptionInfoList();
                if (subscriptionInfo != null) {
                    String mccMnc = formatMccMnc(subscriptionInfo.getMcc(), subscriptionInfo.getMnc());
                    logger.warn("AndroidTelephonyManager.getActiveMccMncs() Found active subscription info: " + mccMnc);
                    activeMccMncs.add(mccMnc);
                } else if (infoList != null && infoList.size() == 1) {
                    SubscriptionInfo info = infoList.get(0);
                    String mccmnc = formatMccMnc(info.getMcc(), info.getMnc());
                    logger.warn("AndroidTelephonyManager.getActiveMccMncs() Only 1 SIM, returning network operator " + mccmnc);
                    activeMccMncs.add(mccmnc);
                } else if (infoList != null && infoList.size() > 1) {
                    logger.warn("AndroidTelephonyManager.getActiveMccMncs() Multiple SIMs detected! Cannot determine active MCC/MNC!");
                    for (SubscriptionInfo info : infoList) {
                        String mccmnc = formatMccMnc(info.getMcc(), info.getMnc());
                        activeMccMncs.add(mccmnc);
                    }
                } else {
                    logger.warn("AndroidTelephonyManager.getActiveMccMncs() No valid subscription info");
                }
            } catch (SecurityException error) {
                if (requester != null) {
                    requester.requestPermission(Manifest.permission.READ_PHONE_STATE);
                }
                logger.warn("AndroidTelephonyManager.getActiveMccMncs() Unable to get subscription info: " + error.getMessage());
                // The list is cleared so a denied query returns an empty list.
                activeMccMncs.clear();
            }
        }
        return activeMccMncs;
    }

    /**
     * String.format prints a null part as null, so "X" and null give "X null".
     */
    private static String formatCarrierName(CharSequence simOperator, CharSequence networkOperator) {
        return String.format("%s %s", simOperator, networkOperator);
    }

    /**
     * MCC is zero-padded to three digits and MNC to two: mcc 310 and mnc 26 give 31026, mcc 1 and
     * mnc 1 give 00101, and mnc 260 with mcc 310 gives 310260.
     */
    private static String formatMccMnc(int mcc, int mnc) {
        return String.format("%03d%02d", mcc, mnc);
    }

    /**
     * Returns the BSSID of the AP to which the wireless adapter is currently associated.
     * @param context context used to get the WiFi manager
     * @return the BSSID of the current connection
     * @throws AgentNotFoundException if WiFi is disabled/not connected
     */
    public static String getBssid(Context context) throws AgentNotFoundException {
        // Only a null WifiInfo throws; otherwise the BSSID string is returned as the platform
        // gives it.
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            throw new AgentNotFoundException("Unable to get WifiInfo, maybe WiFi not connected");
        }
        return wifiInfo.getBSSID();
    }

    /**
     * Remove all double quotes from a given SSID name.
     */
    private static String stripQuotes(String ssid) {
        // Every double quote is removed, not only a surrounding pair, so a name wrapped in quotes
        // such as "Home" comes back as Home. null passes through unchanged.
        return (ssid != null) ? ssid.replace("\"", "") : ssid;
    }

    public static boolean isWifiEnabled(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }

    @SuppressLint({"MissingPermission"})
    public static String getSsid(Context context) {
        // Returns null when there is no WifiInfo, and the unquoted SSID when the platform reports
        // one. Otherwise it tries two fallbacks, and if both fail the result is the empty string,
        // not null.
        String ssid = null;

        final WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = manager.getConnectionInfo();
        if (wifiInfo != null) {
            ssid = stripQuotes(wifiInfo.getSSID());
        }

        // The platform reports this placeholder when the name cannot be read; the match ignores
        // case.
        if ("<unknown ssid>".equalsIgnoreCase(ssid)) {
            // fall back to the active network's extra info
            ssid = "";
            final ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            // The first fallback is the extra info of the active NetworkInfo, used only when that
            // network is a connected Wi-Fi.
            if ((activeNetInfo != null) && activeNetInfo.isConnected() &&
                            (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI)) {
                if (activeNetInfo.getExtraInfo() != null) {
                    ssid = stripQuotes(activeNetInfo.getExtraInfo());
                }
            }
            // The second fallback matches the current network id against the configured networks;
            // it needs a WifiInfo and stops at the first match. A null configured list leaves the
            // empty string.
            if ((ssid == null || ssid.isEmpty()) && (wifiInfo != null)) {
                final WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                // Check wifiManager.getConfiguredNetworks
                List<WifiConfiguration> wlist = wifiManager.getConfiguredNetworks();
                if (wlist != null) {
                    for (WifiConfiguration wconfig : wlist) {
                        if (wconfig.networkId == wifiInfo.getNetworkId()) {
                            ssid = stripQuotes(wconfig.SSID);
                            break;
                        }
                    }
                }
            }
        }

        return ssid;
    }

    /**
     * Relies on getSsid returning null or the empty string when no name is found; any other name
     * is kept and at most suffixed.
     */
    public static String getWifiDisplayName(Context context) {
        String name = getSsid(context);
        // null, empty or the placeholder becomes "Wi-Fi". Any other name gets " Wi-Fi" unless it already
        // ends in "wifi" or "wi-fi", ignoring case. For example, "Home" becomes "Home Wi-Fi" and
        // "CafeWifi" stays as it is.
        if (name == null || name.isEmpty() || name.equalsIgnoreCase("<unknown ssid>")) {
            name = "Wi-Fi";
        } else {
            String comp = name.toLowerCase();
            if (!comp.endsWith("wifi") && !comp.endsWith("wi-fi")) {
                name += " Wi-Fi";
            }
        }
        return name;
    }

    public static int getSignalLevel(SignalStrength strength) throws AgentNotFoundException {
        // API 23 and up use the platform's own level; below that the level is computed here from
        // the raw GSM or CDMA/EVDO readings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return strength.getLevel();
        }

        int signalRawLevel;

        if (strength.isGsm()) {
             // 99 is the GSM value for an unknown reading, so no level can be derived and the
             // caller gets an exception instead of a level.
             if (strength.getGsmSignalStrength() == 99) {
                 logger.warn("Unknown/unsupported signal strength: {}", strength.toString());
                 throw new AgentNotFoundException("Unknown/unsupported signal strength");
            } else {
                // ASU (0..31) scaled to percent, then to levels of 25%
                double gsmSignal = strength.getGsmSignalStrength();
                // Integer division after subtracting one: ASU 31 gives 100, then 99/25 = 3; ASU 16
                // gives 51, then 50/25 = 2; ASU 9 gives 29, then 1; ASU 0 gives -1/25, which
                // truncates to 0. The GSM path therefore yields 0 to 3, never 4.
                signalRawLevel = ((int) (gsmSignal / 31.0 * 100.0) - 1) / 25;
            }
        }
        else {
            int evdoSnr = strength.getEvdoSnr();
            int cdmaDbm = strength.getCdmaDbm();
            int cdmaEcio = strength.getCdmaEcio();

            int levelDbm;
            int levelEcio;

            // With evdoSnr at -1 the level comes from the CDMA readings only; any other value uses
            // the EVDO SNR and ignores them.
            if (evdoSnr == -1) {
                if (cdmaDbm >= -75) levelDbm = 4;
                else if (cdmaDbm >= -85) levelDbm = 3;
                else if (cdmaDbm >= -95) levelDbm = 2;
                else if (cdmaDbm >= -100) levelDbm = 1;
                else levelDbm = 0;
                // Ec/Io are in dB*10
                if (cdmaEcio >= -90) levelEcio = 4;
                else if (cdmaEcio >= -110) levelEcio = 3;
                else if (cdmaEcio >= -130) levelEcio = 2;
                else if (cdmaEcio >= -150) levelEcio = 1;
                else levelEcio = 0;
                // The weaker of the two readings wins: -80 dBm gives 3 and an Ec/Io of -120 gives
                // 2, so the level is 2.
                signalRawLevel = (levelDbm < levelEcio) ? levelDbm : levelEcio;
            } else {
                // SNR steps map in pairs: 7 and up gives 4, 5 or 6 gives 3, 3 or 4 gives 2, 1 or 2
                // gives 1, and 0 or anything lower gives 0.
                if (evdoSnr >= 7) signalRawLevel = 4;
                else if (evdoSnr == 5 || evdoSnr == 6) signalRawLevel = 3;
                else if (evdoSnr == 3 || evdoSnr == 4) signalRawLevel = 2;
                else if (evdoSnr == 1 || evdoSnr == 2) signalRawLevel = 1;
                else signalRawLevel = 0;
            }
        }
        return signalRawLevel;
    }

    /** Unsecured-network warnings are on while the config lets a user proceed without security at least once. */
    public static boolean areWarningsEnabled(Context context) {
        // Both thresholds are read from SsidAutoSecureManager on each call, so the answer follows
        // its current values.
        return SsidAutoSecureManager.getInsecureProceedWithoutTimes() > 0 || SsidAutoSecureManager.getSecureProceedWithoutTimes() > 0;
    }

    /** "Don't warn" for a network is offered while the insecure threshold lets an SSID reach it. */
    public static boolean isDoNotWarnEnabled(Context context) {
        return SsidAutoSecureManager.getInsecureProceedWithoutTimes() > 0;
    }

    /**
     * Security of the current access point, read from its scan result (matched by BSSID). Other
     * connection types are NOT_APPLICABLE; with requireConnected, a Wi-Fi that is not connected is UNKNOWN.
     */
    @SuppressLint({"MissingPermission"})
    public static WifiSecurityType getSecurityType(Context context, ConnectionType connectionType, boolean requireConnected) {
        // Any type other than WIFI, NONE included, is NOT_APPLICABLE before any Wi-Fi query is
        // made.
        if (connectionType != ConnectionType.WIFI) {
            return WifiSecurityType.NOT_APPLICABLE;
        }
        // Without requireConnected the lookup still runs, and the result then rests on whatever
        // WifiInfo and scan results the platform holds.
        if (requireConnected && !isWifiConnected(context)) {
            return WifiSecurityType.UNKNOWN;
        }
        try {
            final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            final WifiInfo info = wifiManager.getConnectionInfo();
            // Scan results can be denied; that SecurityException is logged and the method falls
            // through to UNKNOWN.
            final List<ScanResult> results = wifiManager.getScanResults();
            if (info != null && info.getBSSID() != null && results != null) {
                for (ScanResult result : results) {
                    // BSSIDs are compared ignoring case, and only the first matching scan result
                    // is classified; no match gives UNKNOWN.
                    if (info.getBSSID().equalsIgnoreCase(result.BSSID)) {
                        // A null capabilities string is treated as empty and so is classed OPEN.
                        final String caps = result.capabilities == null ? "" : result.capabilities;
                        if (caps.contains("WEP")) return WifiSecurityType.WEP;
                        // Order matters because the capability strings overlap: "[WPA2-PSK-CCMP]"
                        // also contains WPA and PSK, so WPA2 is tested before WPA, and SAE also
                        // maps to WPA2. WEP is tested first of all, so a string naming both WEP
                        // and WPA is WEP. "[WPA-PSK-TKIP]" gives WPA and "[ESS]" alone gives OPEN.
                        if (caps.contains("RSN") || caps.contains("WPA2") || caps.contains("SAE")) return WifiSecurityType.WPA2;
                        if (caps.contains("WPA") || caps.contains("PSK") || caps.contains("EAP")) return WifiSecurityType.WPA;
                        return WifiSecurityType.OPEN;
                    }
                }
            }
        } catch (SecurityException error) {
            logger.warn("getSecurityType: no access to scan results");
        }
        return WifiSecurityType.UNKNOWN;
    }
}
