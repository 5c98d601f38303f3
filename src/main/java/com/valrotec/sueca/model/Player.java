/*
 * Models one seat of a four-player trump card game: its hand, the trump card, its partner and its
 * two opponents, plus a rule-based choice of the card to play. getCard is the entry point and
 * hands off to getSafestCardRound, which combines follow-suit, cut and best-card queries over the
 * hand and the current Round. Those queries dereference trunfo, the other players and cartas
 * without null checks. So setTrunfo, setOtherPlayers and a hand from setCartas or
 * importCardsFromString are needed first. SimulateCardPoints plays a trick forward by asking the
 * later seats' getCard in turn.
 */
package com.valrotec.sueca.model;

import android.content.Context;

import com.valrotec.sueca.view.Card;
import com.valrotec.sueca.view.Card.Carta;
import com.valrotec.sueca.view.Card.Naipe;

import java.util.ArrayList;

public class Player implements java.io.Serializable {
	private static final long serialVersionUID = 1493475286881647958L;
	private String name;
	private int id = 0;
	/**
	 * Only its suit is read, to tell trump cards from the rest.
	 */
	private Card trunfo; // trunfo do jogo
	private ArrayList<Card> cartas; // cartas na mao
	private boolean human = false;
	private int XP;
	// ajudas
	private Player adv1;
	private Player adv2;
	private Player mate;
	/**
	 * CanPlaySafe reads these flags on the opponents; this class never sets them to false.
	 */
	public boolean hasCopas = true;
	public boolean hasEspadas = true;
	public boolean hasOuros = true;
	public boolean hasPaus = true;
	public int timeouts = 0;
	private DBProfile participant = null;

	/**
	 * Same token format and skipping rules as Deck.importFromString, except that tokens shorter
	 * than 2 characters are skipped too, so the empty string of a played-out hand reads back as an
	 * empty hand. Replaces the whole hand.
	 */
	public void importCardsFromString(Context context, String cardsstr){
		String[] cards = cardsstr.split(",");
		cartas = new ArrayList<Card>();
		
		for (String card:cards){
			Carta c = null;
			Naipe n = null;
			// Guards the two charAt calls that follow.
			if (card.length() < 2) continue;
			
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
	
	/**
	 * A hand of AS and 7H gives "AS,7H", assuming Card.toSimpleString returns those tokens; a null
	 * or empty hand gives "".
	 */
	public String cardsToSimpleString() {
		String ret = "";

		if (cartas != null && cartas.size() > 0) {
			
			for (Card c: cartas)
				ret = ret + c.toSimpleString() + ",";

			if (!ret.trim().equals(""))
				ret = ret.substring(0, ret.lastIndexOf(","));
		}
		return ret;
	}

	/**
	 * Returns the first card in the hand whose simple string matches, or null.
	 */
	public Card getCardfromSimpleString(String simple){
		if (cartas != null && cartas.size() > 0)
			for (Card card:cartas)
				if (card.toSimpleString().equals(simple))
					return card;
		return null;
	}
	
	public Player(String _name, int _XP, boolean _human, int _id) {
		name = _name;
		XP = _XP;
		setHuman(_human);
		id = _id;
	}

	public boolean temNaipe(Card carta) {

		for (Card c : cartas)
			if (c.getNaipe() == carta.getNaipe())
				return true;
		return false;
	}

	public boolean temNaipeMaior(Card carta) {

		for (Card c : cartas)
			if (c.getNaipe() == carta.getNaipe() && c.getPeso() > carta.getPeso())
				return true;
		
		return false;
	}

	/**
	 * Follow-suit rule: any card is allowed when the round is empty. After that a card must match
	 * the lead suit, unless the hand holds none of that suit. A null card is rejected once the
	 * round has a card.
	 */
	public boolean isCardValid(Card carta, Round ronda) {

		if (ronda == null || ronda.cards == null || ronda.cards.size() <= 0)
			return true;
		else {
			if (carta != null && carta.getNaipe() == ronda.cards.get(0).getNaipe())
				return true;
		}

		if (carta != null && !temNaipe(ronda.cards.get(0)))
			return true;
		
		return false;
	}
	
	/**
	 * A cut means a trump played to a round led in another suit; a trump lead never counts as cut.
	 */
	public boolean estaCortada(Round ronda) {

		if (ronda.cards.size() > 0){
			boolean cut = false;

			Card primera = ronda.cards.get(0);
			for (Card c : ronda.cards)
				if (c.getNaipe() != primera.getNaipe() && c.getNaipe() == trunfo.getNaipe())
					cut = true;

			return cut;
		}
		return false;
	}

	/**
	 * Starts with the lead card and raises it to higher-peso cards of the lead suit until a cut
	 * appears. The first off-suit trump then wins whatever its peso, and after that only higher
	 * trumps replace it. Example: lead COPAS 7, then COPAS AS, then a low trump, then a higher
	 * trump gives the higher trump.
	 */
	public Card getBestCardRound(Round ronda) {

		if (ronda.cards.size() > 0){
			boolean acut = false;

			Card primera = ronda.cards.get(0);
			Card max = primera;

			for (Card c : ronda.cards) {
				if (c.getNaipe() != primera.getNaipe() && c.getNaipe() == trunfo.getNaipe()) {
					if (acut == false)
						max = c;
					acut = true;
				}
				if (c.getNaipe() == primera.getNaipe() && c.getPeso() > max.getPeso() && !acut)
					max = c;
				if (c.getNaipe() == trunfo.getNaipe() && acut && c.getPeso() > max.getPeso())
					max = c;
			}
			return max;
		}
		return null;

	}

	/**
	 * Returns the first same-suit higher card in hand order, which is not necessarily the lowest
	 * or highest such card.
	 */
	public Card getBiggerCard(Card compare) {

		Card max = null;

		if (cartas.size() > 0) {
			
			for (Card card : cartas){
				if (card.getNaipe() == compare.getNaipe() && card.getPeso()>compare.getPeso()){
					max = card;
					break;
				}
			}
		}
		return max;
	}
	
	/**
	 * With all false, trump cards are ignored and null comes back when the hand holds only trumps.
	 * On equal peso the earlier card is kept.
	 */
	public Card getBiggestCard(boolean all) { // Retorna a maior carta a ser jogada sem cortar

		Card max = null;

		if (cartas.size() > 0) {
			
			for (Card card : cartas){
				if (all){
					if (max == null)
						max = card;
					if (card.getPeso() > max.getPeso())
						max = card;				
				}
				else{
					if (max == null && card.getNaipe() != trunfo.getNaipe())
						max = card;
					if (max != null && card.getPeso() > max.getPeso() && card.getNaipe() != trunfo.getNaipe())
						max = card;
				}
			}
		}
		return max;
	}

	/**
	 * Same selection as getBiggestCard but for the lowest peso.
	 */
	public Card getSmallestCard(boolean all) {// Retorna a menor carta a ser jogada sem cortar

		Card min = null;

		if (cartas.size() > 0) {
			
			for (Card card : cartas){
				if (all){
					if (min == null || card.getPeso() < min.getPeso())
						min = card;
				}
				else{
					if (min == null && card.getNaipe() != trunfo.getNaipe())
						min = card;
					if (min != null && card.getPeso() < min.getPeso() && card.getNaipe() != trunfo.getNaipe())
						min = card;
				}
			}
		}
		return min;
	}

	public Card getBiggestCardNaipe(Naipe naipe) { // Retorna a maior carta do naipe

		Card max = null;

		if (cartas.size() > 0) {
			
			for (Card card : cartas){
				if (max == null && card.getNaipe() == naipe)
					max = card;
				
				if (max != null && card.getNaipe() == naipe && card.getPeso() > max.getPeso())
					max = card;
			}
		}
		return max;
	}

	public Card getSmallestCardNaipe(Naipe naipe) {

		Card min = null;

		if (cartas.size() > 0) {

			for (Card card : cartas)
				if (min == null && card.getNaipe() == naipe)
					min = card;
				else if (min != null && card.getNaipe() == naipe && card.getPeso() < min.getPeso())
					min = card;
		}
		return min;
	}

	/**
	 * Also true for an empty round. Seats are looked up by the index of the best card in
	 * ronda.cards, so players must run parallel to cards.
	 */
	public boolean vaiDaEquipa(Round ronda) {

		Card max = getBestCardRound(ronda);
		if (max != null) {
			int pos = ronda.cards.indexOf(max);
			Player p = ronda.players.get(pos);

			if (p != mate)
				return false;
		}
		return true;
	}

	public boolean vaiDoAdversario(Round ronda) {

		Card max = getBestCardRound(ronda);
		if (max != null) {
			int pos = ronda.cards.indexOf(max);
			Player p = ronda.players.get(pos);

			if (p == adv1 || p == adv2)
				return true;
		}
		return false;
	}

	/**
	 * Copies the round under the same trump, adds the candidate card, then fills the remaining
	 * seats up to four cards. Seats follow the id order 1, 4, 2, 3, 1, and each later player picks
	 * with its own getCard. A win for an opponent gives -1; otherwise the result is the round's
	 * points.
	 */
	public int SimulateCardPoints(Card carta, Round ronda, int depth, ArrayList<Round> simJogadas) {
		Round testRonda = new Round(trunfo);

		for (int i = 0; i < ronda.cards.size(); i++)
			testRonda.addCard(ronda.cards.get(i), ronda.players.get(i));
		testRonda.addCard(carta, this);

		Player next;
		int nextid = id;
		for (int i=ronda.cards.size()+1; i<4;i++){
			switch (nextid) {
			case 1:	nextid = 4; break;
			case 2:	nextid = 3; break;
			case 3:	nextid = 1; break;
			case 4:	nextid = 2; break;
			}
			
			next = null;
			
			if (nextid == adv1.id)
				next = adv1;
			if (nextid == adv2.id)
				next = adv2;
			if (nextid == mate.id)
				next = mate;
			
			if (next!=null)
				testRonda.addCard(next.getCard(testRonda, depth, simJogadas), next);
		}
		
		int vencedor = testRonda.getWinner();

		if (vencedor != id && vencedor != mate.id)
			return -1;

		return testRonda.getPoints();
	}

	public boolean hasCard(Naipe naipe, Carta carta){
		for (Card c: cartas)
			if (c.getNaipe() == naipe && c.getCarta() == carta)
				return true;
		return false;
	}
	
	public boolean RoundHasCard(Round r, Naipe naipe, Carta carta){
		for (Card c: r.cards)
			if (c.getNaipe() == naipe && c.getCarta() == carta)
				return true;
		return false;
	}

	/**
	 * Looks directly into both opponents' hands and at the cards already in the current round.
	 * Returns true only when none of them holds a higher card of the same suit.
	 */
	public boolean isCardGreatestInGame(Card c, ArrayList<Round> allRounds, Round currentRound ){
		Card biggest = null;
		for (Card adv:adv1.getCartas())
			if (adv.getNaipe() == c.getNaipe() && adv.getPeso() > c.getPeso())
				biggest = adv;
		
		for (Card adv:adv2.getCartas())
			if (adv.getNaipe() == c.getNaipe() && adv.getPeso() > c.getPeso())
				biggest = adv;

		for (Card adv:currentRound.cards)
			if (adv.getNaipe() == c.getNaipe() && adv.getPeso() > c.getPeso())
				biggest = adv;
		
		return biggest == null ? true : false;		
	}
	
	/**
	 * Also refuses the card when either opponent is flagged as lacking its suit, since that
	 * opponent could trump it.
	 */
	public boolean CanPlaySafe(Card carta, Round ronda, int depth, ArrayList<Round> simJogadas){

		if (carta == null)
			return false;
		
		if (!isCardGreatestInGame(carta, simJogadas, ronda))
			return false;
		
		boolean canplay = true;
		
		switch (carta.getNaipe()){
		case COPAS: if (!adv1.hasCopas || !adv2.hasCopas) canplay = false; break;
		case ESPADAS: if (!adv1.hasEspadas || !adv2.hasEspadas) canplay = false; break;
		case OUROS: if (!adv1.hasOuros || !adv2.hasOuros) canplay = false; break;
		case PAUS: if (!adv1.hasPaus || !adv2.hasPaus) canplay = false; break;
		}
		
		return canplay;
	}
	
	/**
	 * Returns null when the best card in the round was played by neither the partner nor an
	 * opponent; getCard then falls back to its default card.
	 */
	public Card getSafestCardRound(Round ronda, int depth, ArrayList<Round> simJogadas) {

		Card retCard = null;

		// When leading, prefers the highest non-trump card and then the highest overall, but keeps
		// it only if CanPlaySafe allows. Otherwise it leads the lowest non-trump card, or the
		// lowest card overall.
		if (ronda.cards.size() == 0) { //Fui eu que comecei
			//Certenho que nao corto
			retCard = getBiggestCard(false);
			if (retCard == null)
				retCard = getBiggestCard(true);

			if (CanPlaySafe(retCard, ronda, depth, simJogadas) == false)
				retCard = null;
			
			if (retCard == null){
				if (getSmallestCard(false) != null)
					retCard = getSmallestCard(false);
				else
					retCard = getSmallestCard(true);
			}		
		} else { // Nao comecei
			Card cardrounda = ronda.cards.get(0); // 1a carta da ronda
			Card bestcard = getBestCardRound(ronda); // melhor carta da roda

			if (vaiDoAdversario(ronda)) { // vou logo para o adv
				// An opponent has trumped. Holding the lead suit forces following it with the
				// lowest such card. Otherwise the hand over-trumps if getBiggerCard finds a higher
				// trump, or else discards its lowest non-trump card.
				if (bestcard.getNaipe() != cardrounda.getNaipe()){//adv vai cortar
					if (temNaipe(cardrounda)){
						retCard = getSmallestCardNaipe(cardrounda.getNaipe());
					}else if (getBiggerCard(bestcard)!=null) // nao tenho naipe: jogo trunfo maior que o do adv
						retCard = getBiggerCard(bestcard);
					else if (getSmallestCard(false) != null) // nao tenho naipe, nao ha cartas maiores, entao vou descartar pequena.
						retCard = getSmallestCard(false);
					else
						retCard = getSmallestCard(true);
				}
				else{ //adv nao vai cortar
					// An opponent is winning in the lead suit. The hand overtakes it only with a
					// card that CanPlaySafe accepts.
					if (getBiggerCard(bestcard)!=null){ // tenho uma maior sem cortar
						Card bigCard = getBiggerCard(bestcard);
						if (CanPlaySafe(bigCard, ronda, depth, simJogadas) == true)
							retCard = bigCard;
					}
					// Fallback order: lowest card of the lead suit, then lowest trump, then lowest
					// non-trump, then lowest card.
					if (retCard == null){
						if (getSmallestCardNaipe(cardrounda.getNaipe()) != null) // nao tenho maior, o melhor e descartae pequena
							retCard = getSmallestCardNaipe(cardrounda.getNaipe());
						else if (getSmallestCardNaipe(trunfo.getNaipe()) != null)
							retCard = getSmallestCardNaipe(trunfo.getNaipe());
						else if (getSmallestCard(false) != null) 
							retCard = getSmallestCard(false);
						else
							retCard = getSmallestCard(true);
					}
				}

			} else if (vaiDaEquipa(ronda)) { //vou logo para os meusayudas
				// The partner is winning by trumping, so the highest card available is given to
				// the partner's trick.
				if (bestcard.getNaipe() != cardrounda.getNaipe()){ //mate corta
					if (getBiggestCardNaipe(cardrounda.getNaipe()) != null) // se tenho uma maior para dar a volta dou pois ele estava a cortar
						retCard = getBiggestCardNaipe(cardrounda.getNaipe());
					else if (getBiggestCard(false) != null) // nao tenho naipe: dou a maior carta que nao seja trunfo
						retCard = getBiggestCard(false);
					else
						retCard = getBiggestCard(true); // so tenho trunfos: dou o maior
				}
				else{ //mate nao corta
					// The partner is winning in the lead suit. A higher card of that suit is
					// played if the hand has one; otherwise the suit is followed low, or else the
					// highest card is given.
					if (getBiggerCard(bestcard)!=null) // tenho uma maior para ganhar a mao
						retCard = getBiggerCard(bestcard);
					else if (getSmallestCardNaipe(cardrounda.getNaipe()) != null) // para nao caotar tenho de seguir o naipe
						retCard = getSmallestCardNaipe(cardrounda.getNaipe());
					else if (getBiggestCard(false) != null) //da carta maior sem cortar
						retCard = getBiggestCard(false);
					else
						retCard = getBiggestCard(true); //da carta maior mas com trunfo
				}
			}
		}

		return retCard;
	}

	/**
	 * Returns null for an empty or null hand. When the heuristic yields nothing, it returns the
	 * first card in the hand.
	 */
	public Card getCard(Round ronda, int depth, ArrayList<Round> simJogadas) { // Retorna a carta para poder jogar

		if (cartas != null && cartas.size() > 0) {

			Card defaultCard = cartas.get(0);
			Card retcard = null;

			retcard = getSafestCardRound(ronda, depth, simJogadas);

			if (retcard == null)
				return defaultCard;
			return retcard;
		}
		return null;
	}

	public String toString() {
		String ret = "DBParticipant " + Integer.toString(id) + "\n";

		for (int i = 0; i < cartas.size(); i++)
			ret = ret + Integer.toString(i) + ":"
					+ cartas.get(i).toString() + "\n";

		return ret;
	}

	public ArrayList<Card> getCartas() {
		return cartas;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public DBProfile getParticipant() {
		return participant;
	}

	public Card getTrunfo() {
		return trunfo;
	}

	public int getXP() {
		return XP;
	}

	public boolean isHuman() {
		return human;
	}

	public void setCartas(ArrayList<Card> cartas) {
		this.cartas = cartas;
	}

	public void setHuman(boolean human) {
		this.human = human;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Must be called before any AI method, which reads adv1, adv2 and mate without null checks.
	 */
	public void setOtherPlayers(Player adv1, Player adv2, Player mate) {
		this.adv1 = adv1;
		this.adv2 = adv2;
		this.mate = mate;
	}

	public void setParticipant(DBProfile participant) {
		this.participant = participant;
	}

	public void setTrunfo(Card trunfo) {
		this.trunfo = trunfo;
	}

	public void setXP(int xP) {
		XP = xP;
	}
}
