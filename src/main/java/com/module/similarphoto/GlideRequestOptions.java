package com.module.similarphoto;

import android.graphics.Bitmap;

import com.bumptech.glide.e.e;
import com.bumptech.glide.i;
import com.bumptech.glide.load.c.a.j;
import com.bumptech.glide.load.g;
import com.bumptech.glide.load.h;
import com.bumptech.glide.load.l;

// Overrides every method that returns RequestOptions so that it returns GlideRequestOptions instead.
public final class GlideRequestOptions extends e implements Cloneable {
    /**
     * Each base override forwards to the typed wrapper with the matching name below, so callers
     * holding the base type reach the same code.
     */
    @Override
    public e a(float v) {
        return sizeMultiplier(v);
    }

    @Override
    public e a(boolean v) {
        return skipMemoryCache(v);
    }

    @Override
    public e a(i v) {
        return priority(v);
    }

    @Override
    public e b(boolean v) {
        return onlyRetrieveFromCache(v);
    }

    @Override
    public e a(int w, int h) {
        return overrideSize(w, h);
    }

    @Override
    public e b(g v) {
        return option(v);
    }

    @Override
    public e a() {
        return copyOptions();
    }

    /**
     * A clone goes through copyOptions, so it is cast to GlideRequestOptions like every other
     * copy.
     */
    @Override
    public  Object clone() {
        return copyOptions();
    }

    @Override
    public  e a(h v, Object x) {
        return setOptionValue(v, x);
    }

    @Override
    public  e b(Class v) {
        return resourceClass(v);
    }

    @Override
    public e a(j v) {
        return downsample(v);
    }

    @Override
    public e d() {
        return dontAnimate();
    }

    @Override
    public e a(l x) {
        return transform(x);
    }

    @Override
    public e e() {
        return dontTransform();
    }

    @Override
    public e f() {
        return optionalCenterCrop();
    }

    @Override
    public e b(com.bumptech.glide.load.engine.i v) {
        return diskCacheStrategy(v);
    }

    @Override
    public e a(e v) {
        return apply(v);
    }

    @Override
    public e g() {
        return centerInside();
    }

    @Override
    public e h() {
        return fitCenter();
    }

    /**
     * The wrappers call super. directly because the overrides above call these wrappers, and
     * this.a(v) would recurse forever. Each cast requires the base method to return a
     * GlideRequestOptions, or it throws ClassCastException.
     */
    public final GlideRequestOptions sizeMultiplier(float v) {
        return (GlideRequestOptions) super.a(v);
    }

    public final GlideRequestOptions skipMemoryCache(boolean v) {
        return (GlideRequestOptions) super.a(v);
    }

    public final GlideRequestOptions diskCacheStrategy(com.bumptech.glide.load.engine.i v) {
        return (GlideRequestOptions) super.b(v);
    }


    public final GlideRequestOptions priority(i v) {
        return (GlideRequestOptions) super.a(v);
    }

    public final GlideRequestOptions onlyRetrieveFromCache(boolean vector) {
        return (GlideRequestOptions) super.b(vector);
    }

    public final GlideRequestOptions overrideSize(int v1, int v2) {
        return (GlideRequestOptions) super.a(v1, v2);
    }

    public final GlideRequestOptions option(g v) {
        return (GlideRequestOptions) super.b(v);
    }

    public final GlideRequestOptions copyOptions() {
        return (GlideRequestOptions) super.a();
    }

    /**
     * T ties the value to the key's type, which the untyped override above does not check.
     */
    public final <T> GlideRequestOptions setOptionValue(h<T> vectorourceId, T resourceClass) {
        return (GlideRequestOptions) super.a(vectorourceId, resourceClass);
    }

    public final  GlideRequestOptions resourceClass(Class<?> v) {
        return (GlideRequestOptions) super.b(v);
    }

    public final  GlideRequestOptions downsample(j v) {
        return (GlideRequestOptions) super.a(v);
    }


    public final  GlideRequestOptions dontAnimate() {
        return (GlideRequestOptions) super.d();
    }

    public final  GlideRequestOptions dontTransform() {
        return (GlideRequestOptions) super.e();
    }

    public final  GlideRequestOptions optionalCenterCrop() {
        return (GlideRequestOptions) super.f();
    }

    /**
     * This accepts only l<Bitmap>, while the untyped override above forwards any l unchecked.
     */
    public final  GlideRequestOptions transform(l<Bitmap> v) {
        return (GlideRequestOptions) super.a(v);
    }

    public final GlideRequestOptions apply(e v) {
        return (GlideRequestOptions) super.a(v);
    }

    public final  GlideRequestOptions centerInside() {
        return (GlideRequestOptions) super.g();
    }

    public final GlideRequestOptions fitCenter() {
        return (GlideRequestOptions) super.h();
    }
}
