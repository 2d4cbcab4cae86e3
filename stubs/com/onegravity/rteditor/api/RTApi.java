/*
 * Stand-in for the rich-text editor library (com.onegravity.rteditor), outside code that no
 * registry serves in the form this project calls: a small working replacement, written for this
 * project.
 */
package com.onegravity.rteditor.api;

import android.content.Context;

/**
 * What the editor needs from the app: a context, a way to start activities and a place for media.
 */
public class RTApi {

    private final Context mContext;
    private final RTProxyImpl mProxy;
    private final RTMediaFactoryImpl mMediaFactory;

    public RTApi(Context context, RTProxyImpl proxy, RTMediaFactoryImpl mediaFactory) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mProxy = proxy;
        mMediaFactory = mediaFactory;
    }

    public Context getContext() {
        return mContext;
    }

    public RTProxyImpl getProxy() {
        return mProxy;
    }

    public RTMediaFactoryImpl getMediaFactory() {
        return mMediaFactory;
    }
}
