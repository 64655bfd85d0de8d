/*
 * Checks that the ruler view starts in centimetres and that each tap on tv_top_sure toggles its
 * unit, first to inches and then back to centimetres.
 */
package com.dalteria.ruler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalteria.Host;
import com.dalteria.myblechat.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulerActivityTest {

    @Test
    public void unitSwitchesBetweenCentimetreAndInch() {
        RulerActivity activity = Robolectric.buildActivity(RulerActivity.class).setup().get();
        RulerView ruler = activity.findViewById(R.id.ruler_view);
        assertEquals(RulerView.UNIT_CM, ruler.getUnitType());

        // Host.tap has to report success. The second tap shows the control toggles the unit
        // instead of only setting inches.
        assertTrue(Host.tap(activity.findViewById(R.id.tv_top_sure)));
        assertEquals(RulerView.UNIT_INCH, ruler.getUnitType());

        assertTrue(Host.tap(activity.findViewById(R.id.tv_top_sure)));
        assertEquals(RulerView.UNIT_CM, ruler.getUnitType());
    }
}
