/*
 * Checks that a new deck holds 40 distinct cards and reads back from its comma-separated string
 * form, and that DealCards takes the first ten cards and returns them sorted.
 */
package com.valrotec.sueca.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valrotec.sueca.view.Card;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeckTest {

    @Test
    public void aNewDeckReadsBackFromItsStringFormAndDealsSortedHands() {
        Deck deck = new Deck(RuntimeEnvironment.getApplication());
        deck.NewDeck();
        String form = deck.toSimpleString();
        List<String> tokens = Arrays.asList(form.split(","));
        assertEquals(40, new HashSet<>(tokens).size());

        Deck read = new Deck(RuntimeEnvironment.getApplication());
        read.importFromString(form);
        assertEquals(form, read.toSimpleString());

        List<Card> hand = read.DealCards(10);
        assertEquals(30, read.cartas.size());
        // The other 30 cards keep their order, so the dealt cards come off the front.
        assertEquals(String.join(",", tokens.subList(10, 40)), read.toSimpleString());
        for (int i = 0; i < 10; i++) {
            assertTrue(tokens.subList(0, 10).contains(hand.get(i).toSimpleString()));
            // Strictly rising getOrder, together with the contains check, means the hand holds
            // exactly the first ten tokens, sorted.
            if (i > 0) assertTrue(hand.get(i - 1).getOrder() < hand.get(i).getOrder());
        }
    }
}
