/*
 * Shows a quest reward read from the "QuestName" and "QuestReward" extras, and closes itself when
 * either value is unusable.
 */
package com.valrotec.sueca.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenviza.sueca.R;

public class RewardDialog extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reward);

        String QuestName = getIntent().getStringExtra("QuestName");
        // A missing reward extra defaults to 0. A missing name, or a reward of zero or less, fails
        // the check below and the activity finishes without showing anything.
        int QuestReward = getIntent().getIntExtra("QuestReward", 0);

        if (QuestName != null && QuestReward > 0) {
            ((TextView) findViewById(R.id.QuestName)).setText(QuestName);
            ((TextView) findViewById(R.id.txtScore)).setText(String.valueOf(QuestReward));
        } else
            finish();
    }
}
