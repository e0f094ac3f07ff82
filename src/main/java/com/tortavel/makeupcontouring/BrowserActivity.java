package com.tortavel.makeupcontouring;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

// TODO(issue 4): screen not written yet
public class BrowserActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
