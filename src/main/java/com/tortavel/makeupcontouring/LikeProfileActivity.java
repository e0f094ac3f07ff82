package com.tortavel.makeupcontouring;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

// TODO(issue 4): screen not written yet
public class LikeProfileActivity extends AppCompatActivity {

    public String tg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
