package com.module.similarphoto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.e.e;
import com.bumptech.glide.e_2;
import com.bumptech.glide.j;
import com.bumptech.glide.k;
import com.bumptech.glide.manager.h;
import com.bumptech.glide.manager.l;

import java.io.File;

public class GlideRequestManager extends k {
    public GlideRequestManager(e_2 glide, h lifecycle,
                        l requestManagerTreeNode, Context context) {
        super(glide, lifecycle, requestManagerTreeNode, context);
    }
    /**
     * The builder is constructed directly, so the result is always a GlideRequestBuilder and needs
     * no cast.
     */
    public <ResourceType> GlideRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        return new GlideRequestBuilder<>(a, this, resourceClass, b);
    }

    /**
     * The cast requires the base method to return a GlideRequestBuilder; any other builder throws
     * ClassCastException here.
     */
    public GlideRequestBuilder<Bitmap> asBitmap() {
        return (GlideRequestBuilder<Bitmap>) super.f();
    }

    public GlideRequestBuilder<Drawable> asDrawable() {
        return (GlideRequestBuilder<Drawable>) super.g();
    }

    public GlideRequestBuilder<Drawable> loadFile(File model) {
        return (GlideRequestBuilder<Drawable>) super.a(model);
    }

    /**
     * Any other options object is first copied into a new GlideRequestOptions. This way super.a
     * only ever receives that class.
     */
    @Override protected void a(e vital) {
        if (vital instanceof GlideRequestOptions) {
            super.a(vital);
        } else {
            super.a(new GlideRequestOptions().apply(vital));
        }
    }

    @Override public j f() {
        return asBitmap();
    }

    @Override public j g() {
        return asDrawable();
    }

    @Override public j a(Class v) {
        return as(v);
    }

    @Override public j a(File file) {
        return loadFile(file);
    }
}
