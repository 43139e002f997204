/*
 * Builds the Retrofit clients that the service subclasses use to reach the web service. Each
 * client gets the application's base URL, a Gson converter, and an OkHttp client with fixed
 * timeouts and full body logging. That client also adds a JSON content type, the device id from
 * the stored authentication details and, if one is given, a bearer token to every request it
 * sends. The authentication details must be set before any request is made. Subclasses call
 * checkAuthenticationSet before building a client so that they fail early.
 */
package com.obririo.powerinlock.webservices;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.obririo.powerinlock.PowerInLockApplication;
import com.obririo.powerinlock.webservices.models.AuthenticationDetails;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public abstract class PowerInLockWebService {
    private static final Logger LOG = LoggerFactory.getLogger("PowerInLockWebService");
    /**
     * Timeouts are in seconds and are applied in createHttpClient: 60 to read, 30 to write and 10
     * to connect.
     */
    private static final Long READ_TIMEOUT = 60L;
    private static final Long WRITE_TIMEOUT = 30L;
    private static final Long CONNECTION_TIMEOUT = 10L;

    /**
     * The header interceptor reads this field each time it sends a request. Replacing the field
     * after a client is built changes the device id sent on later requests, but not the bearer
     * token, which is fixed when the client is created.
     */
    private AuthenticationDetails authenticationDetails;

    public AuthenticationDetails getAuthenticationDetails() {
        return authenticationDetails;
    }

    public void setAuthenticationDetails(AuthenticationDetails authenticationDetails) {
        this.authenticationDetails = authenticationDetails;
    }

    /**
     * A null header leaves out Authorization; this is how createAnonymousRetroFit builds its
     * unauthenticated client.
     */
    public OkHttpClient createHttpClient(final String theAuthHeader) {
        OkHttpClient.Builder client = new OkHttpClient.Builder();

        PowerInLockLogger powerInLockLogger = new PowerInLockLogger();
        HttpLoggingInterceptor okhttploggingInterceptor = new HttpLoggingInterceptor(powerInLockLogger);

        // BODY level logs the headers and the full bodies of each request and response through
        // PowerInLockLogger.
        okhttploggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        // Application interceptors run in the order they are added, so this logger sees each
        // request before the header interceptor below adds its headers.
        client.addInterceptor(okhttploggingInterceptor);

        client.readTimeout(READ_TIMEOUT, TimeUnit.SECONDS);
        client.writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS);
        client.connectTimeout(CONNECTION_TIMEOUT, TimeUnit.SECONDS);

        // The device id is read from authenticationDetails on every request, including anonymous
        // ones, so those details must be set before any call goes out.
        client.addInterceptor(new Interceptor() {

            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();

                Request.Builder requestBuilder = original.newBuilder()
                        .header("Content-Type", "application/json")
                        .header("X-PIL-DeviceId", authenticationDetails.getDeviceGuid())
                        .method(original.method(), original.body());

                if (theAuthHeader != null) {
                    requestBuilder.header("Authorization", theAuthHeader);
                }

                Request request = requestBuilder.build();

                return chain.proceed(request);
            }
        });

        return client.build();
    }

    /**
     * Throws instead of returning a flag, so a service method stops before it builds a client or
     * queues a call.
     */
    public void checkAuthenticationSet() {
        if (authenticationDetails == null) {
            throw new NullPointerException("Authentication details must be set");
        }
    }

    public Retrofit createRetroFit() {
        // A null Gson makes the overload fall back to a default GsonBuilder instance.
        return createRetroFit(null);
    }

    public Retrofit createAnonymousRetroFit() {
        return createAnonymousRetroFit(null);
    }

    public Retrofit createAnonymousRetroFit(Gson gson) {
        Gson theGson = gson != null ? gson : new GsonBuilder().create();

        return new Retrofit.Builder()
                .baseUrl(PowerInLockApplication.getWebServiceBaseUrl())
                .addConverterFactory(GsonConverterFactory.create(theGson))
                .client(createHttpClient(null))
                .build();
    }

    public Retrofit createRetroFit(Gson gson) {
        // For example, token abc gives the header "Bearer abc". The field is read directly here,
        // so it must already be set.
        String theAuthHeader = String.format("Bearer %s", this.authenticationDetails.getAuthToken());

        Gson theGson = gson != null ? gson : new GsonBuilder().create();

        return new Retrofit.Builder()
                .baseUrl(PowerInLockApplication.getWebServiceBaseUrl())
                .addConverterFactory(GsonConverterFactory.create(theGson))
                .client(createHttpClient(theAuthHeader))
                .build();
    }
}
