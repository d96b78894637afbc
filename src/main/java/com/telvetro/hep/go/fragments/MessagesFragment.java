/*
 * onCreateView binds the views and two thread adapters that share one image loader and one click
 * handler. It hides the new-message buttons when the episode is not active. All state changes run
 * as MessagesUpdater tasks posted to a main-thread handler, so they execute in the order posted.
 * While resumed, the fragment listens to NotificationManager2, and a MESSAGES_UPDATED event
 * reposts the updaters. A pull to refresh asks HomeActivity for the threads, and retryOffline
 * switches to the syncing state once the network is back.
 */
package com.telvetro.hep.go.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.dynamite.g;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.dialogs.DialogsListAdapter;
import com.telvetro.core.fragments.MedBridgeFragment;
import com.telvetro.hep.go.HepApplication;
import com.telvetro.hep.go.R;
import com.telvetro.hep.go.activities.ChatClickListener;
import com.telvetro.hep.go.activities.HomeActivity;
import com.telvetro.hep.go.data.ProgramManager;
import com.telvetro.hep.go.model.ChatThread;
import com.telvetro.hep.go.support.AppEvent;
import com.telvetro.hep.go.support.AppEventListener;
import com.telvetro.hep.go.support.NotificationManager2;

/**
 * The Messages tab: the general thread and one thread per exercise, each with its unread count.
 * MessagesUpdater fills the lists and picks the state shown (offline, empty episode, syncing,
 * empty, content) from HepApplication.programMessages; a tap opens the thread.
 */
public class MessagesFragment extends MedBridgeFragment implements AppEventListener {
    public static final String TAG = g.i0("MessagesFragment");

    /**
     * Queues the MessagesUpdater tasks on the main thread in the order they are posted.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public ProgramManager episodeData;
    public SwipeRefreshLayout swipeRefreshLayout;
    public boolean isRefreshing;
    public View contentView;
    public View emptyMessagesView;
    public View emptyEpisodeView;
    public View offlineView;
    public View syncingView;
    public LottieAnimationView loadingAnimation;
    public View generalThreadContainer;
    public RecyclerView generalThreadList;
    public DialogsListAdapter<ChatThread> generalThreadAdapter;
    public View threadsContainer;
    public RecyclerView threadsList;
    public DialogsListAdapter<ChatThread> threadsAdapter;
    public FloatingActionButton actionButton;
    public FloatingActionButton secondaryActionButton;
    public View rtmSurveyBanner;
    public View proSurveyBanner;
    public TextView proSurveyMessageText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_messages, container, false);
        // requireActivity throws if the fragment is not attached when the view is created.
        episodeData = ProgramManager.getInstance(requireActivity());
        swipeRefreshLayout = rootView.findViewById(R.id.messagesSwipeRefresh);
        contentView = rootView.findViewById(R.id.messagesContent);
        emptyMessagesView = rootView.findViewById(R.id.messagesEmpty);
        emptyEpisodeView = rootView.findViewById(R.id.messagesEmptyEpisode);
        offlineView = rootView.findViewById(R.id.messagesOffline);
        syncingView = rootView.findViewById(R.id.messagesSyncing);
        loadingAnimation = rootView.findViewById(R.id.messagesLoadingAnimation);
        generalThreadContainer = rootView.findViewById(R.id.generalThreadContainer);
        generalThreadList = rootView.findViewById(R.id.generalThreadList);
        threadsContainer = rootView.findViewById(R.id.threadsContainer);
        threadsList = rootView.findViewById(R.id.threadsList);
        actionButton = rootView.findViewById(R.id.messagesNewMessageButton);
        secondaryActionButton = rootView.findViewById(R.id.messagesEmptyNewMessageButton);
        rtmSurveyBanner = rootView.findViewById(R.id.messagesRtmSurveyBanner);
        proSurveyBanner = rootView.findViewById(R.id.messagesProSurveyBanner);
        proSurveyMessageText = rootView.findViewById(R.id.messagesProSurveyText);

        ImageLoader imageLoader = new com.google.firebase.messaging.o(13);
        // Both lists open a thread the same way, through ChatClickListener kind 1 with the thread
        // and a null view.
        DialogsListAdapter.OnDialogClickListener<ChatThread> openThread = thread -> new ChatClickListener(1, this, thread).onClick(null);
        generalThreadAdapter = new DialogsListAdapter<>(R.layout.item_message_thread, imageLoader);
        generalThreadAdapter.setOnDialogClickListener(openThread);
        threadsAdapter = new DialogsListAdapter<>(R.layout.item_message_thread, imageLoader);
        threadsAdapter.setOnDialogClickListener(openThread);
        generalThreadList.setLayoutManager(new LinearLayoutManager(getActivity()));
        threadsList.setLayoutManager(new LinearLayoutManager(getActivity()));

        // A pull gesture calls startRefresh.
        swipeRefreshLayout.setOnRefreshListener(this::startRefresh);
        // A message can only be started for an active episode (HomeActivity.onNewMessage).
        if (!episodeData.isEpisodeActive()) {
            // Both the floating button and the one in the empty state are hidden, so neither can
            // start a message.
            actionButton.hide();
            secondaryActionButton.hide();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered only while resumed, so events during a pause are missed.
        // Posting kinds 1 and 3 here catches up on resume.
        NotificationManager2.addListener(this);
        handler.post(new MessagesUpdater(this, 1));
        handler.post(new MessagesUpdater(this, 3));
    }

    @Override
    public void onPause() {
        super.onPause();
        NotificationManager2.removeListener(this);
    }

    @Override
    public void onEvent(AppEvent event) {
        // Every other event is ignored.
        if (event == AppEvent.MESSAGES_UPDATED) {
            LogInstrumentation.d(TAG, "onEvent: messages updated, refresh the threads");
            // Kinds 1, 2 and 3 run in that order. Among the calls here, kind 2 is posted only from
            // this path.
            handler.post(new MessagesUpdater(this, 1));
            handler.post(new MessagesUpdater(this, 2));
            handler.post(new MessagesUpdater(this, 3));
        }
    }

    /**
     * Asks HomeActivity for the threads again; the spinner stops when MESSAGES_UPDATED arrives.
     */
    public void startRefresh() {
        LogInstrumentation.d(TAG, "startRefresh");
        // Raised here before the request goes out.
        isRefreshing = true;
        // If the host is not HomeActivity, no request is sent.
        if (getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).requestMessages();
        }
    }

    /**
     * Back online: show the syncing state until the threads arrive. Still offline: keep the
     * offline state.
     */
    public void retryOffline() {
        // Back online leads straight to the syncing state; still offline reposts kind 3 to settle
        // the state shown.
        if (HepApplication.isNetworkConnected()) {
            showSyncing();
        } else {
            handler.post(new MessagesUpdater(this, 3));
        }
    }

    /**
     * Hides the other four states and starts the loading animation. It uses the views bound in
     * onCreateView, so it needs the view to exist.
     */
    public void showSyncing() {
        emptyMessagesView.setVisibility(View.GONE);
        emptyEpisodeView.setVisibility(View.GONE);
        offlineView.setVisibility(View.GONE);
        contentView.setVisibility(View.GONE);
        syncingView.setVisibility(View.VISIBLE);
        loadingAnimation.setVisibility(View.VISIBLE);
        loadingAnimation.playAnimation();
    }
}
