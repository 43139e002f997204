/*
 * Requests a transaction authorization code for a lock. It posts the lock serial number together
 * with the token bytes, converted to a string by Convert.bytesToHex. It then decodes the code
 * string in the reply back to bytes with Convert.hexToBytes and hands those bytes to the callback.
 * A non-2xx reply reports the fixed text "error" with the status code, and a transport failure
 * reports the exception message with a null code.
 */
package com.obririo.powerinlock.webservices;

import android.util.Log;

import com.obririo.powerinlock.bleservices.Convert;
import com.obririo.powerinlock.webservices.models.TransactionAuthorizationCodeRequestDto;
import com.obririo.powerinlock.webservices.models.TransactionAuthorizationCodeResponseDto;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class TransactionAuthorizationCodeService extends PowerInLockWebService {
    private static final String TAG = "TransAuthCodeService";

    public interface TransactionAuthorizationCodeWebService {
        @POST("transactionauthorizationcodes")
        Call<TransactionAuthorizationCodeResponseDto> requestTAC(@Body TransactionAuthorizationCodeRequestDto request);
    }

    public interface OnTACRequest {
        void onRequestTAC(byte[] tac);
        void onRequestTACError(String error, Integer code);
    }

    /**
     * Authentication details must be set first. The token is converted before the request is
     * built, so the DTO only ever carries its string form, and the call runs asynchronously after
     * this method returns.
     */
    public void requestTAC(String lockSerialNumber, byte[] tacToken, final OnTACRequest callback) {
        this.checkAuthenticationSet();

        Retrofit retrofit = this.createRetroFit();
        TransactionAuthorizationCodeWebService webService = retrofit.create(TransactionAuthorizationCodeWebService.class);

        TransactionAuthorizationCodeRequestDto dto = new TransactionAuthorizationCodeRequestDto();
        dto.setLockSerialNumber(lockSerialNumber);
        dto.setTacToken(Convert.bytesToHex(tacToken));

        Call<TransactionAuthorizationCodeResponseDto> call = webService.requestTAC(dto);

        call.enqueue(new Callback<TransactionAuthorizationCodeResponseDto>() {
            @Override
            public void onResponse(Call<TransactionAuthorizationCodeResponseDto> call, Response<TransactionAuthorizationCodeResponseDto> response) {
                if (response.isSuccessful()) {
                    // A successful reply is expected to carry a body, because dto is dereferenced
                    // directly on the next line.
                    TransactionAuthorizationCodeResponseDto dto = response.body();

                    byte[] tac = Convert.hexToBytes(dto.getTransactionAuthorizationCode());

                    callback.onRequestTAC(tac);
                } else {
                    // Unlike UserService and SystemConfigurationService, this passes the fixed
                    // text "error" rather than the HTTP status message, so callers can only tell
                    // failures apart by their code.
                    callback.onRequestTACError("error", response.code());
                }
            }

            @Override
            public void onFailure(Call<TransactionAuthorizationCodeResponseDto> call, Throwable t) {
                // Concatenating with an empty string turns a null exception message into the text
                // null before it is logged.
                Log.d("Error", "" + t.getMessage());

                // The null code marks a failure that got no HTTP response.
                callback.onRequestTACError(t.getMessage(), null);
            }
        });
    }
}
