/*
 * Holds the messages for one exercise as Gson reads them: the exercise id, image and name, the
 * message array, a status and text, a total count and an unread flag. Each JsonMessage carries one
 * comment with its ids, author and creation time.
 */
package com.telvetro.hep.go.network.json.v3.patients;

import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public class JsonProgramMessages {
    private long exercise_id;
    private String exercise_image;
    private String exercise_name;
    private JsonMessage[] messages;
    private String msg;
    private boolean status;
    private long count_total;
    private boolean has_unread;

    @Instrumented
    public class JsonMessage {
        private long id;
        private long commenter_id;
        private String comment_created;
        private String from;
        private String sent_by;
        private String viewed_at;
        private String comment;

        /**
         * Returns sent_by, not the from field.
         */
        public String getAuthor() {
            return sent_by;
        }
        public String getComment() {
            return comment;
        }
        public long getCommenterId() { return commenter_id; }
        public String getCreatedDate() {
            return comment_created;
        }
        public long getId() {
            return id;
        }
    }

    public long getExerciseId() { return exercise_id; }
    public String getExerciseImage() { return exercise_image; }
    public String getExerciseName() { return exercise_name; }
    /**
     * Null when the key is absent.
     */
    public JsonMessage[] getJsonMessages() { return messages; }
    public String getMessage() { return msg; }
    public boolean getStatus() { return status; }
    public long getTotalCount() { return count_total; }
    public boolean hasUnread() { return has_unread; }
}
