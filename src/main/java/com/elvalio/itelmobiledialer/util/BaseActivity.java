package com.elvalio.itelmobiledialer.util;

import androidx.appcompat.app.AppCompatActivity;

/** Base class of the app's screens. */
public class BaseActivity extends AppCompatActivity {
}
