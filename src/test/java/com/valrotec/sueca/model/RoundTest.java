/*
 * Checks how Round picks a trick's winner and counts its points, with spades as trump, and that
 * its string form reads back with the same players and winner.
 */
package com.valrotec.sueca.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.valrotec.sueca.view.Card;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RoundTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Index 0 is null so that array positions match player ids 1 to 4.
     */
    private final Player[] players = {null, new Player("1", 0, true, 1), new Player("2", 0, false, 2),
            new Player("3", 0, false, 3), new Player("4", 0, false, 4)};

    /** A trick with spades as trump, its cards played by 1, 4, 2 and 3. */
    private Round trick(String... cards) {
        Round round = new Round(Card.fromSimpleString(context, "QS"));
        int[] order = {1, 4, 2, 3};
        for (int i = 0; i < cards.length; i++) {
            round.addCard(Card.fromSimpleString(context, cards[i]), players[order[i]]);
        }
        return round;
    }

    @Test
    public void withoutACutTheStrongestCardOfTheLedSuitWins() {
        // AH by player 4 beats KH and 2H, and the off-suit 7C plays no part.
        assertEquals(4, trick("KH", "AH", "7C", "2H").getWinner());
        // 7H ranks above QH and JH, so player 2 wins, and an off-suit ace does not.
        assertEquals(2, trick("QH", "JH", "7H", "AC").getWinner());
        // Trump led: the strongest trump wins.
        assertEquals(3, trick("2S", "KS", "AH", "7S").getWinner());
        // A trick with only three cards has no winner yet, given as 0.
        assertEquals(0, trick("2S", "KS", "AH").getWinner());
        // AH 11 + 7S 10 + KS 4 + 2S 0 = 25.
        assertEquals(11 + 10 + 4, trick("2S", "KS", "AH", "7S").getPoints());
    }

    @Test
    public void aCutWinsUnlessAStrongerTrumpFollows() {
        // The lowest trump, 2S, beats the ace of the led suit.
        assertEquals(4, trick("AH", "2S", "7H", "KH").getWinner());
        assertEquals(3, trick("2H", "AH", "3S", "7S").getWinner());
        // 7S is the stronger trump, so player 4 keeps the trick against the later 3S.
        assertEquals(4, trick("2H", "7S", "3S", "AH").getWinner());
    }

    @Test
    public void theStringFormReadsBack() {
        Round played = trick("AH", "7C", "QS", "2D");
        // The form is the cards, a colon, then the ids of the players in play order.
        String[] form = played.toSimpleString().split(":");
        assertEquals("AH,7C,QS,2D:1,4,2,3", played.toSimpleString());

        Round read = new Round(played.trunfo);
        // The ids are matched back to the player objects given, so index 2 (the third card) is
        // player 2 itself.
        read.fromSimpleString(context, form[0], form[1], players[1], players[2], players[3], players[4]);
        assertEquals(played.toSimpleString(), read.toSimpleString());
        assertSame(players[2], read.players.get(2));
        assertEquals(played.getWinner(), read.getWinner());
    }
}
