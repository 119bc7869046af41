/*
 * Robolectric tests for the tag-level filter screens: AndroidLogFilterList shows the stored
 * "xlog.tag." settings with an "Add New Filter" row, and a row click opens FilterEdit with the tag
 * and level as extras. FilterEdit saves the chosen level and returns to the list. clickRow and
 * setFilter drive those screens and check which activity comes next, and each test starts from a
 * removed settings file.
 */
package com.mediatek.mobilelog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilterTest {

    @Before
    public void setUp() {
        // The settings file is deleted, so the first LogSettings in the test writes fresh defaults
        // and no tag from another test shows up.
        Fixtures.removeSettings();
    }

    /**
     * Builds the row's view from the adapter and passes the position as both position and id. It
     * then takes the next started activity from the shadow and fails unless it is FilterEdit, so
     * any row tested here must open the editor.
     */
    private Intent clickRow(AndroidLogFilterList list, ListView view, int position) {
        view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(FilterEdit.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void listShowsStoredTagsAndOpensTheEditor() {
        // The stored keys carry the "xlog.tag." prefix, and the list shows them without it:
        // "xlog.tag.Wifi"="debug" becomes the row "Wifi" / "debug".
        Fixtures.store("xlog.tag.Wifi", "debug", "xlog.tag.Audio", "warn");
        AndroidLogFilterList list =
                Robolectric.buildActivity(AndroidLogFilterList.class).setup().get();
        ListView addNew = (ListView) list.findViewById(R.id.AddNewFilterView);
        ListView filters = (ListView) list.findViewById(R.id.AndroidLogFilterListView);

        assertEquals(1, addNew.getAdapter().getCount());
        assertEquals("Add New Filter", ((Map<?, ?>) addNew.getAdapter().getItem(0)).get("ItemTitle"));
        // The rows are compared as a set, so the test does not depend on the order in which the
        // list shows the tags.
        Set<String> rows = new HashSet<String>();
        for (int i = 0; i < filters.getAdapter().getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) filters.getAdapter().getItem(i);
            rows.add(row.get("ItemTitle") + "=" + row.get("ItemText"));
        }
        assertEquals(Set.of("Wifi=debug", "Audio=warn"), rows);

        // The add row opens the editor with the placeholder name "Module Name" and the level
        // "verbose".
        Intent add = clickRow(list, addNew, 0);
        assertEquals("Module Name", add.getStringExtra("Module Name"));
        assertEquals("verbose", add.getStringExtra("Module Level"));
        Intent edit = clickRow(list, filters, 0);
        HashMap<?, ?> first = (HashMap<?, ?>) filters.getAdapter().getItem(0);
        assertEquals(first.get("ItemTitle"), edit.getStringExtra("Module Name"));
        assertEquals(first.get("ItemText"), edit.getStringExtra("Module Level"));
    }

    /**
     * Opens the editor with the same extras as "Add New Filter", types the tag, clicks the level
     * button with the given id and presses set. It expects the list to be started again and the
     * editor to be finishing.
     */
    private void setFilter(String tag, int levelId) {
        Intent intent = new Intent();
        intent.putExtra("Module Name", "Module Name");
        intent.putExtra("Module Level", "verbose");
        FilterEdit edit = Robolectric.buildActivity(FilterEdit.class, intent).setup().get();
        ((EditText) edit.findViewById(R.id.module_name)).setText(tag);
        edit.findViewById(levelId).performClick();
        edit.findViewById(R.id.set_filter).performClick();
        // Work posted to the main looper by the set button must run before the next started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AndroidLogFilterList.class.getName(),
                shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
        assertTrue(edit.isFinishing());
    }

    @Test
    public void setAppliesAndSavesTheTagLevel() {
        setFilter("Wifi", R.id.level_debug);

        assertEquals("debug", Fixtures.settings().getProperty("xlog.tag.Wifi"));
    }

    @Test
    public void setForAllTagsSavesNothing() {
        // Setting "All" still returns to the list, but no "xlog.tag.All" key is written.
        setFilter("All", R.id.level_error);

        assertNull(Fixtures.settings().getProperty("xlog.tag.All"));
    }
}
