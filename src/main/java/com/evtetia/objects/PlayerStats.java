package com.evtetia.objects;

/**
 * One player's counters from the statistics table, as the stats panels show them; all 0 until
 * DatabaseManager.getUserStats fills them.
 */
public class PlayerStats {
    public int gamesPlayed;
    public int topPosition;
    public int highScoreVsPlayers;
    public int highScoreAgainstTime;
    public int duelWins;
}
