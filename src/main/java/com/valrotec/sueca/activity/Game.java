/*
 * Runs one match of a four-player card game in which player 1 plays by touch and players 2 to 4
 * are computer players. onCreate builds the players and teams and calls StartGame, which chains
 * through Baralhar, doCortarBaralho, cortarDeck, DistribuirCartas, doTirarTrunfo and setTrunfo;
 * each step waits on a dialog or a background sleep before posting the next step to the UI thread.
 * After setTrunfo draws the table, onWindowFocusChanged posts MSG_START through WaitHandler, and
 * play loops through Play, moveViewToScreenCenter, PlayCard and NextPlayer until CurrentRound
 * holds four cards, when MSG_NEWROUND runs NewRound. After ten completed rounds GameOver scores
 * the deal and either ends the match or deals again. Hands, CurrentRound, rounds, CurrentPlayer,
 * played and trunfo are changed only on the UI thread; the background threads only sleep, play
 * sounds and post back.
 */
package com.valrotec.sueca.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.fenviza.sueca.R;
import com.valrotec.sueca.helper.PlayServices;
import com.valrotec.sueca.helper.Sound;
import com.valrotec.sueca.helper.Theme;
import com.valrotec.sueca.model.DBProfile;
import com.valrotec.sueca.model.Deck;
import com.valrotec.sueca.model.PlayedRound;
import com.valrotec.sueca.model.Player;
import com.valrotec.sueca.model.Round;
import com.valrotec.sueca.model.Team;
import com.valrotec.sueca.view.Card;
import com.valrotec.sueca.view.Score;

import java.util.ArrayList;
import java.util.Random;

/**
 * Seats are fixed by player id: 1 is the bottom (touch) hand, 2 the top, 3 the left and 4 the
 * right. equipa1 holds ids 1 and 2, and equipa2 holds ids 3 and 4.
 */
public class Game extends BaseGameActivity {
	
	/**
	 * Passed to Player.getCard for the computer moves, and used to pick the leaderboard, events
	 * and outbox flags in GameOver.
	 */
	public static final int DIF_EASY=0;
	public static final int DIF_HARD=1;
	/**
	 * Message codes handled by WaitHandler. Background threads send them so that the matching game
	 * step runs on the UI thread.
	 */
	public static final int MSG_PLAY=0;
	public static final int MSG_NEWROUND=1;
	public static final int MSG_START=2;
	
	/**
	 * Set from the "dificulty" intent extra in onCreate. It defaults to DIF_EASY.
	 */
	private int Dificulty=DIF_EASY;
	/**
	 * Id (1 to 4) of the player who started the current deal. The Continue button deals next from
	 * getNextPlayer of it, so a deal started by 3 is followed by one started by 1.
	 */
	private int LastStartPlayer;
	private Deck baralho = new Deck(this);
	private ImageView p1dest;
	private ImageView p2dest;
	private ImageView p3dest;
	private ImageView p4dest;
	/**
	 * Id of the seat whose turn it is. Play and PlayCard switch on it, so a value outside 1 to 4
	 * makes them skip the card steps.
	 */
	private int CurrentPlayer=1;
	private Player p1;
	private Player p2;
	private Player p3;
	private Player p4;
	/**
	 * While true, the touch handler ignores taps. It is set once player 1 picks a card and on each
	 * computer turn, and cleared on player 1's turn and after each completed round.
	 */
	private boolean played = false;
	
	private Round CurrentRound;
	/**
	 * Completed four-card rounds of the current deal, in play order. setTrunfo sets it to null,
	 * NewRound recreates it, and ten entries end the deal.
	 */
	private ArrayList<Round> rounds;
	private Team equipa1;
	private Team equipa2;
	/**
	 * Card turned from the chooser's hand by setTrunfo. It is null between deals, and the touch
	 * handler refuses taps while it is null.
	 */
	private Card trunfo;
	/**
	 * Set by setTrunfo so that the next focus gain starts the first round.
	 */
	private boolean waitingForLayout = false;
	/**
	 * Static, so each onCreate replaces it with a handler for the newest activity instance.
	 */
	private static Handler WaitHandler;
	/**
	 * Read from preference "prefDistribuidor". A value of 1 makes getChooser hand the trunfo
	 * choice to the partner seat.
	 */
	private int whostarts = 0;
	
	RelativeLayout mainview;
	
	AdRequest adRequest;
	
	/**
	 * Main score a team must reach to end the match. It comes from preference "prefJogosVitoria"
	 * and defaults to 5.
	 */
	private int roundspergame=5;
	
	boolean enableAnimations = true;
	
	public String getStr(int id){
		return getResources().getString(id);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_empty);

	try {
		adRequest = new AdRequest.Builder().build();
	} catch (Exception e) {
		
		e.printStackTrace();
	}

				// Load preferences
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		
		enableAnimations = preferences.getBoolean("prefEnableAnimations", true);
		// Both preferences are stored as strings and parsed here, so their defaults must also be
		// numeric strings.
		whostarts = Integer.parseInt(preferences.getString("prefDistribuidor","0"));
		roundspergame= Integer.parseInt(preferences.getString("prefJogosVitoria","5"));
		
		Dificulty=getIntent().getIntExtra("dificulty", DIF_EASY);
		this.finalscore=0;

		mainview= (RelativeLayout) findViewById (R.id.MainView);
		// Only the background is set at this point. The card backs are refreshed by drawViews
		// through reloadTheme(true) once the full game layout is loaded.
		reloadTheme(false);
		
        audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        
        
        // Keeps the display awake during the waits between computer moves.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // Randomize first player
        Random r = new Random();
        // nextInt(4)+1 gives 1 to 4.
        LastStartPlayer = r.nextInt(4)+1;
        
        // Shuffle, then initialize Players, Teams
        StartGame(LastStartPlayer);
        
        // StartGame has already been called above, but Baralhar does its work from a background
        // thread that posts to the UI thread. That work therefore runs only after onCreate
        // returns, when these players and teams exist.
        p1 = new Player(getStr(R.string.P1Name),0,true,1);
        p2 = new Player(getStr(R.string.P2Name),0,false,2);
        p3 = new Player(getStr(R.string.P3Name),0,false,3);
        p4 = new Player(getStr(R.string.P4Name),0,false,4);
        
        // Each call passes the two opposing players first and the partner last, which matches the
        // team split below.
        p1.setOtherPlayers(p3,p4,p2);
        p2.setOtherPlayers(p3,p4,p1);
        p3.setOtherPlayers(p1,p2,p4);
        p4.setOtherPlayers(p1,p2,p3);
        
        equipa1 = new Team(getStr(R.string.We),p1,p2);
        equipa2 = new Team(getStr(R.string.Them),p3,p4);
        
        // Initialize Score object
        score = new Score(this);
        
        
		// The score view is pinned to the top-left corner with 10 dp margins. drawViews attaches
		// it to the layout later.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP , RelativeLayout.TRUE);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT , RelativeLayout.TRUE);
		params.setMargins(getPixels(10), getPixels(10), 0, 0);
		score.setLayoutParams(params);

		score.setTeam1(equipa1,"#A69FF5");
		score.setTeam2(equipa2,"#F01620");
		score.setRounds(roundspergame);
        
		// Created on the UI thread inside onCreate, so handleMessage runs there even when a
		// background thread sends the message. The isFinishing check drops messages that arrive
		// after the activity has begun to close.
		WaitHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            	
            	/* End if 'this' is no longer the currently running activity */
				if (isFinishing()) {
					return;
				}
            	
                if (msg.what == MSG_PLAY) Play();
                if (msg.what == MSG_NEWROUND) NewRound();
                if (msg.what == MSG_START) {
                	NewRound();
                	CurrentRound.trunfo=trunfo;
                }
            }
        };


        
	}
	
	/**
	 * Always applies the theme background. Only when invalidateCards is true does it set the
	 * face-down images on the tv, lv and rv hand views, skipping any id missing from the current
	 * layout.
	 */
	public void reloadTheme(boolean invalidateCards){
		
		mainview.setBackgroundResource(Theme.getBackground(this));
		
		// Card backs
		
		if(!invalidateCards) return;

		if(findViewById(R.id.tv1)!=null){
		((ImageView) findViewById(R.id.tv1)).setImageResource( Theme.getBackcard_Vertical(this));
		}
		if(findViewById(R.id.tv2)!=null){
			((ImageView) findViewById(R.id.tv2)).setImageResource( Theme.getBackcard_Vertical(this));
		}
		if(findViewById(R.id.tv3)!=null){
			((ImageView) findViewById(R.id.tv3)).setImageResource( Theme.getBackcard_Vertical(this));
		}
		if(findViewById(R.id.tv4)!=null){
			((ImageView) findViewById(R.id.tv4)).setImageResource( Theme.getBackcard_Vertical(this));
		}
		if(findViewById(R.id.tv5)!=null){
			((ImageView) findViewById(R.id.tv5)).setImageResource( Theme.getBackcard_Vertical(this));
		}
		if(findViewById(R.id.tv6)!=null){
			((ImageView) findViewById(R.id.tv6)).setImageResource( Theme.getBackcard_Vertical(this));
		}
		if(findViewById(R.id.tv7)!=null){
			((ImageView) findViewById(R.id.tv7)).setImageResource( Theme.getBackcard_Vertical(this));
		}
		if(findViewById(R.id.tv8)!=null){
			((ImageView) findViewById(R.id.tv8)).setImageResource( Theme.getBackcard_Vertical(this));
		}
		if(findViewById(R.id.tv9)!=null){
			((ImageView) findViewById(R.id.tv9)).setImageResource( Theme.getBackcard_Vertical(this));
		}
		if(findViewById(R.id.tv10)!=null){
			((ImageView) findViewById(R.id.tv10)).setImageResource( Theme.getBackcard_Vertical(this));
		}
		if(findViewById(R.id.lv1)!=null){
			((ImageView) findViewById(R.id.lv1)).setImageResource( Theme.getBackcard_Horizontal2(this));
		}
		if(findViewById(R.id.lv2)!=null){
			((ImageView) findViewById(R.id.lv2)).setImageResource( Theme.getBackcard_Horizontal2(this));
		}
		if(findViewById(R.id.lv3)!=null){
			((ImageView) findViewById(R.id.lv3)).setImageResource( Theme.getBackcard_Horizontal2(this));
		}
		if(findViewById(R.id.lv4)!=null){
			((ImageView) findViewById(R.id.lv4)).setImageResource( Theme.getBackcard_Horizontal2(this));
		}
		if(findViewById(R.id.lv5)!=null){
			((ImageView) findViewById(R.id.lv5)).setImageResource( Theme.getBackcard_Horizontal2(this));
		}
		if(findViewById(R.id.lv6)!=null){
			((ImageView) findViewById(R.id.lv6)).setImageResource( Theme.getBackcard_Horizontal2(this));
		}
		if(findViewById(R.id.lv7)!=null){
			((ImageView) findViewById(R.id.lv7)).setImageResource( Theme.getBackcard_Horizontal2(this));
		}
		if(findViewById(R.id.lv8)!=null){
			((ImageView) findViewById(R.id.lv8)).setImageResource( Theme.getBackcard_Horizontal2(this));
		}
		if(findViewById(R.id.lv9)!=null){
			((ImageView) findViewById(R.id.lv9)).setImageResource( Theme.getBackcard_Horizontal2(this));
		}
		if(findViewById(R.id.lv10)!=null){
			((ImageView) findViewById(R.id.lv10)).setImageResource( Theme.getBackcard_Horizontal2(this));
		}
		if(findViewById(R.id.rv1)!=null){
			((ImageView) findViewById(R.id.rv1)).setImageResource( Theme.getBackcard_Horizontal(this));
		}
		if(findViewById(R.id.rv2)!=null){
			((ImageView) findViewById(R.id.rv2)).setImageResource( Theme.getBackcard_Horizontal(this));
		}
		if(findViewById(R.id.rv3)!=null){
			((ImageView) findViewById(R.id.rv3)).setImageResource( Theme.getBackcard_Horizontal(this));
		}
		if(findViewById(R.id.rv4)!=null){
			((ImageView) findViewById(R.id.rv4)).setImageResource( Theme.getBackcard_Horizontal(this));
		}
		if(findViewById(R.id.rv5)!=null){
			((ImageView) findViewById(R.id.rv5)).setImageResource( Theme.getBackcard_Horizontal(this));
		}
		if(findViewById(R.id.rv6)!=null){
			((ImageView) findViewById(R.id.rv6)).setImageResource( Theme.getBackcard_Horizontal(this));
		}
		if(findViewById(R.id.rv7)!=null){
			((ImageView) findViewById(R.id.rv7)).setImageResource( Theme.getBackcard_Horizontal(this));
		}
		if(findViewById(R.id.rv8)!=null){
			((ImageView) findViewById(R.id.rv8)).setImageResource( Theme.getBackcard_Horizontal(this));
		}
		if(findViewById(R.id.rv9)!=null){
			((ImageView) findViewById(R.id.rv9)).setImageResource( Theme.getBackcard_Horizontal(this));
		}
		if(findViewById(R.id.rv10)!=null){
			((ImageView) findViewById(R.id.rv10)).setImageResource( Theme.getBackcard_Horizontal(this));
		}
		
	}
	
	/**
	 * Every call creates and adds four new destination markers and reassigns p1dest to p4dest.
	 * When setTrunfo has armed waitingForLayout and the window gains focus, the flag is cleared
	 * first so later focus changes do not start a second round. It then waits 1.5 s before
	 * MSG_START, so the views have real sizes by the time Play and moveViewToScreenCenter read
	 * them.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		drawCenterDestinations();

		if (waitingForLayout && hasFocus) {
			waitingForLayout = false;
			// if we are waiting for layout and this happens, then we know the layout has finished, start distributing
			new Thread(){
	        	
				public void run () {
					try {
						sleep(1500);
						Message msg = WaitHandler.obtainMessage(MSG_START);
			    		WaitHandler.sendMessage(msg);
					} catch (InterruptedException e) {
						
						e.printStackTrace();
					}
					
				}
	        }.start();
		}

        super.onWindowFocusChanged(hasFocus);
	}


	/**
	 * If the player is not signed in, the base class is asked to start sign-in before the normal
	 * start continues.
	 */
	@Override
	public void onStart() {
		
		// Check if user is signed in. If he is not, ask him
		if (!isSignedIn()) {
			beginUserInitiatedSignIn();
		}
		
		super.onStart();
	}


	/**
	 * Adds four non-clickable marker images around R.id.vertcenteranchor: p1 below it, p2 above
	 * it, p3 to its left and p4 to its right. On a 360 dp wide screen each marker is 60 dp wide,
	 * which is 180 px at 480 dpi. moveViewToScreenCenter uses these markers as animation targets,
	 * and Play uses p1dest's size for incoming cards.
	 */
	public void drawCenterDestinations(){
		
		// Get 1/6 of screen width in DP size.
		
		int size = (int) (ScreenSize()/6f);
		
		// Create Layout Parameter for P1 Destination card view
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getPixels(size), RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.BELOW  , R.id.vertcenteranchor);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL  , RelativeLayout.TRUE);
		p1dest = new ImageView(this);
		p1dest.setLayoutParams(params);

		// Create Layout Parameter for P2 Destination card view
		params = new RelativeLayout.LayoutParams(getPixels(size), RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ABOVE   , R.id.vertcenteranchor);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL  , RelativeLayout.TRUE);
		p2dest = new ImageView(this);
		p2dest.setLayoutParams(params);		

		// Create Layout Parameter for P3 Destination card view
		params = new RelativeLayout.LayoutParams(getPixels(size), RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.LEFT_OF   , R.id.vertcenteranchor);
		params.addRule(RelativeLayout.CENTER_VERTICAL  , RelativeLayout.TRUE);
		p3dest = new ImageView(this);
		p3dest.setLayoutParams(params);

		// Create Layout Parameter for P4 Destination card view		
		params = new RelativeLayout.LayoutParams(getPixels(size), RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.RIGHT_OF   , R.id.vertcenteranchor);
		params.addRule(RelativeLayout.CENTER_VERTICAL  , RelativeLayout.TRUE);
		p4dest = new ImageView(this);
		p4dest.setLayoutParams(params);


		// P1 Destination 
		p1dest.setImageResource(R.drawable.dest);
		p1dest.setClickable(false);
		p1dest.setScaleType(ImageView.ScaleType.FIT_CENTER);
		p1dest.setAdjustViewBounds(true);
		mainview.addView(p1dest);

		// P2 Destination
		p2dest.setImageResource(R.drawable.dest);
		p2dest.setClickable(false);
		p2dest.setScaleType(ImageView.ScaleType.FIT_CENTER);
		p2dest.setAdjustViewBounds(true);
		mainview.addView(p2dest);


		// p3 Destination
		p3dest.setImageResource(R.drawable.dest);
		p3dest.setClickable(false);
		p3dest.setScaleType(ImageView.ScaleType.FIT_CENTER);
		p3dest.setAdjustViewBounds(true);
		mainview.addView(p3dest);

		// P4 Destination
		p4dest.setImageResource(R.drawable.dest);
		p4dest.setClickable(false);
		p4dest.setScaleType(ImageView.ScaleType.FIT_CENTER);
		p4dest.setAdjustViewBounds(true);
		mainview.addView(p4dest);		

		
		
		
	}

	/**
	 * Returns the screen width in dp, so 1080 px at density 3.0 gives 360.
	 */
	public float ScreenSize(){
		
		DisplayMetrics dm = new DisplayMetrics();
		
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		float dpWidth=dm.widthPixels / dm.density;
		
		return dpWidth;
		
		
	}
	private AudioManager audio;

	// Allows volume control
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int action;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            	action = AudioManager.ADJUST_RAISE;
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            	action = AudioManager.ADJUST_LOWER;
                break;
            default:
            	
                return super.onKeyDown(keyCode, event);
        }

        
        audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, action, AudioManager.FLAG_SHOW_UI);
        return true;
    }

	/**
	 * Converts dp to px using 160 dpi as the baseline, so 10 dp at 480 dpi rounds to 30 px.
	 */
	public int getPixels(float size) {
		float density = getResources().getDisplayMetrics().densityDpi;
		return Math.round(size * (density / 160));
	};
	
	
	/**
	 * Places the round's cards around the centre anchor according to who played each one. The
	 * cards and players lists are index-aligned. Cards already attached to a parent are skipped,
	 * so calling this after each PlayCard adds only the newest card. Each card is tagged
	 * "RoundCard" plus its index.
	 */
	public void drawRound() {
		Card card;
		// Get 1/6 of screen width in DP size for cards.
		int size = (int) (ScreenSize()/6f);
		
		for(int i=0;i<CurrentRound.cards.size();i++){
			
			card = CurrentRound.cards.get(i);
			if(card.getParent()!=null)continue;
			card.loadImage();
			Player p = CurrentRound.players.get(i);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getPixels(size), RelativeLayout.LayoutParams.WRAP_CONTENT);			
			
			if(p==p1) {params.addRule(RelativeLayout.BELOW  ,R.id.vertcenteranchor);
						params.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);}
			if(p==p2) {params.addRule(RelativeLayout.ABOVE   , R.id.vertcenteranchor);
						params.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);}
			if(p==p3) {params.addRule(RelativeLayout.LEFT_OF , R.id.vertcenteranchor);
						params.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);}
			if(p==p4) {params.addRule(RelativeLayout.RIGHT_OF, R.id.vertcenteranchor);
						params.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);}
			card.setLayoutParams(params);
			
			
			card.setBackgroundResource(R.drawable.card_nok);
			card.setClickable(false);
			card.setTag("RoundCard"+Integer.toString(i));
			
			mainview.addView(card);
			
		}
		
	}
	
	/** Removes a hand card view corresponding to player turn 
	 * 
	 * @param player
	 */
	
	public void removeAICardView(int player){
		
			// Ids 2, 3 and 4 map to the top, left and right hand layouts, and the last child is
			// removed so the face-down count drops by one per card played. Player 1 returns early
			// because its hand holds real Card views, which get blank placeholders instead.
			RelativeLayout layout=null;
			if(player==1) return;
			
			if(player==2) layout= (RelativeLayout) findViewById(R.id.playertopview);
			if(player==3) layout= (RelativeLayout) findViewById(R.id.playerleftview);
			if(player==4) layout= (RelativeLayout) findViewById(R.id.playerrightview);
			if(layout!=null){
				int index = layout.getChildCount()-1;
				layout.removeViewAt(index);
			}
		
	}
	
	/**
	 * Sets the clickable flag on every child of both hand rows, including any blank placeholders
	 * left by played cards.
	 */
	public void enablePlayerCards(boolean clickable){
			
			LinearLayout row1 = (LinearLayout) findViewById(R.id.playercardrow1);
			LinearLayout row2 = (LinearLayout) findViewById(R.id.playercardrow2);
			
			if(row1!=null)for(int i=0;i<row1.getChildCount();i++) row1.getChildAt(i).setClickable(clickable);
			if(row2!=null)for(int i=0;i<row2.getChildCount();i++) row2.getChildAt(i).setClickable(clickable);
	}

	/**
	 * Builds a drawable name from a rank prefix followed by the suit; for example VALETE of COPAS
	 * gives "valete_copas". If the rank matches no case, the suit step is skipped and the method
	 * returns "". setTrunfo uses the result through Card.getDrawable, and showVazas uses it to
	 * describe played cards.
	 */
	public static String getFilename(Card card){
		String filename="";
		
		switch (card.getCarta()) {
		
		case AS:
			filename="as_";
		break;

		case DOIS:
			filename="dois_";
		break;

		case TRES:
			filename="tres_";
		break;

		case QUATRO:
			filename="quatro_";
		break;
		
		case CINCO:
			filename="cinco_";
		break;

		case SEIS:
			filename="seis_";
		break;
		
		case SETE:
			filename="sete_";
		break;
		
		case DAMA:
			filename="dama_";
		break;

		case VALETE:
			filename="valete_";
		break;

		case REI:
			filename="rei_";
		break;

		}

		if(filename.length()!=0) switch (card.getNaipe()) {
		
		case PAUS:
			filename=filename.concat("paus");
		break;

		case OUROS:
			filename=filename.concat("ouros");
		break;

		case COPAS:
			filename=filename.concat("copas");
		break;

		case ESPADAS:
			filename=filename.concat("espadas");
		break;

		}
		
		return filename;		
	}
	
	
	/**
	 * Replaces the whole content view with the game layout, so views from the earlier layout are
	 * gone and mainview must be looked up again. Any exception is printed and caught, which can
	 * leave the layout only partly built.
	 */
	public void drawViews() {
		
		try{
		setContentView(R.layout.game);
		
		// Ads
		
		AdView adView = (AdView) this.findViewById(R.id.adView);
		// An ad that fails to load is caught here so that it does not stop the table from being
		// built.
		try {
			adView.loadAd(new AdRequest.Builder().build());
		} catch (Exception e) {
			
			e.printStackTrace();
		}
				
		mainview= (RelativeLayout) findViewById (R.id.MainView);
		mainview.setBackgroundResource(Theme.getBackground(this));
		
		reloadTheme(true);
		
		
		// Change PlayerName
		((TextView)findViewById(R.id.ptopname)).setText(p2.getName());
        ((TextView)findViewById(R.id.pleftname)).setText(p3.getName());
		((TextView)findViewById(R.id.prightname)).setText(p4.getName());
		((TextView)findViewById(R.id.pbotname)).setText(p1.getName());
		// Kept so that Play, PlayCard and NextPlayer can swap the bottom label between the
		// player's name and the turn prompt.
		p1name = ((TextView)findViewById(R.id.pbotname));
		
		// A view that still has a parent cannot be added to another one, so the shared score view
		// is detached first.
		if(score.getParent()!=null)((RelativeLayout)score.getParent()).removeView(score);
		
		mainview.addView(score);
		score.invalidate();
		
		// Add Cards
		LinearLayout row1 = (LinearLayout) findViewById(R.id.playercardrow1);
		LinearLayout row2 = (LinearLayout) findViewById(R.id.playercardrow2);
		
				
		// setTrunfo calls this right after dealing ten cards to each player. Cards get ids 1 to
		// 10, with the first five in row 1 and the rest in row 2.
		for(int i=0;i<10;i++){
			
			Card card = p1.getCartas().get(i);
			card.loadImage();
			
			if(card!=null) {
				
				card.setId(i+1);
				if(i<5)		row1.addView(card);
				else 		row2.addView(card);
			
				
				card.setClickable(true);
				
				// Reacts only to ACTION_DOWN and always returns true, so the touch is consumed
				// either way.
				card.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						
						
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							
							// A tap counts only when it is player 1's turn, no card is already
							// moving (played is false) and a trunfo has been turned. An invalid
							// card only plays a sound.
							try {
							// Card has been touched
							if(CurrentPlayer!=1 || played || trunfo==null)return true;
							
							Card card = (Card) v;
							
							// Check if card is valid play
							if(!p1.isCardValid(card,CurrentRound)){
								// Play invalid card sound
								Sound.play(Game.this, R.raw.invalid_card);
								
								return true;
								}

							// Play valid card sound
							Sound.play(Game.this, R.raw.click_card2);
								
							// Disabling the cards and setting played before the move starts makes
							// a second tap during the animation do nothing.
							enablePlayerCards(false);
							
							played = true;

							RelativeLayout playerbotinfo = (RelativeLayout) findViewById(R.id.playerbotinfo);

							playerbotinfo.setVisibility(View.INVISIBLE);
							
							// The card is moved onto p1dest, and PlayCard runs when the move ends.
							moveViewToScreenCenter(card,1);
							
														
							
							} catch (Exception e) {
								
								e.printStackTrace();
							}



					}
						
						return true;
					}
				});		
			}
			
		}

		
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	Score score;

	TextView p1name;
	/**
	 * Running total of equipa1's points, added to only on deals that equipa1 wins. It feeds
	 * finalscore at the end of the match.
	 */
	int p1Score = 0;
	
	/**
	 * Leaderboard value computed in GameOver when player 1's team wins the match. The result
	 * dialog shows it.
	 */
	int finalscore=0;
	
	/**
	 * Scores a finished deal, updates the main scores and service state, then shows a dialog. The
	 * dialog either closes the activity at the end of the match or starts the next deal.
	 */
	public void GameOver(){
		String Message="";
		cleanMem();
		// Adds this deal's round points onto the team scores, which Baralhar reset to 0 when the
		// deal began.
		CountPoints();
		// The winning side's main score rises by 4 if the losers won no rounds, by 2 if the losers
		// scored under 30, and by 1 otherwise. For example, 95 to 25 with the losers holding some
		// rounds gives +2. A tie changes neither main score.
		if (equipa2.getScore()>equipa1.getScore()) {
			
			Message=getString(R.string.Defeat);
			Sound.play(this, R.raw.lost_game);
			if(CountVazas(equipa1)==0) equipa2.setMainScore(equipa2.getMainScore()+4,roundspergame);
			else {
				if(equipa1.getScore()<30) equipa2.setMainScore(equipa2.getMainScore()+2,roundspergame);
				else equipa2.setMainScore(equipa2.getMainScore()+1,roundspergame);
			}
			
		}
		else if (equipa2.getScore()<equipa1.getScore()) {
			
			Message=getString(R.string.Victory);
			boolean easywin2=false;
			boolean easywin4=false;
			
			Sound.play(this, R.raw.win_game);
			if(CountVazas(equipa2)==0) {equipa1.setMainScore(equipa1.getMainScore()+4,roundspergame); easywin4=true;}
			else {
				if(equipa2.getScore()<30) {equipa1.setMainScore(equipa1.getMainScore()+2,roundspergame); easywin2=true;}
				else equipa1.setMainScore(equipa1.getMainScore()+1,roundspergame);
				}

			
			// These outbox flags are sent later by pushAccomplishments at the end of this method.
			if(Dificulty==DIF_EASY) {
				PlayServices.getInstance().mOutbox.mRoundEasy=true;
				if(easywin2) PlayServices.getInstance().mOutbox.mScore2Easy=true;
				if(easywin4) PlayServices.getInstance().mOutbox.mScore4Easy=true;
			}
			else if(Dificulty==DIF_HARD) {
				PlayServices.getInstance().mOutbox.mRoundHard=true;
				if(easywin2) PlayServices.getInstance().mOutbox.mScore2Hard=true;
				if(easywin4) PlayServices.getInstance().mOutbox.mScore4Hard=true;
			}
			
			p1Score = p1Score +equipa1.getScore();
			
		}
		else {
			Message=getString(R.string.Tied);
			Sound.play(this, R.raw.oh_oh);
		}
		score.invalidate();
		
		AlertDialog.Builder alert_box =new AlertDialog.Builder(this);
		
		alert_box.setTitle(Message);
		
		String msg = equipa1.getTeamName() + " : " + Integer.toString(equipa1.getScore()) + "\n" 
					+ equipa2.getTeamName() + " : " + Integer.toString(equipa2.getScore());

		// Check if game is over
		if(equipa1.getMainScore()>=roundspergame || equipa2.getMainScore()>=roundspergame){
			if(Dificulty==DIF_EASY) PlayServices.getInstance().submitEvent(getEventsClient(),getString(R.string.event_easy_game_finished), 1);
			if(Dificulty==DIF_HARD) PlayServices.getInstance().submitEvent(getEventsClient(),getString(R.string.event_hard_game_finished), 1);
			
			// Publish to Leaderboards
			if(equipa1.getMainScore() > equipa2.getMainScore()){

				if(Dificulty==DIF_EASY){
					if(roundspergame==5) PlayServices.getInstance().mOutbox.mGameEasy5=true;
					else
					if(roundspergame==8) PlayServices.getInstance().mOutbox.mGameEasy8=true;
					else
					if(roundspergame==10) PlayServices.getInstance().mOutbox.mGameEasy10=true;
					// Uses integer division, so p1Score 420 with main scores 5 to 2 over 5 rounds
					// gives (420 + 300) / 5 = 144.
					finalscore = (p1Score + (equipa1.getMainScore()-equipa2.getMainScore()) * 100) /roundspergame;
					PlayServices.getInstance().incrementLeaderboard(getLeaderboardClient(),getEventsClient(),getString(R.string.leaderboard_easy_mode),getString(R.string.event_easy_game_score_published),finalscore,null);
					PlayServices.getInstance().mOutbox.mGamesEasySteps++;
				}
				else if(Dificulty==DIF_HARD) {
					if(roundspergame==5) PlayServices.getInstance().mOutbox.mGameHard5=true;
					else
					if(roundspergame==8) PlayServices.getInstance().mOutbox.mGameHard8=true;
					else
					if(roundspergame==10) PlayServices.getInstance().mOutbox.mGameHard10=true;				
					finalscore = (p1Score + (equipa1.getMainScore()-equipa2.getMainScore()) * 100) /roundspergame;
					PlayServices.getInstance().incrementLeaderboard(getLeaderboardClient(),getEventsClient(),getString(R.string.leaderboard_hard_mode),getString(R.string.event_hard_game_score_published),finalscore,null);
					PlayServices.getInstance().mOutbox.mGamesHardSteps++;
				}
			}
			else {
				// When equipa2 leads the main score, no leaderboard value is computed and only a
				// lost event is sent.
				if(Dificulty==DIF_EASY) PlayServices.getInstance().submitEvent(getEventsClient(),getString(R.string.event_easy_game_lost), 1);
				if(Dificulty==DIF_HARD) PlayServices.getInstance().submitEvent(getEventsClient(),getString(R.string.event_hard_game_lost), 1);
			}
			
			
			// Replaces the Victory, Defeat or Tied title set above.
			alert_box.setTitle(R.string.GameOver);
			
			// Game is over, perform accomplishments and leaderboards
			
			alert_box.setPositiveButton(R.string.GameOverOK, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {

					finish();
					
					
				}
			});
		}
		else
		// Continue game if not over, the next deal starts on the next player
		alert_box.setPositiveButton(R.string.ContinueBtn, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// Clearing trunfo blocks taps until setTrunfo turns a new card. The next deal
				// starts with the seat after LastStartPlayer, so 4 is followed by 2.
				trunfo=null;
				
				StartGame(getNextPlayer(LastStartPlayer));
				
				
			}
		});
		
		// Given an empty listener so the button exists. Its real handler is attached after show
		// below.
		alert_box.setNeutralButton(R.string.title_activity_vazas, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				
			}
		});
		
		// A local, compact Score view that shadows the field and is used only inside the dialog.
		Score score = new Score(this);
		score.setForcesmall(true);
		TextView resultText = new TextView(this);

		resultText.setText(msg);
		resultText.setTextSize(15f);

		score.setTeam1(equipa1,"#A69FF5");
		score.setTeam2(equipa2,"#F01620");
		score.setRounds(roundspergame);
		
		LinearLayout dialogContent = new LinearLayout(this);
				
		LinearLayout.LayoutParams text_params= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,getPixels(50));
		text_params.gravity = Gravity.CENTER_HORIZONTAL;
		
		// The width grows with the number of rounds: 5 gives 80 dp and 10 gives 115 dp.
		LinearLayout.LayoutParams score_params= new LinearLayout.LayoutParams(getPixels(roundspergame*7+45),getPixels(50));
		score_params.gravity = Gravity.CENTER_HORIZONTAL;
		
		dialogContent.setOrientation(LinearLayout.VERTICAL);
		dialogContent.setLayoutParams(score_params);	
		
		dialogContent.addView(resultText,text_params);
		
		dialogContent.addView(score,score_params);
		
		// Add score if game is finished
		if(equipa1.getMainScore()>= roundspergame||equipa2.getMainScore()>= roundspergame){
			
			// Shown only at the end of the match. It displays finalscore and opens the leaderboard
			// for the current difficulty when tapped by a signed-in player.
			LinearLayout pointview = (LinearLayout) this.getLayoutInflater().inflate(R.layout.overall, null);
			TextView txt = (TextView) pointview.findViewById(R.id.txtScore);
			txt.setText("+" +String.valueOf(finalscore));
			pointview.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (!isSignedIn()) return;
					
					// Open Leaderboards relative to difficulty
					if(Dificulty==DIF_HARD) {
						// Prepare & open the leaderboard
						getLeaderboardClient().getLeaderboardIntent(getString(R.string.leaderboard_hard_mode),LeaderboardVariant.TIME_SPAN_ALL_TIME)
								.addOnCompleteListener(new OnCompleteListener<Intent>() {
			                        @Override
			                        public void onComplete(Task<Intent> task) {
			                            if (task.isSuccessful()) {
			                                Intent intent = task.getResult();
			                                // RC_LEADERBOARDS is not defined in this class; it is
			                                // inherited from the base activity.
			                                startCompatActivityForResult(intent, RC_LEADERBOARDS);
			                            }
			                        }
			                    });		        		
					}
					if(Dificulty==DIF_EASY) {
						// Prepare & open the leaderboard
						getLeaderboardClient().getLeaderboardIntent(getString(R.string.leaderboard_easy_mode),LeaderboardVariant.TIME_SPAN_ALL_TIME)
								.addOnCompleteListener(new OnCompleteListener<Intent>() {
			                        @Override
			                        public void onComplete(Task<Intent> task) {
			                            if (task.isSuccessful()) {
			                                Intent intent = task.getResult();
			                                startCompatActivityForResult(intent, RC_LEADERBOARDS);
			                            }
			                        }
			                    });		        						
					}
					
				}
			});
			
			dialogContent.addView(pointview);
			
		}
		
		
		
		
		alert_box.setView(dialogContent);
		
		// Not cancelable, so one of the buttons must be used to go on.
		alert_box.setCancelable(false);
		try {
		AlertDialog popup = alert_box.create();
		popup.show();
		
		// AlertDialog's own button handler dismisses the dialog, so the neutral button's listener
		// is replaced after show. This lets the player view the rounds and come back to the open
		// result dialog.
		popup.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {

		    @Override
		    public void onClick(View v) {
		           showVazas();

		        
		    }
		});
		
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
		pushAccomplishments();
	}
	
	/**
	 * Credits each round's points to equipa1 when the round winner is 1 or 2, and to equipa2 when
	 * it is 3 or 4. Points are added to the current scores, so a second call would count them
	 * twice.
	 */
	public void CountPoints() {
		for(Round r : rounds){
			int winner=r.getWinner();
			if(winner==1 || winner==2) equipa1.setScore(equipa1.getScore() + r.getPoints());
			if(winner==3 || winner==4) equipa2.setScore(equipa2.getScore() + r.getPoints());
		
		}
		
	}
	
	/**
	 * Counts the completed rounds whose winner belongs to the given team. Only equipa1 or equipa2
	 * can score a count above zero.
	 */
	public int CountVazas(Team team) {
		int vazas=0;
		for(Round r : rounds){
			int winner=r.getWinner();
			if((winner==1 || winner==2) && team==equipa1) vazas++;
			if((winner==3 || winner==4) && team==equipa2) vazas++;
		
		}
		
		return vazas;
	}
	
	/**
	 * Archives the finished round, ends the deal after ten rounds, and otherwise gives the lead to
	 * the last winner and starts the next turn through Play.
	 */
	public void NewRound() {
		
		showPlayerAvailableCards(false);
		
		// Created here because setTrunfo sets rounds to null at the start of each deal.
		if(rounds==null)rounds=new ArrayList<Round>();
		
		
		Round tempRound = CurrentRound;
		
		CurrentRound = new Round(trunfo);
		
		// Only a full four-card round is archived and cleared from the table. The first call of a
		// deal finds CurrentRound null because setTrunfo set it so.
		if(tempRound!=null && tempRound.cards.size()==4){
		
		//Have round winner get cards win
		rounds.add(tempRound);
		for(int i = 0;i<tempRound.cards.size();i++){
						
			if(tempRound.cards.get(i).getParent()!=null)((ViewGroup) tempRound.cards.get(i).getParent()).removeView(tempRound.cards.get(i));
			
		}
		played=false;
		
		}
		
		// Ten archived rounds means every card of the ten-card hands has been played.
		if(rounds.size()==10){
			GameOver();
		}
		else {
		
		// Check for no follows
		if(rounds.size()>0 && tempRound!=null) {
			// The round winner leads next. Every card whose suit differs from the lead card marks
			// its player as lacking the lead suit; for example, a lead of COPAS answered by PAUS
			// sets that player's hasCopas to false.
			CurrentPlayer = tempRound.getWinner();
			Card target = tempRound.cards.get(0);
			for(int i=0;i<4;i++){
				
				if(i<tempRound.cards.size()){
					Card card = tempRound.cards.get(i);
					Player player = tempRound.players.get(i);
					if(card.getNaipe() != target.getNaipe()){
						switch(target.getNaipe()){
						case PAUS:
							player.hasPaus=false;
							break;
						case OUROS:
							player.hasOuros=false;
							break;
						case ESPADAS:
							player.hasEspadas=false;
							break;
						case COPAS:
							player.hasCopas=false;
							break;
						}

					}
				}
				
			}

			
		}

		
		Play();
		}
		// Releases the card images of all archived rounds, whose views have already been removed
		// from the table.
		cleanMem();
		
		
		
		
	}
	
	/**
	 * On a computer turn, picks and removes a card, shows it at that seat's edge and starts its
	 * move to the centre. On player 1's turn, it only marks the valid cards and waits for a tap.
	 */
	public void Play() {
		Card card=null;
		
		switch (CurrentPlayer) {
		case 1:
			break;
		case 2:
			// The computer players choose with Player.getCard, using the current round, the
			// difficulty and the archived rounds.
			card = p2.getCard(CurrentRound,Dificulty,rounds);
			break;
		case 3:
			card = p3.getCard(CurrentRound,Dificulty,rounds);
			break;
		case 4:
			card = p4.getCard(CurrentRound,Dificulty,rounds);
			break;
		}
			
		switch (CurrentPlayer) {
		case 1:
			break;
		case 2:
			// The card leaves the hand here, so the later removal in PlayCard finds nothing for
			// computer players.
			p2.getCartas().remove(card);
			break;
		case 3:
			p3.getCartas().remove(card);
			break;
		case 4:
			p4.getCartas().remove(card);
			break;
		}
		
	
		
		
		if(card!=null){
		
			showPlayerAvailableCards(false);

			if(p1name!=null)p1name.setText(p1.getName());

		// Get view relative to played card
		
		final Card fcard=card;
		RelativeLayout mainlayout = (RelativeLayout) findViewById(R.id.MainView);
		card.loadImage();
		mainlayout.addView(card);
		
		// The card starts at its seat's edge, sized like p1dest, which must already be laid out
		// for getWidth and getHeight to return real values.
		RelativeLayout.LayoutParams params= new RelativeLayout.LayoutParams(p1dest.getWidth(),p1dest.getHeight());
		
		if(CurrentPlayer==2) {params.addRule(RelativeLayout.CENTER_HORIZONTAL);params.addRule(RelativeLayout.ALIGN_PARENT_TOP);}
		if(CurrentPlayer==4) {params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);params.addRule(RelativeLayout.CENTER_VERTICAL);}
		if(CurrentPlayer==3) {params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);params.addRule(RelativeLayout.CENTER_VERTICAL);}
		
		
		card.setLayoutParams(params);
		
		// Remove img view corresponding from target card from scren 
		removeAICardView(CurrentPlayer);
		
		mainlayout.invalidate();
		
		
		// Move view to center
		
        new Thread(){
        	
			// The zero sleep only hands the move to a later UI-thread turn, after the newly added
			// card has had a chance to be laid out.
			public void run () {
				try {
					
					sleep(0);
					
					runOnUiThread(new Runnable() {
						  public void run()  {
					      Sound.play(Game.this, R.raw.click_card2);
					      moveViewToScreenCenter(fcard,CurrentPlayer);
						  }
					});

				} catch (InterruptedException e) {
					
					e.printStackTrace();
				}
				
			}
        }.start();

		
		
		
	} else {
		// On player 1's turn, the valid cards are highlighted, the computer info panels are set to
		// inactive backgrounds, and the bottom panel shows the turn prompt.
		showPlayerAvailableCards(true);
			
			RelativeLayout playertopinfo = (RelativeLayout) findViewById(R.id.playertopinfo);
			RelativeLayout playerleftinfo = (RelativeLayout) findViewById(R.id.playerleftinfo);
			RelativeLayout playerrightinfo = (RelativeLayout) findViewById(R.id.playerrightinfo);
			
			if(playertopinfo!=null)playertopinfo.setBackgroundResource(R.drawable.teamblue_inactive);
			if(playerleftinfo!=null)playerleftinfo.setBackgroundResource(R.drawable.teamred_inactive);
			if(playerrightinfo!=null)playerrightinfo.setBackgroundResource(R.drawable.teamred_inactive);
			
			RelativeLayout playerbotinfo = (RelativeLayout) findViewById(R.id.playerbotinfo);

			if(playerbotinfo!=null)playerbotinfo.setVisibility(View.VISIBLE);
			if(p1name!=null)p1name.setText(R.string.YourTurn);
		}
		
	}
	
	/**
	 * Records a card that has finished its move, then either schedules the end of the round or
	 * passes the turn. For a computer player, the turn passes straight on through Play.
	 */
	public void PlayCard(final Card card) {
		
		if(p1name!=null)p1name.setText(p1.getName());
		
		showPlayerAvailableCards(false);
		
		if(CurrentPlayer==1) played=true;
		

		// Both move paths already detach the card before calling here. This branch therefore runs
		// only if player 1's card is still in its row, where a blank placeholder then keeps its
		// slot.
		if(card.getParent()!=null && CurrentPlayer==1){
			ViewGroup viewgroup = ((ViewGroup) card.getParent());

			int index = viewgroup.indexOfChild(card);
			
			ImageView blank = new ImageView(this);
			blank.setImageResource(R.drawable.blank);
			blank.setBackgroundResource(R.drawable.card_nok);
			blank.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			blank.setAdjustViewBounds(true);
			
			viewgroup.addView(blank,index);
			viewgroup.removeView(card);
		}
		
		
		// The player is stored beside the card so that the cards and players lists stay
		// index-aligned for drawRound, NewRound and showVazas.
		switch (CurrentPlayer) {
		
		case 1:
			CurrentRound.addCard(card,p1);
			break;
		case 2:
			CurrentRound.addCard(card,p2);
			break;
		case 3:
			CurrentRound.addCard(card,p3);
			break;
		case 4:
			CurrentRound.addCard(card,p4);
			break;
			
		}
	
		
		switch (CurrentPlayer) {
		case 1:
			p1.getCartas().remove(card);
			break;
		case 2:
			p2.getCartas().remove(card);
			break;
		case 3:
			p3.getCartas().remove(card);
			break;
		case 4:
			p4.getCartas().remove(card);
			break;
			
		}
		
		
		
		drawRound();
		
		// Check if have 4 cards, then make my round
		if(CurrentRound.cards.size()==4){
			
			showPlayerAvailableCards(false);
			
			new Thread(){
	        	
				public void run () {
					try {
						
						sleep(1000);

						Message msg = WaitHandler.obtainMessage(MSG_NEWROUND);
			    		WaitHandler.sendMessage(msg);
						
						
					} catch (InterruptedException e) {
						
						e.printStackTrace();
					}
					
				}
	        }.start();

		}
		else {
		
			// Each computer turn reaches PlayCard again only from a posted runnable after its move
			// ends, so the Play and PlayCard chain does not deepen the call stack.
			NextPlayer();
			
			if(CurrentPlayer!=1) {
				
				showPlayerAvailableCards(false);
				
				Play();
				
			}
		}
		
		
		
	}
	
	/**
	 * With enable false, every hand card gets the card_nok background. Otherwise each card gets
	 * card_ok or card_nok according to Player.isCardValid for the current round.
	 */
	public void showPlayerAvailableCards(boolean enable){
		try {
			for(Card c : p1.getCartas()){
				if(!enable){
					c.setBackgroundResource(R.drawable.card_nok);
				}else
					if(!p1.isCardValid(c,CurrentRound)){
						
						c.setBackgroundResource(R.drawable.card_nok);
					}else c.setBackgroundResource(R.drawable.card_ok);
					
			}
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing until drawViews has loaded a layout containing playerbotinfo. It advances
	 * CurrentPlayer in getNextPlayer order.
	 */
	public void NextPlayer() {
		RelativeLayout playerbotinfo = (RelativeLayout) findViewById(R.id.playerbotinfo);
		if(playerbotinfo!=null){
		playerbotinfo.setVisibility(View.INVISIBLE);
		
		CurrentPlayer=getNextPlayer(CurrentPlayer);
		
		if(CurrentPlayer==1){
			// Is player turn
			playerbotinfo.setVisibility(View.VISIBLE);
			playerbotinfo.setBackgroundResource(R.drawable.playerinfo_active);
			
		}
		
		// On player 1's turn, played is cleared and the hand is enabled. Otherwise played is set
		// so that taps stay ignored.
		if(CurrentPlayer==1) {
			p1name.setText(R.string.YourTurn);
			enablePlayerCards(true);
			played=false;
			showPlayerAvailableCards(true);
			
		}
		else {
			p1name.setText(p1.getName()); 
			enablePlayerCards(false);
			played=true;
			showPlayerAvailableCards(false);
		}
		}
		
	}

	
	/**
	 * Maps an id to its Player, falling back to p1 for an unknown id.
	 */
	public Player getPlayerObj(int player){
		
		if(p1.getId()==player){return p1;}
		if(p2.getId()==player){return p2;}
		if(p3.getId()==player){return p3;}
		if(p4.getId()==player){return p4;}
		
		return p1;
	}
	
	/**
	 * Shows the shuffle dialog on the UI thread, waits one second on a background thread, then
	 * dismisses the dialog on the UI thread. It then resets both team scores, records the starting
	 * player, builds a new deck and moves on to the cut. The shuffle sound is played four times in
	 * all.
	 */
	public void Baralhar(final int player) {
		final ProgressDialog myDialog = new ProgressDialog(this);
        new Thread(){
        	
			public void run () {
				runOnUiThread(new Runnable() {
					  public void run()  {
						  try {
								Sound.play(Game.this, R.raw.shuffle);

							  myDialog.setTitle(R.string.Shuffle);
							  myDialog.setMessage(getResources().getString(R.string.Shuffling));
							  myDialog.setCancelable(false);
							  myDialog.setIndeterminate(true);
							  myDialog.show();
							} catch (Exception e) {
								
								e.printStackTrace();
							}						  
					  }
				});
				try {
					
					Sound.play(Game.this, R.raw.shuffle);
					
					sleep(1000);
					
					Sound.play(Game.this, R.raw.shuffle);
					
					
				} catch (Exception e) {
					
					e.printStackTrace();
				}
				// Dismiss after 1 second, then shuffle and cut
				runOnUiThread(new Runnable() {
					  public void run()  {
						  try {
							  Sound.play(Game.this, R.raw.shuffle);
							  myDialog.dismiss();
							  
							} catch (Exception e) {
								try {
									e.printStackTrace();
								} catch (Exception e2) {
									
									e2.printStackTrace();
									return;
								}
							}
						  try {

							  // Shuffle process
							  equipa1.setScore(0);
							  equipa2.setScore(0);
							  LastStartPlayer=player;
							  baralho.NewDeck();
							  doCortarBaralho(player);
						  } catch (Exception e) {
							  
							  e.printStackTrace();
						  }
					  }
					  
					  
				});
			}
			
        }.start();		
		
		
	}


	/**
	 * Shows the dealing dialog for two seconds, then calls doTirarTrunfo on the UI thread. The
	 * dismiss is skipped if the dialog is no longer showing or the activity is closing.
	 */
	public void DistribuirCartas(final int player) {
		final ProgressDialog myDialog = new ProgressDialog(this);
        new Thread(){
        	
			public void run () {
				runOnUiThread(new Runnable() {
					  public void run()  {
						  try {
							  myDialog.setTitle(R.string.DealCards);
							  myDialog.setMessage(getResources().getString(R.string.DealCardsMsg));
							  myDialog.setCancelable(false);
							  myDialog.setIndeterminate(true);
							  myDialog.show();
							} catch (Exception e) {
								
								e.printStackTrace();
							}						  
					  }
				});
				try {
					
					Sound.play(Game.this, R.raw.card_deal);
					
					sleep(2000);
					
				} catch (Exception e) {
					
					e.printStackTrace();
				}
				// Dismiss after 2 seconds
				runOnUiThread(new Runnable() {
					  public void run()  {
						  try {
							  if(myDialog.isShowing() && !isFinishing())myDialog.dismiss();
							  
							} catch (Exception e) {
								
								e.printStackTrace();
							}
						  doTirarTrunfo(player);
					  }
				});
			}
			
        }.start();
		
		
	}

	/**
	 * Deals ten cards to each id from 1 to 4 in turn. It then takes a random card from the
	 * chooser's hand as trunfo; with whostarts 1 and player 3, that hand is player 4's. If the
	 * chooser's hand is not exactly ten cards, the activity finishes.
	 */
	public void setTrunfo(int player) {
		
		for (int i=1;i<=4;i++) {
			Player p=getPlayerObj(i);
			
			//Tirar 10 cartas
			p.setCartas(baralho.DealCards(10));
			
		}
		
		
		
		Random r = new Random();
		// Picks an index from 0 to 9 in the chooser's hand.
		int trunfoindx = r.nextInt(10);
		
		if (getPlayerObj(getChooser(player)).getCartas()==null ||getPlayerObj(getChooser(player)).getCartas().size()!=10){
			finish();
			return;
		}
				
		Card trunfow =  getPlayerObj(getChooser(player)).getCartas().get(trunfoindx);
		CurrentPlayer = player;
		// The table is rebuilt only after the hands are dealt, because drawViews reads p1's cards.
		// trunfo is assigned after drawViews, and taps are refused until then.
		rounds=null;
		CurrentRound=null;
		drawViews();
		trunfo = trunfow;
		p1.setTrunfo(trunfo);
		p2.setTrunfo(trunfo);
		p3.setTrunfo(trunfo);
		p4.setTrunfo(trunfo);
		
		ImageView imgtrunfo = (ImageView) findViewById(R.id.ptrunfocard);
		TextView txttrunfo = (TextView) findViewById(R.id.ptrunfoplayer);
		
		if(imgtrunfo!=null && txttrunfo!=null){
		
		((ImageView) findViewById(R.id.ptrunfocard)).setImageResource(Card.getDrawable(this, getFilename(trunfow) ));
		((TextView) findViewById(R.id.ptrunfoplayer)).setText(getPlayerObj(getChooser(player)).getName());
		
		}
		
		drawCenterDestinations();
		// The first round starts from onWindowFocusChanged once the new layout has focus.
		waitingForLayout = true;
		
	}


	public void cortarDeck(Deck d, int player, int cortarcarta) {
		// The cut position is not used; dealing starts right away
		
		DistribuirCartas(player);
		
		
	}
	
	
	/**
	 * When the cutter is a computer player, a random position from 1 to 39 is chosen. When
	 * getCutter returns 1, which happens for player 3, a seek-bar dialog asks for the position,
	 * reported as progress + 5; a progress of 0 gives 5. Either way, the deal continues in
	 * cortarDeck.
	 */
	public void doCortarBaralho(final int player){
		if(getCutter(player)!=1)
			{
			Random r = new Random();
			int cortarcarta;
			cortarcarta=r.nextInt(39-1+1)+1;
			cortarDeck(baralho,player,cortarcarta);
			
			}
		else {
			
			LayoutInflater inflater = (LayoutInflater) getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            final View view = inflater.inflate(R.layout.seekdialog,
                    (ViewGroup) findViewById(R.id.dialog_layout));
            final SeekBar seekbar = (SeekBar) view.findViewById(R.id.seekbar);
            final TextView seekprog = (TextView) view.findViewById(R.id.seekprogress);
            // Each of the three callbacks copies the current progress into the label, so the label
            // follows every drag.
            seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					seekprog.setText(Integer.toString(seekbar.getProgress()));
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					seekprog.setText(Integer.toString(seekbar.getProgress()));
					
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					seekprog.setText(Integer.toString(seekbar.getProgress()));
					
				}
			});


			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			builder.setMessage(R.string.CutDeckMsg)
			       .setTitle(R.string.CutDeck)
			       .setPositiveButton(R.string.Cut, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			               
			               cortarDeck (baralho, player, seekbar.getProgress()+5);
			           }
			       });			
			
			builder.setCancelable(false);
			
			
			// The dialog built here is not kept. show() builds a new one after setView, so the
			// dialog that is shown includes the seek bar.
			builder.create();
			
			builder.setView(view);
			builder.show();
			
		}
	}
	
	public void doTirarTrunfo(final int player){
		// When a computer player chooses, the trunfo is turned at once. When player 1 chooses,
		// both dialog buttons call setTrunfo in the same way, and the card is still picked at
		// random.
		if(getChooser(player)!=1)setTrunfo(player);
		else {		
			if (!isFinishing()){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.TurnTrumpMsg)
			       .setTitle(R.string.TurnTrump)
			       .setPositiveButton(R.string.Above, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			               setTrunfo(player);
			               dialog.dismiss();
			           }
			       })
			        .setNegativeButton(R.string.Below, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {

			        	   setTrunfo(player);
			        	   dialog.dismiss();
	
			           }
			       });			
			
			
			builder.setCancelable(false);
			builder.create();
			builder.show();
			}
		}		
		
	}
	@Override
	protected void onResume() {
		
		super.onResume();
	}
	@Override
	protected void onPause() {
		
		super.onPause();
	}
	
	/**
	 * Begins a deal by shuffling. Every later step is chained from Baralhar.
	 */
	public void StartGame(int player) {
		
		Baralhar(player); // Shuffle and Distribute Cards
	
		
	}


	@Override
	public void onBackPressed() {
	
	
		// Asks before quitting. Yes finishes the activity, and No has a null listener, so it only
		// closes the dialog.
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.GiveUp)
		.setMessage(R.string.GiveUpMsg)
		.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
		
		    public void onClick(DialogInterface dialog, int whichButton)
		    {
			finish();    
			
		    }
		
		    })
		
		.setNegativeButton(R.string.No, null)
		.show();
	
	
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.game, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // The rounds view, help and exit items are handled here. Exit goes through the same
        // confirmation as the back button.
        if (id == R.id.viewRounds) {
        	showVazas();
            
        	return true;
        }
        if (id == R.id.help) {
            startCompatActivity(new Intent(this, Instructions.class));
            return true;
        }
        if (id == R.id.Exit) {
        onBackPressed();
        	return true;
        }
        
        
        return super.onOptionsItemSelected(item);
    }
  
	/**
	 * Turns each archived round into a PlayedRound with a drawable name and player name per card;
	 * NewRound archives only four-card rounds, so the fixed count of four holds. It then opens
	 * Vazas with that list and the trunfo's string form.
	 */
	public void showVazas() {

	    try {
	    
	    ArrayList<PlayedRound> rl = new ArrayList<PlayedRound>();
	    
		for(Round round : rounds){
			
			PlayedRound playedround = new PlayedRound();
			
			for(int i=0;i<4;i++){
			  Card c = round.cards.get(i);
			  PlayedRound.PlayedCard pc = playedround.new PlayedCard();
			  pc.setCardFilename(Game.getFilename(c));
			  pc.setPlayerName(round.players.get(i).getName());
			  playedround.cards.add(pc);
			}
			
			rl.add(playedround);
		}
		
		Intent intent = new Intent(this,Vazas.class);
		
		intent.putExtra("trunfo", trunfo.toString());
		intent.putExtra("rounds", rl);
	    startCompatActivity(intent);
	    
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	      
	      
	}
	
	/**
	 * Frees the images of the cards in every archived round. NewRound and GameOver call it.
	 */
	public void cleanMem(){
		for(Round r : rounds){
			for(Card c: r.cards){
				c.unloadImage();
			}
		}
	}
	
	@Override
	public void onAuthenticationChanged(DBProfile player) {


	}
	
	/**
	 * Takes a card out of its current parent, leaving a blank placeholder, and re-adds it to the
	 * root at the same screen spot at the destination marker's size. It then animates the card
	 * onto that marker, or moves it after short delays when animations are off, and finally calls
	 * PlayCard.
	 */
	private void moveViewToScreenCenter( final Card view,int destination )
	{
		

		
	    RelativeLayout root = (RelativeLayout) findViewById( R.id.MainView );
	    DisplayMetrics dm = new DisplayMetrics();
	    this.getWindowManager().getDefaultDisplay().getMetrics( dm );
	      // Converts screen coordinates to root coordinates. For example, a 1920 px screen with a
	      // root measured at 1850 px gives an offset of 70, so a card at screen y 1500 gets a top
	      // margin of 1430 minus heightdiff.
	      int statusBarOffset = dm.heightPixels - root.getMeasuredHeight();

	    int originalPos[] = new int[2];
	    
	    view.getLocationOnScreen( originalPos );
	    
	    
	    
	    int widthOriginal = view.getWidth();
	    int heightOriginal = view.getHeight();
	    
	    
	    
	    // The blank takes the card's index so that player 1's row keeps its layout after the card
	    // leaves.
	    int indexOfChild = ((ViewGroup) view.getParent()).indexOfChild(view);

		ImageView blank = new ImageView(this);
		blank.setImageResource(R.drawable.blank);
		blank.setBackgroundResource(R.drawable.card_nok);
		blank.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		blank.setAdjustViewBounds(true);
		
		((ViewGroup) view.getParent()).addView(blank,indexOfChild);
		((ViewGroup) view.getParent()).removeView(view);
		
		
		root.addView( view );
		view.setBackgroundResource(R.drawable.card_nok);
		
		ImageView destImage = null;
		
		if(destination==1) destImage=p1dest;
		if(destination==2) destImage=p2dest;
		if(destination==3) destImage=p3dest;
		if(destination==4) destImage=p4dest;
	    
	    
	    // destination is a player id from 1 to 4 and selects the matching marker.
	    int destWidth = destImage.getWidth();
	    int destHeight = destImage.getHeight();
	    
	    // With a 180 px marker and a 120 px card, widthdiff is 30, so the resized card stays
	    // centred on its old spot. heightdiff shifts it up so its bottom edge stays where it was.
	    int widthdiff = (destWidth - widthOriginal)/2;
	    int heightdiff = destHeight - heightOriginal;
	    
	    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );

	    layoutParams.leftMargin = originalPos[ 0 ] - widthdiff;
	    layoutParams.topMargin = originalPos[ 1 ] - statusBarOffset -heightdiff;

	    layoutParams.width =destImage.getLayoutParams().width ;
	    layoutParams.height = destImage.getLayoutParams().height;
	    
	    view.setLayoutParams( layoutParams );
	    
	    int finalScreenPosition[] = new int[2];
	    
	    
	    destImage.getLocationOnScreen(finalScreenPosition);
	    
	    view.setClickable(false);
	    enablePlayerCards(false);
	    showPlayerAvailableCards(false);
	    
	    // The preference read in onCreate picks between the animated path and the delayed path
	    // below.
	    if(enableAnimations){
	    
	    // Rotate Animation
	    
	    Random r = new Random();
	    
	    // The spin lasts a random 200 to 599 ms and starts after 50 ms. The 600 ms slide usually
	    // decides when the set ends.
	    int animtime = r.nextInt(400)+200;
	    int startdelay = 50;
	    
	    AnimationSet as = new AnimationSet(false);
	    
	    RotateAnimation an = new RotateAnimation (0f,360f, RotateAnimation.RELATIVE_TO_SELF,.5f,RotateAnimation.RELATIVE_TO_SELF,.5f);
	    an.setStartOffset(startdelay);
	    an.setDuration(animtime);
	    an.setFillAfter(true);
	    
	    as.addAnimation(an);
		
		
		// The offsets add widthdiff and heightdiff back, because the view now starts that far up
		// and left of its original spot. For example, (x − 30) + (destX − x + 30) lands exactly on
		// destX.
		TranslateAnimation t = new TranslateAnimation(0f,
				finalScreenPosition[0]-originalPos[0]+widthdiff,
				0f,
				finalScreenPosition[1]-originalPos[1]+heightdiff);
		t.setDuration(600);
		t.setFillAfter(true);
		as.addAnimation(t);
		
		view.startAnimation(as);
		
		as.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// PlayCard is posted from a new thread so that it runs after the animation
				// callback has returned. Any exception shows an error alert whose button closes
				// the activity and exits the process.
				new Thread("WaitCardPlay") {
					public void run() {
						runOnUiThread(new Runnable() {
							public void run() {

								try {

									
									
									((ViewGroup) view.getParent()).removeView(view);

																		
									PlayCard(view);
									view.setDrawingCacheEnabled(false);

																
									
								} catch (Exception e) {

									showAlert("Fatal Error", e.getMessage(),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													finish();
													System.exit(0);
												}
											});

								}
								
								
							}
						});
					};
				}.start();
				
			}
		});
	    
	    }
	    else{
	    
	    // Without animation, a computer card is taken off after 300 ms and played 250 ms later,
	    // while player 1's card moves at once. Both steps run on the UI thread.
	    new Thread(){
	    	
	          public void run()
	          {
	              try
	              {
	                  if(CurrentPlayer!=1){
	                	  sleep(300);
	                  }
	              }
	              catch(InterruptedException ie){ie.printStackTrace();}
	              runOnUiThread(new Runnable()
	              {
	                  public void run()
	                  {
	                      ((ViewGroup) view.getParent()).removeView(view);
	                  }
	              });
	              
	              try
	              {
	                  if(CurrentPlayer!=1){
	                	  sleep(250);
	                  }
	              }
	              catch(InterruptedException ie){ie.printStackTrace();}
	              runOnUiThread(new Runnable()
	              {
	                  public void run()
	                  {
	                      PlayCard(view);
	                  }
	              });
	              
	              
	              
	              
	              
	          }
	      }.start();
	    
	    }
	    
	    
	}
	        
	
	/**
	 * Sends the outbox through PlayServices only when signed in. Otherwise the outbox is left as
	 * it is.
	 */
	void pushAccomplishments() {
	    
		
		if (!isSignedIn()) {
	        return;
	    }

		
		PlayServices.getInstance().submitAccomplishments(getEventsClient(),getAchievementsClient(),this);

		
	
	}	
	
	/**
	 * With whostarts 1, the choice passes to the partner seat (1 and 2 swap, 3 and 4 swap).
	 * Otherwise the given player chooses.
	 */
	public int getChooser(int player){
		if(whostarts==1){
		
		if (player == 1) return 2;
		else if (player == 2) return 1;
		else if (player == 3) return 4;
		else if (player == 4) return 3;
		
		}
		return player;
	}
	
	/**
	 * Maps the starting player to the cutting seat: 1 to 4, 2 to 3, 4 to 2, and any other id to 1.
	 */
	public int getCutter(int player){
		
		if (player == 1) return 4;
		else if (player == 2) return 3;
		else if (player == 4) return 2;
		else return 1;
		
	}
	
	/**
	 * Turns go 1, 4, 2, 3 and back to 1, so the teams {1, 2} and {3, 4} alternate. Any other id
	 * maps to 1.
	 */
	public int getNextPlayer(int player){
		
		
		if (player == 1) return 4;
		else if (player == 4) return 2;
		else if (player == 2) return 3;
		else return 1;
		
	}

	/**
	 * Starts the activity with a scene transition. Failures are printed instead of being raised.
	 */
	public void startCompatActivity(Intent intent){

		try {
		ActivityCompat.startActivity(this, intent, ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle());

		} catch (Exception e) {
			
			e.printStackTrace();
		}
		

	}

	public void startCompatActivityForResult(Intent intent,int id){

		try {
		ActivityCompat.startActivityForResult(this,intent,id,ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle());

		} catch (Exception e) {
			
			e.printStackTrace();
		}
		

	}	

	
}
