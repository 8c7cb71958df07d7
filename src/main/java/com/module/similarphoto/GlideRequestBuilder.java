package com.module.similarphoto;

import android.content.Context;

import com.bumptech.glide.e.e;
import com.bumptech.glide.e_2;
import com.bumptech.glide.j;
import com.bumptech.glide.k;

import java.io.File;

/**
 * The base overrides at the bottom forward to the named methods. Those call super. so they do not
 * loop back into the overrides.
 */
public class GlideRequestBuilder<TranscodeType> extends j<TranscodeType> implements Cloneable {
    /**
     * This is package-private, so builders are created from inside this package, for example by
     * GlideRequestManager.as.
     */
    GlideRequestBuilder(e_2 glide, k requestManager, Class<TranscodeType> transcodeClass,
                        Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    public GlideRequestBuilder<TranscodeType> load(Object model) {
        return (GlideRequestBuilder<TranscodeType>) super.a(model);
    }

    public GlideRequestBuilder<TranscodeType> loadFile(File model) {
        return (GlideRequestBuilder<TranscodeType>) super.a(model);
    }

    public GlideRequestBuilder<TranscodeType> apply(e vital) {
        return (GlideRequestBuilder<TranscodeType>) super.a(vital);
    }

    public GlideRequestBuilder<TranscodeType> cloneRequest() {
        return (GlideRequestBuilder<TranscodeType>) super.b();
    }

    @Override public j a(Object model) {
        return load(model);
    }

    @Override public j a(File model) {
        return loadFile(model);
    }

    @Override public j a(e vital) {
        return apply(vital);
    }

    @Override public j b() {
        return cloneRequest();
    }

    @Override public  Object clone() {
        return cloneRequest();
    }
}
