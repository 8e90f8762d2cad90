package kz.rallerel.android.infobus;

import static kz.rallerel.android.infobus.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BusNavigatorActivityTest {

    @Before
    public void setUp() throws Exception {
        server();
        resetDatabase();
    }

    @Test
    public void launchWithoutCityOpensSettings() {
        BusNavigatorActivity activity = Robolectric.buildActivity(BusNavigatorActivity.class).setup().get();

        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.map));
        assertTrue(activity.findViewById(R.id.sliding_layout) instanceof SlidingUpPanelLayout);
        started(activity, SettingActivity.class);
    }
}
