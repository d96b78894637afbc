package com.telvetro.hep.go.activities;

import com.telvetro.core.network.ErrorType;
import com.telvetro.core.network.NetworkErrorHandler;
import com.telvetro.hep.go.HepApplication;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import retrofit2.Response;

public final class ChatSendCallback extends NetworkErrorHandler {

    public final ChatMessagesActivity activity;
    public final long programExerciseId;
    public final CharSequence message;

    /**
     * Callback for use by ChatMessagesActivity for sending messages to the ProgramMessages thread
     */
    public ChatSendCallback(ChatMessagesActivity activity, long programExerciseId, CharSequence message) {
        this.activity = activity;
        this.programExerciseId = programExerciseId;
        this.message = message;
    }

    @Override
    public final void genericError(ErrorType errorType, String s) {
        super.genericError(errorType, s);
        LogInstrumentation.e( activity.tag, "got error:" + (s==null?"NONE":s) + ", clearing messages");
        // inform the patient that there was a problem sending their message
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.sendErrorMessageToUser(message);
            }
        });
        // refresh the message thread view
        LogInstrumentation.d( activity.tag, "refreshing message thread" );
        activity.runOnUiThread(new ChatUpdateRunnable(activity, 4));
    }

    @Override
    public final void success(Response response) {
        if(response.body()!=null) {
            LogInstrumentation.d(activity.tag, "send success: refetch thread for programExerciseId="+  programExerciseId);
            // refetch the thread
            HepApplication.getProgramMessages().clearThreadByProgramExerciseId(programExerciseId);
            // reload the message thread on the main thread
            activity.runOnUiThread(new ChatUpdateRunnable(activity, 3));
        } else {
            // log and stop the refreshing spinner
            String s = "Message not sent. programExerciseId=" + programExerciseId;
            LogInstrumentation.e( activity.tag, s);
            activity.stopSpinner();
            // tell the user that the message was not sent
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.sendErrorMessageToUser(message);
                }
            });
        }
    }
}
