package com.module.similarphoto;

import com.bumptech.glide.module.AppGlideModule;

/**
 * Empty subclass; all of its behaviour comes from the base class AppGlideModule.
 */
public final class MyAppGlideModule extends AppGlideModule {
}
