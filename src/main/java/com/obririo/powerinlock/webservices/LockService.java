/*
 * Client for the lock endpoints, covering lookups of locks and writes that change a lock's
 * details, vehicle assignment or initialization status. Each public method runs
 * checkAuthenticationSet, builds a proxy with createRetroFit and enqueues one request, so results
 * reach the caller later through the listener interface for that operation. The write operations
 * use Call<Void> and signal success with a no-argument callback, which drops the status code.
 * Non-2xx replies report the text "error" with the status, and transport failures report the
 * throwable's message with a null code.
 */
package com.obririo.powerinlock.webservices;

import android.util.Log;

import com.obririo.powerinlock.webservices.models.LockDto;
import com.obririo.powerinlock.webservices.models.LockEditDto;
import com.obririo.powerinlock.webservices.models.LockInitializationStatusEditDto;
import com.obririo.powerinlock.webservices.models.LocksResponseDto;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public class LockService extends PowerInLockWebService {

    public interface OnEditLock {
        /**
         * No argument: callers learn only that some 2xx status came back.
         */
        void onEditLock();
        void onEditLockError(String message, Integer code);
    }

    public interface OnAssignLockToVehicle {
        void onAssignLockToVehicle();
        void onAssignLockToVehicleError(String message, Integer code);
    }

    public interface OnSetLockInitializationStatus {
        void onSetLockInitializationStatus();
        void onSetLockInitializationStatusError(String message, Integer code);
    }

    public interface OnGetUninitializedLocks {
        void onGetUninitializedLocks(LocksResponseDto response);
        void onGetUninitializedLocksError(String message, Integer code);
    }

    public interface OnGetLock {
        void onGetLock(LockDto response);
        void onGetLockError(String message, Integer code);
    }

    public interface LockWebService {
        /**
         * editLock uses PUT while assignLockToVehicle POSTs to its own path, though both send the
         * same LockEditDto body type.
         */
        @PUT("locks")
        Call<Void> editLock(@Body LockEditDto body);

        @POST("locks/assignlocktovehicle")
        Call<Void> assignLockToVehicle(@Body LockEditDto body);

        @PUT("locks/lockinitializationstatus")
        Call<Void> setLockInitializationStatus(@Body LockInitializationStatusEditDto body);

        @GET("locks/uninitializedlocks")
        Call<LocksResponseDto> getUninitializedLocks();

        /**
         * serialNumber is URL-encoded into the path, so "AB 12" becomes locks/AB%2012, and a slash
         * becomes %2F so the serial stays one path segment.
         */
        @GET("locks/{serialNumber}")
        Call<LockDto> getLock(@Path("serialNumber") String serialNumber);


    }

    public LockService() {
    }

    /**
     * The method returns immediately, and the outcome arrives later through callback.
     */
    public void editLock(LockEditDto lockEditDto, OnEditLock callback) {
        checkAuthenticationSet();

        LockWebService service = createRetroFit().create(LockWebService.class);
        Call<Void> call = service.editLock(lockEditDto);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if(response.isSuccessful()) {
                    // Any 2xx status counts, so a 200 and a 204 look the same to the listener.
                    callback.onEditLock();
                } else {
                    callback.onEditLockError("error", response.code());
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.d("Error", "" + t.getMessage());
                // The message may be null when the throwable carries none. The null code is what
                // marks this as a failure without an HTTP reply.
                callback.onEditLockError(t.getMessage(), null);
            }
        });
    }

    public void assignLockToVehicle(LockEditDto lockEditDto, OnAssignLockToVehicle callback) {
        checkAuthenticationSet();

        LockWebService service = createRetroFit().create(LockWebService.class);
        // A Retrofit call object runs only once, so a retry would need a new call from the proxy.
        Call<Void> call = service.assignLockToVehicle(lockEditDto);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if(response.isSuccessful()) {
                    callback.onAssignLockToVehicle();
                } else {
                    callback.onAssignLockToVehicleError("error", response.code());
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.d("Error", "" + t.getMessage());
                callback.onAssignLockToVehicleError(t.getMessage(), null);
            }
        });
    }

    /**
     * Like the other writes, success is reported without the status code or any body.
     */
    public void setLockInitializationStatus(LockInitializationStatusEditDto lockInitializationStatusEditDto, OnSetLockInitializationStatus callback) {
        checkAuthenticationSet();

        LockWebService service = createRetroFit().create(LockWebService.class);
        Call<Void> call = service.setLockInitializationStatus(lockInitializationStatusEditDto);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if(response.isSuccessful()) {
                    callback.onSetLockInitializationStatus();
                } else {
                    callback.onSetLockInitializationStatusError("error", response.code());
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.d("Error", "" + t.getMessage());
                callback.onSetLockInitializationStatusError(t.getMessage(), null);
            }
        });
    }

    /**
     * Takes no filter; the fixed endpoint path alone selects the uninitialized locks.
     */
    public void getUninitializedLocks(OnGetUninitializedLocks callback) {
        checkAuthenticationSet();

        LockWebService service = createRetroFit().create(LockWebService.class);
        Call<LocksResponseDto> call = service.getUninitializedLocks();
        call.enqueue(new Callback<LocksResponseDto>() {
            @Override
            public void onResponse(Call<LocksResponseDto> call, Response<LocksResponseDto> response) {
                if (response.isSuccessful()) {
                    // The list arrives wrapped in LocksResponseDto. body() can be null if the
                    // server answers 2xx without content.
                    callback.onGetUninitializedLocks(response.body());
                } else {
                    callback.onGetUninitializedLocksError("error", response.code());
                }
            }

            @Override
            public void onFailure(Call<LocksResponseDto> call, Throwable t) {
                Log.d("Error", "" + t.getMessage());
                callback.onGetUninitializedLocksError(t.getMessage(), null);
            }
        });
    }

    public void getLock(String serialNumber, OnGetLock callback) {
        checkAuthenticationSet();

        LockWebService service = createRetroFit().create(LockWebService.class);
        Call<LockDto> call = service.getLock(serialNumber);
        call.enqueue(new Callback<LockDto>() {
            @Override
            public void onResponse(Call<LockDto> call, Response<LockDto> response) {
                if (response.isSuccessful()) {
                    // body() may be null for a 2xx reply without content, so onGetLock can receive
                    // null.
                    callback.onGetLock(response.body());
                } else {
                    // A lookup the server rejects, for example with 404, lands here with that
                    // status rather than in onGetLock.
                    callback.onGetLockError("error", response.code());
                }
            }

            @Override
            public void onFailure(Call<LockDto> call, Throwable t) {
                Log.d("Error", "" + t.getMessage());
                callback.onGetLockError(t.getMessage(), null);
            }
        });
    }
}
