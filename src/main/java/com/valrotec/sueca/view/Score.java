/*
 * A custom view that draws a two-team scoreboard. It shows a label for each team, a horizontal
 * line between them, a vertical divider and one tick per round. Each team also gets one dot per
 * MainScore point, above the line for team1 and below it for team2. bigScreen picks one of two
 * layouts, the large one using double the small one's dp coordinates, and both onDraw and
 * onMeasure consult it. Setters only store values, and the new state appears on the next measure
 * or draw pass.
 */
package com.valrotec.sueca.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;

import com.fenviza.sueca.R;
import com.valrotec.sueca.model.Team;

public class Score extends View {
    private boolean big = false;
    private boolean forcesmall = false;
    private Context ctx;
    /**
     * Number of ticks drawn, and the base of the measured width.
     */
    private int rounds = 5;
    private Paint paint;

    private Team team1;
    private Team team2;
    /**
     * Colors must be strings that Color.parseColor accepts, such as "#A69FF5", or onDraw throws
     * IllegalArgumentException.
     */
    private String team1color = "#A69FF5";
    private String team2color = "#F01620";

    /**
     * Compares the default display's width in dp, not this view's width, against 600: 1600 px at
     * density 2.0 is 800 dp and counts as big.
     */
    public boolean bigScreen() {
        // forcesmall overrides the screen test and selects the small layout.
        if (forcesmall)
            return false;
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        float density  = metrics.density;
        float dpWidth  = metrics.widthPixels / density;
        return dpWidth > 600;
    }

    /**
     * Same dp-to-pixel conversion as Card.getPixels, but using this view's resources.
     */
    public int getPixels(float nDP) {
        int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, nDP, getResources().getDisplayMetrics());
        return pixels;
    }

    public Score(Context context) {
        super(context);
        paint = new Paint();
        ctx = context;
    }

    public Score(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = new Paint();
        ctx = context;
    }

    public Score(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        ctx = context;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Recomputed on each draw, so a value passed to setBig is overwritten here.
        big = bigScreen();
        if (big)
            paint.setTextSize(getPixels(25));
        else
            paint.setTextSize(getPixels(15));
        // Labels sit left of the divider, 1 to 2 dp from the edge, with team1's on the upper row
        // and team2's on the lower.
        paint.setColor(Color.parseColor(team1color));
        if (team1 != null)
            if (big)
                canvas.drawText(ctx.getResources().getString(R.string.We), getPixels(2), getPixels(28), paint);
            else
                canvas.drawText(ctx.getResources().getString(R.string.We), getPixels(1), getPixels(14), paint);
        paint.setColor(Color.parseColor(team2color));
        if (team2 != null)
            if (big)
                canvas.drawText(ctx.getResources().getString(R.string.Them), getPixels(2), getPixels(62), paint);
            else
                canvas.drawText(ctx.getResources().getString(R.string.Them), getPixels(1), getPixels(31), paint);

        // The paint is shared, so color and stroke width are reset before each group of shapes.
        paint.setColor(Color.parseColor("#c0c0c0"));
        if (big)
            paint.setStrokeWidth(5f);
        else
            paint.setStrokeWidth(3f);
        // The center line runs one step past the last tick: with 5 rounds, big ticks sit at 90 to
        // 138 dp and the line ends at 150.
        if (big) {
            // Center line
            canvas.drawLine(getPixels(4), getPixels(34), getPixels(90 + rounds * 12), getPixels(34), paint);
            // Main score
            canvas.drawLine(getPixels(80), getPixels(4), getPixels(80), getPixels(66), paint);
            // A thinner stroke for the round ticks that follow.
            paint.setStrokeWidth(3f);
        }
        else {
            // Center line
            canvas.drawLine(getPixels(2), getPixels(17), getPixels(45 + rounds * 6), getPixels(17), paint);
            // Main score
            canvas.drawLine(getPixels(40), getPixels(2), getPixels(40), getPixels(33), paint);
            paint.setStrokeWidth(2f);
        }
        // Tick i sits at the same x as dot i, so each point lines up with a round.
        for (int i = 0; i < rounds; i++) {
            if (big)
                canvas.drawLine(getPixels(90 + i * 12), getPixels(20), getPixels(90 + i * 12), getPixels(48), paint);
            else
                canvas.drawLine(getPixels(45 + i * 6), getPixels(10), getPixels(45 + i * 6), getPixels(24), paint);
        }

        if (team1 != null) {
            paint.setColor(Color.parseColor(team1color));
            // MainScore is not checked against rounds here, so extra dots continue to the right
            // past the last tick.
            for (int i = 0; i < team1.getMainScore(); i++) {
                if (big)
                    canvas.drawCircle(getPixels(90 + i * 12), getPixels(16), getPixels(6), paint);
                else
                    canvas.drawCircle(getPixels(45 + i * 6), getPixels(8), getPixels(3), paint);
            }
        }
        if (team2 != null) {
            paint.setColor(Color.parseColor(team2color));
            for (int i = 0; i < team2.getMainScore(); i++) {
                if (big)
                    canvas.drawCircle(getPixels(90 + i * 12), getPixels(52), getPixels(6), paint);
                else
                    canvas.drawCircle(getPixels(45 + i * 6), getPixels(26), getPixels(3), paint);
            }
        }

        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width grows 12 dp big or 10 dp small per round beyond 5, at least as fast as the ticks.
        // With 7 rounds that is 174 dp big or 100 dp small, and height is 70 or 40 dp.
        int desiredWidth = getPixels(150 + ((rounds - 5) * 12));
        int desiredHeight = getPixels(70);
        big = bigScreen();
        if (!big) {
            desiredWidth = getPixels(80 + ((rounds - 5) * 10));
            desiredHeight = getPixels(40);
        }

        // Example: the small layout with 5 rounds wants 80 dp of width; under an AT_MOST limit of
        // 60 dp, the width becomes 60 dp.
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int w;
        int h;

        //Measure Width
        if (widthMode == MeasureSpec.EXACTLY) {
            //Must be this size
            w = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            w = Math.min(desiredWidth, widthSize);
        } else {
            //Be whatever you want
            w = desiredWidth;
        }

        //Measure Height
        if (heightMode == MeasureSpec.EXACTLY) {
            //Must be this size
            h = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            h = Math.min(desiredHeight, heightSize);
        } else {
            //Be whatever you want
            h = desiredHeight;
        }

        //MUST CALL THIS
        setMeasuredDimension(w, h);
    }

    public int getRounds() {
        return rounds;
    }

    public Team getTeam1() {
        return team1;
    }

    public String getTeam1color() {
        return team1color;
    }

    public Team getTeam2() {
        return team2;
    }

    public String getTeam2color() {
        return team2color;
    }

    public boolean isBig() {
        return big;
    }

    public boolean isForcesmall() {
        return forcesmall;
    }

    public void setBig(boolean big) {
        this.big = big;
    }

    public void setForcesmall(boolean forcesmall) {
        this.forcesmall = forcesmall;
    }

    /**
     * Takes effect on the next layout and draw; the ticks, line length and measured width all
     * depend on it.
     */
    public void setRounds(int rounds) {
        this.rounds = rounds;
    }

    /**
     * Stores the team and its color together; a null team hides its label and dots, but the ticks
     * are still drawn.
     */
    public void setTeam1(Team team1, String color) {
        this.team1color = color;
        this.team1 = team1;
    }

    public void setTeam1color(String team1color) {
        this.team1color = team1color;
    }

    public void setTeam2(Team team2, String color) {
        this.team2color = color;
        this.team2 = team2;
    }

    public void setTeam2color(String team2color) {
        this.team2color = team2color;
    }
}
