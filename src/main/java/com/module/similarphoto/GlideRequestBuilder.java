/*
 * Extends Glide's RequestBuilder so that load, apply and clone hand back a GlideRequestBuilder,
 * and chained calls keep this type. Each method calls the base method and casts its result, which
 * holds only while the base returns an object of this class.
 */
package com.module.similarphoto;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

public class GlideRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
    GlideRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass,
                        Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    public GlideRequestBuilder<TranscodeType> load(Object model) {
        return (GlideRequestBuilder<TranscodeType>) super.load(model);
    }

    public GlideRequestBuilder<TranscodeType> loadFile(File model) {
        return (GlideRequestBuilder<TranscodeType>) super.load(model);
    }

    public GlideRequestBuilder<TranscodeType> apply(RequestOptions options) {
        return (GlideRequestBuilder<TranscodeType>) super.apply(options);
    }

    public GlideRequestBuilder<TranscodeType> cloneRequest() {
        return (GlideRequestBuilder<TranscodeType>) super.clone();
    }

    /**
     * Routes to loadFile, whose super.load call reaches the base method directly, so this override
     * does not call itself.
     */
    @Override public RequestBuilder<TranscodeType> load(File model) {
        return loadFile(model);
    }

    @Override public GlideRequestBuilder<TranscodeType> clone() {
        return cloneRequest();
    }
}
