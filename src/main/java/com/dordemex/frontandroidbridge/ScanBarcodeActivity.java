package com.dordemex.frontandroidbridge;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Activity temporal que recibe la información del código de barras y la
 * difunde mediante un broadcast local (SCAN_ACTION).
 *
 */
public class ScanBarcodeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }// end onCreate

    // It will handle the returend value from the barcode scanner
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // For request 0, SCAN_ACTION is always broadcast. On cancel SCAN_RESULT is an empty string
        // and SCAN_FORMAT is absent, so listeners must handle both.
        if (requestCode == 0) {
            Intent aux = new Intent("com.dordemex.frontandroidbridge.SCAN_ACTION");
            if (resultCode == RESULT_OK) {
                aux.putExtra("com.dordemex.frontandroidbridge.SCAN_RESULT", intent.getStringExtra("SCAN_RESULT"));
                aux.putExtra("com.dordemex.frontandroidbridge.SCAN_FORMAT", intent.getStringExtra("SCAN_RESULT_FORMAT"));
            } else
                aux.putExtra("com.dordemex.frontandroidbridge.SCAN_RESULT", "");

            // Envía el resultado a quien lo necesite...
            LocalBroadcastManager.getInstance(this).sendBroadcast(aux);
        }
        // The activity closes whatever the request code was, since its only job is to pass the
        // result on.
        finish();
    }// end onActivityResult

}// end ScanBarcodeActivity
