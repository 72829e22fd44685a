/*
 * Robolectric tests of the main screen. They check which print and card buttons each device model
 * shows, that launching starts ServerService, and the address label and toast shown once the
 * server is up. They also cover moving the task to the back and the test print button on each
 * model.
 */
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
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void cm5ShowsItsButtonsLogsTheModelAndStartsTheBridge() {
        MainActivity activity = Terminal.launch(Server.DEVICE_CM5);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.printButtton).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.readCardButton).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.writeCardButton).getVisibility());
        assertTrue(Terminal.text(R.id.log).contains("'CM5'"));
        // Launching the activity alone must already have started ServerService.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ServerService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void connectedShowsTheAddressAndMinimizeMovesTheTaskBack() throws Exception {
        String port = Terminal.freePort();
        MainActivity activity = Terminal.start(Server.DEVICE_CM5, "server_socket_port", port);

        assertTrue(Terminal.text(R.id.ipAndPort), Terminal.text(R.id.ipAndPort).matches("Servicio iniciado en .*:" + port));
        // The same text appears as a toast, and once connected the activity moves its task to the
        // back without any click.
        assertEquals(Terminal.text(R.id.ipAndPort), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        // A second launch checks the minimize button on its own, apart from the automatic move.
        MainActivity again = Terminal.launch(Server.DEVICE_CM5);
        again.findViewById(R.id.minimizeButton).performClick();
        assertTrue(shadowOf(again).isTaskMovedToBack());
    }

    @Test
    public void testPrintButtonPrintsOnEachModel() {
        Terminal.launch(Server.DEVICE_CM5).findViewById(R.id.printButtton).performClick();
        assertTrue(Terminal.printed("CM5Printer").contains("<b>This is a print test </b>"));
        // After the CM5 test print the log ends with its return code.
        assertTrue(Terminal.text(R.id.log), Terminal.text(R.id.log).endsWith("\n retCode: 0"));

        Terminal.launch(Server.DEVICE_IC600S).findViewById(R.id.printButtton).performClick();
        assertTrue(Terminal.printed("IC600Printer").contains("This is a test print"));

        Terminal.launch(Server.DEVICE_PAXA920PRO).findViewById(R.id.printButtton).performClick();
        // The A920Pro test print records an inverted first line, then the build brand and the
        // quoted model name.
        assertEquals(List.of("[inv] This is a print test for", android.os.Build.BRAND + " 'A920Pro'"), Terminal.printed("PaxPrinter"));
    }

    @Test
    public void unknownModelHidesPrintAndCardButtons() {
        // A model that matches no device hides the print and card buttons; INVISIBLE still keeps
        // their space in the layout.
        MainActivity activity = Terminal.launch("Pixel");

        assertEquals(View.INVISIBLE, activity.findViewById(R.id.printButtton).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.readCardButton).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.writeCardButton).getVisibility());
    }
}
