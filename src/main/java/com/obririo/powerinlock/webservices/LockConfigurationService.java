/*
 * Reads and writes lock configurations on the server: it fetches one by numeric id, fetches the
 * server's default configuration, or POSTs a new one. Each public method checks authentication,
 * builds a service proxy with createRetroFit, and queues the call, returning at once; the result
 * arrives later through the listener given for that call. Failed HTTP replies report the fixed
 * message "error" with the status code. Transport failures report the throwable's message with a
 * null code and are also written to the Android debug log under the tag Error.
 */
package com.obririo.powerinlock.webservices;

import android.util.Log;

import com.obririo.powerinlock.webservices.models.LockConfigurationRequestDto;
import com.obririo.powerinlock.webservices.models.LockConfigurationResponseDto;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public class LockConfigurationService extends PowerInLockWebService {

    public interface OnGetLockConfiguration {
        void onGetLockConfiguration(LockConfigurationResponseDto response);
        void onGetLockConfigurationError(String message, Integer code);
    }

    public interface OnPostLockConfiguration {
        /**
         * Takes a primitive int because it is only called with a real HTTP status. The error
         * method uses Integer so it can receive null.
         */
        void onPostLockConfiguration(int code);
        void onPostLockConfigurationError(String message, Integer code);
    }
    public interface OnGetDefaultLockConfiguration {
        void onGetDefaultLockConfiguration(LockConfigurationResponseDto response);
        void onGetDefaultLockConfigurationError(String message, Integer code);
    }

    public interface LockConfigurationWebService {
        /**
         * The id is written into the path, so getLockConfiguration(42, ...) requests
         * lockconfigurations/42.
         */
        @GET("lockconfigurations/{lockConfigurationId}")
        Call<LockConfigurationResponseDto> getLockConfiguration(@Path("lockConfigurationId") int lockConfigurationId);

        @POST("lockconfigurations")
        Call<Void> postLockConfiguration(@Body LockConfigurationRequestDto body);

        /**
         * This fixed path shares the lockconfigurations/ prefix with the id route.
         */
        @GET("lockconfigurations/defaultlockconfiguration")
        Call<LockConfigurationResponseDto> getDefaultLockConfiguration();


    }

    public LockConfigurationService() {
    }

    public void getLockConfiguration(int lockConfigurationId, OnGetLockConfiguration callback) {
        checkAuthenticationSet();

        LockConfigurationWebService service = createRetroFit().create(LockConfigurationWebService.class);
        Call<LockConfigurationResponseDto> call = service.getLockConfiguration(lockConfigurationId);
        call.enqueue(new Callback<LockConfigurationResponseDto>() {
            @Override
            public void onResponse(Call<LockConfigurationResponseDto> call, Response<LockConfigurationResponseDto> response) {
                if (response.isSuccessful()) {
                    callback.onGetLockConfiguration(response.body());
                } else {
                    // Unlike the device and token services, this drops the server's reason phrase;
                    // only the status code tells failures apart.
                    callback.onGetLockConfigurationError("error", response.code());
                }
            }

            @Override
            public void onFailure(Call<LockConfigurationResponseDto> call, Throwable t) {
                // Concatenating with "" makes the logged text "null" when the throwable has no
                // message.
                Log.d("Error", "" + t.getMessage());
                callback.onGetLockConfigurationError(t.getMessage(), null);
            }
        });
    }

    public void postLockConfiguration(LockConfigurationRequestDto lockConfigurationRequestDto, OnPostLockConfiguration callback) {
        checkAuthenticationSet();

        LockConfigurationWebService service = createRetroFit().create(LockConfigurationWebService.class);
        Call<Void> call = service.postLockConfiguration(lockConfigurationRequestDto);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    // Success reports the status only, since Call<Void> has no body.
                    callback.onPostLockConfiguration(response.code());
                } else {
                    callback.onPostLockConfigurationError("error", response.code());
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.d("Error", "" + t.getMessage());
                callback.onPostLockConfigurationError(t.getMessage(), null);
            }
        });
    }

    /**
     * Takes no id; the fixed endpoint path alone selects the default configuration.
     */
    public void getDefaultLockConfiguration(OnGetDefaultLockConfiguration callback) {
        checkAuthenticationSet();

        LockConfigurationWebService service = createRetroFit().create(LockConfigurationWebService.class);
        Call<LockConfigurationResponseDto> call = service.getDefaultLockConfiguration();
        call.enqueue(new Callback<LockConfigurationResponseDto>() {
            @Override
            public void onResponse(Call<LockConfigurationResponseDto> call, Response<LockConfigurationResponseDto> response) {
                if (response.isSuccessful()) {
                    // body() can be null when a successful reply has no content.
                    callback.onGetDefaultLockConfiguration(response.body());
                } else {
                    callback.onGetDefaultLockConfigurationError("error", response.code());
                }
            }

            @Override
            public void onFailure(Call<LockConfigurationResponseDto> call, Throwable t) {
                Log.d("Error", "" + t.getMessage());
                callback.onGetDefaultLockConfigurationError(t.getMessage(), null);
            }
        });
    }
}
