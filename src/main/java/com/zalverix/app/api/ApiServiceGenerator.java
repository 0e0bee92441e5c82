package com.zalverix.app.api;

import android.content.Context;

import com.zalverix.app.config.Config;
import com.zalverix.app.ui.activity.LoginActivity;
import com.zalverix.app.util.ActivityUtil;
import com.zalverix.app.util.LogUtil;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

/**
 * Builds Retrofit services. Each call creates its own OkHttpClient and Gson converter, so no
 * client state is shared between services.
 */
public class ApiServiceGenerator {

    private static final String TAG = LogUtil.makeLogTag(ApiServiceGenerator.class);
    public static final String HEADER_AUTHORIZATION = "Authorization";
    public static final String HEADER_ACCEPT = "Accept";
    public static final String HEADER_APPLICATION_JSON = "application/json";

    private ApiServiceGenerator() {
    }

    /**
     * Create an implementation of the given Interface pointing to the default
     * base url for Api calls
     *
     * @param serviceClass Class of the service
     * @param <T>          Type of the service
     * @return Interface implementation
     */
    public static <T> T createService(Class<T> serviceClass) {
        return createService(serviceClass, Config.getApiBase());
    }

    /**
     * Create an implementation of the given Interface pointing to the given
     * base url for Api calls
     *
     * @param serviceClass Class of the service
     * @param baseUrl      Base url of the service
     * @param <T>          Type of the service
     * @return Interface implementation
     */
    public static <T> T createService(Class<T> serviceClass, String baseUrl) {
        // The unauthenticated variant only adds the Accept header; no Authorization header is ever
        // sent from here.
        RestAdapter.Builder adapterBuilder = getDefaultRestAdapterBuilder(baseUrl, getDefaultHttpClient());
        adapterBuilder.setRequestInterceptor(new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                request.addHeader(HEADER_ACCEPT, HEADER_APPLICATION_JSON);
            }
        });
        return adapterBuilder.build().create(serviceClass);
    }

    /**
     * Create an implementation of the given Interface pointing to the default
     * base url for Api calls. The Rest adapter will have interceptors that
     * manage authentication on the client side
     *
     * @param serviceClass Class of the service
     * @param <T>          Type of the service
     * @return Interface implementation
     */
    public static <T> T createAuthenticatedService(final Context context, Class<T> serviceClass) {
        return createAuthenticatedService(context, serviceClass, Config.getApiBase());
    }

    /**
     * Create an implementation of the given Interface pointing to the given
     * base url for Api calls. The Rest adapter will have interceptors that
     * manage authentication on the client side
     *
     * @param serviceClass Class of the service
     * @param baseUrl      Base url of the service
     * @param <T>          Type of the service
     * @return Interface implementation
     */
    public static <T> T createAuthenticatedService(final Context context, Class<T> serviceClass, String baseUrl) {

        // The shared instance is used so the response interceptor and this header agree on which
        // token generation is in use.
        final TokenService tokenService = TokenService.getInstance();

        OkHttpClient client = getDefaultHttpClient();
        // Added to the client's own interceptor list, so it sees every request and response made
        // through this service.
        client.interceptors().add(new ResponseInterceptor(context, tokenService));
        RestAdapter.Builder builder = getDefaultRestAdapterBuilder(baseUrl, client);
        // Read once here. The header keeps this value for the life of the returned service, so a
        // refreshed token needs a newly created service.
        final String accessToken = tokenService.getAccessToken(context);

        // The service is still built and returned after the login screen is started.
        if(accessToken == null){
            // no stored token, go to the login screen
            ActivityUtil.startActivityWithoutBackstack(context, LoginActivity.class);
        }

        builder.setRequestInterceptor(new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                request.addHeader(HEADER_ACCEPT, HEADER_APPLICATION_JSON);
                request.addHeader(HEADER_AUTHORIZATION, accessToken);
            }
        });
        return builder.build().create(serviceClass);
    }

    private static RestAdapter.Builder getDefaultRestAdapterBuilder(String baseUrl, OkHttpClient okHttpClient) {
        return new RestAdapter.Builder()
                .setEndpoint(baseUrl)
                .setClient(new OkClient(okHttpClient))
                .setConverter(getDefaultGsonConverter());
    }

    /**
     * Read and connect timeouts are each 60 seconds, so a stalled call can take up to about two
     * minutes to fail.
     */
    private static OkHttpClient getDefaultHttpClient() {
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setReadTimeout(60, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(60, TimeUnit.SECONDS);

        return okHttpClient;
    }

    private static GsonConverter getDefaultGsonConverter() {
        // Java camelCase fields map to snake_case JSON keys, e.g. preferredName is sent and read
        // as "preferred_name".
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        return new GsonConverter(gson);
    }
}
