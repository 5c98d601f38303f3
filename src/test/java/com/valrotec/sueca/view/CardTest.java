/*
 * Walks all 40 cards by suit and by rank, strongest first, and checks each card's string round
 * trip, its points, its place in a sorted hand and that it is weaker than the rank before it.
 */
package com.valrotec.sueca.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CardTest {

    @Test
    public void pointsStrengthAndHandOrderFollowSueca() {
        Context context = RuntimeEnvironment.getApplication();
        String ranks = "A7KJQ65432"; // strongest first
        int[] points = {11, 10, 4, 3, 2, 0, 0, 0, 0, 0};
        String suits = "HSDC"; // the order of suits in a sorted hand
        int total = 0;
        for (int s = 0; s < 4; s++) {
            for (int r = 0; r < 10; r++) {
                String form = "" + ranks.charAt(r) + suits.charAt(s);
                Card card = Card.fromSimpleString(context, form);
                assertEquals(form, card.toSimpleString());
                assertEquals(form, points[r], card.getValue());
                // Hearts come first: AH is 1, 7S is 1*10 + 1 + 1 = 12, and 2C is 40.
                assertEquals(form, s * 10 + r + 1, card.getOrder());
                if (r > 0) {
                    assertTrue(form, Card.fromSimpleString(context, ranks.charAt(r - 1) + suits.substring(s, s + 1)).getPeso() > card.getPeso());
                }
                total += card.getValue();
            }
        }
        // Each suit gives 11 + 10 + 4 + 3 + 2 = 30, and four suits give 120.
        assertEquals(120, total);
    }
}
