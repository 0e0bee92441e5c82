package com.zalverix.app.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalverix.app.api.endpoint.OAuthEndpoint;
import com.zalverix.app.model.AuthTokenEntity;
import com.zalverix.app.model.RefreshTokenEntity;
import com.zalverix.app.util.LogUtil;

/*
* The token service is a singleton so token status can be shared among different ApiServiceGenerators.
* */

public class TokenService {

    private static final String TAG = LogUtil.makeLogTag(TokenService.class);
    private static final String PREFERENCES_FILE_AUTH_KEY = "auth";
    private static final String PREFERENCES_FILE_ACCESS_TOKEN_KEY = "access_token";
    private static final String PREFERENCES_FILE_REFRESH_TOKEN_KEY = "refresh_token";
    private static TokenService currentToken = null;

    /**
     * Cached after the first read. A later saveToken does not change it; a new token reaches
     * callers through the new instance made by refresh.
     */
    private String accessToken;
    /**
     * Generation counter. An instance created by getInstance starts at 0, and each attempted
     * refresh increments it by 1.
     */
    private int version;

    private TokenService() {
    }

    /**
     * After deleteToken, the next call creates a fresh instance at version 0.
     */
    public static TokenService getInstance(){
        if(currentToken == null){
            currentToken = new TokenService();
        }
        return currentToken;
    }

    /**
     * Instructs this service to acquire a new auth token from server using
     * the current refresh token. The refresh only happens if the given
     * instance is the current one; otherwise the current instance is returned.
     *
     * @param context application context
     * @param tokenService the instance the caller last used
     * @return the current {@link TokenService}, or {@code null} if the refresh failed or the token
     *         was deleted
     */
    public synchronized static TokenService refresh(Context context, TokenService tokenService) {
        // After deleteToken there is no current instance and no refresh token to send
        if (currentToken == null) {
            return null;
        }
        // Only a caller holding the current generation triggers a network refresh. For example,
        // two requests fail while holding version 3. The first creates version 4, and the second
        // now holds a stale instance, so it just receives version 4.
        if (tokenService.version == currentToken.version) {

            TokenService newToken = new TokenService();
            newToken.version = currentToken.version + 1;
            try {
                OAuthEndpoint authEndpoint = ApiServiceGenerator.createService(OAuthEndpoint.class);
                RefreshTokenEntity refreshTokenEntity = new RefreshTokenEntity(tokenService.getRefreshToken(context));

                // Synchronous call. It blocks the calling thread while the class lock is held, so
                // other refreshers wait for it.
                AuthTokenEntity authToken = authEndpoint.login(refreshTokenEntity);
                TokenService.saveToken(context, authToken);
                newToken.accessToken = authToken.getFormattedAccessToken();

            } catch (Exception e) {
                // Give up; the new instance still replaces the current one
                return null;
            } finally {
                // On failure the new instance has a null accessToken. Its getAccessToken then
                // falls back to whatever is stored in preferences.
                currentToken = newToken;
            }

        }

        return currentToken;
    }

    /**
     * Saves an {@link AuthTokenEntity}
     *
     * @param context  application context
     * @param tokenEntity Token Entity to save
     */
    public static void saveToken(Context context, AuthTokenEntity tokenEntity) {
        if (tokenEntity == null) {
            return;
        }
        context
                .getSharedPreferences(PREFERENCES_FILE_AUTH_KEY, Context.MODE_PRIVATE)
                .edit()
                .putString(PREFERENCES_FILE_ACCESS_TOKEN_KEY, tokenEntity.getFormattedAccessToken())
                .putString(PREFERENCES_FILE_REFRESH_TOKEN_KEY, tokenEntity.getRefreshToken())
                .commit();
    }

    /**
     * Deletes the stored access and refresh tokens and resets the shared instance.
     *
     * @param context application context
     */
    public static void deleteToken(Context context) {
        context
                .getSharedPreferences(PREFERENCES_FILE_AUTH_KEY, Context.MODE_PRIVATE)
                .edit()
                .remove(PREFERENCES_FILE_ACCESS_TOKEN_KEY)
                .remove(PREFERENCES_FILE_REFRESH_TOKEN_KEY)
                .commit();
        currentToken = null;
    }

    /**
     * Fetches the current auth token if it exists
     *
     * @param context application context
     * @return current auth token, if fetched successfully, {@code null} otherwise
     */
    public String getAccessToken(Context context) {

        if(accessToken != null){
            return accessToken;
        }
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES_FILE_AUTH_KEY, Context.MODE_PRIVATE);
        accessToken = sp.getString(PREFERENCES_FILE_ACCESS_TOKEN_KEY, null);
        return accessToken;
    }

    /**
     * Fetches the current refresh token if it exists
     *
     * @param context application context
     * @return current refresh token, if fetched successfully, {@code null} otherwise
     */
    public String getRefreshToken(Context context) {
        // Always read from preferences and never cached, so it reflects the latest saveToken.
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES_FILE_AUTH_KEY, Context.MODE_PRIVATE);
        return sp.getString(PREFERENCES_FILE_REFRESH_TOKEN_KEY, null);
    }

}
