/*
 * Immutable row of leaderboard data, holding a display name, a lap time as text and an avatar URL,
 * each stored exactly as given.
 */
package com.sollenix.qjhulian.ui.mycar;

public class LeaderboardItem {
    private String playerName;
    private String playerTime;
    private String playerAvatarUrl;

    public LeaderboardItem(String playerName, String playerTime, String playerAvatarUrl) {
        this.playerName = playerName;
        this.playerTime = playerTime;
        this.playerAvatarUrl = playerAvatarUrl;
    }

    public String getPlayerName() {
        return playerName;
    }

    public String getPlayerTime() {
        return playerTime;
    }

    public String getPlayerAvatarUrl() {
        return playerAvatarUrl;
    }

}
