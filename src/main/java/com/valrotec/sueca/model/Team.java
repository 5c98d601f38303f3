/*
 * Holds a named pair of players with two tallies: Score, stored as given, and MainScore, which
 * setMainScore caps at a maximum the caller supplies.
 */
package com.valrotec.sueca.model;

public class Team
{
    /**
     * Starts at 0; the Score view draws one dot per point.
     */
    private int MainScore;
    private Player player1;
    private Player player2;
    private int Score;
    private String TeamName;

    public Team(String teamName, Player player1, Player player2)
    {
        this.player1 = player1;
        this.player2 = player2;

        TeamName = teamName;
    }

    public int getMainScore()
    {
        return MainScore;
    }

    public Player getPlayer1()
    {
        return player1;
    }

    public Player getPlayer2()
    {
        return player2;
    }

    public int getScore()
    {
        return Score;
    }

    public String getTeamName()
    {
        return TeamName;
    }

    /**
     * Only an upper cap applies: value 7 with totalMain 5 stores 5, while negative values pass
     * unchanged.
     */
    public void setMainScore(int value, int totalMain)
    {
        MainScore = value;
        if (MainScore > totalMain) {
            MainScore = totalMain;
        }
    }

    public void setPlayer1(Player player)
    {
        player1 = player;
    }

    public void setPlayer2(Player player)
    {
        player2 = player;
    }

    public void setScore(int value)
    {
        Score = value;
    }

    public void setTeamName(String value)
    {
        TeamName = value;
    }
}
