package com.module.similarphoto;

import com.bumptech.glide.c.a;

/**
 * Empty subclass; all of its behaviour comes from the base class a.
 */
public final class MyAppGlideModule extends a {
}
