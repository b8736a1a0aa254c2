/*
 * Holds one poll of a post: its title, the total-votes text, whether the user may still vote and
 * its answers. The vote total stays page text and becomes a number only when getTotalVotes is
 * called; answers are inner Answer objects, each tied to the poll that created it.
 */
package ru.renmeto.data;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serializable, since a Post holds its polls. A poll counts as voted until setVoted(false) says
 * the user can still vote.
 */
public class Poll implements Serializable {

    private String title;
    /**
     * The total text as shown on the page, e.g. "Всего голосов: 12".
     */
    private String total;
    private boolean isVoted = true;
    private List<Answer> answers = new LinkedList<Answer>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    /**
     * The first number in the total text ("Всего голосов: 12" gives 12); 0 when there is none.
     */
    public int getTotalVotes() {
        // The pattern is compiled on every call; a null total is matched as an empty string, so it
        // yields 0 instead of failing. Only the first run of digits counts, so "1 234" gives 1.
        Matcher number = Pattern.compile("\\d+").matcher(total != null ? total : "");
        return number.find() ? Integer.parseInt(number.group()) : 0;
    }

    public boolean isVoted() {
        return isVoted;
    }

    public void setVoted(boolean isVoted) {
        this.isVoted = isVoted;
    }

    public List<Answer> getAnswers() {
        return answers;
    }

    /**
     * Replaces the list by reference; passing null makes getAnswers return null.
     */
    public void setAnswers(List<Answer> answers) {
        this.answers = answers;
    }

    /**
     * One answer of this poll; created with poll.new Answer(). votesCount is kept as the page's
     * text.
     */
    public class Answer implements Serializable {

        /**
         * As an inner class, each Answer carries a hidden reference to its Poll, so serializing an
         * answer serializes the poll with it.
         */
        private String title;
        private String value;
        private String percent;
        private String votesCount;

        public Answer() {
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getPercent() {
            return percent;
        }

        public void setPercent(String percent) {
            this.percent = percent;
        }

        public String getVotesCount() {
            return votesCount;
        }

        public void setVotesCount(String votesCount) {
            this.votesCount = votesCount;
        }
    }
}
