package com.dordemex.frontandroidbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void cm5ShowsItsButtonsLogsTheModelAndStartsTheBridge() {
        MainActivity activity = Terminal.launch(Server.DEVICE_CM5);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.printButtton).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.readCardButton).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.writeCardButton).getVisibility());
        assertTrue(Terminal.text(R.id.log).contains("'CM5'"));
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ServerService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void unknownModelHidesPrintAndCardButtons() {
        MainActivity activity = Terminal.launch("Pixel");

        assertEquals(View.INVISIBLE, activity.findViewById(R.id.printButtton).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.readCardButton).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.writeCardButton).getVisibility());
    }
}
