/*
 * Edits the level of one log tag. The caller passes a tag and a level as extras, the user may
 * change the tag in a text box and pick a level from a radio group, and pressing the set button
 * applies the choice. Applying runs the /system/bin/xlog tool with the tag and level as arguments.
 * For any tag other than All, it also records xlog.tag.<tag> in the shared settings file. The
 * screen then starts AndroidLogFilterList again and finishes itself.
 */
package com.mediatek.mobilelog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.mediatek.xlog.Xlog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Properties;

public class FilterEdit extends Activity {
    private static final String TAG = "MobileLog";
    private String mModuleName;
    /**
     * Holds the level to apply, and the radio listener overwrites it whenever the checked button
     * changes, so it tracks the selection once onCreate has wired the group.
     */
    private String mModuleLevel = "verbose";
    private Button mButtonSet;
    private EditText mTextbox;
    private RadioGroup mRadioGroup;
    private LogSettings mLogSettings = null;
    private String mLogSettingsPath = "/data/data/com.mediatek.mobilelog/files";

    private Button.OnClickListener mBtnSetListener = new Button.OnClickListener() {
        @Override
        public void onClick(View v) {
            synchronized(this) {
                // The arguments are passed as an array, so the tag text reaches the tool as a
                // single argument without going through a shell.
                ArrayList<String> cmd = new ArrayList<String>();
                cmd.add("/system/bin/xlog");
                Xlog.i(TAG, "set " + mModuleName + " " + mModuleLevel);
                // The tag is read from the text box only now, at press time, so edits made after
                // the screen opened are the ones used.
                mModuleName = mTextbox.getText().toString();
                // The exact, case-sensitive text All runs xlog all <level> and is not written to
                // the settings file, so it never appears as a row in the filter list.
                if (mModuleName.equals("All")) {
                    Xlog.d(TAG, "setAll");
                    cmd.add("all");
                    cmd.add(mModuleLevel);
                    try {
                        Process proc = Runtime.getRuntime().exec(cmd.toArray(new String[cmd.size()]));
                        // Its output is read to the end, so the process can't block on a full pipe.
                        InputStream stdout = proc.getInputStream();
                        while (stdout.read() != -1) {
                        }
                        proc.waitFor();
                        proc.destroy();
                    } catch (Exception e) {
                        Xlog.e(TAG, e.toString());
                    }
                } else {
                    // For the tag Foo and the level debug, this runs /system/bin/xlog Foo debug.
                    cmd.add(mModuleName);
                    cmd.add(mModuleLevel);
                    try {
                        Process proc = Runtime.getRuntime().exec(cmd.toArray(new String[cmd.size()]));
                        InputStream stdout = proc.getInputStream();
                        InputStreamReader isr = new InputStreamReader(stdout);
                        BufferedReader br = new BufferedReader(isr);
                        String line = null;
                        while ((line = br.readLine()) != null) {
                            Xlog.d(TAG, line);
                        }
                        proc.waitFor();
                        // destroy closes the process's streams.
                        proc.destroy();
                        // The whole property set is loaded, the one key is added or replaced, and
                        // the full set is written back, because saveConfig overwrites the file and
                        // saving only the new key would drop every other setting. Since this step
                        // follows waitFor, the entry is written after the tool exits, and an
                        // exception from exec skips it.
                        Properties prop = mLogSettings.loadConfig();
                        prop.put("xlog.tag." + mModuleName, mModuleLevel);
                        mLogSettings.saveConfig(prop);
                    } catch (Exception e) {
                        Xlog.e(TAG, e.toString());
                    }
                }
                // Restarting the list screen makes its onResume reload the settings and show the
                // new level.
                Intent it = new Intent();
                it.setClassName(FilterEdit.this, AndroidLogFilterList.class.getName());
                startActivity(it);
                FilterEdit.this.finish();
            }
        }
    };

    private RadioGroup.OnCheckedChangeListener mRadioGroupListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // The level string is the button's visible text, so the labels in filter_edit must
            // read exactly verbose, debug and so on for getRadioId and the stored values to line
            // up.
            RadioButton radioButton = (RadioButton)findViewById(checkedId);
            if (radioButton != null) {
                mModuleLevel = String.valueOf(radioButton.getText());
            }
        }
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filter_edit);
        mLogSettings = new LogSettings(mLogSettingsPath);
        Xlog.d(TAG, "filter edit create");
        Bundle bundle = getIntent().getExtras();
        // Both extras are required, and without them no listener is attached and the set button
        // does nothing.
        if (bundle.getString("Module Name") != null && bundle.getString("Module Level") != null) {
            mModuleName = bundle.getString("Module Name");
            mModuleLevel = bundle.getString("Module Level");
            Xlog.d(TAG, "recv: " + mModuleName + mModuleLevel);
            mButtonSet = (Button) findViewById(R.id.set_filter);
            mTextbox = (EditText) findViewById(R.id.module_name);
            mRadioGroup = (RadioGroup) findViewById(R.id.radio_module_level);
            if (mButtonSet != null && mTextbox != null && mRadioGroup != null) {
                mButtonSet.setOnClickListener(mBtnSetListener);
                mTextbox.setText(mModuleName);
                // The listener is attached before check so that the initial check can fire it and
                // set mModuleLevel from the checked button's text.
                mRadioGroup.setOnCheckedChangeListener(mRadioGroupListener);
                mRadioGroup.check(getRadioId(mModuleLevel));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateUi();
        Xlog.d(TAG, "FilterEdit onResume");
    }

    private void updateUi() {

    }

    @Override
    protected void onPause() {
        super.onPause();
        Xlog.d(TAG, "FilterEdit onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Xlog.d(TAG, "FilterEdit onStop");
    }

    /**
     * Maps a level name to its radio button id, and any name not listed, such as assert, falls
     * back to the verbose button.
     */
    private int getRadioId(String level) {
        int id = R.id.level_verbose;
        if (level.equals("verbose")) {
            id = R.id.level_verbose;
        } else if (level.equals("debug")) {
            id = R.id.level_debug;
        } else if (level.equals("info")) {
            id = R.id.level_info;
        } else if (level.equals("warn")) {
            id = R.id.level_warn;
        } else if (level.equals("error")) {
            id = R.id.level_error;
        }
        return id;
    }
}
