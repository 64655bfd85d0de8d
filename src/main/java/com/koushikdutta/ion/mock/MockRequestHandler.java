/*
 * Declares a single-method handler that maps a request URI string to an untyped Object result.
 */
package com.koushikdutta.ion.mock;

public interface MockRequestHandler
{
  Object request(String uri);
}
