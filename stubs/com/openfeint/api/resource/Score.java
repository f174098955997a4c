// Stand-in for the OpenFeint online service, which is gone: scores are kept in memory, the best
// one per leaderboard, and the answer comes straight back through the callback.
package com.openfeint.api.resource;

import java.util.HashMap;
import java.util.Map;

public class Score {
    private static final Map<String, Long> sBestScores = new HashMap<String, Long>();

    public long score;
    public String displayText;

    public Score(long score, String displayText) {
        this.score = score;
        this.displayText = displayText;
    }

    public void submitTo(Leaderboard leaderboard, SubmitToCB cb) {
        boolean newHighScore;
        synchronized (sBestScores) {
            Long best = sBestScores.get(leaderboard.resourceID);
            newHighScore = best == null || score > best;
            if (newHighScore) {
                sBestScores.put(leaderboard.resourceID, score);
            }
        }
        cb.onSuccess(newHighScore);
    }

    public interface SubmitToCB {
        void onSuccess(boolean newHighScore);

        void onFailure(String exceptionMessage);
    }
}
