/*
 * Records the cards of one trick as Serializable pairs of card filename and player name. The
 * drawable is transient, so getImage returns null until createImage has been called with a
 * Context. This holds after every deserialization too. createImage turns the stored filename into
 * a resource id through Card.getDrawable.
 */
package com.valrotec.sueca.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.valrotec.sueca.view.Card;

import java.util.ArrayList;

public class PlayedRound implements java.io.Serializable {

	private static final long serialVersionUID = 3531728218567118338L;
	public class PlayedCard implements java.io.Serializable {

		private static final long serialVersionUID = -7046799882527402220L;

		private String CardFilename;
		private String PlayerName;
		private transient Drawable image;
		
		public void createImage(Context context){
			Resources r = context.getResources();
			image = r.getDrawable(Card.getDrawable(context, CardFilename));
		}
		
		public String getCardFilename() {
			return CardFilename;
		}

		public Drawable getImage(){
			return image;
		}
		
		public String getPlayerName() {
			return PlayerName;
		}

		public void setCardFilename(String cardFilename) {
			CardFilename = cardFilename;
		}

		public void setPlayerName(String playerName) {
			PlayerName = playerName;
		}

	}

	public ArrayList<PlayedCard> cards = new ArrayList<PlayedCard>();
}
