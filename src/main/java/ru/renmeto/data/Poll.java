package ru.renmeto.data;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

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
     * The first number in the total text ("Всего голосов: 12" gives 12); 0 when the text is unset,
     * holds no number or the number does not fit an int. Never throws.
     */
    public int getTotalVotes() {
        if (total == null) {
            return 0;
        }
        int start = 0;
        while (start < total.length() && !Character.isDigit(total.charAt(start))) {
            start++;
        }
        int end = start;
        while (end < total.length() && Character.isDigit(total.charAt(end))) {
            end++;
        }
        if (start == end) {
            return 0;
        }
        try {
            return Integer.parseInt(total.substring(start, end));
        } catch (NumberFormatException e) {
            return 0;
        }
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

    public void setAnswers(List<Answer> answers) {
        this.answers = answers;
    }

    /**
     * One answer of this poll; created with poll.new Answer(). votesCount is kept as the page's
     * text.
     */
    public class Answer implements Serializable {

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
