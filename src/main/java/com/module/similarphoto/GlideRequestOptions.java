/*
 * Subclass of Glide's RequestOptions whose option methods return GlideRequestOptions, so a chain
 * of calls keeps this type. The five overrides of base methods each forward to a renamed wrapper,
 * and every wrapper calls the base method through super and casts its result. GlideRequestManager
 * relies on apply to copy other options objects into this class.
 */
package com.module.similarphoto;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;

// Overrides every method that returns RequestOptions so that it returns GlideRequestOptions instead.
public final class GlideRequestOptions extends RequestOptions implements Cloneable {
    /**
     * Example: override(100, 200) goes to overrideSize(100, 200), which calls super.override(100,
     * 200) and returns that result cast to GlideRequestOptions.
     */
    @Override
    public RequestOptions override(int w, int h) {
        return overrideSize(w, h);
    }

    /**
     * Forwards to option, the wrapper that calls super.signature with the same key.
     */
    @Override
    public RequestOptions signature(Key v) {
        return option(v);
    }

    /**
     * Narrows the return type to GlideRequestOptions; copyOptions gets the result from
     * super.clone.
     */
    @Override
    public GlideRequestOptions clone() {
        return copyOptions();
    }

    /**
     * Takes a raw Option and Object so that it overrides the base set; setOptionValue then passes
     * both to super.set unchanged.
     */
    @Override
    public RequestOptions set(Option v, Object x) {
        return setOptionValue(v, x);
    }

    /**
     * Forwards to resourceClass, which calls super.decode with the same class.
     */
    @Override
    public RequestOptions decode(Class v) {
        return resourceClass(v);
    }

    /**
     * The wrappers call super. directly because the overrides above call these wrappers, and
     * this.override(v1, v2) would recurse forever. Each cast requires the base method to return a
     * GlideRequestOptions, or it throws ClassCastException.
     * A wrapper that has the base method's own name overrides it.
     */
    public final GlideRequestOptions sizeMultiplier(float v) {
        return (GlideRequestOptions) super.sizeMultiplier(v);
    }

    public final GlideRequestOptions skipMemoryCache(boolean v) {
        return (GlideRequestOptions) super.skipMemoryCache(v);
    }

    public final GlideRequestOptions diskCacheStrategy(DiskCacheStrategy v) {
        return (GlideRequestOptions) super.diskCacheStrategy(v);
    }


    public final GlideRequestOptions priority(Priority v) {
        return (GlideRequestOptions) super.priority(v);
    }

    public final GlideRequestOptions onlyRetrieveFromCache(boolean v) {
        return (GlideRequestOptions) super.onlyRetrieveFromCache(v);
    }

    public final GlideRequestOptions overrideSize(int v1, int v2) {
        return (GlideRequestOptions) super.override(v1, v2);
    }

    public final GlideRequestOptions option(Key v) {
        return (GlideRequestOptions) super.signature(v);
    }

    public final GlideRequestOptions copyOptions() {
        return (GlideRequestOptions) super.clone();
    }

    /**
     * Generic wrapper, so the compiler checks that the value matches the option's type, unlike the
     * raw set override above.
     */
    public final <T> GlideRequestOptions setOptionValue(Option<T> option, T value) {
        return (GlideRequestOptions) super.set(option, value);
    }

    public final  GlideRequestOptions resourceClass(Class<?> v) {
        return (GlideRequestOptions) super.decode(v);
    }

    public final  GlideRequestOptions downsample(DownsampleStrategy v) {
        return (GlideRequestOptions) super.downsample(v);
    }


    public final  GlideRequestOptions dontAnimate() {
        return (GlideRequestOptions) super.dontAnimate();
    }

    public final  GlideRequestOptions dontTransform() {
        return (GlideRequestOptions) super.dontTransform();
    }

    public final  GlideRequestOptions optionalCenterCrop() {
        return (GlideRequestOptions) super.optionalCenterCrop();
    }

    /**
     * Accepts only a Bitmap transformation and passes it to the base transform.
     */
    public final  GlideRequestOptions transform(Transformation<Bitmap> v) {
        return (GlideRequestOptions) super.transform(v);
    }

    public final GlideRequestOptions apply(RequestOptions v) {
        return (GlideRequestOptions) super.apply(v);
    }

    public final  GlideRequestOptions centerInside() {
        return (GlideRequestOptions) super.centerInside();
    }

    public final GlideRequestOptions fitCenter() {
        return (GlideRequestOptions) super.fitCenter();
    }
}
