/*
 * Keeps the football mini-game state (high score, prize flag and seen flag) in the "game/football"
 * node of the app options. Readers use the read-only options, with defaults of 0 and false.
 * Writers first check the current value and return early if nothing would change. Otherwise they
 * store the new value through the writable options and mark them invalid.
 */
package app.settings2;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.repository.Options;

public class FootballGame {

    public static long getHighScore() {
        JSONObject footBallNode = getFootballNode(false);
        return JsonUtil.getLongOr(footBallNode, "highScore", 0L);
    }

    private static JSONObject getFootballNode(boolean write) {
        JSONObject o = Options.geti(write).getJson();
        JSONObject book = JsonUtil.getObjectOrCreate(o, "game/football", write);
        return book;
    }

    public static void grantPrize() {
        // Granting twice does nothing: once prizeGranted is true, later calls return before
        // touching the writable options.
        if (isPrizeGranted()) {
            return;
        }

        JSONObject footBallNode = getFootballNode(true);
        JsonUtil.putBoolean(footBallNode, "prizeGranted", true);

        Options.getWrite().invalidate();
    }

    public static void markSeen() {
        if (isSeen()) {
            return;
        }

        JSONObject footBallNode = getFootballNode(true);
        JsonUtil.putBoolean(footBallNode, "seen", true);

        Options.getWrite().invalidate();
    }

    public static boolean isPrizeGranted() {
        JSONObject footBallNode = getFootballNode(false);
        return JsonUtil.getBooleanOr(footBallNode, "prizeGranted", false);
    }

    public static boolean isSeen() {
        JSONObject footBallNode = getFootballNode(false);
        return JsonUtil.getBooleanOr(footBallNode, "seen", false);
    }

    public static void setHighScore(long value) {
        // The stored score is compared as a long, so the write is skipped only when the scores
        // are exactly equal.
        if (getHighScore() == value) {
            return;
        }

        JSONObject footBallNode = getFootballNode(true);
        // Any differing value is stored, lower or higher. For example, a stored 120 and a value of
        // 80 is replaced with 80.
        JsonUtil.putLong(footBallNode, "highScore", value);

        Options.getWrite().invalidate();
    }

}
