/*
 * Checks the user card screen under Robolectric. An activity started with a nearby user's name,
 * IP, MAC and network shows the name and IP in its input fields and draws a QR code image. A name
 * typed into the field and confirmed with the button must end up in shared preferences under
 * pref_username.
 */
package com.dalteria.myblechat.func.near.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.ImageView;

import com.dalteria.Host;
import com.dalteria.common.widgets.text.MyTextInputLayout;
import com.dalteria.myblechat.R;
import com.dalteria.myblechat.func.near.bean.NearUserBean;
import com.dalteria.myblechat.utils.PreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest {

    @Test
    public void theCardShowsTheUserAndKeepsAChangedName() throws Exception {
        // The Wi-Fi state is set before the activity is built, because setup() runs the screen's
        // creation code.
        Host.wifiOnLoopback();
        UserInfoActivity card = Robolectric.buildActivity(UserInfoActivity.class, new Intent()
                .putExtra(NearUserBean.USERNAME, "phone").putExtra(NearUserBean.SERVER_IP, "127.0.0.1")
                .putExtra(NearUserBean.SERVER_MAC, "02:00:00:00:00:01").putExtra(NearUserBean.WIFI, "loopback")).setup().get();
        MyTextInputLayout name = card.findViewById(R.id.mti_username);
        assertEquals("phone", name.getValue());
        assertEquals("127.0.0.1", ((MyTextInputLayout) card.findViewById(R.id.mti_ip)).getValue());
        assertNotNull(((ImageView) card.findViewById(R.id.qrcode_image)).getDrawable());

        name.setText("new name");
        // Clicking this button is what the test expects to store the edited name. The check reads
        // it back from preferences through the activity as the context.
        card.findViewById(R.id.unBlack_btn).performClick();
        assertEquals("new name", PreferencesUtils.getString(card, "pref_username"));
    }
}
