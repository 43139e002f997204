/*
 * Builds the screen, gives the DeviceService the user's token and this device's id, and sends the
 * authorization request as soon as the view exists, before any button can be pressed. The
 * Authorize button posts the typed code. Success and Cancel each end in a call on the host
 * activity, which onAttach requires to implement the listener interface and onDetach lets go of.
 * Failures of either post go through handleError, except a 403 on the code post, which marks the
 * code field instead.
 */
package com.obririo.powerinlock.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obririo.powerinlock.PowerInLockApplication;
import com.obririo.powerinlock.R;
import com.obririo.powerinlock.common.AuthenticationTokenHelper;
import com.obririo.powerinlock.common.HttpResponseStatus;
import com.obririo.powerinlock.common.WebServiceErrorHelper;
import com.obririo.powerinlock.services.MobileDeviceService;
import com.obririo.powerinlock.webservices.DeviceService;
import com.obririo.powerinlock.webservices.models.AuthenticationDetails;
import com.obririo.powerinlock.webservices.models.DeviceAuthorizationRequestDto;
import com.obririo.powerinlock.webservices.models.RequestDeviceAuthorizationRequestDto;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shown after login when the web service requires manual device authorization and this device is
 * not authorized yet. It requests authorization for this device, takes the authorization code the
 * user was given, authorizes the device with it and then lets the host proceed. Cancel gives up
 * the login.
 */
public class AuthorizeDeviceFragment extends Fragment {

    private static final Logger LOG = LoggerFactory.getLogger("AuthorizeDeviceFragment");

    private OnFragmentInteractionListener listener;
    /**
     * Made with the fragment, but usable only after onCreateView has set its authentication
     * details.
     */
    private DeviceService deviceService = new DeviceService();
    private TextView messageTextView;
    private EditText authorizationCodeEditText;

    public AuthorizeDeviceFragment() {
        // Required empty public constructor
    }

    public static AuthorizeDeviceFragment newInstance() {
        return new AuthorizeDeviceFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_authorize_device, container, false);
        messageTextView = (TextView) view.findViewById(R.id.frag_authorize_device_message);
        authorizationCodeEditText = (EditText) view.findViewById(R.id.frag_authorize_device_code);

        Button authorizeButton = (Button) view.findViewById(R.id.frag_authorize_device_authorize_button);
        authorizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authorizeDevice();
            }
        });

        Button cancelButton = (Button) view.findViewById(R.id.frag_authorize_device_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The session is expired as on logging out, so the next start does not resume it.
                getActivity().getSharedPreferences("PowerInLockPrefs", Context.MODE_PRIVATE).edit()
                        .putLong("AuthTokenExpiry", 0)
                        .apply();
                listener.onCancelDeviceAuthorization();
            }
        });

        // Must come before requestDeviceAuthorization below, so the service has the token and
        // device id before its first post.
        deviceService.setAuthenticationDetails(new AuthenticationDetails(
                PowerInLockApplication.getUserAuthToken(), MobileDeviceService.getMobileDeviceId()));
        // Runs on every view creation, so a recreated view, as after a rotation, sends the request
        // again.
        requestDeviceAuthorization();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other host fails at once here, rather than at the first click that needs the
        // listener.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private void requestDeviceAuthorization() {
        RequestDeviceAuthorizationRequestDto request = new RequestDeviceAuthorizationRequestDto();
        request.setDeviceId(MobileDeviceService.getMobileDeviceId());
        // Maker and model joined by one space: maker "M" and model "X1" give "M X1".
        request.setDeviceName(Build.MANUFACTURER + " " + Build.MODEL);

        deviceService.postRequestDeviceAuthorization(request, new DeviceService.OnPostRequestDeviceAuthorization() {
            @Override
            public void onPostRequestDeviceAuthorization(Integer code) {
                LOG.debug("Device authorization requested");
                // Only the message changes; the user still has to type the code and press
                // Authorize.
                messageTextView.setText(R.string.frag_authorize_device_requested);
            }

            @Override
            public void onPostRequestDeviceAuthorizationError(String message, Integer code) {
                LOG.error("Error requesting device authorization");
                handleError(message, code);
            }
        });
    }

    /**
     * An empty code is refused before anything is sent.
     */
    private void authorizeDevice() {
        // Surrounding spaces are dropped, so a code of only spaces counts as empty and is refused
        // below.
        String authorizationCode = authorizationCodeEditText.getText().toString().trim();
        if (authorizationCode.isEmpty()) {
            authorizationCodeEditText.setError(getString(R.string.frag_authorize_device_code_required));
            return;
        }

        DeviceAuthorizationRequestDto request = new DeviceAuthorizationRequestDto();
        request.setDeviceId(MobileDeviceService.getMobileDeviceId());
        request.setAuthorizationCode(authorizationCode);

        deviceService.postAuthorizeDevice(request, new DeviceService.OnPostAuthorizeDevice() {
            @Override
            public void onPostAuthorizeDevice(Integer code) {
                LOG.info("This device is authorized");
                // The two calls on the host, here and on Cancel, are the only ways this screen
                // ends.
                listener.onProceedToStartActivity();
            }

            @Override
            public void onPostAuthorizeDeviceError(String message, Integer code) {
                LOG.error("Error authorizing this device");
                // 403: the web service did not accept the code.
                if (code != null && code == HttpResponseStatus.FORBIDDEN.getCode()) {
                    authorizationCodeEditText.setError(getString(R.string.frag_authorize_device_code_invalid));
                } else {
                    handleError(message, code);
                }
            }
        });
    }

    /**
     * Shared by both posts. A 401 means the login token is no longer accepted and goes to
     * AuthenticationTokenHelper. Anything else, including a null status when no response arrived,
     * gets the general web service dialog, which shows the no-response text for null.
     */
    private void handleError(String message, Integer code) {
        if (code != null && code == HttpResponseStatus.UNAUTHORIZED.getCode()) {
            AuthenticationTokenHelper.handleInvalidAuthToken(this);
        } else {
            WebServiceErrorHelper.handleError(code, message, this);
        }
    }

    /**
     * Implemented by the host activity; onAttach checks it.
     */
    public interface OnFragmentInteractionListener {
        void onProceedToStartActivity();

        void onCancelDeviceAuthorization();
    }
}
