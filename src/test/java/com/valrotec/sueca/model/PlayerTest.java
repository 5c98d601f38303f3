/*
 * Plays 200 deals to the end with four computer players and checks that each card getCard picks is
 * in the hand, passes isCardValid and follows the led suit whenever the hand has it. A second test
 * reads a hand back from its string form, including an emptied hand.
 */
package com.valrotec.sueca.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valrotec.sueca.view.Card;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    @Test
    public void theComputerAlwaysPlaysACardFromItsHandThatFollowsSuitWhenItCan() {
        Deck deck = new Deck(RuntimeEnvironment.getApplication());
        // next[id] is the seat after id: 1, 4, 2, 3 and back to 1; index 0 is unused.
        int[] next = {0, 4, 3, 1, 2};
        for (int deal = 0; deal < 200; deal++) {
            deck.NewDeck();
            Player[] p = new Player[5];
            for (int id = 1; id <= 4; id++) {
                p[id] = new Player("p" + id, 0, false, id);
                p[id].setCartas(deck.DealCards(10));
            }
            // In each call the last argument is the player two seats on in that order: 1 with 2, 3
            // with 4.
            p[1].setOtherPlayers(p[3], p[4], p[2]);
            p[2].setOtherPlayers(p[3], p[4], p[1]);
            p[3].setOtherPlayers(p[1], p[2], p[4]);
            p[4].setOtherPlayers(p[1], p[2], p[3]);
            // Trump holder and card vary with the deal: deal 5 takes player 2's sixth card.
            Card trump = p[1 + deal % 4].getCartas().get(deal % 10);
            for (int id = 1; id <= 4; id++) p[id].setTrunfo(trump);

            ArrayList<Round> tricks = new ArrayList<>();
            int turn = 1 + deal % 4;
            for (int t = 0; t < 10; t++) {
                Round trick = new Round(trump);
                for (int i = 0; i < 4; i++, turn = next[turn]) {
                    Card card = p[turn].getCard(trick, deal % 2, tricks);
                    assertTrue(p[turn].isCardValid(card, trick));
                    // Checked before the card is removed; a card off the led suit passes only if
                    // the hand holds none of that suit.
                    assertTrue(trick.cards.isEmpty() || card.getNaipe() == trick.cards.get(0).getNaipe()
                            || p[turn].getCartas().stream().noneMatch(c -> c.getNaipe() == trick.cards.get(0).getNaipe()));
                    // A true remove proves the card was in the hand, and it keeps the hands in
                    // step, so all are empty after ten tricks.
                    assertTrue(p[turn].getCartas().remove(card));
                    trick.addCard(card, p[turn]);
                }
                tricks.add(trick);
                // getWinner gives a player id, which leads the next trick.
                turn = trick.getWinner();
            }
        }
    }

    @Test
    public void aHandReadsBackFromItsStringFormAndAPlayedOutHandAsEmpty() {
        Player player = new Player("p1", 0, true, 1);
        player.importCardsFromString(RuntimeEnvironment.getApplication(), "AS,7H,2C");
        assertEquals("AS,7H,2C", player.cardsToSimpleString());

        // An emptied hand's string form must read back as no cards.
        player.setCartas(new ArrayList<>());
        player.importCardsFromString(RuntimeEnvironment.getApplication(), player.cardsToSimpleString());
        assertTrue(player.getCartas().isEmpty());
    }
}
