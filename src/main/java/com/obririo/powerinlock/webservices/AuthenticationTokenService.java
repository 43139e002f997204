/*
 * Requests an authentication token from the server without waiting for the answer. The caller
 * passes a request body and a listener, the POST to authorization/token is queued through
 * Retrofit, and the outcome comes back through one of the listener's two methods. Unlike the other
 * services here, it builds its client through createAnonymousRetroFit rather than createRetroFit.
 */
package com.obririo.powerinlock.webservices;

import com.obririo.powerinlock.webservices.models.AuthenticationTokenRequestDto;
import com.obririo.powerinlock.webservices.models.AuthenticationTokenResponseDto;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class AuthenticationTokenService extends PowerInLockWebService {

    public interface OnPostAuthenticationTokenRequest {
        void onPostAuthenticationTokenRequest(AuthenticationTokenResponseDto response);

        /**
         * code is the HTTP status for an unsuccessful reply, and null when the request never got a
         * response, such as on a network failure.
         */
        void onPostAuthenticationTokenRequestError(String message, Integer code);
    }

    public interface AuthenticationTokenWebService {
        @POST("authorization/token")
        Call<AuthenticationTokenResponseDto> postAuthenticationTokenRequest(@Body AuthenticationTokenRequestDto body);
    }

    private static final Logger LOG = LoggerFactory.getLogger("AuthenticationTokenService");

    public AuthenticationTokenService() {
    }

    public void postAuthorizationTokenRequest(AuthenticationTokenRequestDto authenticationTokenRequestDto, OnPostAuthenticationTokenRequest callback) {
        checkAuthenticationSet();

        AuthenticationTokenWebService service = createAnonymousRetroFit().create(AuthenticationTokenWebService.class);
        Call<AuthenticationTokenResponseDto> call = service.postAuthenticationTokenRequest(authenticationTokenRequestDto);
        call.enqueue(new Callback<AuthenticationTokenResponseDto>() {
            @Override
            public void onResponse(Call<AuthenticationTokenResponseDto> call, Response<AuthenticationTokenResponseDto> response) {
                // isSuccessful covers statuses 200 to 299. Any other status still arrives here,
                // not in onFailure, and its reason phrase and code are passed on.
                if (response.isSuccessful()) {
                    callback.onPostAuthenticationTokenRequest(response.body());
                } else {
                    callback.onPostAuthenticationTokenRequestError(response.message(), response.code());
                }
            }

            @Override
            public void onFailure(Call<AuthenticationTokenResponseDto> call, Throwable t) {
                LOG.error("Error " + t.getMessage());
                callback.onPostAuthenticationTokenRequestError(t.getMessage(), null);
            }
        });
    }
}
