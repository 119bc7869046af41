/*
 * Shows the log filters stored in the settings file as a list, plus one fixed row for adding a new
 * filter. Each time the screen resumes, updateUi reloads the settings through LogSettings and
 * rebuilds both adapters, so levels saved by FilterEdit appear on return. Tapping either list
 * starts FilterEdit with a "Module Name" and a "Module Level" extra. The add row passes
 * placeholder values, and a filter row passes its own tag and level.
 */
package com.mediatek.mobilelog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.mediatek.xlog.Xlog;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AndroidLogFilterList extends Activity {
    private static final String TAG = "MobileLog";
    private static final String intentExtraKey = "AddOrEdit";
    private static final String intentExtraValueAdd = "Add";
    private static final String intentExtraValueEdit = "Edit";
    private LogSettings mLogSettings = null;
    /**
     * Must name the same directory FilterEdit uses, since both screens read and write the same
     * MobileLogSettings.xml through their own LogSettings instance.
     */
    private String mLogSettingsPath = "/data/data/com.mediatek.mobilelog/files";
    ListView newFilterView;
    ListView filterListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filter_list);
        // Constructing LogSettings creates the directory and the settings file, seeded with
        // defaults, if they don't exist yet.
        mLogSettings = new LogSettings(mLogSettingsPath);
        newFilterView = (ListView) findViewById(R.id.AddNewFilterView);
        filterListView = (ListView) findViewById(R.id.AndroidLogFilterListView);

        newFilterView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                synchronized(this) {
                    Intent it = new Intent();
                    it.setClassName(AndroidLogFilterList.this, FilterEdit.class.getName());
                    Bundle bundle = new Bundle();
                    // The literal "Module Name" becomes the initial text of FilterEdit's name box,
                    // and "verbose" selects its verbose radio button.
                    bundle.putString("Module Name", "Module Name");
                    bundle.putString("Module Level", "verbose");
                    it.putExtras(bundle);
                    startActivity(it);
                }
            }
        });

        filterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                synchronized(this) {
                    Intent it = new Intent();
                    it.setClassName(AndroidLogFilterList.this, FilterEdit.class.getName());
                    Bundle bundle = new Bundle();
                    // Rows come from filterList in updateUi, so ItemTitle holds the tag with its
                    // xlog.tag. prefix removed and ItemText holds its stored level.
                    HashMap<String, String> item = (HashMap<String, String>) filterListView.getItemAtPosition(position);
                    bundle.putString("Module Name", item.get("ItemTitle"));
                    bundle.putString("Module Level", item.get("ItemText"));
                    it.putExtras(bundle);
                    startActivity(it);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Xlog.d(TAG, "AndroidLogFilterList onResume");
        // Reloading here rather than in onCreate is what refreshes the list after FilterEdit saves
        // a level and restarts this screen.
        updateUi();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Xlog.d(TAG, "AndroidLogFilterList onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Xlog.d(TAG, "AndroidLogFilterList: onStop");
    }

    private void updateUi() {
        ArrayList<HashMap<String, String>> newFilterList = new ArrayList<HashMap<String, String>>();
        ArrayList<HashMap<String, String>> filterList = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> newFilterMap = new HashMap<String, String>();
        newFilterMap.put("ItemTitle", "Add New Filter");
        newFilterMap.put("ItemText", "Click to add");
        newFilterList.add(newFilterMap);
        // Only property keys containing the xlog.tag. prefix become rows, while other settings
        // such as log_size or service_status don't match. For a key xlog.tag.Foo with the value
        // debug, group 1 is Foo and the row reads Foo / debug.
        Pattern p = Pattern.compile("xlog.tag.(\\S+)");
        try {
            Properties prop = mLogSettings.loadConfig();
            // Properties keeps no insertion order, so rows appear in whatever order the
            // enumeration yields.
            Enumeration<String> names = (Enumeration<String>) prop.propertyNames();
            Xlog.d(TAG, "show prop");
            while (names.hasMoreElements()) {
                String line = names.nextElement();
                Xlog.d(TAG, line);
                Matcher m = p.matcher(line);
                if (m.find()) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("ItemTitle", m.group(1));
                    map.put("ItemText", prop.getProperty(line));
                    filterList.add(map);
                }
            }
        } catch (Exception e) {
            // On failure the rows collected so far are still shown, and the add row is always
            // present because it was built before the try.
            Xlog.e(TAG, e.toString());
        }
        // Both adapters bind the same two map keys to the two text views of the filter_items row
        // layout.
        SimpleAdapter newFilterSa = new SimpleAdapter(this, newFilterList, R.layout.filter_items,
                                             new String[] {"ItemTitle", "ItemText"},
                                             new int[] {R.id.ItemTitle,R.id.ItemText});
        SimpleAdapter filterSa = new SimpleAdapter(this, filterList, R.layout.filter_items,
                                             new String[] {"ItemTitle", "ItemText"},
                                             new int[] {R.id.ItemTitle,R.id.ItemText});
        newFilterView.setAdapter(newFilterSa);
        filterListView.setAdapter(filterSa);
    }

    /**
     * Accepts exactly the six lowercase level names, and any other spelling, including capitalised
     * forms, gives false.
     */
    private boolean levelIsValid(String level) {
        return (level.equals("verbose") || level.equals("debug") ||
                level.equals("info") || level.equals("warn") ||
                level.equals("error") || level.equals("assert"));
    }
}
