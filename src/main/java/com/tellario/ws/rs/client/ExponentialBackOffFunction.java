package com.tellario.ws.rs.client;

/**
 * One try of an HTTP call.
 */
@FunctionalInterface
public interface ExponentialBackOffFunction<T> {
    T execute();
}
