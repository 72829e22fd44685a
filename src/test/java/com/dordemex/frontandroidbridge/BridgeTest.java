/*
 * Robolectric tests that drive the bridge through local sockets. Each test picks a free port,
 * brings the app up on a device model with chosen preferences, and sends a raw command or an HTTP
 * request. It then checks the JSON answer, the lines recorded under each printer name, and the
 * text on screen. Print text ends at the ##END## marker. Several tests also check that the bridge
 * keeps answering after a reset connection, a printer error or a failed address report.
 */
package com.dordemex.frontandroidbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.EditTextPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.Socket;
import java.util.Arrays;

import backoffice.Backoffice;
import com.sun.net.httpserver.HttpServer;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * Mixes plain, blank, bold, EAN-13, Code 128 and QR lines; the text after ##END## must not
     * appear in any printed list.
     */
    private static final String TICKET = "Hola\r\n\r\n<b>Total</b>\r\n<ean_13>1234567890128</ean_13>\r\n"
            + "<code_128>ABC-1</code_128>\r\n<qr>https://pay</qr>\r\n##END##\r\nnot printed";

    @Test
    public void printOnCm5PrintsEachKindOfLineUntilEnd() throws Exception {
        String port = Terminal.freePort();
        Terminal.start(Server.DEVICE_CM5, "server_socket_port", port);

        assertEquals("{'ok':true}", Terminal.command(Integer.parseInt(port), "PRINT:" + TICKET));
        // The CM5 output opens with a feed of 50, turns the blank line after Hola into a bold
        // space, and records each barcode tag as its bracketed type and value.
        assertEquals(Arrays.asList("feed 50", "Hola", "<b> </b>", "<b>Total</b>", "[EAN_13 1234567890128]",
                "[CODE_128 ABC-1]", "[QR https://pay]"), Terminal.printed("CM5Printer"));
    }

    @Test
    public void printOnIc600PrintsEachLineUntilEnd() throws Exception {
        String port = Terminal.freePort();
        Terminal.start(Server.DEVICE_IC600S, "server_socket_port", port, "gray_level", "7");

        assertEquals("{'ok':true}", Terminal.command(Integer.parseInt(port), "PRINT:Hola\r\n<b>Total</b>\r\n##END##\r\nno"));
        // With gray_level 7 the IC600 output starts with gray 7, and the line after ##END## is
        // dropped.
        assertEquals(Arrays.asList("gray 7", "Hola", "<b>Total</b>"), Terminal.printed("IC600Printer"));
    }

    @Test
    public void ic600DelayEveryTenLinesIsCappedAtOneAndAHalfSeconds() throws Exception {
        String port = Terminal.freePort();
        // Asks for a 5000 ms pause every ten lines, more than the cap this test expects.
        Terminal.start(Server.DEVICE_IC600S, "server_socket_port", port, "delay_every_ten_lines_IC600", "5000");

        long begin = System.currentTimeMillis();
        Terminal.command(Integer.parseInt(port), "PRINT:" + "linea\r\n".repeat(10));
        long took = System.currentTimeMillis() - begin;

        // Ten lines give one pause; capped at 1500 ms, the command takes at least 1500 ms but well
        // under the 5000 ms asked for.
        assertTrue(String.valueOf(took), took >= 1500 && took < 5000);
    }

    @Test
    public void printOnA920ProPrintsEachLineUntilEnd() throws Exception {
        String port = Terminal.freePort();
        Terminal.start(Server.DEVICE_PAXA920PRO, "server_socket_port", port);

        assertEquals("{'ok':true}", Terminal.command(Integer.parseInt(port), "PRINT:Hola\r\n<b>Total</b>\r\n##END##\r\nno"));
        // On the A920Pro model the bold tags are stripped and only their text is recorded.
        assertEquals(Arrays.asList("Hola", "Total"), Terminal.printed("PaxPrinter"));
    }

    @Test
    public void httpPostPrintAnswersHttp200WithTheJson() throws Exception {
        String port = Terminal.freePort();
        Terminal.start(Server.DEVICE_CM5, "server_socket_port", port);

        // No Content-Length header here: the body follows the blank line in the same write, and
        // its non-ASCII characters must come through intact.
        String answer = Terminal.send(Integer.parseInt(port),
                "POST /print HTTP/1.1\r\nHost: terminal\r\n\r\n{\"text\":\"Año 1€\\r\\n##END##\"}");
        Terminal.step();

        assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(answer, answer.endsWith("\r\n\r\n{'ok':true}"));
        assertTrue(Terminal.printed("CM5Printer").contains("Año 1€"));
        // The screen log keeps the raw request, ending with the body's closing brace and a
        // newline.
        assertTrue(Terminal.text(R.id.log), Terminal.text(R.id.log).contains("##END##\"}\n"));

        String body = "{\"text\":\"Cuerpo aparte €\\r\\n##END##\"}";
        // Content-Length counts UTF-8 bytes, which here is more than the character count because
        // of the euro sign, and the body is passed as a separate part.
        answer = Terminal.send(Integer.parseInt(port), "POST /print HTTP/1.1\r\nContent-Length: "
                + body.getBytes("UTF-8").length + "\r\n\r\n", body);
        assertTrue(answer, answer.endsWith("\r\n\r\n{'ok':true}"));
        assertTrue(Terminal.printed("CM5Printer").contains("Cuerpo aparte €"));
    }

    @Test
    public void aClientThatResetsItsConnectionLeavesTheBridgeServing() throws Exception {
        String port = Terminal.freePort();
        Terminal.start(Server.DEVICE_CM5, "server_socket_port", port);

        try (Socket client = new Socket("127.0.0.1", Integer.parseInt(port))) {
            // Sends only the start of a framed command, a leading NUL with no closing byte, so the
            // server is left waiting mid-read.
            client.getOutputStream().write("\0PRINT:".getBytes("Windows-1252"));
            // Linger on with a zero timeout makes close send a TCP reset instead of a normal
            // shutdown.
            client.setSoLinger(true, 0);
        }

        // After the reset, a new client must still get a normal answer.
        assertEquals("{'ok':true}", Terminal.command(Integer.parseInt(port), "PRINT:Hola"));
    }

    @Test
    public void unknownActionAnswersAnError() throws Exception {
        String port = Terminal.freePort();
        Terminal.start(Server.DEVICE_CM5, "server_socket_port", port);

        // The error text joins the fixed message and the received action with no space between
        // them.
        assertEquals("{'ok':false,'error':'Undefined actionHELLO:'}", Terminal.command(Integer.parseInt(port), "HELLO:"));
    }

    @Test
    public void printerStatusAnswersItsError() throws Exception {
        String port = Terminal.freePort();
        Terminal.start(Server.DEVICE_CM5, "server_socket_port", port);
        try {
            // The printer status is set through a system property; -1005 gets its own out-of-paper
            // text, while -1004 falls back to the generic form with the code and its name.
            System.setProperty("cm5.printer.status", "-1005");
            assertEquals("{'ok': false, 'error': 'La impresora no tiene papel'}",
                    Terminal.command(Integer.parseInt(port), "PRINT:Hola"));
            System.setProperty("cm5.printer.status", "-1004");
            assertEquals("{'ok': false, 'error': 'Error. Status -1004: Printer_Busy'}",
                    Terminal.command(Integer.parseInt(port), "PRINT:Hola"));
        } finally {
            // Cleared in finally so that later tests print without an error status.
            System.clearProperty("cm5.printer.status");
        }
    }

    @Test
    public void settingsFromConfigSetThePortAndGrayLevel() throws Exception {
        MainActivity activity = Terminal.launch(Server.DEVICE_CM5);
        // The config button must open PreferencesActivity; the test then sets the preferences
        // directly on that screen.
        activity.findViewById(R.id.configButton).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), intent.getComponent().getClassName());
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
        String port = Terminal.freePort();
        ((EditTextPreference) settings.findPreference("server_socket_port")).setText(port);
        ((EditTextPreference) settings.findPreference("gray_level")).setText("1");

        Terminal.connected();

        // The new port shows at the end of the address label and answers commands, and gray_level
        // 1 reaches the CM5 printer as LEVEL_1.
        assertTrue(Terminal.text(R.id.ipAndPort), Terminal.text(R.id.ipAndPort).endsWith(":" + port));
        assertEquals("{'ok':true}", Terminal.command(Integer.parseInt(port), "PRINT:Hola"));
        assertTrue(Terminal.printed("CM5Printer").contains("gray LEVEL_1"));
    }

    @Test
    public void screenLogShowsReceivedAndResponseBlocks() throws Exception {
        String port = Terminal.freePort();
        Terminal.start(Server.DEVICE_CM5, "server_socket_port", port);

        Terminal.command(Integer.parseInt(port), "PRINT:Hola");
        Terminal.step();

        String log = Terminal.text(R.id.log);
        // Expected log: a time, the received block holding the command framed as sent (NUL before
        // it, byte 1 after it), then a time and the response block.
        assertTrue(log, log.matches("(?s)\\d\\d:\\d\\d:\\d\\d\nRecibido del TPV:\n\0PRINT:Hola\1\n"
                + "\\d\\d:\\d\\d:\\d\\d\nRespuesta al TPV:\n\\{'ok':true\\}"));
    }

    @Test
    public void clearOneProxyListensOnItsPortAndShowsWhatItReceives() throws Exception {
        String port = Terminal.freePort();
        String proxyPort = Terminal.freePort();
        // clearone_server_socket_port starts a second listener, and the test waits until the log
        // reports it started on that port.
        Terminal.start(Server.DEVICE_CM5, "server_socket_port", port, "clearone_server_socket_port", proxyPort);
        Terminal.until(() -> Terminal.text(R.id.log).matches("(?s).*Servicio iniciado en [^\n]*:" + proxyPort + ".*"));

        // That listener sends nothing back, so the answer is empty, but the log still shows what
        // it received.
        assertEquals("", Terminal.send(Integer.parseInt(proxyPort), "hola clearone\1"));
        Terminal.step();

        assertTrue(Terminal.text(R.id.log), Terminal.text(R.id.log).contains("Recibido del TPV:\nhola clearone"));
    }

    @Test
    public void ipReportShowsTheBackofficeReplyAndTheFirstCommandSucceeds() throws Exception {
        // Port 0 lets the system choose a free port, which is read back through getAddress; the
        // server is stopped in finally.
        HttpServer backoffice = Backoffice.start(0);
        try {
            String port = Terminal.freePort();
            // With tpv and url_servidor set, the label shows the backoffice's reply to the address
            // report, and the first command must still succeed.
            Terminal.start(Server.DEVICE_CM5, "server_socket_port", port, "tpv", "7",
                    "url_servidor", "http://127.0.0.1:" + backoffice.getAddress().getPort());

            assertTrue(Terminal.text(R.id.ipAndPort), Terminal.text(R.id.ipAndPort).startsWith("IP actualizada en servidor: TPV 7 en '"));
            assertEquals("{'ok':true}", Terminal.command(Integer.parseInt(port), "PRINT:Hola"));
        } finally {
            backoffice.stop(0);
        }
    }

    @Test
    public void unreachableBackofficeShowsTheErrorAndTheBridgeServes() throws Exception {
        String port = Terminal.freePort();
        // A fresh free port has nothing listening on it, so the report fails; the label shows the
        // error while the bridge keeps serving.
        Terminal.start(Server.DEVICE_CM5, "server_socket_port", port, "url_servidor", "http://127.0.0.1:" + Terminal.freePort());

        assertTrue(Terminal.text(R.id.ipAndPort), Terminal.text(R.id.ipAndPort).startsWith("Error al actualizar la IP en el servidor: "));
        assertEquals("{'ok':true}", Terminal.command(Integer.parseInt(port), "PRINT:Hola"));
    }
}
