package com.zalverix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.zalverix.app.api.ApiServiceGenerator;
import com.zalverix.app.api.TokenService;
import com.zalverix.app.api.endpoint.JobEndpoint;
import com.zalverix.app.model.AuthTokenEntity;
import com.zalverix.app.model.JobEntity;
import com.zalverix.app.ui.activity.LoginActivity;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TokenRefreshTest extends FleetTestCase {

    @Override
    protected int tokenSeconds() {
        return 1;
    }

    private Object getJob() {
        AtomicReference<Object> result = new AtomicReference<>();
        ApiServiceGenerator.createAuthenticatedService(app, JobEndpoint.class).getJob("J1001", new Callback<JobEntity>() {
            @Override
            public void success(JobEntity jobEntity, Response response) {
                result.set(jobEntity);
            }

            @Override
            public void failure(RetrofitError error) {
                result.set(error);
            }
        });
        await(() -> result.get() != null);
        return result.get();
    }

    private void expireToken() throws InterruptedException {
        Thread.sleep(1100);
    }

    @Test
    public void expiredTokenIsRefreshedAndTheRequestSentAgain() throws Exception {
        logIn();
        String oldToken = TokenService.getInstance().getAccessToken(app);
        expireToken();

        Object result = getJob();
        assertEquals("J1001", ((JobEntity) result).getJobId());
        List<String> requests = server.requests();
        assertEquals("[GET /job/J1001 401, POST /oauth 200, GET /job/J1001 200]",
                requests.subList(requests.size() - 3, requests.size()).toString());
        assertNotEquals(oldToken, TokenService.getInstance().getAccessToken(app));
    }

    @Test
    public void failedRefreshHandsThe401OnAndStartsLogin() throws Exception {
        logIn();
        expireToken();
        TokenService.saveToken(app, new com.google.gson.Gson().fromJson(
                "{\"accessToken\":\"stale\",\"refreshToken\":\"unknown\"}", AuthTokenEntity.class));

        Object result = getJob();
        assertEquals(401, ((RetrofitError) result).getResponse().getStatus());
        assertStarted(LoginActivity.class);
    }

    @Test
    public void staleInstanceGetsTheCurrentOneAndFailureStillReplacesIt() throws Exception {
        logIn();
        TokenService first = TokenService.getInstance();
        TokenService second = TokenService.refresh(app, first);
        assertNotNull(second.getAccessToken(app));
        int oauthCalls = server.requests().size();

        // a caller still holding the old instance gets the current one without a request
        assertSame(second, TokenService.refresh(app, first));
        assertEquals(oauthCalls, server.requests().size());

        // the refresh token was spent: the refresh fails, and its instance becomes the current one
        TokenService.saveToken(app, new com.google.gson.Gson().fromJson(
                "{\"accessToken\":\"a\",\"refreshToken\":\"spent\"}", AuthTokenEntity.class));
        assertNull(TokenService.refresh(app, second));
        assertNotEquals(second, TokenService.getInstance());
        assertEquals("Bearer a", TokenService.getInstance().getAccessToken(app));
    }
}
