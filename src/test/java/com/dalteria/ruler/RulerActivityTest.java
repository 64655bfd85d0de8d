package com.dalteria.ruler;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.dalteria.myblechat.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class RulerActivityTest {

    @Test
    public void unitSwitchesBetweenCentimetreAndInch() {
        RulerActivity activity = Robolectric.buildActivity(RulerActivity.class).setup().get();
        RulerView ruler = activity.findViewById(R.id.ruler_view);
        assertEquals(RulerView.UNIT_CM, ruler.getUnitType());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        assertEquals(RulerView.UNIT_INCH, ruler.getUnitType());
        assertEquals("尺子(英寸)", ((TextView) activity.findViewById(R.id.tv_top_title)).getText().toString());

        activity.findViewById(R.id.tv_top_sure).performClick();
        assertEquals(RulerView.UNIT_CM, ruler.getUnitType());
    }
}
