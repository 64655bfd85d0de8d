/*
 * Tests the home grid of MenuManageActivity: its default seven entries and the screen a tap opens,
 * an edit that removes an entry and persists into a new activity until the default-menu entry
 * restores seven, and the privacy-policy dialog shown on first start only until accepted. Each
 * call to home() builds a fresh activity that reads what earlier ones saved, so the order of calls
 * within a test matters.
 */
package com.dalteria.common.widgets.gridgrag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AlertDialog;
import android.content.Intent;
import android.widget.GridView;

import com.dalteria.Host;
import com.dalteria.common.widgets.gridgrag.entry.MenuEntity;
import com.dalteria.myblechat.R;
import com.dalteria.myblechat.utils.PreferencesUtils;
import com.dalteria.myreader.services.UpdateService;
import com.dalteria.ruler.RulerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MenuManageActivityTest {

    @Test
    public void homeShowsTheDefaultGridAndATapOpensItsScreen() {
        Host.bind(UpdateService.class);
        ActivityController<MenuManageActivity> controller = Robolectric.buildActivity(MenuManageActivity.class).setup();
        MenuManageActivity activity = controller.get();
        GridView grid = activity.findViewById(R.id.gridview);
        assertEquals(7, grid.getAdapter().getCount());

        // Clicks a detached view built for position 5; the 200 ms idle runs any posted or delayed
        // work before the started activity is read.
        grid.performItemClick(grid.getAdapter().getView(5, null, grid), 5, 5);
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(RulerActivity.class.getName(), started.getComponent().getClassName());
    }

    private static GridView home() {
        MenuManageActivity activity = Robolectric.buildActivity(MenuManageActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity.findViewById(R.id.gridview);
    }

    @Test
    public void anEditedGridSurvivesARestartAndDefaultMenuRestoresIt() {
        Host.bind(UpdateService.class);
        GridView grid = home();
        MenuManageActivity activity = (MenuManageActivity) grid.getContext();
        // A long press on the first cell, a click on that cell's view and the top-bar confirm
        // together must leave six entries, so one entry was removed.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        grid.getAdapter().getView(0, null, grid).performClick();
        assertTrue(Host.tap(activity.findViewById(R.id.tv_top_sure)));
        assertEquals(6, grid.getAdapter().getCount());

        // A second activity built through home() must read the saved edit: six entries, with the
        // expected title now first.
        GridView restarted = home();
        assertEquals(6, restarted.getAdapter().getCount());
        assertEquals("附近的手机", ((MenuEntity) restarted.getAdapter().getItem(0)).getTitle());

        MenuEntity defaults = new MenuEntity();
        defaults.setTitle("恢复默认菜单");
        defaults.setId("defaultmenu");
        // openUrl is called directly with an entry carrying the default-menu id; its checked
        // ClassNotFoundException is turned into a test failure.
        try {
            ((MenuManageActivity) restarted.getContext()).openUrl(defaults);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        assertEquals(7, home().getAdapter().getCount());
    }

    @Test
    public void privacyPolicyIsAskedOnceUntilAccepted() {
        Host.bind(UpdateService.class);
        home();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(PreferencesUtils.getBoolean(dialog.getContext(), "privacy_policy_checked", false));
        // Clears the dialog record, so a null latest dialog after the second start shows that no
        // new dialog appeared.
        ShadowDialog.reset();
        home();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
