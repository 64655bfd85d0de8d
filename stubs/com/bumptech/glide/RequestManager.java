package com.bumptech.glide;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for Glide's RequestManager (see Glide): starts a request for one model.
 */
public class RequestManager {
    private final Context context;

    RequestManager(Context context) {
        this.context = context;
    }

    public RequestBuilder<Drawable> load(Object model) {
        return new RequestBuilder<>(context, model);
    }
}
