/*
 * An empty subclass of the library's file provider that adds no behavior of its own.
 */
package com.dalteria.myreader.core;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
