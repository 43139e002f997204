/*
 * Fetches the signed-in user's details from the users/me endpoint with an authenticated GET. The
 * result reaches a two-method callback: the parsed UserDto on a 2xx response, the status message
 * and code on any other status, and the exception message with a null code on a transport failure.
 */
package com.obririo.powerinlock.webservices;

import com.obririo.powerinlock.webservices.models.UserDto;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.GET;

public class UserService extends PowerInLockWebService {

    private static final Logger LOG = LoggerFactory.getLogger("UserService");

    public interface UserWebService {
        @GET("users/me")
        Call<UserDto> getUserDetails();
    }

    public interface OnGetUserDetails {
        void onGetUserDetails(UserDto userDetails);
        void onGetUserDetailsError(String error, Integer code);
    }

    /**
     * Authentication details must be set first. A fresh client is built for each call, and the
     * callback runs asynchronously once Retrofit completes the request.
     */
    public void getUserDetails(final OnGetUserDetails callback) {
        this.checkAuthenticationSet();

        Retrofit retrofit = this.createRetroFit();
        UserWebService webService = retrofit.create(UserWebService.class);
        Call<UserDto> call = webService.getUserDetails();

        call.enqueue(new Callback<UserDto>() {
            @Override
            public void onResponse(Call<UserDto> call, Response<UserDto> response) {
                if (response.isSuccessful()) {
                    callback.onGetUserDetails(response.body());
                } else {
                    // An HTTP error carries a non-null code, unlike the failure path below.
                    callback.onGetUserDetailsError(response.message(), response.code());
                }
            }

            @Override
            public void onFailure(Call<UserDto> call, Throwable t) {
                LOG.error("Error " + t.getMessage());

                // A null code means no HTTP response was received.
                callback.onGetUserDetailsError(t.getMessage(), null);
            }
        });
    }
}
