package com.velledex.proxyserver;

/** What gives a client its response. */
public interface ResponseProvider {

    /** A response body served into the client's buffer, a part each call. */
    interface BodySource {

        boolean hasBody();

        /** Serves the next part into the session; returns the bytes served. */
        long serve(ResponseBuffer session);

        long getContentLength();

        long getBytesServed();

        void onFinish(int status);

        /** Whether the body comes from the network rather than the cache. */
        boolean isNetworkBacked();
    }
}
