/*
 * Shows a screen where the user types a six-character authorization code, while it displays the
 * current lock's vehicle, lock name, user ID, a token read from the lock and a button that dials a
 * configured number. The host activity must supply both the code-entry listener and the Bluetooth
 * lock access, which onAttach checks before onCreate and onCreateView use them. onCreateView
 * either asks the lock for a fresh token or shows the last token held in CacheService, then starts
 * an inactivity timer. If that timer runs out, the host is sent to the vehicles screen, and a
 * valid submit or a detach cancels it first.
 */
package com.obririo.powerinlock.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obririo.powerinlock.R;
import com.obririo.powerinlock.activities.LockBluetoothInteraction;
import com.obririo.powerinlock.bleservices.CommonGattService;
import com.obririo.powerinlock.bleservices.Convert;
import com.obririo.powerinlock.common.BleErrorHelper;
import com.obririo.powerinlock.common.LockState;
import com.obririo.powerinlock.services.CacheService;
import com.obririo.powerinlock.webservices.TransactionAuthorizationCodeService;

import java.nio.ByteBuffer;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransactionAuthorizationCodeFragment extends Fragment implements LockControlFragment {

    private static final Logger LOG = LoggerFactory.getLogger("TransactionAuthorizationCodeFragment");
    private static final String ARG_REQUEST_TAC_TOKEN = "requestTacToken";

    private OnFragmentInteractionListener listener;
    private LockBluetoothInteraction lockBluetoothInteraction;
    private SharedPreferences sharedPreferences;
    /**
     * Held in seconds and turned into milliseconds only when the timer is built, so the default of
     * 120 gives a 120000 ms timer.
     */
    private int timeout;
    private CountDownTimer timeoutCountDownTimer;
    private final int defaultTimeout = 120;
    // Manual Authorization variables.
    private byte[] currentTacToken;
    /**
     * Boxed and true by default, so a fragment built without arguments reads a fresh token from
     * the lock.
     */
    private Boolean requestTacToken = true;
    private TransactionAuthorizationCodeService tacService = new TransactionAuthorizationCodeService();
    private LockState lockState;

    public TransactionAuthorizationCodeFragment() {
    }

    /**
     * The flag goes into the arguments bundle, and onCreate reads it back into requestTacToken.
     */
    public static TransactionAuthorizationCodeFragment newInstance(boolean requestTacToken) {
        TransactionAuthorizationCodeFragment fragment = new TransactionAuthorizationCodeFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_REQUEST_TAC_TOKEN, requestTacToken);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            requestTacToken = getArguments().getBoolean(ARG_REQUEST_TAC_TOKEN);
        }
        sharedPreferences = getActivity().getSharedPreferences("PowerInLockPrefs", Context.MODE_PRIVATE);
        // Read once per onCreate, so a changed preference only applies to fragments created after
        // it was saved.
        timeout = sharedPreferences.getInt("ManualAuthorizationScreenTimeout", defaultTimeout);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_transaction_authorization_code, container, false);
        final Button submitButton = (Button) v.findViewById(R.id.frag_tac_submit_button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Looks the field up from the fragment's root view, because the click parameter v
                // is the button itself.
                TextView tv = (TextView) TransactionAuthorizationCodeFragment.this.getView().findViewById(R.id.frag_tac_authorization_code);
                String authorizationCode = tv.getText().toString();
                // Only the length is checked, not the characters, so "12345" shows the validation
                // error and moves focus to the field, while "abcdef" is accepted.
                if (authorizationCode.length() == 6) {
                    // Cancelling before handing the code on stops a later timeout from leaving the
                    // screen after a code has been entered.
                    clearCountDownTimer();
                    listener.onTransactionAuthorizationCodeEntered(authorizationCode);
                } else {
                    if (!tv.hasFocus()) {
                        tv.requestFocus();
                    }
                    tv.setError(getResources().getString(R.string.frag_tac_authorization_code_validation_error));
                }
            }
        });

        // Lock details, the token, the call button and the timeout are all set up only when a lock
        // is current; without one the layout keeps its defaults and no timer runs.
        if (lockBluetoothInteraction.getCurrentLock() != null) {
            TextView vehicleTextView = (TextView) v.findViewById(R.id.frag_tac_vehicle);
            TextView lockTextView = (TextView) v.findViewById(R.id.frag_tac_lock);
            TextView userTextView = (TextView) v.findViewById(R.id.frag_tac_user);
            Button callButton = (Button) v.findViewById(R.id.frag_tac_call_button);
            vehicleTextView.setText(Integer.toString(lockBluetoothInteraction.getCurrentLock().getVehicle().getVehicleId()));
            lockTextView.setText(lockBluetoothInteraction.getCurrentLock().getName());
            // Set TAC User ID.
            userTextView.setText(sharedPreferences.getString("UserId", ""));
            // Get the call action label.
            String callActionFormat = getResources().getString(R.string.frag_tac_call_action);
            String callActionNoNumberText = getResources().getString(R.string.frag_tac_call_action_no_number);
            final String phoneNumber = sharedPreferences.getString("PhoneNumber", "");
            // An empty stored number selects the label without a number instead of formatting the
            // number into the call action text.
            if (!phoneNumber.equals("")) {
                callButton.setText(String.format(callActionFormat, phoneNumber));
            } else {
                callButton.setText(callActionNoNumberText);
            }

            // A null set means no permissions were saved; in that case the description text from
            // the layout is left unchanged.
            Set<String> permissions = this.sharedPreferences.getStringSet("UserPermissions", null);
            if (permissions != null)
                if (permissions.contains("ManualAuthorization")) {
                TextView tacDescription = (TextView) v.findViewById(R.id.frag_tac_description);
                tacDescription.setText(R.string.frag_tac_manual_auth_description);
            }

            // Handling of the manual authorization fragment to display authorization token.
            if (this.requestTacToken != null && this.requestTacToken) {
                requestTACToken();
            } else {
                // The freshly inflated view is passed on, because getView() still returns null
                // while onCreateView is running.
                this.currentTacToken = Convert.hexToBytes(CacheService.getValue(CacheService.CacheKeys.LAST_TAC_TOKEN));
                displayTacToken(this.currentTacToken, v);
            }

            callButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    TelephonyManager tm =
                            (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
                    // Devices with no phone radio get no dial intent.
                    if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        // With no stored number, the dialer opens with no number filled in.
                        if (!phoneNumber.equals(""))
                            intent.setData(Uri.parse("tel:" + phoneNumber));
                        startActivity(intent);
                    }
                }
            });
            // The countdown starts only once the screen is fully built.
            restartTimeoutCountDownTimer();
        }

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        if (context instanceof LockBluetoothInteraction) {
            lockBluetoothInteraction = (LockBluetoothInteraction) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement LockBluetoothInteraction");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        // A screen that has gone must not send the user to the vehicles screen later.
        clearCountDownTimer();
    }

    public void restartTimeoutCountDownTimer() {
        LOG.debug("TransactionAuthorizationCodeFragment timeout timer restarted");
        if (timeoutCountDownTimer != null) {
            timeoutCountDownTimer.cancel();
        }
        // Setting the tick interval equal to the whole duration means onTick does no useful work;
        // only onFinish matters.
        timeoutCountDownTimer = new CountDownTimer(timeout * 1000, timeout * 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                // Runs only if the timer was neither cancelled nor replaced before it finished.
                lockBluetoothInteraction.startVehiclesActivity();
            }
        }.start();
    }

    public interface OnFragmentInteractionListener {
        void onTransactionAuthorizationCodeEntered(String tac);
    }

    /**
     * The read is asynchronous: a success caches the token as hex together with an attempt count
     * of "1" and then shows it, and an error is passed to BleErrorHelper.
     */
    private void requestTACToken() {
        lockBluetoothInteraction.getLockGattProfile().getCommonGattService()
                .readTACToken(new CommonGattService.OnTACTokenRead() {
                    @Override
                    public void onReadTACToken(int statusCode, byte[] authorizationToken) {
                        currentTacToken = authorizationToken;
                        String tokenHex = Convert.bytesToHex(authorizationToken);
                        // Store the token in the cache service for recall later.
                        CacheService.setValue(CacheService.CacheKeys.LAST_TAC_TOKEN, tokenHex);
                        // Store the attempt number in the cache service to fetch later.
                        // @todo attempt is locked to 1.
                        CacheService.setValue(CacheService.CacheKeys.TAC_TOKEN_ATTEMPT, "1");
                        // Passes null so that displayTacToken looks up the fragment's view at
                        // callback time, which may differ from the view that existed when the read
                        // began.
                        displayTacToken(currentTacToken, null);
                    }

                    @Override
                    public void onReadTACTokenError(int errorCode) {
                        // A read that fails after the screen has gone has nobody to be shown to.
                        if (isAdded()) {
                            BleErrorHelper.handleError(errorCode, TransactionAuthorizationCodeFragment.this);
                        }
                    }
                });
    }

    /**
     * The token needs at least four bytes, and only those first four are used.
     */
    private void displayTacToken(byte[] data, View view) {
        if (view == null) {
            view = this.getView();
        }
        // A token read answered after the screen has gone has no view to show it in.
        if (view == null) {
            return;
        }
        // ByteBuffer reads big-endian by default, so the bytes 00 00 10 E1 become 4321, which
        // "%06d" shows as "004321".
        final ByteBuffer buf = ByteBuffer.wrap(data);
        final int authToken = buf.getInt();
        final TextView authTokenTextView = (TextView) view.findViewById(R.id.frag_tac_auth_token);
        authTokenTextView.setText(String.format("%06d", authToken));
    }

    /**
     * Can be called more than once, because the null check makes later calls do nothing; it is
     * used by submit and by onDetach.
     */
    public void clearCountDownTimer() {
        LOG.debug("TransactionAuthorizationCodeFragment timeout timer cancelled and set to null");
        if (this.timeoutCountDownTimer != null) {
            this.timeoutCountDownTimer.cancel();
            this.timeoutCountDownTimer = null;
        }
    }

    @Override
    public void onLockConnected() {
    }
}
