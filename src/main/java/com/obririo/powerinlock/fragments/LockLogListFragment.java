/*
 * Shows a lock's log history by reading raw log entries from the connected lock over Bluetooth,
 * uploading them to a web service, and listing the parsed records the service returns. Creating
 * the view or pressing the download button calls downloadLogsFromLock, which starts a chain of
 * asynchronous reads. Each read callback issues the next read until the batch is full, a marker
 * entry arrives, or a read fails. The batch is then posted as hex strings tagged with the current
 * lock id, and a successful response is appended to the adapter. downloadedLogs,
 * continueReadingLogs and the progress dialog are shared by this chain, and the hosting activity
 * must implement both listener interfaces before any of it runs.
 */
package com.obririo.powerinlock.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.obririo.powerinlock.PowerInLockApplication;
import com.obririo.powerinlock.R;
import com.obririo.powerinlock.activities.LockBluetoothInteraction;
import com.obririo.powerinlock.adapters.LockLogsAdapter;
import com.obririo.powerinlock.bleservices.Convert;
import com.obririo.powerinlock.bleservices.characteristics.LogEntryCharacteristic;
import com.obririo.powerinlock.bleservices.models.ControlCommand;
import com.obririo.powerinlock.bleservices.models.LogEntryData;
import com.obririo.powerinlock.common.AuthenticationTokenHelper;
import com.obririo.powerinlock.common.BleErrorHelper;
import com.obririo.powerinlock.common.DividerItemDecoration;
import com.obririo.powerinlock.common.HttpResponseStatus;
import com.obririo.powerinlock.common.WebServiceErrorHelper;
import com.obririo.powerinlock.services.MobileDeviceService;
import com.obririo.powerinlock.webservices.LockLogService;
import com.obririo.powerinlock.webservices.models.AuthenticationDetails;
import com.obririo.powerinlock.webservices.models.LockLogDataDto;
import com.obririo.powerinlock.webservices.models.LockLogDto;
import com.obririo.powerinlock.webservices.models.LockLogsRequestDto;
import com.obririo.powerinlock.webservices.models.LockLogsResponseDto;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link LockLogListFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class LockLogListFragment extends Fragment {

    /**
     * Logger with a fixed name; every debug and info message in this fragment goes through it.
     */
    private static final Logger LOG = LoggerFactory.getLogger("LockLogListFragment");
    /**
     * Set in onAttach and cleared in onDetach; the download button checks it for null before
     * restarting the host's disconnect timer.
     */
    private OnFragmentInteractionListener fragmentInteractionListener;
    /**
     * Host activity's Bluetooth bridge, set in onAttach and cleared in onDetach; used for
     * connection checks, log reads, the current lock id and navigation to the vehicles activity.
     */
    private LockBluetoothInteraction lockBluetoothInteraction;

    /**
     * Raw entries of the current batch, kept in read order; replaced with a new empty list at each
     * download start, filled by read callbacks, then posted by uploadLogEntries.
     */
    private List<byte[]> downloadedLogs;
    /**
     * Set true when a download starts and false by the dialog's Cancel button; once it is false,
     * readLogEntry issues no further read, so the chain stops after the read in flight.
     */
    private boolean continueReadingLogs;
    /**
     * One service instance is reused for every upload; its authentication details are set again
     * before each post.
     */
    private LockLogService lockLogService = new LockLogService();
    /**
     * Replaced with a new dialog at each download; read callbacks dismiss whichever dialog this
     * field holds at that moment.
     */
    private ProgressDialog readingLogsProgressDialog;
    /**
     * Created in initializeLockLogList; its item count decides whether a download starts from the
     * latest entry or sends the next-entry command.
     */
    private LockLogsAdapter lockLogsAdapter;

    /**
     * Compared with the first byte of each raw entry, read as an unsigned value from 0 to 255; an
     * entry with this value ends the batch and is still kept in it.
     */
    private final static int LOGS_READ_MARKER_COMMAND_VALUE = 224;
    /**
     * Upper bound on entries per batch: reading stops once downloadedLogs reaches this size.
     */
    private final static int LOGS_PER_READ_EVENT = 10;

    public LockLogListFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment LockLogListFragment.
     */
    public static LockLogListFragment newInstance() {
        // The arguments are an empty bundle; nothing in this fragment reads them.
        LockLogListFragment fragment = new LockLogListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_lock_log_list, container, false);
        Button downloadButton = (Button) v.findViewById(R.id.frag_lock_log_list_download_button);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click restarts the host's disconnect countdown when a listener is attached,
                // then starts a new download batch.
                if (fragmentInteractionListener != null) {
                    fragmentInteractionListener.restartLockDisconnectCountDownTimer();
                }

                downloadLogsFromLock();
            }
        });
        // The adapter must exist before downloadLogsFromLock runs below, because that method reads
        // its item count to choose the first command.
        initializeLockLogList(v);

        RecyclerView lockLogsRecyclerView = (RecyclerView) v.findViewById(R.id.frag_lock_log_list_recycler);
        LinearLayout loadingLayout = (LinearLayout) v.findViewById(R.id.frag_lock_log_list_loading_layout);
        LinearLayout bottomActionBar = (LinearLayout) v.findViewById(R.id.frag_lock_log_list_bottom_action_bar);
        // The list and action bar are shown and the loading layout is hidden at once; progress
        // during a download is shown by a dialog instead.
        lockLogsRecyclerView.setVisibility(View.VISIBLE);
        bottomActionBar.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);

        // Start downloading logs as soon as the view is created
        downloadLogsFromLock();
        return v;
    }

    /**
     * Called when this fragment is attached to the activity.
     * Ensures that the activity implements {@link OnFragmentInteractionListener}
     * and {@link LockBluetoothInteraction}.
     *
     * @param context The context on which this fragment is being attached and implemented.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both interfaces are required; a host missing either one fails the attach with a
        // RuntimeException instead of failing later at first use.
        if (context instanceof OnFragmentInteractionListener) {
            fragmentInteractionListener = (OnFragmentInteractionListener) context;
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

    /**
     * Called when the fragment is detached from the activity.
     * Clears the references to the activity's listeners.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        fragmentInteractionListener = null;
        lockBluetoothInteraction = null;
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Called on each download button click, before the download starts.
         */
        void restartLockDisconnectCountDownTimer();
    }

    private void initializeLockLogList(View v) {
        // Rows are laid out vertically in a single column, with a divider between rows.
        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.frag_lock_log_list_recycler);
        Context context = recyclerView.getContext();

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));

        // Starts empty; rows are only added by appendToLockLogsList after a successful upload.
        lockLogsAdapter = new LockLogsAdapter(new ArrayList<LockLogDto>());
        // Tapping a row opens its details through lockLogClick.
        lockLogsAdapter.setOnItemClickListener(new LockLogsAdapter.OnListFragmentInteractionListener() {
            @Override
            public void onLockLogListFragmentInteraction(LockLogDto item) {
                lockLogClick(item);
            }
        });

        recyclerView.setAdapter(lockLogsAdapter);
    }

    private void appendToLockLogsList(LockLogsResponseDto lockLogsDto) {
        // Every returned entry is logged first; the adapter is only touched when the returned list
        // is non-null and non-empty.
        writeLockLogsToDebugLog(lockLogsDto);

        if (lockLogsDto.getLockLogs() != null && lockLogsDto.getLockLogs().size() > 0) {
            lockLogsAdapter.addAllLockLogs(lockLogsDto.getLockLogs());
            // The inserted range starts at the old count: with 5 rows present and 10 returned, the
            // count becomes 15 and rows 5 to 14 are reported as inserted.
            lockLogsAdapter.notifyItemRangeInserted(lockLogsAdapter.getItemCount() - lockLogsDto.getLockLogs().size(),
                    lockLogsDto.getLockLogs().size());
        }
    }

    private void writeLogsToDebugLog(LockLogsResponseDto lockLogsDto) {
        if (lockLogsDto.getLockLogs() != null) {
            for (LockLogDto lockLog : lockLogsDto.getLockLogs()) {
                LOG.debug(lockLog.getTimestamp() + " -  " + lockLog.getCommandName());
            }
        }
    }

    private void lockLogClick(LockLogDto lockLog) {
        // The details fragment is added over the list instead of replacing it, and the transaction
        // goes on the back stack, so Back removes the details and shows the list again.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        LockLogDetailsFragment lockLogDetailsFragment = LockLogDetailsFragment.newInstance(lockLog);
        fm.beginTransaction()
                .add(R.id.fragment_container, lockLogDetailsFragment)
                .addToBackStack(LockEventLockStatusFragment.class.getName())
                .commit();
    }

    private void downloadLogsFromLock() {
        LOG.debug("Downloading Logs From Lock");
        // With a connected lock a new batch starts; otherwise a disconnect dialog is shown, and
        // dismissing it sends the user to the vehicles activity.
        if (lockBluetoothInteraction.isLockConnected()) {
            continueReadingLogs = true;

            // Back and outside touches cannot close this dialog; only its Cancel button, which
            // clears continueReadingLogs, ends the reading early.
            readingLogsProgressDialog = new ProgressDialog(getActivity());
            readingLogsProgressDialog.setTitle(R.string.frag_lock_log_list_reading_title);
            readingLogsProgressDialog.setMessage(getString(R.string.frag_lock_log_list_reading_message));
            readingLogsProgressDialog.setIndeterminate(true);
            readingLogsProgressDialog.setCancelable(false);
            readingLogsProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            continueReadingLogs = false;
                        }
                    });
            readingLogsProgressDialog.show();

            // Each download collects a fresh batch, so entries from earlier batches are not posted
            // again.
            this.downloadedLogs = new ArrayList<>();

            // An empty list means no batch has been shown yet, so reading starts at
            // LATEST_LOG_ENTRY; otherwise NEXT_LOG_ENTRY is sent, the same command used within a
            // batch.
            if (lockLogsAdapter.getItemCount() == 0) {
                readLogEntry(ControlCommand.LATEST_LOG_ENTRY);
            } else {
                readLogEntry(ControlCommand.NEXT_LOG_ENTRY);
            }

        } else {
            AlertDialog.Builder bleErrorDialog = BleErrorHelper.handleDisconnect(this);

            bleErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    lockBluetoothInteraction.startVehiclesActivity();
                }
            });

            bleErrorDialog.show();
        }
    }

    private void readLogEntry(ControlCommand controlCommand) {
        // Each call issues at most one read, and the callback calls this method again for the next
        // entry. When the lock has disconnected or Cancel was pressed, nothing is read, so no
        // dismiss or upload follows from this chain.
        if (lockBluetoothInteraction.isLockConnected() && continueReadingLogs) {
             lockBluetoothInteraction.getLockGattProfile().getSecureGattService().readLogEntry(controlCommand, new LogEntryCharacteristic.OnLogEntryRead() {
                @Override
                public void onReadLogEntry(int status, LogEntryData logEntryData) {
                    LOG.debug("Read Log Entry");

                    // Check log commands for log marker
                    byte[] rawLog = logEntryData.getRawData();
                    byte[] bytes = new byte[4];
                    // The first raw byte goes into the last slot of a zeroed 4-byte buffer, and a
                    // big-endian read gives its unsigned value: a first byte of 0xE0 yields 224,
                    // not -32.
                    System.arraycopy(rawLog, 0, bytes, 3, 1);
                    int commandValue = ByteBuffer.wrap(bytes).getInt();
                    LOG.debug("Log Command value " + Integer.toString(commandValue));

                    // Keep reading until a batch of LOGS_PER_READ_EVENT logs is read
                    // or the read marker (0xE0 / 224) is reached
                    downloadedLogs.add(logEntryData.getRawData());
                    // Trace: with 9 entries already kept, the tenth is added, the size becomes 10
                    // and the batch ends even without the marker; with 3 entries kept and a marker
                    // arriving fourth, it ends at 4.
                    if (downloadedLogs.size() < LOGS_PER_READ_EVENT && commandValue != LOGS_READ_MARKER_COMMAND_VALUE) {
                        readLogEntry(ControlCommand.NEXT_LOG_ENTRY);
                    }
                    // Batch complete or marker reached
                    else {
                        // The dialog closes before the upload starts; the upload runs
                        // asynchronously and this fragment shows no progress for it.
                        readingLogsProgressDialog.dismiss();
                        LOG.debug("Reached Log Read Marker");
                        uploadLogEntries();
                    }
                }

                @Override
                public void onReadLogEntryError(int error) {
                    LOG.info("There was an error");
                    // The entries read so far are uploaded, as a later download asks for
                    // NEXT_LOG_ENTRY if the list has items and would go on past them.
                    readingLogsProgressDialog.dismiss();
                    // The Bluetooth error is reported first, then any entries already collected
                    // are posted.
                    BleErrorHelper.handleError(error, LockLogListFragment.this);
                    uploadLogEntries();
                }
            });
        }
    }

    private String byteArrayToHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02X ", b));
        }

        return builder.toString();
    }

    private void uploadLogEntries() {
        // Nothing is posted when the batch is empty, so an error on the first read of a batch
        // leaves the list unchanged.
        if (this.downloadedLogs != null && this.downloadedLogs.size() > 0) {
            // The token and device id are fetched again for each upload rather than kept from an
            // earlier batch.
            AuthenticationDetails authenticationDetails = new AuthenticationDetails(PowerInLockApplication.getUserAuthToken(), MobileDeviceService.getMobileDeviceId());
            lockLogService.setAuthenticationDetails(authenticationDetails);

            LockLogsRequestDto lockLogsRequest = new LockLogsRequestDto();
            for (byte[] log : this.downloadedLogs) {
                LockLogDataDto lockLogDataDto = new LockLogDataDto();
                // Every entry is tagged with the lock that is current at upload time and sent as a
                // hex string of its raw bytes.
                lockLogDataDto.setLockId(lockBluetoothInteraction.getCurrentLock().getLockId());
                lockLogDataDto.setLogData(Convert.bytesToHex(log));

                lockLogsRequest.getLockLogs().add(lockLogDataDto);
            }

            lockLogService.postLogLogs(lockLogsRequest, new LockLogService.OnPostLockLogs() {
                @Override
                public void onPostLockLogsError(String message, Integer statusCode) {
                    LOG.debug("Error Posting Lock Logs");
                    // A 401 status goes to the token handler; any other failure, including one
                    // with no status code, goes to the general web-service error handler.
                    if (statusCode != null && statusCode == HttpResponseStatus.UNAUTHORIZED.getCode()) {
                        AuthenticationTokenHelper.handleInvalidAuthToken(LockLogListFragment.this);
                    }
                    else {
                        WebServiceErrorHelper.handleError(statusCode, message, LockLogListFragment.this);
                    }
                }

                @Override
                public void onPostLockLogs(LockLogsResponseDto response) {
                    LOG.debug("Posted Lock Logs successfully");
                    // Only the parsed records returned by the service are shown; the raw bytes
                    // read from the lock are not displayed.
                    appendToLockLogsList(response);
                }
            });
        }
    }

    private void writeLockLogsToDebugLog(LockLogsResponseDto logs) {
        // A response without a log list is skipped here; appendToLockLogsList also checks for this
        // before touching the adapter.
        if (logs.getLockLogs() == null) {
            return;
        }
        for (LockLogDto lockLog : logs.getLockLogs()) {
            // Each returned entry is logged at info level with its timestamp and command name.
            LOG.info("Timestamp: " + lockLog.getTimestamp() + " Command: " + lockLog.getCommandName());
        }
    }
}
