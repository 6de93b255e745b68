package com.braneno.goodfonandroid;

import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowProviders;

/**
 * android-all carries a few classes of Android's old Apache HttpClient (its https SSLSocketFactory among them), and
 * the sandbox prefers them to httpclient 4.5's, which then fails on https. org.apache.http is left to the test class
 * path instead, where httpclient comes before android-all (pom). Named in META-INF/services.
 */
public class HttpClientConfigurer extends AndroidConfigurer {

    public HttpClientConfigurer(ShadowProviders shadowProviders) {
        super(shadowProviders);
    }

    @Override
    public void configure(InstrumentationConfiguration.Builder builder, Interceptors interceptors) {
        super.configure(builder, interceptors);
        builder.doNotAcquirePackage("org.apache.http.");
        builder.doNotAcquirePackage("stubserver."); // one stand-in for every sandbox (NATIVE, LEGACY, own shadows)
    }
}
