/*
 * Extends Glide's RequestManager so that the requests it starts are built as GlideRequestBuilder
 * and their options are held as GlideRequestOptions. The as method creates the builders; the other
 * methods call the base methods and cast what they return.
 */
package com.module.similarphoto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

public class GlideRequestManager extends RequestManager {
    public GlideRequestManager(Glide glide, Lifecycle lifecycle,
                        RequestManagerTreeNode requestManagerTreeNode, Context context) {
        super(glide, lifecycle, requestManagerTreeNode, context);
    }
    /**
     * Builders made by this manager come from here, and the casts in asBitmap, asDrawable and
     * loadFile hold only if the base methods build through this method.
     */
    public <ResourceType> GlideRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        return new GlideRequestBuilder<>(glide, this, resourceClass, context);
    }

    public GlideRequestBuilder<Bitmap> asBitmap() {
        return (GlideRequestBuilder<Bitmap>) super.asBitmap();
    }

    public GlideRequestBuilder<Drawable> asDrawable() {
        return (GlideRequestBuilder<Drawable>) super.asDrawable();
    }

    public GlideRequestBuilder<Drawable> loadFile(File model) {
        return (GlideRequestBuilder<Drawable>) super.load(model);
    }

    /**
     * Any other options object is first copied into a new GlideRequestOptions. This way
     * super.setRequestOptions only ever receives that class.
     */
    @Override protected void setRequestOptions(RequestOptions options) {
        if (options instanceof GlideRequestOptions) {
            super.setRequestOptions(options);
        } else {
            super.setRequestOptions(new GlideRequestOptions().apply(options));
        }
    }

    /**
     * Goes through loadFile, which calls super.load, so this override is not reached a second
     * time.
     */
    @Override public RequestBuilder<Drawable> load(File file) {
        return loadFile(file);
    }
}
