/*
 * An image view for one Sueca card, fixed by suit and rank at construction. Three numbers are
 * derived from those two: value counts points, peso ranks the card inside a trick, and order gives
 * a sort position grouped by suit. No image is set until loadImage looks up a drawable named after
 * rank and suit, and unloadImage clears it again. toSimpleString and fromSimpleString convert to
 * and from a two-letter code such as "KS", while toString builds a display label with localized
 * suit names.
 */
package com.valrotec.sueca.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.fenviza.sueca.R;

public class Card extends AppCompatImageView
{
    /**
     * Trick strength, from 2 lowest to A highest, with 7 above K; Round.getWinner compares it.
     */
    private int peso;
    /**
     * Points the card scores; the five scoring ranks of one suit total 30, so a full deck holds
     * 120.
     */
    private int value;
    /**
     * Sort key: a suit offset in tens plus a rank slot from 1 to 10.
     */
    private int order;
    private Naipe naipe;
    private Carta carta;
    /**
     * Kept for resource lookups in loadImage and getPixels.
     */
    private Context context;

    public enum Naipe
    {
        /**
         * Written as the letters C, H, S and D, in that order, in the simple string form.
         */
        PAUS, COPAS, ESPADAS, OUROS
    }

    public enum Carta {
        /**
         * Declaration order is not the ranking; peso, value and order each set their own.
         */
        DOIS, TRES, QUATRO, CINCO, SEIS, SETE, DAMA, VALETE, REI, AS
    }

    /**
     * Suit and rank must be non-null, since each derived value switches on them.
     */
    public Card(Context context, Naipe naipe, Carta carta) {
        super(context);

        value = 0;
        order = 0;
        peso = 0;

        this.context = context;
        this.naipe = naipe;
        this.carta = carta;

        // Derived values are fixed here; suit and rank have no setters, so they never change
        // afterwards.
        setValue();
        setOrder();
        setPeso();
    }

    /**
     * Only 7, A and the court cards score; 2 to 6 are worth 0.
     */
    private void setValue() {
        switch (carta) {
            case DOIS:
            case TRES:
            case QUATRO:
            case CINCO:
            case SEIS:
                value = 0;
                break;
            case SETE:
                value = 10;
                break;
            case DAMA:
                value = 2;
                break;
            case VALETE:
                value = 3;
                break;
            case REI:
                value = 4;
                break;
            case AS:
                value = 11;
                break;
            default:
                value = 0;
        }
    }

    private void setOrder()
    {
        // Suits occupy separate blocks of ten: COPAS 0, ESPADAS 10, OUROS 20, PAUS 30.
        int offset = 0;
        switch (naipe)
        {
            case PAUS:
                offset = 30;
                break;
            case COPAS:
                offset = 0;
                break;
            case ESPADAS:
                offset = 10;
                break;
            case OUROS:
                offset = 20;
                break;
        }
        // Within a suit the slots run A 1, 7 2, K 3, J 4, Q 5, then 6 down to 2 at 6 to 10. So the
        // 7 of OUROS gets 22, and ascending order lists the strongest card of each suit first.
        switch (carta)
        {
            case TRES:
                order = 9 + offset;
                break;
            case DOIS:
                order = 10 + offset;
                break;
            case AS:
                order = 1 + offset;
                break;
            case REI:
                order = 3 + offset;
                break;
            case VALETE:
                order = 4 + offset;
                break;
            case DAMA:
                order = 5 + offset;
                break;
            case SETE:
                order = 2 + offset;
                break;
            case SEIS:
                order = 6 + offset;
                break;
            case CINCO:
                order = 7 + offset;
                break;
            case QUATRO:
                order = 8 + offset;
                break;
            default:
                break;
        }
    }

    /**
     * Returns the resource id for a drawable name in this package, or 0 when none exists.
     */
    public static int getDrawable(Context context, String name)
    {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public int getPixels(float nDP)
    {
        // Converts dp to pixels with the screen density, e.g. 10 dp at density 2.0 gives 20; the
        // cast truncates.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, nDP, context.getResources().getDisplayMetrics());
    }

    public void loadImage()
    {
        // Builds names such as "as_copas" or "sete_ouros": the rank prefix with an underscore,
        // then the suit.
        String imageName = "";
        switch (carta)
        {
            case DOIS:
                imageName = "dois_";
                break;
            case TRES:
                imageName = "tres_";
                break;
            case QUATRO:
                imageName = "quatro_";
                break;
            case CINCO:
                imageName = "cinco_";
                break;
            case SEIS:
                imageName = "seis_";
                break;
            case SETE:
                imageName = "sete_";
                break;
            case DAMA:
                imageName = "dama_";
                break;
            case VALETE:
                imageName = "valete_";
                break;
            case REI:
                imageName = "rei_";
                break;
            case AS:
                imageName = "as_";
                break;
        }
        if (imageName.length() != 0)
        {
            switch (naipe)
            {
                case PAUS:
                    imageName += "paus";
                    break;
                case COPAS:
                    imageName += "copas";
                    break;
                case ESPADAS:
                    imageName += "espadas";
                    break;
                case OUROS:
                    imageName += "ouros";
                    break;
            }
        }
        if (imageName.length() != 0) {
            // A name with no matching drawable yields id 0, which getDrawable rejects with
            // Resources.NotFoundException.
            Drawable d = context.getResources().getDrawable(getDrawable(context, imageName));
            // FIT_CENTER with adjusted bounds keeps the card's aspect ratio inside whatever size
            // the parent gives.
            super.setScaleType(ImageView.ScaleType.FIT_CENTER);
            super.setAdjustViewBounds(true);
            super.setImageDrawable(d);
        }
    }

    public void unloadImage()
    {
        // Drops the drawable so the view no longer holds it; loadImage sets it again.
        super.setImageDrawable(null);
    }

    /**
     * Follows the same rank ladder as order, but rising: 2 to 6 keep their face number, Q 7, J 8,
     * K 9, 7 10, A 11.
     */
    public void setPeso()
    {
        switch (carta)
        {
            case DOIS:
                peso = 2;
                break;
            case TRES:
                peso = 3;
                break;
            case QUATRO:
                peso = 4;
                break;
            case CINCO:
                peso = 5;
                break;
            case SEIS:
                peso = 6;
                break;
            case SETE:
                peso = 10;
                break;
            case DAMA:
                peso = 7;
                break;
            case VALETE:
                peso = 8;
                break;
            case REI:
                peso = 9;
                break;
            case AS:
                peso = 11;
                break;
            default:
                peso = 0;
                break;
        }
    }

    @Override
    public String toString()
    {
        // The label is the rank letter, a colon and the localized suit name, e.g. "K:" followed by
        // the Spades string.
        String value = "";
        switch (carta)
        {
            case DOIS:
                value = "2";
                break;
            case TRES:
                value = "3";
                break;
            case QUATRO:
                value = "4";
                break;
            case CINCO:
                value = "5";
                break;
            case SEIS:
                value = "6";
                break;
            case SETE:
                value = "7";
                break;
            case DAMA:
                value = "Q";
                break;
            case VALETE:
                value = "J";
                break;
            case REI:
                value = "K";
                break;
            case AS:
                value = "A";
                break;
            default:
                value = "";
                break;
        }
        value += ":";

        switch (naipe)
        {
            case PAUS:
                value += getResources().getString(R.string.Clubs);
                break;
            case COPAS:
                value += getResources().getString(R.string.Hearts);
                break;
            case ESPADAS:
                value += getResources().getString(R.string.Spades);
                break;
            case OUROS:
                value += getResources().getString(R.string.Diamonds);
                break;
        }
        return value;
    }

    /**
     * Inverse of toSimpleString: "7D" gives the 7 of OUROS. Returns null when either letter is
     * unknown; info must have at least two characters, and any extra ones are ignored.
     */
    public static Card fromSimpleString(Context context, String info) {
        Card card = null;
        char valueChar = info.charAt(0);
        char naipeChar = info.charAt(1);
        Carta carta = null;
        Naipe naipe = null;

        switch (valueChar) {
            case '2':
                carta = Carta.DOIS;
                break;
            case '3':
                carta = Carta.TRES;
                break;
            case '4':
                carta = Carta.QUATRO;
                break;
            case '5':
                carta = Carta.CINCO;
                break;
            case '6':
                carta = Carta.SEIS;
                break;
            case '7':
                carta = Carta.SETE;
                break;
            case 'Q':
                carta = Carta.DAMA;
                break;
            case 'J':
                carta = Carta.VALETE;
                break;
            case 'K':
                carta = Carta.REI;
                break;
            case 'A':
                carta = Carta.AS;
                break;
        }
        // Suit letters follow the English suit names: C PAUS, H COPAS, S ESPADAS, D OUROS.
        switch (naipeChar) {
            case 'C':
                naipe = Naipe.PAUS;
                break;
            case 'H':
                naipe = Naipe.COPAS;
                break;
            case 'S':
                naipe = Naipe.ESPADAS;
                break;
            case 'D':
                naipe = Naipe.OUROS;
                break;
        }
        if (naipe != null && carta != null)
            card = new Card(context, naipe, carta);

        return card;
    }

    /**
     * A rank letter or digit, then a suit letter, e.g. REI of ESPADAS gives "KS";
     * Round.toSimpleString joins these with commas.
     */
    public String toSimpleString() {
        String value = "";
        switch (carta)
        {
            case DOIS:
                value = "2";
                break;
            case TRES:
                value = "3";
                break;
            case QUATRO:
                value = "4";
                break;
            case CINCO:
                value = "5";
                break;
            case SEIS:
                value = "6";
                break;
            case SETE:
                value = "7";
                break;
            case DAMA:
                value = "Q";
                break;
            case VALETE:
                value = "J";
                break;
            case REI:
                value = "K";
                break;
            case AS:
                value = "A";
                break;
            default:
                value = "";
                break;
        }

        switch (naipe)
        {
            case PAUS:
                value += "C";
                break;
            case COPAS:
                value += "H";
                break;
            case ESPADAS:
                value += "S";
                break;
            case OUROS:
                value += "D";
                break;
        }
        return value;
    }

    public Carta getCarta()
    {
        return carta;
    }

    public Naipe getNaipe()
    {
        return naipe;
    }

    public int getOrder() {
        return order;
    }

    public int getPeso() {
        return peso;
    }

    public int getValue() {
        return value;
    }
}
