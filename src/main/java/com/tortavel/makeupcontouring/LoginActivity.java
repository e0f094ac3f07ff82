package com.tortavel.makeupcontouring;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

// TODO(issue 6): screen not written yet
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
