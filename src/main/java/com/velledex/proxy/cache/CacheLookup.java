package com.velledex.proxy.cache;

import com.velledex.cache.entry.CacheEntry;
import com.velledex.common.data.files.CacheFile;
import com.velledex.http.ResponseModel;
import com.velledex.http.message.ResponseInfo;
import com.velledex.settings.logging.LoggerProvider;
import com.velledex.util.FileKeys;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

import org.slf4j.Logger;

/**
 * One entry of an account's cache, as the cache usage counts it: the body in the data file and the
 * raw header block beside it, in the same name with ".responseheaders".
 */
public final class CacheLookup {

    private static final Logger LOG = LoggerProvider.INSTANCE.getLogger(CacheLookup.class.getSimpleName());

    private final CacheFile cacheFile;
    private final File headerFile;
    private final String method;

    public CacheLookup(CacheFile cacheFile, String method) {
        this.cacheFile = cacheFile;
        this.headerFile = new File(cacheFile.dir, CacheFile.withSuffix(cacheFile.file.getName(), ".responseheaders"));
        this.method = method;
    }

    /** The stored entry, or null when its data file or header block is missing. */
    public CacheEntry getEntry() {
        if (!cacheFile.file.isFile() || !headerFile.isFile()) {
            return null;
        }
        return new CacheEntry(FileKeys.getKey(cacheFile.file), Long.valueOf(cacheFile.file.length()),
                headerFile.lastModified());
    }

    /**
     * The stored response: its header block and, but for a HEAD request, its body. Null for no
     * entry, or one that cannot be read or parsed.
     */
    public ResponseModel load(CacheEntry entry) {
        if (entry == null) {
            return null;
        }
        ResponseModel response = new ResponseModel(null, 0, null);
        try (InputStream headers = new FileInputStream(headerFile)) {
            response.parse(headers, new ResponseInfo(), LOG, null, null);
            if (!"HEAD".equalsIgnoreCase(method)) {
                try (InputStream body = new FileInputStream(cacheFile.file)) {
                    response.readBody(body);
                }
            }
            return response;
        } catch (IOException | ParseException e) {
            LOG.warn("Unreadable cache entry " + entry, e);
            return null;
        }
    }
}
