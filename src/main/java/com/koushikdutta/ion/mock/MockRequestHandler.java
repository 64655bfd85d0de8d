package com.koushikdutta.ion.mock;

/**
 * Maps a request string to the object returned in its place.
 */
public abstract interface MockRequestHandler
{
  public abstract Object request(String paramString);
}
