/*
 * Fetches the system configuration with an authenticated GET and reports the outcome through a
 * two-method callback. A 2xx response delivers the parsed DTO. Any other status delivers the HTTP
 * status message and code. A transport or conversion failure delivers the exception message with a
 * null code.
 */
package com.obririo.powerinlock.webservices;

import com.obririo.powerinlock.webservices.models.SystemConfigurationResponseDto;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.GET;

public class SystemConfigurationService extends PowerInLockWebService {

    private static final Logger LOG = LoggerFactory.getLogger("SystemConfigurationService");

    /**
     * Retrofit turns this interface into a GET on the systemconfiguration path, resolved against
     * the application's base URL.
     */
    public interface SystemConfigurationWebService {
        @GET("systemconfiguration")
        Call<SystemConfigurationResponseDto> getSytemConfiguration();
    }

    public interface OnGetSystemConfiguration {
        void onGetSytemConfiguration(SystemConfigurationResponseDto systemConfiguration);
        void onGetSytemConfigurationError(String error, Integer code);
    }

    /**
     * Authentication details must be set first. A new Retrofit instance and HTTP client are built
     * on every call, and enqueue is asynchronous, so this method returns before either callback
     * runs.
     */
    public void getSystemConfiguration(final OnGetSystemConfiguration callback) {
        this.checkAuthenticationSet();

        Retrofit retrofit = this.createRetroFit();
        SystemConfigurationWebService webService = retrofit.create(SystemConfigurationWebService.class);
        Call<SystemConfigurationResponseDto> call = webService.getSytemConfiguration();

        call.enqueue(new Callback<SystemConfigurationResponseDto>() {
            @Override
            public void onResponse(Call<SystemConfigurationResponseDto> call, Response<SystemConfigurationResponseDto> response) {
                if (response.isSuccessful()) {
                    // The body is passed on without a null check.
                    callback.onGetSytemConfiguration(response.body());
                } else {
                    callback.onGetSytemConfigurationError(response.message(), response.code());
                }
            }

            @Override
            public void onFailure(Call<SystemConfigurationResponseDto> call, Throwable t) {
                LOG.error("Error " + t.getMessage());

                // The null code is how the caller tells a failure with no HTTP response apart from
                // an HTTP error status.
                callback.onGetSytemConfigurationError(t.getMessage(), null);
            }
        });
    }
}
