/*
 * Shows the event history of the lock that the host activity reports as current, as a list that
 * grows one page at a time. When the view is built, the list and its adapter are set up and page 1
 * is requested. Later pages are requested by the scroll listener as the user scrolls. Every
 * request restarts the host's lock-disconnect timer. On success the returned events are appended
 * and the loading layout gives way to the list. Tapping a row opens a detail fragment chosen by
 * event type, and onAttach requires the host to implement both OnFragmentInteractionListener and
 * LockBluetoothInteraction.
 */
package com.obririo.powerinlock.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obririo.powerinlock.PowerInLockApplication;
import com.obririo.powerinlock.R;
import com.obririo.powerinlock.activities.LockBluetoothInteraction;
import com.obririo.powerinlock.adapters.LockEventsAdapter;
import com.obririo.powerinlock.common.AuthenticationTokenHelper;
import com.obririo.powerinlock.common.DividerItemDecoration;
import com.obririo.powerinlock.common.HttpResponseStatus;
import com.obririo.powerinlock.common.InfiniteRecyclerViewOnScrollListener;
import com.obririo.powerinlock.common.WebServiceErrorHelper;
import com.obririo.powerinlock.services.MobileDeviceService;
import com.obririo.powerinlock.webservices.LockEventService;
import com.obririo.powerinlock.webservices.models.AuthenticationDetails;
import com.obririo.powerinlock.webservices.models.LockEventDto;
import com.obririo.powerinlock.webservices.models.LockEventsResponseDto;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LockEventListFragment extends Fragment {
    private static final Logger LOG = LoggerFactory.getLogger("LockEventListFragment");
    /**
     * Page size sent with every page number in each request.
     */
    private static final int PAGE_SIZE = 20;

    private OnFragmentInteractionListener fragmentInteractionListener;
    private LockBluetoothInteraction lockBluetoothInteraction;
    private LockEventsAdapter lockEventsAdapter;
    /**
     * Page last loaded successfully; reset to 1 whenever the fragment or its view is created.
     */
    private int currentPage = 1;
    private LockEventService lockEventService = new LockEventService();

    /**
     * The argument bundle stays empty because the lock to show comes from the host activity, not
     * from arguments.
     */
    public static LockEventListFragment newInstance() {
        LockEventListFragment fragment = new LockEventListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Public no-argument constructor that the framework needs to recreate the fragment, for
     * example after a configuration change.
     */
    public LockEventListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentPage = 1;
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lockevent_list, container, false);

        // A freshly built view gets a new, empty adapter, so loading starts again at page 1.
        // initializeLockEventsList must run before the request because the success callback
        // appends to the adapter it creates.
        currentPage = 1;
        initializeLockEventsList(view);
        getLockEvents(currentPage);

        return view;
    }

    /**
     * Requests one page of events for the current lock and handles the reply in the callback.
     * pageToGet is captured so the success path records the page that actually arrived. The auth
     * token and device id are read at each call, so a refreshed token is used for the next page.
     * This depends on lockBluetoothInteraction having been set in onAttach.
     */
    private void getLockEvents(final int pageToGet) {
        if (fragmentInteractionListener != null) {
            fragmentInteractionListener.restartLockDisconnectCountDownTimer();
        }

        AuthenticationDetails authenticationDetails =
                new AuthenticationDetails(
                        PowerInLockApplication.getUserAuthToken(),
                        MobileDeviceService.getMobileDeviceId());
        lockEventService.setAuthenticationDetails(authenticationDetails);
        lockEventService.getLockEvents(
                lockBluetoothInteraction.getCurrentLock().getLockId(), pageToGet, PAGE_SIZE,
                new LockEventService.OnLockEventsRequest() {
                    @Override
                    public void onGetLockEventsError(String errorMessage, Integer responseCode) {
                        LOG.debug("Error getting Lock Events");
                        // The screen may have been left before the answer came
                        if (getView() == null) {
                            return;
                        }
                        // responseCode is an Integer and may be null, so the null check must come
                        // first: comparing null with an int would unbox it and throw. A 401 goes
                        // to the token handler; any other code, or none, goes to the generic error
                        // handler.
                        if (responseCode != null
                                && responseCode == HttpResponseStatus.UNAUTHORIZED.getCode()) {
                            AuthenticationTokenHelper.handleInvalidAuthToken(LockEventListFragment.this);
                        } else {
                            WebServiceErrorHelper.handleError(
                                    responseCode, errorMessage, LockEventListFragment.this);
                        }
                    }

                    @Override
                    public void onGetLockEvents(LockEventsResponseDto lockEventsResponseDto) {
                        LOG.debug("Got Lock Events successfully");
                        // The screen may have been left before the answer came
                        if (getView() == null) {
                            return;
                        }
                        // Set only on success, so a failed request leaves currentPage at the last
                        // page that loaded.
                        currentPage = pageToGet;

                        RecyclerView recyclerView = (RecyclerView)
                                getView().findViewById(R.id.frag_lock_events_list);
                        LinearLayout loadingLayout = (LinearLayout)
                                getView().findViewById(R.id.frag_lock_events_loading_layout);

                        // The first successful page reveals the list and hides the loading layout;
                        // on later pages these calls change nothing.
                        recyclerView.setVisibility(View.VISIBLE);
                        loadingLayout.setVisibility(View.GONE);
                        appendToLockEventsList(lockEventsResponseDto);
                    }
                });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that lacks either interface fails here at attach time with a RuntimeException.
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

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the host references so the fragment holds nothing of the detached activity.
        fragmentInteractionListener = null;
        lockBluetoothInteraction = null;
    }

    private void initializeLockEventsList(View view) {
        Context context = view.getContext();
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.frag_lock_events_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);

        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addItemDecoration(
                new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
        lockEventsAdapter = new LockEventsAdapter(new ArrayList<LockEventDto>());
        lockEventsAdapter.setOnItemClickListener(
                new LockEventsAdapter.OnListFragmentInteractionListener() {
                    @Override
                    public void onLockEventListFragmentInteraction(LockEventDto lockEventDto) {
                        lockEventClick(lockEventDto);
                    }
                });
        recyclerView.setAdapter(lockEventsAdapter);
        // onLoadMore receives the page number to load; it goes straight to getLockEvents, which
        // appends whatever comes back.
        recyclerView.addOnScrollListener(new InfiniteRecyclerViewOnScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page) {
                LOG.debug("Current page is {}", page);
                getLockEvents(page);
            }
        });
    }

    /**
     * Appends a page to the adapter and announces only the inserted range. The start index is the
     * count after appending minus the batch size: with 20 rows shown and 20 new events the count
     * becomes 40, so rows 20 to 39 are announced. A null or empty page changes nothing and sends
     * no notification.
     */
    private void appendToLockEventsList(LockEventsResponseDto lockEventsResponseDto) {
        if (lockEventsResponseDto.getLockEvents() != null
                && lockEventsResponseDto.getLockEvents().size() > 0) {
            lockEventsAdapter.appendItems(lockEventsResponseDto.getLockEvents());
            lockEventsAdapter.notifyItemRangeInserted(lockEventsAdapter.getItemCount()
                    - lockEventsResponseDto.getLockEvents().size(), lockEventsResponseDto.getLockEvents().size());
        }
    }

    /**
     * Opens the tapped event's detail on top of this list. Using add keeps this fragment and its
     * loaded pages in place, and the back-stack entry lets Back return to them. Configuration
     * updates get the configuration view; lock, unlock and door-open events share the status view;
     * any other type matches no case and opens nothing.
     */
    private void lockEventClick(LockEventDto lockEventDto) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        switch (lockEventDto.getLockEventType()) {
            case CONFIGURATION_UPDATE:
                LockEventLockConfigurationFragment lockEventLockConfigurationFragment =
                        LockEventLockConfigurationFragment.newInstance(lockEventDto);
                fragmentManager.beginTransaction()
                        .add(R.id.fragment_container, lockEventLockConfigurationFragment)
                        .addToBackStack(LockEventLockStatusFragment.class.getName())
                        .commit();
                break;
            case LOCK:
            case UNLOCK:
            case LOCK_DOOR_OPEN:
                LockEventLockStatusFragment lockEventLockStatusFragment =
                        LockEventLockStatusFragment.newInstance(lockEventDto);
                fragmentManager.beginTransaction()
                        .add(R.id.fragment_container, lockEventLockStatusFragment)
                        .addToBackStack(LockEventLockStatusFragment.class.getName())
                        .commit();
                break;
        }
    }

    /**
     * Implemented by the host; called before every page request to restart the lock-disconnect
     * countdown.
     */
    public interface OnFragmentInteractionListener {
        void restartLockDisconnectCountDownTimer();
    }
}
