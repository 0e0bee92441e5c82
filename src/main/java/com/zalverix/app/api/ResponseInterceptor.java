/*
 * Retries a request after a 401 reply. The request first goes down the chain, and only a 401
 * triggers TokenService.refresh. When refresh returns a service, the first reply's body is closed
 * and a copy of the request is sent carrying that service's access token in the header named by
 * ApiServiceGenerator.HEADER_AUTHORIZATION. The retry goes on down the chain rather than back
 * through this interceptor, so its reply is returned as is, even if it is another 401.
 */
package com.zalverix.app.api;

import android.content.Context;

import com.zalverix.app.ui.activity.LoginActivity;
import com.zalverix.app.util.ActivityUtil;
import com.zalverix.app.util.LogUtil;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * On a 401 reply, refreshes the token and sends the request again with the new one. When the
 * refresh fails, the 401 reaches the caller and the login screen is started.
 */
public class ResponseInterceptor implements Interceptor {

    private static final String TAG = LogUtil.makeLogTag(ResponseInterceptor.class);

    private final Context context;
    private final TokenService tokenService;

    public ResponseInterceptor(Context context, TokenService tokenService) {
        this.context = context;
        this.tokenService = tokenService;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        if (response.code() != HttpURLConnection.HTTP_UNAUTHORIZED) {
            return response;
        }

        TokenService refreshedTokenService = TokenService.refresh(context, tokenService);
        if (refreshedTokenService == null) {
            LogUtil.LOGE(TAG, "Could not refresh the access token");
            ActivityUtil.startActivityWithoutBackstack(context, LoginActivity.class);
            return response;
        }

        // The first reply is closed before the retry so its body is released; only the retry's
        // reply leaves this method.
        response.body().close();
        Request retry = request.newBuilder()
                .header(ApiServiceGenerator.HEADER_AUTHORIZATION, refreshedTokenService.getAccessToken(context))
                .build();
        return chain.proceed(retry);
    }
}
