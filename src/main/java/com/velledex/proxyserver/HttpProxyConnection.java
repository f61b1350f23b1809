package com.velledex.proxyserver;

import com.velledex.cache.BandwidthEstimator;
import com.velledex.cache.entry.CacheEntry;
import com.velledex.cache.manager.AccountManager;
import com.velledex.common.account.match.AccountMatcher;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.RequestResponseConfig;
import com.velledex.common.data.account.Account;
import com.velledex.common.data.cache.ResponseCache;
import com.velledex.common.data.preferences.AgentPreferences;
import com.velledex.common.data.store.DataSourceException;
import com.velledex.connector.SocketProtector;
import com.velledex.http.HttpHeaders;
import com.velledex.http.HttpRequest;
import com.velledex.http.ResponseModel;
import com.velledex.http.message.ResponseInfo;
import com.velledex.proxy.CacheLookupFactory;
import com.velledex.proxy.DiskProxyContext;
import com.velledex.proxy.ProxyResponse;
import com.velledex.proxy.ResponseFactory;
import com.velledex.proxy.cache.CacheLookup;
import com.velledex.proxy.info.RequestInfo;
import com.velledex.settings.logging.LoggerProvider;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * One client connection to the local HTTP proxy, for one request: a request the config stubs is
 * answered with its configured response; a GET is served from the cache while its entry is fresh
 * (Cache-Control max-age), revalidated when stale and it has validators, else fetched from the
 * origin and stored on the way to the client, under the configured account whose host the request
 * matches; other requests pass through. Each transfer from the origin is measured for the
 * bandwidth estimator. The origin socket is a
 * protected one, and asked to close after its response. A parsed request is dispatched on the
 * next key event, so the selector thread has checked its host (app rules, blacklist) first. A
 * connection left idle for the proxy config's idle time is closed.
 */
public final class HttpProxyConnection extends ProxyConnection {

    private static final Logger logger = LoggerProvider.INSTANCE.getLogger(HttpProxyConnection.class.getSimpleName());
    private static final int BUFFER_SIZE = 16 * 1024;
    private static final Pattern MAX_AGE = Pattern.compile("max-age=(\\d+)");

    private final SocketChannel client;
    private final SocketProtector protector;
    private final DiskProxyContext cache;
    private final AccountManager accountManager;
    private final BandwidthEstimator bandwidthEstimator;
    private final ForegroundAppHandler platform;
    /** The uid of the app whose connection this is. */
    private final int uid;
    /** Where the app sent the connection: a request in origin form without Host goes there. */
    private final InetSocketAddress destination;
    /** The client's key, whose interest the worker clears while the connection waits for a decision. */
    private SelectionKey clientKey;
    private final ByteBuffer requestBytes = ByteBuffer.allocate(BUFFER_SIZE);
    private final ResponseBuffer session = new ResponseBuffer(BUFFER_SIZE);
    private HttpRequest request;
    private String host;
    /**
     * Request bytes after the header block, kept while the parsed request waits for its dispatch:
     * that comes on the next key event, after the selector thread has checked the host.
     */
    private ByteBuffer undispatched;
    private boolean clientEof;
    private SocketChannel origin;
    private boolean connected;
    private ByteBuffer toOrigin;
    /** The origin's response as it comes. */
    private AbstractResponse response;
    /** A body served from the cache. */
    private ResponseProvider.BodySource cached;
    /** Bytes for the client not yet written. */
    private ByteBuffer unsent;
    /** Everything for the client is queued: the connection ends once it is written. */
    private boolean done;
    private boolean closed;
    private boolean finished;
    /** When the origin was asked, and how many bytes it answered. */
    private long startMillis;
    private long received;
    /** When the connection last saw traffic. */
    private long lastActivity = System.currentTimeMillis();

    /** The app's connection from source to destination, which reaches the proxy through client. */
    public HttpProxyConnection(SocketChannel client, InetSocketAddress source, InetSocketAddress destination,
            SocketProtector protector, DiskProxyContext cache, AccountManager accountManager,
            BandwidthEstimator bandwidthEstimator, ForegroundAppHandler platform) {
        this.client = client;
        this.uid = platform.getActivityStats().getUid(6, source, destination);
        this.destination = destination;
        this.protector = protector;
        this.cache = cache;
        this.accountManager = accountManager;
        this.bandwidthEstimator = bandwidthEstimator;
        this.platform = platform;
    }

    @Override
    public void start(Context context) throws IOException {
        client.configureBlocking(false);
        clientKey = client.register(context.selector, SelectionKey.OP_READ, this);
    }

    @Override
    public boolean handleKey(SelectionKey key) {
        lastActivity = System.currentTimeMillis();
        try {
            if (key.channel() == client) {
                if (key.isReadable()) {
                    readRequest();
                }
                if (key.isValid() && key.isWritable() && undispatched != null) {
                    ByteBuffer body = undispatched;
                    undispatched = null;
                    dispatch(body);
                } else if (key.isValid() && key.isWritable() && unsent != null) {
                    flushWrite();
                }
            } else if (key.channel() == origin) {
                if (key.isConnectable() && origin.finishConnect()) {
                    connected = true;
                }
                if (key.isValid() && key.isWritable()) {
                    origin.write(toOrigin);
                }
                if (key.isValid() && key.isReadable()) {
                    readOrigin();
                }
            }
        } catch (IOException | ParseException e) {
            logger.warn("Proxy connection failed: " + request + " " + e);
            closed = true;
        }
        return closed || (done && unsent == null);
    }

    private void readRequest() throws IOException, ParseException {
        if (request != null) {
            // Further bytes from the client (a request body) go on to the origin.
            ByteBuffer more = ByteBuffer.allocate(BUFFER_SIZE);
            if (client.read(more) < 0) {
                clientEof = true;
            } else if (origin != null) {
                more.flip();
                toOrigin = concat(toOrigin, more);
            }
            return;
        }
        if (client.read(requestBytes) < 0) {
            closed = true;
            return;
        }
        String text = new String(requestBytes.array(), 0, requestBytes.position(), StandardCharsets.ISO_8859_1);
        int end = text.indexOf("\r\n\r\n");
        if (end < 0) {
            if (!requestBytes.hasRemaining()) {
                throw new ParseException("Request header block too long", requestBytes.position());
            }
            return;
        }
        String[] lines = text.substring(0, end).split("\r\n");
        String[] line = lines[0].split(" ");
        if (line.length != 3 || !line[2].startsWith("HTTP/")) {
            throw new ParseException("Bad request line: " + lines[0], 0);
        }
        request = new HttpRequest(line[0], line[1], line[2]);
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon <= 0) {
                throw new ParseException("Bad header field: " + lines[i], 0);
            }
            request.getHeaders().addHeader(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
        }
        if (request.getHeaders().getHeader(HttpHeaders.HeaderName.HOST) == null && !line[1].contains("://")) {
            request.getHeaders().addHeader("Host",
                    new URL("http", destination.getAddress().getHostAddress(), destination.getPort(), "").getAuthority());
        }
        host = new URL(request.getUrl(false)).getHost();
        ByteBuffer body = ByteBuffer.wrap(requestBytes.array(), end + 4, requestBytes.position() - end - 4);
        undispatched = body;
    }

    private void dispatch(ByteBuffer body) throws IOException {
        RequestInfo info = new RequestInfo(request, null);
        RequestResponseConfig stub = ResponseFactory.getStubbedRequestConfig(info);
        if (stub == null) {
            stub = ResponseFactory.getCompressionProxyCanaryConfig(info);
        }
        if (stub != null) {
            unsent = ResponseFactory.buildResponse(info, stub, cache, new AgentPreferences()).output;
            done = true;
            return;
        }
        if ("GET".equals(request.getMethod())) {
            Account account = matchAccount(request.getUrl(false));
            String lookupKey = new ResponseCache(account, "GET", request, account.getId(), null).toString();
            // Opened first: an entry there now is read whole, even if it is trimmed while served.
            long handle = cache.open(account, lookupKey);
            CacheLookup lookup = CacheLookupFactory.create(cache.getCacheKey(), account, lookupKey, "GET");
            CacheEntry stored = lookup.getEntry();
            ResponseModel model = lookup.load(stored);
            if (model != null && cache.isStored(handle)) {
                ProxyResponse entry = new ProxyResponse(info,
                        cache.getAccountPolicy().appliesTo(account, cache.getSettings().cacheMode));
                entry.cacheHandle = handle;
                entry.contentLength = stored.size.longValue();
                entry.validators = new ProxyResponse.Validators(DiskProxyContext.header(model.getHeaders(), "ETag"),
                        DiskProxyContext.header(model.getHeaders(), "Last-Modified"));
                if (isFresh(model, stored)) {
                    cached = new CachedBodyReader(cache, request, entry, null, null);
                    serveCached();
                    return;
                }
                if (entry.validators.etag != null || entry.validators.lastModified != null) {
                    response = new ValidatingCacheResponse(request, new ResponseInfo(), cache, entry, null, null, null);
                }
            }
            if (response == null) {
                response = new CacheWritingResponse(request, new ResponseInfo(), cache, handle);
            }
            cache.attach(handle, response.response);
        } else {
            response = new AbstractResponse(request, new ResponseInfo()) { };
        }
        connect(body);
    }

    /** The first configured account whose host the URL matches, else the reserved one. */
    private Account matchAccount(String url) throws IOException {
        try {
            for (Account configured : accountManager.getAll()) {
                AccountMatcher matcher = new AccountMatcher();
                matcher.addAccount(configured);
                if (matcher.matchesRequest(url)) {
                    return configured;
                }
            }
        } catch (DataSourceException e) {
            throw new IOException("Can't read the accounts", e);
        }
        return accountManager.getNonMobolizedAccount();
    }

    /** Fresh while younger than the stored response's max-age. */
    private static boolean isFresh(ResponseModel model, CacheEntry stored) {
        String cacheControl = DiskProxyContext.header(model.getHeaders(), "Cache-Control");
        Matcher maxAge = MAX_AGE.matcher(cacheControl == null ? "" : cacheControl.toLowerCase(Locale.ROOT));
        return maxAge.find()
                && System.currentTimeMillis() - stored.lastModified < Long.parseLong(maxAge.group(1)) * 1000L;
    }

    private void connect(ByteBuffer body) throws IOException {
        URL url = new URL(request.getUrl(false));
        StringBuilder head = new StringBuilder();
        for (String field : request.getHeaderBlock(false).split("\r\n")) {
            String name = field.toLowerCase(Locale.ROOT);
            if (!name.startsWith("connection:") && !name.startsWith("proxy-connection:")) {
                head.append(field).append("\r\n");
            }
        }
        head.append("Connection: close\r\n\r\n");
        toOrigin = concat(ByteBuffer.wrap(head.toString().getBytes(StandardCharsets.ISO_8859_1)), body);
        origin = protector.createChannel();
        startMillis = System.currentTimeMillis();
        InetSocketAddress address = new InetSocketAddress(url.getHost(), url.getPort() < 0 ? 80 : url.getPort());
        if (address.isUnresolved()) {
            throw new IOException("Unresolved host " + url.getHost());
        }
        connected = origin.connect(address);
    }

    private void readOrigin() throws IOException, ParseException {
        session.beginRead();
        int read = origin.read(session.getSink());
        received += Math.max(read, 0);
        session.flush();
        response.processResponse(read, session);
        if (response instanceof ValidatingCacheResponse && ((ValidatingCacheResponse) response).hasBody()) {
            // 304: the entry's header block is in the session, its body follows from the cache.
            cached = (ValidatingCacheResponse) response;
        } else if (read < 0 || response.complete) {
            done = true;
        }
        queue();
    }

    /** The next part of the cached response, once the last one is written. */
    private void serveCached() {
        session.beginRead();
        if (cached.serve(session) == 0) {
            done = true;
        }
        queue();
    }

    private void queue() {
        ByteBuffer bytes = session.getBuffer();
        unsent = bytes.hasRemaining() ? bytes : null;
    }

    private static ByteBuffer concat(ByteBuffer first, ByteBuffer second) {
        ByteBuffer both = ByteBuffer.allocate(first.remaining() + second.remaining());
        both.put(first).put(second).flip();
        return both;
    }

    @Override
    public void register(Selector selector) {
        if (closed || finished) {
            return;
        }
        try {
            int clientOps = unsent != null || undispatched != null ? SelectionKey.OP_WRITE : request == null || (origin != null && !clientEof) ? SelectionKey.OP_READ : 0;
            client.register(selector, clientOps, this);
            if (origin != null) {
                int originOps = cached != null ? 0 : !connected ? SelectionKey.OP_CONNECT
                        : toOrigin.hasRemaining() ? SelectionKey.OP_WRITE
                        : unsent == null && !done ? SelectionKey.OP_READ : 0;
                origin.register(selector, originOps, this);
            }
        } catch (IOException e) {
            logger.warn("Can't register " + request + " " + e);
            closed = true;
        }
    }

    @Override
    public boolean hasPendingWrite() {
        return unsent != null && !closed;
    }

    @Override
    public void flushWrite() {
        lastActivity = System.currentTimeMillis();
        try {
            client.write(unsent);
            if (!unsent.hasRemaining()) {
                unsent = null;
                if (cached != null && !done) {
                    serveCached();
                }
            }
        } catch (IOException e) {
            logger.warn("Client went away: " + request + " " + e);
            closed = true;
        }
    }

    @Override
    public boolean needsReschedule() {
        return false;
    }

    @Override
    public boolean isCached() {
        return cached != null;
    }

    @Override
    public boolean isExempt() {
        return false;
    }

    /** The idle time the proxy's config gives. */
    @Override
    public Long timeoutOverride() {
        return MoboConfigInstance.get().getProxy().getIdleTimeoutMS();
    }

    @Override
    public boolean isTimedOut() {
        return System.currentTimeMillis() - lastActivity > timeoutOverride();
    }

    @Override
    public void onTimeout() {
        logger.info("Idle, closing: " + request);
        closed = true;
    }

    @Override
    public boolean shouldClose() {
        return closed || (done && unsent == null);
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public boolean isRecyclable() {
        return true;
    }

    /** Ends the exchange: the cache handle is let go, both sockets closed. */
    @Override
    public void close() {
        if (finished) {
            return;
        }
        finished = true;
        closed = true;
        if (response != null) {
            long millis = System.currentTimeMillis() - startMillis;
            bandwidthEstimator.recordTransfer(received, millis, received, received * 8.0 / millis,
                    platform.getConnectionType());
            response.onFinish(response.response.line.statusCode);
        } else if (cached != null) {
            cached.onFinish(200);
        }
        if (origin != null) {
            protector.close(origin);
        }
        try {
            client.close();
        } catch (IOException e) {
            logger.warn("Closing client " + e);
        }
    }

    @Override
    public void release() {
    }

    @Override
    public int uid() {
        return uid;
    }

    @Override
    public String host() {
        return host;
    }

    @Override
    public void block() {
        close();
    }

    /**
     * The request held for the decision goes on: its key is selected again for the dispatch. A
     * connection closed meanwhile (idle timeout) has nothing left to resume.
     */
    @Override
    public void allow() {
        try {
            clientKey.interestOps(SelectionKey.OP_WRITE);
        } catch (CancelledKeyException e) {
            logger.debug("Allowed after close: " + request);
        }
    }

    @Override
    public boolean isBypassed() {
        return false;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    /** Parked by the worker: a request waits for its dispatch with no interest in I/O. */
    @Override
    public boolean isPaused() {
        return undispatched != null && clientKey.interestOps() == 0;
    }
}
