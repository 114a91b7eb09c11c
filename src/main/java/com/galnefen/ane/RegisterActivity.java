package com.galnefen.ane;

import android.app.Activity;

/**
 * Started by RegisterFunction. Nothing more is asked of it than to open.
 */
public class RegisterActivity extends Activity {
}
