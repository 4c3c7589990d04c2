/*
 * Displays the activity_condition layout and does nothing else.
 */
package com.zenmeria.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.zenmeria.R;

/**
 * Shows the conditions of use.
 */
public class ConditionActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_condition);
    }
}
