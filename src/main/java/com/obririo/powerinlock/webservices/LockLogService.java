/*
 * Uploads a batch of lock logs with a POST to locklogs and returns the server's parsed reply to
 * the listener. The call runs asynchronously, after checkAuthenticationSet has run.
 */
package com.obririo.powerinlock.webservices;

import android.util.Log;

import com.obririo.powerinlock.webservices.models.LockLogsRequestDto;
import com.obririo.powerinlock.webservices.models.LockLogsResponseDto;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class LockLogService extends PowerInLockWebService {

    public interface OnPostLockLogs {
        void onPostLockLogs(LockLogsResponseDto lockLogsResponseDto);

        void onPostLockLogsError(String message, Integer code);
    }

    public interface LockLogsWebService {
        @POST("locklogs")
        Call<LockLogsResponseDto> postLockLogs(@Body LockLogsRequestDto body);
    }

    public LockLogService() {
    }

    /**
     * Returns before the upload finishes. The listener then receives one call, either with the
     * response body or with an error.
     */
    public void postLogLogs(LockLogsRequestDto lockLogsRequestDto, OnPostLockLogs callback) {
        checkAuthenticationSet();

        LockLogsWebService service = createRetroFit().create(LockLogsWebService.class);
        Call<LockLogsResponseDto> call = service.postLockLogs(lockLogsRequestDto);
        call.enqueue(new Callback<LockLogsResponseDto>() {
            @Override
            public void onResponse(Call<LockLogsResponseDto> call, Response<LockLogsResponseDto> response) {
                if(response.isSuccessful()) {
                    // The body may be null if the server answers with a 2xx status but no content.
                    callback.onPostLockLogs(response.body());
                } else {
                    callback.onPostLockLogsError("error", response.code());
                }
            }
            @Override
            public void onFailure(Call<LockLogsResponseDto> call, Throwable t) {
                Log.d("Error", "" + t.getMessage());
                // code is null here because no HTTP reply was received.
                callback.onPostLockLogsError(t.getMessage(), null);
            }
        });
    }
}
