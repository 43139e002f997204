/*
 * Fetches one vehicle or the list of vehicles with authenticated GET requests. Optional filters
 * are passed as query parameters. Each method turns its optional last-updated date into a compact
 * timestamp string, queues the request, and passes the result to a two-method callback. A non-2xx
 * reply reports the fixed text "error" with the status code, and a transport failure reports the
 * exception message with a null code.
 */
package com.obririo.powerinlock.webservices;

import android.util.Log;

import com.obririo.powerinlock.webservices.models.VehicleDto;
import com.obririo.powerinlock.webservices.models.VehiclesResponseDto;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class VehicleService extends PowerInLockWebService {

    public interface VehicleWebService {
        /**
         * The id is placed in the path, and the remaining arguments become query parameters.
         */
        @GET("vehicles/{vehicleId}")
        Call<VehicleDto> getVehicle(@Path("vehicleId") Integer vehicleId,
                                    @Query("lastupdated") String lastUpdated,
                                    @Query("vehicletypes") Boolean vehicleTypes,
                                    @Query("defaultlocations") Boolean defaultLocations,
                                    @Query("locks") Boolean locks,
                                    @Query("canaddlock") Boolean canAddLock);

        @GET("vehicles")
        Call<VehiclesResponseDto> getVehicles(@Query("lastupdated") String lastUpdated,
                                              @Query("vehicletypes") Boolean vehicleTypes,
                                              @Query("defaultlocations") Boolean defaultLocations,
                                              @Query("locks") Boolean locks,
                                              @Query("canaddlock") Boolean canAddLock);
    }

    public interface OnGetVehicles {
        void onGetVehicles(VehiclesResponseDto vehicles);
        void onGetVehiclesError(String error, Integer code);
    }

    public interface OnGetVehicle {
        void onGetVehicle(VehicleDto vehicle);
        void onGetVehicleError(String error, Integer code);
    }

    /**
     * Authentication details must be set first. All filter arguments may be null, and the result
     * arrives asynchronously after this method returns.
     */
    public void getVehicle(Integer vehicleId, Date lastUpdated, Boolean vehicleTypes, Boolean defaultLocations, Boolean locks, Boolean canAddLock, final OnGetVehicle callback) {
        this.checkAuthenticationSet();

        String lastUpdatedFormated = null;
        if (lastUpdated != null) {
            // The pattern gives fourteen digits with no separators: a four-digit year, then two
            // digits each for month, day, 24-hour hour, minute and second, in the device's default
            // time zone. Locale.US keeps the digits in plain ASCII.
            SimpleDateFormat d = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            lastUpdatedFormated = d.format(lastUpdated);
        }

        Retrofit retrofit = this.createRetroFit();
        VehicleWebService webService = retrofit.create(VehicleWebService.class);

        // A null lastUpdatedFormated here drops the lastupdated parameter from the request.
        Call<VehicleDto> call = webService.getVehicle(vehicleId, lastUpdatedFormated, vehicleTypes, defaultLocations, locks, canAddLock);

        call.enqueue(new Callback<VehicleDto>() {
            @Override
            public void onResponse(Call<VehicleDto> call, Response<VehicleDto> response) {
                if (response.isSuccessful()) {
                    callback.onGetVehicle(response.body());
                } else {
                    // The fixed text "error" replaces the HTTP status message, so only the code
                    // identifies the failure.
                    callback.onGetVehicleError("error", response.code());
                }
            }

            @Override
            public void onFailure(Call<VehicleDto> call, Throwable t) {
                Log.d("Error", "" + t.getMessage());

                // A null code marks a failure with no HTTP response.
                callback.onGetVehicleError(t.getMessage(), null);
            }
        });
    }

    /**
     * Works like getVehicle but has no id in the path and returns the list response; the same null
     * rules apply to the date and the flags.
     */
    public void getVehicles(Date lastUpdated, Boolean vehicleTypes, Boolean defaultLocations, Boolean locks, Boolean canAddLock, final OnGetVehicles callback) {
        this.checkAuthenticationSet();

        String lastUpdatedFormated = null;
        if (lastUpdated != null) {
            // The same fourteen-digit format as in getVehicle, so both endpoints receive
            // timestamps in one form.
            SimpleDateFormat d = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            lastUpdatedFormated = d.format(lastUpdated);
        }

        Retrofit retrofit = this.createRetroFit();
        VehicleWebService webService = retrofit.create(VehicleWebService.class);

        Call<VehiclesResponseDto> call = webService.getVehicles(lastUpdatedFormated, vehicleTypes, defaultLocations, locks, canAddLock);

        call.enqueue(new Callback<VehiclesResponseDto>() {
            @Override
            public void onResponse(Call<VehiclesResponseDto> call, Response<VehiclesResponseDto> response) {
                if (response.isSuccessful()) {
                    callback.onGetVehicles(response.body());
                } else {
                    // The caller gets "error" and the status code, but not the server's message.
                    callback.onGetVehiclesError("error", response.code());
                }
            }

            @Override
            public void onFailure(Call<VehiclesResponseDto> call, Throwable t) {
                // Concatenating with an empty string logs a null message as the text null instead
                // of passing null to Log.d.
                Log.d("Error", "" + t.getMessage());

                callback.onGetVehiclesError(t.getMessage(), null);
            }
        });
    }
}
