package com.dalteria.common.widgets.gridgrag;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;

import com.dalteria.Host;
import com.dalteria.myblechat.R;
import com.dalteria.myreader.services.UpdateService;
import com.dalteria.ruler.RulerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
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

        grid.performItemClick(grid.getAdapter().getView(5, null, grid), 5, 5);
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(RulerActivity.class.getName(), started.getComponent().getClassName());
    }
}
