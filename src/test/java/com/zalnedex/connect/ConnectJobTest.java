package com.zalnedex.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalnedex.connect.product.Bf400Product;
import com.zalnedex.connect.ui.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectJobTest {
    @Test
    public void pickingTheSpeakerConnectsAndSavesIt() {
        MainActivity activity = App.start(true).get();
        App.connect(activity, 0x0100);
        assertTrue(activity.settings.getPrimary() instanceof Bf400Product);
        assertEquals(App.ADDRESS, activity.connectionManager.readSavedDevice());
    }
}
