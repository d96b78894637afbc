/*
 * Turns a server threads response into a chat model: one general thread, a list of per-exercise
 * threads and a running unread total. createFromJson walks the response and hands each item to
 * createThreadFromJson, which builds its ChatThread, users and messages. createFromJson then
 * routes each thread by entity type and sorts the exercise threads. Lookups and clears find
 * exercise threads by program exercise id, and DIRECT_MESSAGE_ID selects the general thread. The
 * read methods never return null: a missing thread is replaced by a new empty ChatThread that
 * nothing keeps.
 */
package com.telvetro.hep.go.model;

import com.google.android.gms.dynamite.g;
import com.telvetro.hep.go.data.Exercise;
import com.telvetro.hep.go.data.ProgramManager;
import com.telvetro.hep.go.network.json.messaging.Message;
import com.telvetro.hep.go.network.json.messaging.MessageThread;
import com.telvetro.hep.go.network.json.messaging.ThreadsResponse;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

@Instrumented
public class ProgramMessages {
    /**
     * Key for the general thread, passed where a program exercise id is expected. Lookups and
     * clears compare against it before they scan the exercise threads.
     */
    public static final long DIRECT_MESSAGE_ID = -2L;
    public static final String DIRECT_MESSAGE_THREAD = "General questions";
    /**
     * Sender type value that marks a patient message. It is also used as the patient ChatUser id
     * and as the thread's commenter id.
     */
    public static final long AUTHOR_PATIENT_ID = 1L;
    public static final long AUTHOR_CLINICIAN_ID = 2L;
    public static final String AUTHOR_PATIENT = "Patient";
    public static final String AUTHOR_CLINICIAN = "Clinician";
    private static final String TAG = g.i0("ProgramMessages");
    private ArrayList<ChatThread> threads = new ArrayList<>();
    private ChatThread generalThread;
    /**
     * Sum of unread counts over every thread built, including the general thread; it is assigned
     * only in createFromJson.
     */
    private int unread;

    public static ProgramMessages createFromJson(ThreadsResponse response, ProgramManager programManager) {
        ProgramMessages messages = new ProgramMessages();
        messages.threads = new ArrayList<>();
        // A null item list leaves an instance with no exercise threads, no general thread and an
        // unread count of 0.
        if (response.getItems() != null) {
            ArrayList<ChatUser> users = new ArrayList<>();
            for (MessageThread messageThread : response.getItems()) {
                long thread_type_id;
                // entity type 1 marks the direct message thread
                if (messageThread.getEntity_type() == 1L) {
                    LogInstrumentation.d(TAG, "found direct message thread");
                    thread_type_id = DIRECT_MESSAGE_ID;
                } else {
                    thread_type_id = Long.valueOf(messageThread.getType_id());
                    LogInstrumentation.d(TAG, "parsing messages for program_exercise_id=" + thread_type_id);
                }
                ChatThread chatThread = createThreadFromJson(messageThread, programManager, thread_type_id);
                LogInstrumentation.d(TAG, "chat thread created with " + chatThread.getMessages().size() + " messages");

                // If several items have entity type 1, each replaces the previous general thread,
                // so the last one wins, yet the unread counts of all of them are still added.
                if (messageThread.getEntity_type() == 1L) {
                    messages.generalThread = chatThread;
                } else {
                    messages.threads.add(chatThread);
                }

                messages.unread += chatThread.getUnreadCount();
            }
            // Orders exercise threads newest first by the created-at of each thread's first
            // message. For example, a thread whose first message is later sorts before one whose
            // first message is earlier. If either thread has no messages or a null date, the pair
            // compares as equal.
            messages.threads.sort(new Comparator<ChatThread>() {
                @Override
                public int compare(ChatThread chatTread1, ChatThread chatTread2) {
                    if (chatTread1.getMessages().size() >= 1 && chatTread1.getMessages().get(0).getCreatedAt() != null && chatTread2.getMessages().size() >= 1 && chatTread2.getMessages().get(0).getCreatedAt() != null) {
                        return chatTread2.getMessages().get(0).getCreatedAt().compareTo(chatTread1.getMessages().get(0).getCreatedAt());
                    } else {
                        return 0;
                    }
                }
            });
        }
        return messages;
    }

    /**
     * A thread with no messages (or a null list) gives an empty ChatThread. Without a matching
     * exercise, the title and icon stay null.
     */
    public static ChatThread createThreadFromJson(MessageThread messageThread, ProgramManager pm, long thread_entity_id) {
        ArrayList<ChatUser> authors = new ArrayList<>();
        String threadTitle = null;
        String threadIcon = null;

        LogInstrumentation.d(TAG, "parsing messages for program_exercise_id=" + thread_entity_id);
        if (thread_entity_id == DIRECT_MESSAGE_ID) {
            LogInstrumentation.d(TAG, "parsing direct message thread");
            threadTitle = DIRECT_MESSAGE_THREAD;
        } else {
            LogInstrumentation.d(TAG, "parsing exercise message thread");
            Exercise exercise = pm.getExerciseByMedBridgeId(thread_entity_id);
            if (exercise != null) {
                threadTitle = exercise.name;
                threadIcon = exercise.image_file;
            }
        }
        // The thread is created before its messages, so a thread without any still gets one.
        int unread;
        try {
            // If reading or casting the count throws, the thread reports 99 unread and the parse
            // continues.
            unread = (int) messageThread.getUnread_count();
        } catch (Exception ex) {
            unread = 99;
        }
        // The thread id is the server id as a string, and the exercise id passed in is stored so
        // that the lookups below can match on it.
        ChatThread chatThread = new ChatThread(String.valueOf(messageThread.getId()), threadTitle, threadIcon, unread, thread_entity_id, messageThread.getTotal_count());

        ChatUser cuPatient = null;
        ChatUser cuClinician = null;
        for (int curMessage = 0; messageThread.getMessages() != null && curMessage < messageThread.getMessages().size(); curMessage++) {
            Message message = messageThread.getMessages().get(curMessage);
            // messages whose sender type is AUTHOR_PATIENT_ID are from the Patient,
            // all others are from the Clinician
            ChatMessage chatMessage;
            // Only the first patient message and the first clinician message create a ChatUser,
            // named after that message's sender; later messages reuse it, so later sender names
            // are ignored. A message with a null sender falls to the clinician side, and if it is
            // the first one there, the clinician user is named Clinician.
            if (message.getSender() != null && message.getSender().getType() == AUTHOR_PATIENT_ID) {
                if ( cuPatient == null ) {
                    cuPatient = new ChatUser(String.valueOf(AUTHOR_PATIENT_ID), (message.getSender() != null ? message.getSender().getName() : AUTHOR_PATIENT ), null, false);
                    authors.add(cuPatient);
                }
                chatMessage = new ChatMessage(String.valueOf(message.getId()), cuPatient, message.getContent(), message.getCreated_at());
            } else {
                if ( cuClinician == null ) {
                    cuClinician = new ChatUser(String.valueOf(AUTHOR_CLINICIAN_ID), message.getSender() != null ? message.getSender().getName() : AUTHOR_CLINICIAN, null, false);
                    authors.add(cuClinician);
                }
                chatMessage = new ChatMessage(String.valueOf(message.getId()), cuClinician, message.getContent(), message.getCreated_at());
            }

            LogInstrumentation.d(TAG, "add message to list of messages, author:" + chatMessage.getUser().getName() + " id=" + chatMessage.getUser().getId());
            chatThread.addMessage(chatMessage);
        }
        LogInstrumentation.d(TAG, "chat thread created with " + chatThread.getMessages().size() + " messages.  MyCommenterId=" + AUTHOR_PATIENT_ID);
        // Users are added after the loop, so the list holds at most one patient and one clinician,
        // in the order of their first messages.
        chatThread.addUsers(authors);
        // The commenter id is set to 1, the same id given to patient users.
        chatThread.setMyCommenterId(AUTHOR_PATIENT_ID);
        return chatThread;
    }

    /**
     * clear all messages from given thread
     */
    public void clearThreadByProgramExerciseId(long program_exercise_id) {
        // If no general thread was parsed, getGeneralThread hands back a new ChatThread, so this
        // clear changes nothing that is kept.
        if (program_exercise_id == DIRECT_MESSAGE_ID) {
            getGeneralThread().getMessages().clear();
            getGeneralThread().setTotalCount(0);
        } else {
            // Only the first thread with a matching id is cleared, because the return stops the
            // scan. Clearing empties the message list and sets the total count to 0, but leaves
            // the unread total unchanged.
            for(ChatThread thread : threads) {
                if ( thread.getProgramExerciseId() == program_exercise_id ) {
                    LogInstrumentation.d(TAG, "clearThreadByProgramExerciseId:" + program_exercise_id + " found, clear");
                    thread.getMessages().clear();
                    thread.setTotalCount(0);
                    return;
                }
            }
            LogInstrumentation.d(TAG, "clearThreadByProgramExerciseId:" + program_exercise_id + " not found, skip");
        }
    }

    public ChatThread getGeneralThread() {
        if (generalThread != null) {
            return generalThread;
        }

        // Each call made while no general thread exists builds a fresh empty ChatThread, so
        // changes made to it are lost.
        return new ChatThread();
    }

    /**
     * get message thread by its Exercise Id, or -2 for general messages
     *
     * @return never returns null, if thread is not found then a temp thread is returned
     */
    public ChatThread getThreadByProgramExerciseId(long program_exercise_id) {
        if (program_exercise_id == DIRECT_MESSAGE_ID) {
            return getGeneralThread();
        }
        // Linear scan in sorted order; the first thread whose id matches is returned.
        for (ChatThread t : threads) {
            LogInstrumentation.d(TAG, "checking thread:" + t.getProgramExerciseId() + " looking for:" + program_exercise_id);
            if (t.getProgramExerciseId() == program_exercise_id) {
                return t;
            }
        }
        // not found, report back a new thread
        return new ChatThread();
    }

    /**
     * Returns the live list, so callers that change it change this model.
     */
    public List<ChatThread> getThreads() {
        return threads;
    }

    public int getUnreadCount() {
        return unread;
    }

    public boolean haveMessages() {
        // True when the general thread has a positive total count or when any exercise thread
        // exists, even if that thread holds no messages.
        if (getGeneralThread().getTotalCount() > 0 || (threads != null && threads.size() > 0)) {
            return true;
        }
        return false;
    }
}
