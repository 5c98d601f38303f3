/*
 * Builds, shuffles, deals and serialises the pool of Card objects for one game. NewDeck or
 * importFromString must run before DealCards or toString, because both replace the cartas list
 * that the other methods read. DealCards takes cards off the front of that list, so each deal
 * shrinks the deck. toSimpleString joins each card's simple string with commas, and
 * importFromString parses comma-separated rank-then-suit tokens back into cards in the same order.
 */
package com.valrotec.sueca.model;

import android.content.Context;

import com.valrotec.sueca.view.Card;
import com.valrotec.sueca.view.Card.Carta;
import com.valrotec.sueca.view.Card.Naipe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class Deck {
	public ArrayList<Card> cartas;
	Context context;

	public Deck(Context context) {
		this.context = context;
	}

	/**
	 * Creates 40 cards, one for each pairing of the first four Naipe values with the first ten
	 * Carta values, then shuffles the list in place three times.
	 */
	public void NewDeck() {
		cartas = new ArrayList<Card>();

		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 10; j++) {
				Card carta = new Card(context, Naipe.values()[i],
						Carta.values()[j]);
				cartas.add(carta);
			}
		}

		Collections.shuffle(cartas);
		Collections.shuffle(cartas);
		Collections.shuffle(cartas);

	}

	/**
	 * Takes up to num cards from the front of the deck and returns them sorted by ascending
	 * getOrder. With 3 cards left and num 10, the hand holds 3 cards and the deck ends empty.
	 * Removal goes through the iterator so the list can shrink during iteration.
	 */
	public ArrayList<Card> DealCards(int num) {
		ArrayList<Card> hand = new ArrayList<Card>();

		if (cartas.size() > 0) {
			Iterator<Card> itr = cartas.iterator();
			for (int i = 0; i < num; i++) {
				if (itr.hasNext()) {
					hand.add(itr.next());
					itr.remove();
				}
			}
		}

		Collections.sort(hand, new Comparator<Card>() {
			@Override
			public int compare(Card c1, Card c2) {
				return c1.getOrder() - c2.getOrder();
			}
		});

		return hand;
	}
	
	/**
	 * The first character of each token picks the rank and the second picks the suit. A token with
	 * either one unknown is dropped, so "AS,XH,7H" yields AS of ESPADAS and then SETE of COPAS.
	 */
	public void importFromString(String cardsstr){
		String[] cards = cardsstr.split(",");
		cartas = new ArrayList<Card>();
		
		for (String card:cards){
			Carta c = null;
			Naipe n = null;
			
			char ch = card.charAt(0);
			char naipe_ch = card.charAt(1);
			switch (ch){
			case '2': c = Carta.DOIS; break;
			case '3': c = Carta.TRES; break;
			case '4': c = Carta.QUATRO; break;
			case '5': c = Carta.CINCO; break;
			case '6': c = Carta.SEIS; break;
			case '7': c = Carta.SETE; break;
			case 'A': c = Carta.AS; break;
			case 'K': c = Carta.REI; break;
			case 'Q': c = Carta.DAMA; break;
			case 'J': c = Carta.VALETE; break;
			}
			switch (naipe_ch){
			case 'C': n = Naipe.PAUS; break;
			case 'H': n = Naipe.COPAS; break;
			case 'D': n = Naipe.OUROS; break;
			case 'S': n = Naipe.ESPADAS; break;
			}
			if (c!=null && n!=null){
				Card newcard = new Card(context, n, c);
				cartas.add(newcard);
			}
		}
	}
	
	public String toSimpleString() {
		String ret = "";

		if (cartas != null)
			for (Card c: cartas)
				ret = ret + c.toSimpleString() + ",";

		// Removes the trailing comma; a null or empty deck gives an empty string.
		if (!ret.trim().equals(""))
			ret = ret.substring(0, ret.lastIndexOf(","));
		return ret;
	}

	public String toString() {
		String ret = "";
		Iterator<Card> itr = cartas.iterator();
		while (itr.hasNext()) {
			Card c = itr.next();
			ret = ret + c.toString() + "\n";
		}
		return ret;
	}
}
