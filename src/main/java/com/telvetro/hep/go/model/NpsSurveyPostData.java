/*
 * Assembles an NPS submission from a score, feedback text and the user's votes on the metrics.
 * UserVotes splits the votes by thumb direction, and the getters read the UserVotes that
 * createFromMetrics sets.
 */
package com.telvetro.hep.go.model;

import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

@Instrumented
public class NpsSurveyPostData {
    private String feedback;
    private int score;
    private UserVotes thumbs_up_and_down;

    @Instrumented
    public static class MetricVote {
        public int id;

        public MetricVote(int id) {
            this.id = id;
        }
    }

    @Instrumented
    public static class UserVotes {
        List<MetricVote> thumbs_down = new ArrayList();
        List<MetricVote> thumbs_up = new ArrayList();

        /**
         * Sorts metrics by vote. UP adds the id to thumbs_up, DOWN adds it to thumbs_down, and any
         * other vote is dropped. For example, UP on id 4, DOWN on id 7 and neither on id 9 give
         * thumbs_up [4] and thumbs_down [7].
         */
        public UserVotes(List<VotableMetric> list) {
            for (VotableMetric votableMetric : list) {
                if (votableMetric.getVote().equals(VotableMetric.Thumb.UP)) {
                    this.thumbs_up.add(new MetricVote(votableMetric.getId()));
                } else if (votableMetric.getVote().equals(VotableMetric.Thumb.DOWN)) {
                    this.thumbs_down.add(new MetricVote(votableMetric.getId()));
                }
            }
        }
    }

    /**
     * Score and feedback are stored as given; only the metric list is transformed, through
     * UserVotes.
     */
    public static NpsSurveyPostData createFromMetrics(List<VotableMetric> list, int score, String feedback) {
        NpsSurveyPostData npsSurveyPostData = new NpsSurveyPostData();
        npsSurveyPostData.score = score;
        npsSurveyPostData.feedback = feedback;
        npsSurveyPostData.thumbs_up_and_down = new UserVotes(list);
        return npsSurveyPostData;
    }

    public List<MetricVote> getThumbsDown() {
        return this.thumbs_up_and_down.thumbs_down;
    }

    public List<MetricVote> getThumbsUp() {
        return this.thumbs_up_and_down.thumbs_up;
    }
}
