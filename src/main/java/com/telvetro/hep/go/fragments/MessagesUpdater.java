/*
 * Applies one of four updates to a MessagesFragment's views, chosen by an action code fixed at
 * construction. Code 0 starts the pull-to-refresh indicator, code 2 stops it, and code 1 rebinds
 * the general-thread and thread lists from HepApplication.getProgramMessages(). Any other code
 * decides which one of the fragment's state views (offline, empty episode, syncing, empty or
 * content) is shown. The runnable reads and writes the fragment's view fields and its isRefreshing
 * flag directly, so those fields must already be bound when it runs.
 */
package com.telvetro.hep.go.fragments;

import android.view.View;

import com.telvetro.hep.go.HepApplication;
import com.telvetro.hep.go.R;
import com.telvetro.hep.go.network.json.ProSurveyResponse;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.stfalcon.chatkit.dialogs.DialogsListAdapter;

import java.util.ArrayList;

public final class MessagesUpdater implements Runnable {
    /**
     * Codes 0, 1 and 2 select their own branches; any other value runs the display-state update in
     * the default branch.
     */
    public final int action;
    public final MessagesFragment fragment;

    public MessagesUpdater(MessagesFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int action = this.action;
        MessagesFragment messagesFragment = this.fragment;
        switch (action) {
            case 0:
                messagesFragment.swipeRefreshLayout.setRefreshing(true);
                return;
            case 1:
                String unused = MessagesFragment.TAG;
                // Holds at most one entry, the general thread, and stays empty when that thread is
                // hidden.
                ArrayList arrayList = new ArrayList();
                // The general thread is shown only when program messages exist, have a general
                // thread, and its total count is above zero. Otherwise the container is hidden.
                if (HepApplication.getProgramMessages() == null || HepApplication.getProgramMessages().getGeneralThread() == null || HepApplication.getProgramMessages().getGeneralThread().getTotalCount() <= 0) {
                    messagesFragment.generalThreadContainer.setVisibility(View.GONE);
                } else {
                    messagesFragment.generalThreadContainer.setVisibility(View.VISIBLE);
                    arrayList.add(HepApplication.getProgramMessages().getGeneralThread());
                    DialogsListAdapter generalAdapter = messagesFragment.generalThreadAdapter;
                    generalAdapter.items = arrayList;
                    generalAdapter.notifyDataSetChanged();
                }
                // Assigning the list again after the if means that a hidden general thread leaves
                // the adapter with the empty list, not with a thread from an earlier run.
                DialogsListAdapter generalListAdapter = messagesFragment.generalThreadAdapter;
                generalListAdapter.items = arrayList;
                generalListAdapter.notifyDataSetChanged();
                // The adapter is set on the list view on every run, so the view always shows this
                // adapter's current items.
                messagesFragment.generalThreadList.setAdapter(messagesFragment.generalThreadAdapter);
                // Threads show only when messages exist and their list is non-null with at least
                // one entry. Otherwise the adapter gets a fresh empty list so that no earlier
                // threads remain visible.
                if (HepApplication.getProgramMessages() == null || HepApplication.getProgramMessages().getThreads() == null || HepApplication.getProgramMessages().getThreads().size() <= 0) {
                    messagesFragment.threadsContainer.setVisibility(View.GONE);
                    DialogsListAdapter emptyThreadsAdapter = messagesFragment.threadsAdapter;
                    emptyThreadsAdapter.items = new ArrayList();
                    emptyThreadsAdapter.notifyDataSetChanged();
                } else {
                    messagesFragment.threadsContainer.setVisibility(View.VISIBLE);
                    DialogsListAdapter threadsAdapter = messagesFragment.threadsAdapter;
                    // The adapter keeps whatever list getThreads returns, so it reflects that
                    // list's contents rather than a snapshot taken here.
                    threadsAdapter.items = HepApplication.getProgramMessages().getThreads();
                    threadsAdapter.notifyDataSetChanged();
                }
                messagesFragment.threadsList.setAdapter(messagesFragment.threadsAdapter);
                return;
            case 2:
                // The indicator is stopped and the flag reset only while isRefreshing is true;
                // when the flag is false this branch does nothing.
                if (messagesFragment.isRefreshing) {
                    messagesFragment.swipeRefreshLayout.setRefreshing(false);
                    messagesFragment.isRefreshing = false;
                    return;
                }
                return;
            default:
                // Checks run in a fixed order and the first match returns: offline, then empty
                // episode data, then missing program messages, then nothing to show, and otherwise
                // content. For example, being offline with no episode shows the offline view.
                // Every path except the syncing one cancels and hides the loading animation
                // itself.
                if (!HepApplication.isNetworkConnected()) {
                    LogInstrumentation.d(MessagesFragment.TAG, "updateDisplay: messages offline");
                    messagesFragment.emptyMessagesView.setVisibility(View.GONE);
                    messagesFragment.emptyEpisodeView.setVisibility(View.GONE);
                    messagesFragment.offlineView.setVisibility(View.VISIBLE);
                    messagesFragment.contentView.setVisibility(View.GONE);
                    messagesFragment.syncingView.setVisibility(View.GONE);
                    messagesFragment.loadingAnimation.cancelAnimation();
                    messagesFragment.loadingAnimation.setVisibility(View.GONE);
                    return;
                }
                // This is the only branch that hides both action buttons. The content view stays
                // visible underneath the empty-episode view.
                if (messagesFragment.episodeData.isEmpty()) {
                    LogInstrumentation.d(MessagesFragment.TAG, "updateDisplay: show empty episode");
                    messagesFragment.emptyMessagesView.setVisibility(View.GONE);
                    messagesFragment.emptyEpisodeView.setVisibility(View.VISIBLE);
                    messagesFragment.offlineView.setVisibility(View.GONE);
                    messagesFragment.contentView.setVisibility(View.VISIBLE);
                    messagesFragment.syncingView.setVisibility(View.GONE);
                    messagesFragment.loadingAnimation.cancelAnimation();
                    messagesFragment.loadingAnimation.setVisibility(View.GONE);
                    messagesFragment.actionButton.hide();
                    messagesFragment.secondaryActionButton.hide();
                    return;
                }
                // A null message set hands off to the fragment's showSyncing and returns before
                // any survey check, because the checks below call haveMessages on that set.
                if (HepApplication.getProgramMessages() == null) {
                    LogInstrumentation.d(MessagesFragment.TAG, "updateDisplay: messages empty, show syncing");
                    messagesFragment.showSyncing();
                    return;
                }
                // The empty view wins only when all three are absent: no messages, an RTM survey
                // count of zero or less, and no PRO survey due. For example, no messages with an
                // RTM count of 1 falls through to content, with the RTM banner shown.
                if (!HepApplication.getProgramMessages().haveMessages() && messagesFragment.episodeData.getRtmSurveyDue() <= 0 && !messagesFragment.episodeData.haveProSurveyDue()) {
                    LogInstrumentation.d(MessagesFragment.TAG, "updateDisplay: show empty");
                    messagesFragment.emptyMessagesView.setVisibility(View.VISIBLE);
                    messagesFragment.emptyEpisodeView.setVisibility(View.GONE);
                    messagesFragment.offlineView.setVisibility(View.GONE);
                    messagesFragment.contentView.setVisibility(View.GONE);
                    messagesFragment.syncingView.setVisibility(View.GONE);
                    messagesFragment.loadingAnimation.cancelAnimation();
                    messagesFragment.loadingAnimation.setVisibility(View.GONE);
                    return;
                }
                // Both adapters are notified so that their rows redraw from their current items
                // before the content view is shown.
                messagesFragment.threadsAdapter.notifyDataSetChanged();
                messagesFragment.generalThreadAdapter.notifyDataSetChanged();
                if (messagesFragment.episodeData.getRtmSurveyDue() > 0) {
                    messagesFragment.rtmSurveyBanner.setVisibility(View.VISIBLE);
                } else {
                    messagesFragment.rtmSurveyBanner.setVisibility(View.GONE);
                }
                if (messagesFragment.episodeData.haveProSurveyDue()) {
                    ProSurveyResponse proSurvey = messagesFragment.episodeData.getProSurveyDue();
                    LogInstrumentation.d(MessagesFragment.TAG, "updateDisplay: show pro survey due");
                    messagesFragment.proSurveyBanner.setVisibility(View.VISIBLE);
                    // Baseline PRO surveys get their own message text; every other due PRO survey
                    // shares the standard text.
                    if (proSurvey.is_baseline()) {
                        messagesFragment.proSurveyMessageText.setText(messagesFragment.getString(R.string.pro_survey_baseline_message));
                    } else {
                        messagesFragment.proSurveyMessageText.setText(messagesFragment.getString(R.string.pro_survey_message));
                    }
                } else {
                    LogInstrumentation.d(MessagesFragment.TAG, "updateDisplay: show pro survey NOT due");
                    messagesFragment.proSurveyBanner.setVisibility(View.GONE);
                }
                LogInstrumentation.d(MessagesFragment.TAG, "updateDisplay: show online");
                messagesFragment.emptyMessagesView.setVisibility(View.GONE);
                messagesFragment.emptyEpisodeView.setVisibility(View.GONE);
                messagesFragment.offlineView.setVisibility(View.GONE);
                messagesFragment.contentView.setVisibility(View.VISIBLE);
                messagesFragment.syncingView.setVisibility(View.GONE);
                messagesFragment.loadingAnimation.cancelAnimation();
                messagesFragment.loadingAnimation.setVisibility(View.GONE);
                return;
        }
    }
}
