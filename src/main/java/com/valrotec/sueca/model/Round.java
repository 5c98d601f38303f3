/*
 * Records one trick as the cards laid and, at the same index, the player who laid each one. It
 * decides the trick by the lead suit and by the trump suit of the card given at construction.
 * getWinner maps the winning card back to a player through that shared index, and getPoints sums
 * the card values. toSimpleString and fromSimpleString convert both lists to compact text and
 * back.
 */
package com.valrotec.sueca.model;

import android.content.Context;

import com.valrotec.sueca.view.Card;

import java.util.ArrayList;

public class Round
{
    public ArrayList<Card> cards = new ArrayList<Card>();
    /**
     * Parallel to cards: players.get(i) laid cards.get(i), so both lists must grow together.
     */
    public ArrayList<Player> players = new ArrayList<Player>();
    public Card trunfo;

    public Round(Card trunfo)
    {
        this.trunfo = trunfo;
    }

    public void addCard(Card card, Player player)
    {
        // Adding both or neither keeps the lists aligned; null input is ignored.
        if (card != null && player != null)
        {
            // Remove the card background.
            card.setBackgroundResource(0);
            cards.add(card);
            players.add(player);
        }
    }

    /// Get id of the player who won the round, or 0 while the round
    /// does not have four cards.
    public int getWinner()
    {
        int winner = 0;

        if (cards.size() == 4)
        {
            // Set at the first trump laid on a non-trump lead; after that only a higher-peso trump
            // can take the trick.
            boolean ehTrunfo = false;

            Card firstCard = cards.get(0);
            Card winCard = firstCard;

            for (Card card : cards)
            {
                if (card.getNaipe() != firstCard.getNaipe() && card.getNaipe() == trunfo.getNaipe())
                {
                    if (!ehTrunfo)
                    {
                        winCard = card;
                    }
                    ehTrunfo = true;
                }

                // Following suit wins only by higher peso. A card of a third suit never wins, and
                // once a trump has taken over, this branch no longer applies.
                if (card.getNaipe() == firstCard.getNaipe() && card.getPeso() > winCard.getPeso() && !ehTrunfo)
                {
                    winCard = card;
                }

                if (card.getNaipe() == trunfo.getNaipe() && ehTrunfo && card.getPeso() > winCard.getPeso())
                {
                    winCard = card;
                }
            }

            // indexOf finds the same Card object, and its index gives the player. With hearts as
            // trump and plays 7C, AC, 2H, KC: AC beats 7C, 2H takes over as trump, KC is ignored,
            // so the player at index 2 wins.
            int indice = cards.indexOf(winCard);
            winner = players.get(indice).getId();
        }

        return winner;
    }

    public int getPoints()
    {
        int points = 0;
        for (Card card: cards)
        {
            // Values are A 11, 7 10, K 4, J 3, Q 2 and 0 for the rest, so the four cards above
            // give 25.
            points += card.getValue();
        }
        return points;
    }


    @Override
    public String toString()
    {
        String str = "CountRound:" + Integer.toString(cards.size()) + "\n";

        for (Card card: cards)
        {
            str += card.toString() + "\n";
        }

        return str;
    }

    // Cards and player ids, e.g. "AH,7C:1,2".
    public String toSimpleString() {
        String seq = "";
        if (this.cards != null) {
            for (Card card : cards) {
                seq = seq + card.toSimpleString() + ",";
            }
            // Strips the trailing comma; with no cards, only ":" and the player ids remain.
            if (!seq.trim().equals(""))
                seq = seq.substring(0, seq.lastIndexOf(","));

            seq += ":";

            for (Player player : players) {
                seq = seq + String.valueOf(player.getId()) + ",";
            }

            if (seq.endsWith(","))
                seq = seq.substring(0, seq.lastIndexOf(","));
        }
        return seq;
    }

    /**
     * Both lists are replaced. Cards such as "AH,7C" and players such as "1,2" are parsed
     * separately, so the pairing relies on both naming entries in the same order.
     */
    public void fromSimpleString(Context context, String cards, String players, Player player1, Player player2, Player player3, Player player4) {
        String[] cardList = cards.split(",");

        this.cards = new ArrayList<Card>();

        for (String cardInfo: cardList) {
            // Each token needs at least two characters, rank then suit; the letters match
            // Card.toSimpleString.
            char valueChar = cardInfo.charAt(0);
            char naipeChar = cardInfo.charAt(1);
            Card.Carta carta = null;
            Card.Naipe naipe = null;

            switch (valueChar) {
                case '2':
                    carta = Card.Carta.DOIS;
                    break;
                case '3':
                    carta = Card.Carta.TRES;
                    break;
                case '4':
                    carta = Card.Carta.QUATRO;
                    break;
                case '5':
                    carta = Card.Carta.CINCO;
                    break;
                case '6':
                    carta = Card.Carta.SEIS;
                    break;
                case '7':
                    carta = Card.Carta.SETE;
                    break;
                case 'Q':
                    carta = Card.Carta.DAMA;
                    break;
                case 'J':
                    carta = Card.Carta.VALETE;
                    break;
                case 'K':
                    carta = Card.Carta.REI;
                    break;
                case 'A':
                    carta = Card.Carta.AS;
                    break;
            }
            switch (naipeChar) {
                case 'C':
                    naipe = Card.Naipe.PAUS;
                    break;
                case 'H':
                    naipe = Card.Naipe.COPAS;
                    break;
                case 'S':
                    naipe = Card.Naipe.ESPADAS;
                    break;
                case 'D':
                    naipe = Card.Naipe.OUROS;
                    break;
            }
            // A token with an unknown rank or suit letter is skipped without error.
            if (naipe != null && carta != null)
                this.cards.add(new Card(context, naipe, carta));
        }

        String[] playerList = players.split(",");
        this.players = new ArrayList<Player>();

        for (String playerInfo: playerList) {
            Player player = null;

            // Only the first character counts, and each token must be non-empty; ids other than 1
            // to 4 are dropped.
            switch (playerInfo.charAt(0)) {
                case '1': player = player1; break;
                case '2': player = player2; break;
                case '3': player = player3; break;
                case '4': player = player4; break;
            }
            if (player != null)
                this.players.add(player);
        }
    }
}
