package com.melritec.kuende.activities;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's own screens; AppCompat, so they can show v7 dialogs.
 */
public class BaseActivity extends AppCompatActivity {
}
