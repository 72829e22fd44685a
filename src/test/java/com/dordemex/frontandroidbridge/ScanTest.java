/*
 * Tests for barcode scanning. QrCodeAnalyzer is run on built camera frames. Separate tests cover
 * SCANW when no camera result arrives and ScanBarcodeActivity passing a scanner result back to a
 * waiting SCANW. The last covers the main screen scan button, which calls an external scanner by
 * intent. Every failed scan answers the fixed NOTHING_READ JSON.
 */
package com.dordemex.frontandroidbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.camera.core.ImageProxy;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private static final String NOTHING_READ = "{'ok':false, 'error': 'No se ha leido nada del codigo de barras', 'barcode': ''}";

    @Test
    public void analyzerDecodesTheQrCodeOfAFrameAndClosesEveryFrame() throws Exception {
        List<String> codes = new ArrayList<>();
        AtomicInteger closed = new AtomicInteger();
        // The analyzer takes a Kotlin function type, so the Java lambda must return Unit.
        QrCodeAnalyzer analyzer = new QrCodeAnalyzer(result -> {
            codes.add(result.getText());
            return kotlin.Unit.INSTANCE;
        });
        // Renders the text as a 240 by 240 QR matrix.
        BitMatrix qr = new QRCodeWriter().encode("https://pay/123", BarcodeFormat.QR_CODE, 240, 240);
        byte[] luminance = new byte[240 * 240];
        for (int y = 0; y < 240; y++) {
            // Dark modules become 0 and light ones 255, stored row by row as a Y plane.
            for (int x = 0; x < 240; x++) luminance[y * 240 + x] = (byte) (qr.get(x, y) ? 0 : 255);
        }

        analyzer.analyze(frame(luminance, closed));
        // A frame of zeros holds no code, so nothing is added, yet the frame must still be closed.
        analyzer.analyze(frame(new byte[240 * 240], closed));

        assertEquals(List.of("https://pay/123"), codes);
        // Both frames are closed, including the one that failed to decode.
        assertEquals(2, closed.get());
    }

    @Test
    public void scanwWithTheCameraRefusedAnswersNothingRead() throws Exception {
        String port = Terminal.freePort();
        Terminal.start(Server.DEVICE_CM5, "server_socket_port", port);

        // The non-waiting HTTP scan answers ok at once; with the camera refused, the following
        // SCANW reads nothing.
        assertTrue(Terminal.send(Integer.parseInt(port), "POST /scan HTTP/1.1\r\n\r\n{\"wait\":false}").endsWith("{'ok':true}"));
        assertEquals(NOTHING_READ, Terminal.command(Integer.parseInt(port), "SCANW:"));
    }

    @Test
    public void scanBarcodeActivityRelaysTheScannerResultToAWaitingScanw() throws Exception {
        String port = Terminal.freePort();
        Terminal.start(Server.DEVICE_CM5, "server_socket_port", port);
        ScanBarcodeActivity relay = Robolectric.buildActivity(ScanBarcodeActivity.class).setup().get();

        // RESULT_OK with SCAN_RESULT gives ok and the barcode; RESULT_CANCELED gives NOTHING_READ.
        JSONObject scanned = new JSONObject(scanwWhileTheRelayAnswers(port, relay, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "https://pay/123").putExtra("SCAN_RESULT_FORMAT", "QR_CODE")));
        assertEquals("true", scanned.getString("ok"));
        assertEquals("https://pay/123", scanned.getString("barcode"));

        assertEquals(NOTHING_READ, scanwWhileTheRelayAnswers(port, relay, Activity.RESULT_CANCELED, null));
    }

    /** Sends SCANW: alone and, once it has opened the scan screen, has the relay answer it. */
    private static String scanwWhileTheRelayAnswers(String port, ScanBarcodeActivity relay, int resultCode, Intent result) throws Exception {
        // The raw frame has a NUL before and byte 1 after; the command is sent in the background
        // so the test can answer the scan screen meanwhile.
        Future<String> answer = Terminal.request(Integer.parseInt(port), "\0SCANW:    \1");
        // Polls up to 500 times at 20 ms, about 10 seconds, until an activity start is queued.
        for (int i = 0; i < 500 && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null; i++) Thread.sleep(20);
        // Feeds the result straight to the relay, then runs the main looper so it reaches the
        // waiting command.
        relay.onActivityResult(0, resultCode, result);
        shadowOf(Looper.getMainLooper()).idle();
        // Waits at most 5 seconds for the answer so the test cannot hang.
        String scanned = answer.get(5, TimeUnit.SECONDS);
        Terminal.step();
        return scanned;
    }

    @Test
    public void mainScreenScanButtonShowsTheExternalScannerResult() {
        MainActivity activity = Terminal.launch(Server.DEVICE_CM5);

        activity.findViewById(R.id.scanButton).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        // The scan button calls the external scanner by its intent action, with request code 0.
        assertEquals("com.google.zxing.client.android.SCAN", asked.intent.getAction());
        assertEquals(0, asked.requestCode);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "https://pay/123").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        // The log shows the format and the text joined by a colon.
        assertEquals("QR_CODE: https://pay/123", Terminal.text(R.id.log));

        activity.findViewById(R.id.scanButton).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // A cancelled scan leaves the log unchanged.
        assertEquals("QR_CODE: https://pay/123", Terminal.text(R.id.log));
    }

    /** A 240 x 240 camera frame whose Y plane is luminance. */
    private static ImageProxy frame(byte[] luminance, AtomicInteger closed) {
        // Dynamic proxies implement the CameraX interfaces. The plane reports row stride 240 and
        // pixel stride 1, and any other plane call returns a new buffer over the luminance, so
        // reading always starts at position 0.
        ImageProxy.PlaneProxy plane = (ImageProxy.PlaneProxy) Proxy.newProxyInstance(ScanTest.class.getClassLoader(),
                new Class<?>[]{ImageProxy.PlaneProxy.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "getRowStride" -> 240;
                    case "getPixelStride" -> 1;
                    default -> ByteBuffer.wrap(luminance);
                });
        return (ImageProxy) Proxy.newProxyInstance(ScanTest.class.getClassLoader(), new Class<?>[]{ImageProxy.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getWidth", "getHeight" -> 240;
                    case "getPlanes" -> new ImageProxy.PlaneProxy[]{plane, plane, plane};
                    case "close" -> {
                        closed.incrementAndGet();
                        yield null;
                    }
                    // Any other ImageProxy call throws, so the test fails if the analyzer uses
                    // more than width, height, planes and close.
                    default -> throw new UnsupportedOperationException(method.getName());
                });
    }
}
