package com.velledex.proxyserver;

/** What a TCP handler is given beside its connection; the packet manager passes none. */
public interface HandlerContext {
}
