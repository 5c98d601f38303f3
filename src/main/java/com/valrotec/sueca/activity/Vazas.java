/*
 * Lists the tricks played in a hand. The rounds arrive as a serialized list in the "rounds" extra
 * and the trump in "trunfo". VazasAdapter creates every card's image once, then binds each round
 * to a VazaView row that shows the round number and the four players' names and cards. A banner ad
 * is requested after the themed background is applied.
 */
package com.valrotec.sueca.activity;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.fenviza.sueca.R;
import com.valrotec.sueca.helper.Theme;
import com.valrotec.sueca.model.PlayedRound;

import java.util.ArrayList;

public class Vazas extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vazas);
        reloadTheme();

        // Ad failures are only printed, so the list still shows.
        try {
            AdView mAdView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();

            mAdView.loadAd(adRequest);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Unchecked cast: the extra must be an ArrayList of PlayedRound. A missing extra gives
        // null, which the adapter turns into an empty list.
        ArrayList<PlayedRound> rounds
                = (ArrayList<PlayedRound>) getIntent().getSerializableExtra("rounds");

        VazasAdapter adapter = new VazasAdapter(this, rounds);

        // Assign adapter to ListView
        ((ListView) findViewById(R.id.roundList)).setAdapter(adapter);

        ((TextView) findViewById(R.id.trunfoVal)).setText(getIntent().getStringExtra("trunfo"));
    }

    public void reloadTheme(){
        findViewById(R.id.vazas_activity).setBackgroundResource(Theme.getBackground(this));
    }

    /**
     * Row view wrapping the inflated vazas_list_item layout. View references are looked up once in
     * InitView, so setInfo only assigns values.
     */
    public class VazaView extends FrameLayout {

        TextView p1name;
        TextView p2name;
        TextView p3name;
        TextView p4name;
        ImageView p1img;
        ImageView p2img;
        ImageView p3img;
        ImageView p4img;
        TextView RoundNumber;

        /**
         * All three constructors end in InitView, so the row is ready however it is created.
         */
        public VazaView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            InitView(context);
        }

        public VazaView(Context context, AttributeSet attrs) {
            super(context, attrs);
            InitView(context);
        }

        public VazaView(Context context) {
            super(context);
            InitView(context);
        }

        public void InitView(Context context) {
            // Inflated without a parent, then added as the only child of this FrameLayout.
            View vaza = View.inflate(context, R.layout.vazas_list_item, null);
            addView(vaza);
            {
                p1name = vaza.findViewById(R.id.p1name);
                p2name = vaza.findViewById(R.id.p2name);
                p3name = vaza.findViewById(R.id.p3name);
                p4name = vaza.findViewById(R.id.p4name);

                p1img = vaza.findViewById(R.id.p1img);
                p2img = vaza.findViewById(R.id.p2img);
                p3img = vaza.findViewById(R.id.p3img);
                p4img = vaza.findViewById(R.id.p4img);

                RoundNumber = vaza.findViewById(R.id.RoundNumber);
            }
        }

        /**
         * RoundPos is zero-based, so position 0 shows "1". The round must hold at least four
         * cards; the card at index i fills the p(i+1) slot, following the list order.
         */
        public void setInfo(PlayedRound pr, int RoundPos) {
            RoundNumber.setText(Integer.toString(RoundPos + 1));

            for (int i = 0; i < 4; i++) {
                String playerName = pr.cards.get(i).getPlayerName();
                switch (i) {
                    case 0:
                        p1name.setText(playerName);
                        p1img.setImageDrawable(pr.cards.get(i).getImage());
                        break;
                    case 1:
                        p2name.setText(playerName);
                        p2img.setImageDrawable(pr.cards.get(i).getImage());
                        break;
                    case 2:
                        p3name.setText(playerName);
                        p3img.setImageDrawable(pr.cards.get(i).getImage());
                        break;
                    case 3:
                        p4name.setText(playerName);
                        p4img.setImageDrawable(pr.cards.get(i).getImage());
                        break;
                }
            }
        }
    }

    public class VazasAdapter extends BaseAdapter {

        Context context;
        ArrayList<PlayedRound> rounds;

        public VazasAdapter(Context context, ArrayList<PlayedRound> rounds) {
            this.context = context;
            // Every card of every round gets its image here, before any row is bound, using the
            // context given to the adapter.
            if (rounds != null) {
                this.rounds = rounds;
                for (PlayedRound round : rounds) {
                    for (PlayedRound.PlayedCard card : round.cards) {
                        card.createImage(context);
                    }
                }
            } else {
                // A null list becomes an empty one, so getCount returns 0 and the ListView shows
                // no rows.
                this.rounds = new ArrayList<>();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused. setInfo overwrites the round number and all four names and
            // images, so no values remain from an earlier round.
            if (convertView == null) {
                convertView = new VazaView(context);
            }

            ((VazaView) convertView).setInfo((PlayedRound) getItem(position), position);

            return convertView;
        }

        @Override
        public int getCount() {
            return rounds.size();
        }

        @Override
        public Object getItem(int position) {
            return rounds.get(position);
        }

        @Override
        public long getItemId(int position) {
            // indexOf returns the first equal element, so the id equals the position unless an
            // earlier round is equal to this one.
            return rounds.indexOf(getItem(position));
        }
    }
}
