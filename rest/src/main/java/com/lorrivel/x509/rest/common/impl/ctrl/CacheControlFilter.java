/*
 * Adds no-cache headers to the responses of resources bound through the @CacheHeader name binding,
 * and leaves unannotated resources alone.
 */
package com.lorrivel.x509.rest.common.impl.ctrl;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.ext.Provider;

/**
 * Answers of endpoints marked with @CacheHeader tell browsers not to cache them.
 */
@Provider
@CacheHeader
public class CacheControlFilter implements ContainerResponseFilter {

    @Override
    public void filter(ContainerRequestContext aRequest, ContainerResponseContext aResponse) {
        // putSingle replaces any value the resource already set. The three headers cover HTTP/1.1
        // caches, HTTP/1.0 caches and an already expired date.
        aResponse.getHeaders().putSingle("Cache-Control", "no-cache, no-store, must-revalidate");
        aResponse.getHeaders().putSingle("Pragma", "no-cache");
        aResponse.getHeaders().putSingle("Expires", "0");
    }
}
