/*
 * OkHttp interceptor that logs method and URL before the call and the status code after. Because
 * it goes through L, it writes only in debug builds.
 */
package com.valritro.yooo.service;

import com.valritro.yooo.utils.L;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Passes every request on unchanged and logs it with its response code.
 */
public class NetworkInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        L.d(request.method() + " " + request.url());
        // If proceed throws, the exception propagates and no code is logged.
        Response response = chain.proceed(request);
        L.d(response.code() + " " + request.url());
        return response;
    }
}
