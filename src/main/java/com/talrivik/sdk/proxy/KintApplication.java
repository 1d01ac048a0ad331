package com.talrivik.sdk.proxy;

import com.renrolix.sdk.Yx3xApplication;

/**
 * Application代理
 */
public class KintApplication extends Yx3xApplication {
    
}
