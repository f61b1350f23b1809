package com.velledex.proxy.cache;

import com.velledex.http.ResponseModel;

/** A change made to a cached response before it is served. */
public interface Transform {

    ResponseModel apply();
}
