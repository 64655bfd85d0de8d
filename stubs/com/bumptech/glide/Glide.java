package com.bumptech.glide;

import android.content.Context;

/**
 * Stand-in for Glide, which no registry here serves: only the calls this app makes. It really
 * loads the given resource, file, Uri, asset or URL into the ImageView.
 */
public class Glide {

    public static RequestManager with(Context context) {
        return new RequestManager(context);
    }
}
