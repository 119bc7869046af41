/*
 * Turns the Intent that started the activity into a one-screen warning, reading both texts from
 * its extras each time the activity is created.
 */
package com.mediatek.mobilelog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows a warning from MobileLogService as a dialog: the "DialogTitle" extra as its title and the
 * "DialogMessage" extra as its text.
 */
public class DialogActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, because findViewById below would otherwise find no message
        // view and the cast call would fail.
        setContentView(R.layout.dialog_layout);
        Intent intent = getIntent();
        setTitle(intent.getStringExtra("DialogTitle"));
        ((TextView) findViewById(android.R.id.message))
                .setText(intent.getStringExtra("DialogMessage"));
    }
}
