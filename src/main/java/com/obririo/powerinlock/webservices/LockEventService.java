/*
 * Fetches one page of events for a lock by queuing a GET. Once the reply or failure arrives, it
 * hands the listener either the parsed page or an error message and code.
 */
package com.obririo.powerinlock.webservices;

import android.util.Log;

import com.obririo.powerinlock.webservices.models.LockEventsResponseDto;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class LockEventService extends PowerInLockWebService {

    public interface OnLockEventsRequest {
        void onGetLockEvents(LockEventsResponseDto response);
        void onGetLockEventsError(String message, Integer code);
    }

    public interface LockEventWebService {
        /**
         * The three ints become query parameters, so getLockEvents(7, 2, 20) requests
         * lockevents?lockid=7&page=2&pagesize=20. How pages are numbered is up to the server.
         */
        @GET("lockevents")
        Call<LockEventsResponseDto> getLockEvents(@Query("lockid") int lockid,@Query("page") int page, @Query("pagesize")int pagesize);
    }

    public LockEventService() {
    }

    public void getLockEvents(int lockId, int page, int pageSize, OnLockEventsRequest callback) {
        checkAuthenticationSet();

        LockEventWebService service = createRetroFit().create(LockEventWebService.class);
        Call<LockEventsResponseDto> call = service.getLockEvents(lockId, page, pageSize);
        call.enqueue(new Callback<LockEventsResponseDto>() {
            @Override
            public void onResponse(Call<LockEventsResponseDto> call, Response<LockEventsResponseDto> response) {
                if(response.isSuccessful()) {
                    callback.onGetLockEvents(response.body());
                } else {
                    // A non-2xx reply gives the fixed message "error" with its status. A transport
                    // failure below gives the throwable's message with a null code.
                    callback.onGetLockEventsError("error", response.code());
                }
            }
            @Override
            public void onFailure(Call<LockEventsResponseDto> call, Throwable t) {
                Log.d("Error", "" + t.getMessage());
                callback.onGetLockEventsError(t.getMessage(), null);
            }
        });
    }
}
