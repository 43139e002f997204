/*
 * Wraps three device endpoints as asynchronous calls: one reads authorization state, and two POSTs
 * request or grant authorization, each reporting to its own listener interface. Every public
 * method follows the same order: checkAuthenticationSet, then a fresh Retrofit proxy from
 * createRetroFit, then enqueue. The method therefore returns before any reply, and the result is
 * delivered later through the listener. Non-2xx replies and transport failures both go to the
 * listener's error method, told apart by whether the code is null.
 */
package com.obririo.powerinlock.webservices;

import com.obririo.powerinlock.webservices.models.DeviceAuthorizationRequestDto;
import com.obririo.powerinlock.webservices.models.DeviceAuthorizedResponseDto;
import com.obririo.powerinlock.webservices.models.RequestDeviceAuthorizationRequestDto;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

public class DeviceService extends PowerInLockWebService {

    public interface OnGetDeviceAuthorized {
        void onGetDeviceAuthorized(DeviceAuthorizedResponseDto response);

        void onGetDeviceAuthorizedError(String message, Integer code);
    }

    public interface OnPostRequestDeviceAuthorization {
        /**
         * The POST endpoints return no body, so success reports only the HTTP status, for example
         * 200 or 204.
         */
        void onPostRequestDeviceAuthorization(Integer code);

        void onPostRequestDeviceAuthorizationError(String message, Integer code);
    }

    public interface OnPostAuthorizeDevice {
        void onPostAuthorizeDevice(Integer code);

        void onPostAuthorizeDeviceError(String message, Integer code);
    }

    /**
     * Retrofit turns this interface into a proxy. Each annotated path is resolved against the base
     * URL of the Retrofit instance that creates it, and Call<Void> means the reply body is
     * discarded.
     */
    public interface DeviceWebService {
        @GET("devices/authorized")
        Call<DeviceAuthorizedResponseDto> getDeviceAuthorized();

        @POST("devices/request-authorization")
        Call<Void> postRequestDeviceAuthorization(@Body RequestDeviceAuthorizationRequestDto body);

        @POST("devices/authorize")
        Call<Void> postAuthorizeDevice(@Body DeviceAuthorizationRequestDto body);

    }

    private static final Logger LOG = LoggerFactory.getLogger("DeviceService");

    public DeviceService() {
    }

    public void getDeviceAuthorized(OnGetDeviceAuthorized callback) {
        checkAuthenticationSet();

        // A new service proxy is built for each request rather than kept in a field.
        DeviceWebService service = createRetroFit().create(DeviceWebService.class);
        Call<DeviceAuthorizedResponseDto> call = service.getDeviceAuthorized();
        call.enqueue(new Callback<DeviceAuthorizedResponseDto>() {
            @Override
            public void onResponse(Call<DeviceAuthorizedResponseDto> call, Response<DeviceAuthorizedResponseDto> response) {
                if (response.isSuccessful()) {
                    // body() may be null for a successful reply without content, such as 204, so
                    // the listener must handle a null response.
                    callback.onGetDeviceAuthorized(response.body());
                } else {
                    callback.onGetDeviceAuthorizedError(response.message(), response.code());
                }
            }

            @Override
            public void onFailure(Call<DeviceAuthorizedResponseDto> call, Throwable t) {
                LOG.error("Error " + t.getMessage());
                // A null code marks a failure with no HTTP reply. The message comes from the
                // throwable and may itself be null.
                callback.onGetDeviceAuthorizedError(t.getMessage(), null);
            }
        });
    }

    public void postRequestDeviceAuthorization(RequestDeviceAuthorizationRequestDto requestDeviceAuthorizationRequestDto, OnPostRequestDeviceAuthorization callback) {
        checkAuthenticationSet();

        DeviceWebService service = createRetroFit().create(DeviceWebService.class);
        Call<Void> call = service.postRequestDeviceAuthorization(requestDeviceAuthorizationRequestDto);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    // Only the status code is forwarded because Call<Void> carries no body to
                    // read.
                    callback.onPostRequestDeviceAuthorization(response.code());
                } else {
                    callback.onPostRequestDeviceAuthorizationError(response.message(), response.code());
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                LOG.error("Error " + t.getMessage());
                callback.onPostRequestDeviceAuthorizationError(t.getMessage(), null);
            }
        });
    }

    /**
     * Same flow as postRequestDeviceAuthorization, but it posts a DeviceAuthorizationRequestDto to
     * devices/authorize.
     */
    public void postAuthorizeDevice(DeviceAuthorizationRequestDto deviceAuthorizationRequestDto, OnPostAuthorizeDevice callback) {
        checkAuthenticationSet();

        DeviceWebService service = createRetroFit().create(DeviceWebService.class);
        Call<Void> call = service.postAuthorizeDevice(deviceAuthorizationRequestDto);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    callback.onPostAuthorizeDevice(response.code());
                } else {
                    callback.onPostAuthorizeDeviceError(response.message(), response.code());
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                LOG.error("Error " + t.getMessage());
                callback.onPostAuthorizeDeviceError(t.getMessage(), null);
            }
        });
    }
}
