/*
 * Reads a lock status by numeric id and posts new lock statuses, each as one asynchronous Retrofit
 * call whose result comes back through a listener. Both methods check authentication first, build
 * a proxy with createRetroFit, and return before the server answers. For non-2xx replies, errors
 * carry the text "error" and the HTTP status. When no reply arrives, they carry the throwable's
 * message and a null code.
 */
package com.obririo.powerinlock.webservices;

import android.util.Log;

import com.obririo.powerinlock.webservices.models.LockStatusRequestDto;
import com.obririo.powerinlock.webservices.models.LockStatusResponseDto;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public class LockStatusService extends PowerInLockWebService {

    public interface OnGetLockStatus {
        void onGetLockStatus(LockStatusResponseDto response);
        void onGetLockStatusError(String message, Integer code);
    }

    public interface OnPostLockStatus {
        /**
         * int is enough here because success always comes with a real status; only the error path
         * needs a nullable Integer.
         */
        void onPostLockStatus(int code);
        void onPostLockStatusError(String message, Integer code);
    }

    public interface LockStatusWebService {
        /**
         * getLockStatus(5, ...) requests lockstatuses/5.
         */
        @GET("lockstatuses/{lockStatusId}")
        Call<LockStatusResponseDto> getLockStatus(@Path("lockStatusId") int lockStatusId);

        @POST("lockstatuses")
        Call<Void> postLockStatus(@Body LockStatusRequestDto body);
    }

    public LockStatusService() {
    }

    public void getLockStatus(int lockStatusId, OnGetLockStatus callback) {
        checkAuthenticationSet();

        LockStatusWebService service = createRetroFit().create(LockStatusWebService.class);
        Call<LockStatusResponseDto> call = service.getLockStatus(lockStatusId);
        call.enqueue(new Callback<LockStatusResponseDto>() {
            @Override
            public void onResponse(Call<LockStatusResponseDto> call, Response<LockStatusResponseDto> response) {
                if(response.isSuccessful()) {
                    // body() may be null when the reply is 2xx without content.
                    callback.onGetLockStatus(response.body());
                } else {
                    callback.onGetLockStatusError("error", response.code());
                }
            }

            @Override
            public void onFailure(Call<LockStatusResponseDto> call, Throwable t) {
                Log.d("Error", "" + t.getMessage());
                callback.onGetLockStatusError(t.getMessage(), null);
            }
        });
    }

    public void postLockStatus(LockStatusRequestDto lockStatusRequestDto, OnPostLockStatus callback) {
        checkAuthenticationSet();

        LockStatusWebService service = createRetroFit().create(LockStatusWebService.class);
        // The request DTO becomes the request body through the converter configured on the
        // Retrofit instance.
        Call<Void> call = service.postLockStatus(lockStatusRequestDto);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if(response.isSuccessful()) {
                    // Forwards the status code, for example 201 or 204, because the POST returns
                    // no body.
                    callback.onPostLockStatus(response.code());
                } else {
                    callback.onPostLockStatusError("error", response.code());
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                // Logged at debug level under the tag Error before the listener is told.
                Log.d("Error", "" + t.getMessage());
                callback.onPostLockStatusError(t.getMessage(), null);
            }
        });
    }
}
