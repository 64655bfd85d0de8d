/*
 * Defines a one-method factory that turns a Uri, method string and headers into an
 * AsyncHttpRequest.
 */
package com.koushikdutta.ion.loader;

import android.net.Uri;

import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.Headers;

public interface AsyncHttpRequestFactory
{
  AsyncHttpRequest createAsyncHttpRequest(Uri uri, String method, Headers headers);
}
