/*
 * Main screen of the bridge app. onCreate picks one printer backend by checking the device with
 * Server, and wires buttons for a test print, a QR scan through an external scanner app, card read
 * and write, settings, minimize and exit. It then starts ServerService in the foreground. While
 * the activity is resumed, the inner receiver takes local broadcasts from the service and writes
 * them into the log and ipAndPort views. Each test-print listener is attached in the same device
 * branch that set up its printer field, so it uses the printer created for that device.
 */
package com.dordemex.frontandroidbridge;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordemex.frontandroidbridge.card.CardHelper;
import com.ralbevio.sdk.cm5.deviceLibrary.Printer.Align;
import com.ralbevio.sdk.cm5.deviceLibrary.Printer.Printer;
import com.ralbevio.sdk.cm5.deviceLibrary.Printer.PrinterCallbacks;
import com.pax.dal.IDAL;
import com.pax.dal.IPrinter;
import com.pax.dal.exceptions.PrinterDevException;
import com.pax.neptunelite.api.NeptuneLiteUser;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import printer.PrintHelper;

public class MainActivity extends Activity  {
    public static final String CLIENT_MESSAGE = "com.dordemex.frontandroidbridge.CLIENT";

    /**
     * Created lazily in onResume and then kept, so the instance that onPause unregisters is the
     * same one that was registered.
     */
    private ServerServiceReceiver serverReceiver = null;
    // PRINTER IC600
    PrintHelper m_printer = null;
    // CM5 PRINTER
    Printer m_printer_cm5 = null;
    Button m_btnTest;
    Button m_btnScanQR;
    /**
     * Shows scan results, service messages and print return codes, and is also handed to
     * CardHelper on each card button click.
     */
    TextView m_log = null;

    Button m_btnReadCard;
    Button m_btnWriteCard;
    // CARD
    private CardHelper m_cardhelper = null;

    // PAX A920PRO
    public IPrinter m_printer_pax = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        m_btnTest  = findViewById(R.id.printButtton);
        m_btnScanQR = findViewById(R.id.scanButton);
        m_btnReadCard = findViewById(R.id.readCardButton);
        m_btnWriteCard = findViewById(R.id.writeCardButton);
        m_log = findViewById(R.id.log);

        // if is itos IC-600S
        if (Server.isItosIC600()) {
            // The device checks run in order: IC600 first, then CM5/CM35, then PAX. A device is
            // handled by the first check it passes.
            m_printer = new PrintHelper();
            m_printer.Open(getApplicationContext());
        } else {
            if (Server.isItosCM5orCM35()) {
                m_printer_cm5 = new Printer(getApplicationContext());
                m_printer_cm5.initPrinter();
                // The CM5 printer is initialised and feeds paper once each time the activity is
                // created, before any test print.
                m_printer_cm5.feedPaper(50);
            }else if (Server.isPaxA920Pro()) {
                try {
                    // If the Neptune DAL or printer cannot be obtained, the exception is rethrown
                    // unchecked, so onCreate fails on a PAX device.
                    IDAL dal = NeptuneLiteUser.getInstance().getDal(getApplicationContext());
                    m_printer_pax = dal.getPrinter();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                // disable read and write card for pax
                m_btnReadCard.setVisibility(View.INVISIBLE);
                m_btnWriteCard.setVisibility(View.INVISIBLE);
            } else {
                // Unsupported device: the test, read and write buttons are hidden and get no
                // printer. Scan, settings, minimize and exit stay usable.
                m_printer_cm5 = null;
                m_btnTest.setVisibility(View.INVISIBLE);
                m_btnReadCard.setVisibility(View.INVISIBLE);
                m_btnWriteCard.setVisibility(View.INVISIBLE);
            }
        }


       findViewById(R.id.exitButton).setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               // The service is stopped before the process is killed with System.exit(0). An
               // explicitly stopped service is not brought back by START_STICKY.
               Intent serviceIntent = new Intent(MainActivity.this.getApplicationContext(), ServerService.class);
               stopService(serviceIntent);
               // close app
               finish();
               System.exit(0);
           }
       });
        findViewById(R.id.configButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Crear un Intent para la nueva actividad
                Intent intent = new Intent(MainActivity.this.getApplicationContext(), PreferencesActivity.class);
                startActivity(intent);
            }
        });
       // Only moves the task to the background. The activity and the foreground service keep
       // running.
       findViewById(R.id.minimizeButton).setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               // Move the task to background
               moveTaskToBack(true);
           }
       });

        m_btnReadCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click builds a fresh CardHelper that replaces the previous one in
                // m_cardhelper.
                m_cardhelper = new CardHelper(getApplicationContext(), m_log);
                m_cardhelper.read("110");
            }
        });
        m_btnWriteCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_cardhelper = new CardHelper(getApplicationContext(), m_log);
                // Fixed test payload of 110 characters: two runs of "0123456789" + "0" + a to z,
                // then a third run that stops at "y".
                String cardData = "01234567890abcdefghijklmnopqrstuvwxyz01234567890abcdefghijklmnopqrstuvwxyz01234567890abcdefghijklmnopqrstuvwxy";
                m_cardhelper.write(cardData, "110");
            }
        });

        // brand and model are captured by the CM5 and PAX print listeners below. model keeps its
        // surrounding quotes both in the log and on the test print.
        String brand = Build.BRAND;
        String model = "'" + Build.MODEL + "'";
        ((TextView)findViewById(R.id.log)).setText(model);

        // Listener botón QR
        m_btnScanQR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 0 is the only code onActivityResult handles. Results for any other
                // code are ignored. The barcode scanner app answers with the SCAN_RESULT extras.
                Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                try {
                    startActivityForResult(intent, 0);
                } catch (ActivityNotFoundException e) {
                    // No installed app answers the SCAN action, so only a toast is shown and no
                    // result ever reaches onActivityResult.
                    Toast.makeText(MainActivity.this, "No hay ninguna app de escaneo de códigos", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // If Itos IC600
        if (Server.isItosIC600()) {
            m_btnTest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Blank lines at size 40 pad the slip before and after the text. The lorem
                    // lines are split at fixed widths, cutting words such as "cursu|s".
                    m_printer.PrintStringEx(" ", 20, false, false, PrintHelper.PrintType.Left);
                    m_printer.PrintStringEx("This is a test print", 30, false, false, PrintHelper.PrintType.Left);
                    m_printer.PrintStringEx("of the model ITOS IC-600S", 30, false, false, PrintHelper.PrintType.Left);
                    m_printer.PrintStringEx(" ", 40, false, false, PrintHelper.PrintType.Left);
                    m_printer.PrintStringEx(" ", 40, false, false, PrintHelper.PrintType.Left);
                    m_printer.PrintStringEx("Lorem ipsum dolor sit amet consectetura", 20, false, false, PrintHelper.PrintType.Left);
                    m_printer.PrintStringEx("dipiscing elit litora, ac natoque cursu", 20, false, false, PrintHelper.PrintType.Left);
                    m_printer.PrintStringEx("s nibh dui fusce facilisi mus, a potent", 20, false, false, PrintHelper.PrintType.Left);
                    m_printer.PrintStringEx("i class suscipit aenean varius rhoncus.", 20, false, false, PrintHelper.PrintType.Left);
                    m_printer.PrintStringEx(" ", 40, false, false, PrintHelper.PrintType.Left);
                    m_printer.PrintStringEx(" ", 40, false, false, PrintHelper.PrintType.Left);
                    m_printer.PrintStringEx(" ", 40, false, false, PrintHelper.PrintType.Left);
                    m_printer.PrintStringEx(" ", 40, false, false, PrintHelper.PrintType.Left);

                    // Called after every line has been queued, and kept last in the sequence.
                    m_printer.PrintLineEnd();
                }
            });
        } else {
            // If Itos CM5 or CM35
            if (Server.isItosCM5orCM35()) {
                m_btnTest.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                       // initPrinter runs again before each test, as it did in onCreate, and then
                       // the lines are appended with appendStr.
                       m_printer_cm5.initPrinter();
                       m_printer_cm5.appendStr("This is a print test ",20,Align.LEFT , true);
                       m_printer_cm5.appendStr(brand + " " + model, 20, Align.LEFT, true);
                       m_printer_cm5.appendStr(" ", 20,Align.LEFT , true);
                       m_printer_cm5.appendStr(" ", 20,Align.LEFT , true);
                       m_printer_cm5.appendStr("Lorem ipsum dolor sit amet consectetura",20,Align.LEFT , true);
                       m_printer_cm5.appendStr("dipiscing elit litora, ac natoque cursu",20,Align.LEFT , true);
                       m_printer_cm5.appendStr("s nibh dui fusce facilisi mus, a potent",20,Align.LEFT , true);
                       m_printer_cm5.appendStr("i class suscipit aenean varius rhoncus.",20,Align.LEFT , true);
                       m_printer_cm5.appendStr(" ", 20,Align.LEFT , true);
                       m_printer_cm5.appendStr(" ", 20,Align.LEFT , true);
                       m_printer_cm5.appendStr(" ", 20,Align.LEFT , true);

                        // The result callback is empty, so the only outcome the user sees is the
                        // returned code appended to the log.
                        int retCode = m_printer_cm5.startPrint(true, new PrinterCallbacks() {
                            @Override
                            public void onPrintResult(int retCode) {

                            }
                        });

                        // Appends to the current log text, so each test print adds another
                        // "retCode" line below the previous ones.
                        String print_text = ((TextView)findViewById(R.id.log)).getText() + "\n retCode: " + retCode;
                        ((TextView)findViewById(R.id.log)).setText(print_text);
                    }
                });
            }
            else if (Server.isPaxA920Pro())
            {
                // PAX A920PRO
                // Configurar el escuchador del botón
                m_btnTest.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        // The DAL and printer are fetched again on every click, which overwrites
                        // the printer obtained in onCreate.
                        try {
                        // Initialize Neptune SDK
                        IDAL dal = NeptuneLiteUser.getInstance().getDal(getApplicationContext());
                        m_printer_pax = dal.getPrinter();
                        m_printer_pax.init();
                        // The first line prints inverted and inversion is turned off after it, so
                        // only the header line is inverted.
                        m_printer_pax.invert(true);
                        m_printer_pax.printStr("This is a print test for", null);
                            m_printer_pax.step(10);
                            m_printer_pax.invert(false);
                        m_printer_pax.printStr(brand + " " + model, null);
                        m_printer_pax.step(100);
                        // The string and step calls before it only queue content, and start sends
                        // the job.
                        m_printer_pax.start();

                        } catch (PrinterDevException e) {
                            // The more specific PrinterDevException is caught first and logged
                            // with its stack trace. Any other exception only logs its message.
                            Log.e("PName", "Error initializing Neptune SDK, message: " + e.getMessage());
                            e.printStackTrace();
                        }catch (Exception e) {
                            Log.e("Class Name", "Error initializing Neptune SDK, message: " + e.getMessage());
                        }
                    }
                    });
            }
        }

        // Start foreground service.
        Intent intent = new Intent(this, ServerService.class);

        // From Android 8.0 a service started this way must enter the foreground promptly, which
        // ServerService.onCreate does. Each creation of this activity sends one more start
        // command, and ServerService starts a new server for every command.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8.0 (Oreo) o superior, usa startForegroundService
            startForegroundService(intent);
        } else {
            // Versiones anteriores, usa startService
            startService(intent);
        }
    }
    // It will handle the returend value from the barcode scanner
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only request code 0, as used by the scan button, is handled. Cancelled scans leave the
        // log unchanged.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                // The log shows "format: contents", for example "QR_CODE: 12345".
                String contents = intent.getStringExtra("SCAN_RESULT");
                String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
                ((TextView)findViewById(R.id.log)).setText(format + ": " + contents);
            }
        }
    }

    @Override
    protected void onResume(){
        super.onResume();

        // Registration happens on every resume, and onPause undoes it, so the receiver is active
        // only while the activity is in the foreground.
        if (serverReceiver == null)
            serverReceiver = new ServerServiceReceiver(this);

        // One receiver is registered three times with one action each, so it gets exactly
        // CONNECTED, MESSAGE_RECIVED and MESSAGE_RECIVED_RESPONSE.
        IntentFilter intentFilter = new IntentFilter("CONNECTED");
        LocalBroadcastManager.getInstance(this).registerReceiver(serverReceiver, intentFilter);

        intentFilter = new IntentFilter("MESSAGE_RECIVED");
        LocalBroadcastManager.getInstance(this).registerReceiver(serverReceiver, intentFilter);

        intentFilter = new IntentFilter("MESSAGE_RECIVED_RESPONSE");
        LocalBroadcastManager.getInstance(this).registerReceiver(serverReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // unregisterReceiver removes the receiver from all three filters at once. Broadcasts sent
        // while the activity is paused are not delivered later.
        if (serverReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(serverReceiver);
    }

    private class ServerServiceReceiver extends BroadcastReceiver {
        /**
         * Used only for moveTaskToBack. The findViewById calls below go through the enclosing
         * MainActivity, which is the same activity.
         */
        MainActivity activity;

        ServerServiceReceiver(MainActivity activity){ this.activity = activity; }

        @Override
        public void onReceive(Context context, Intent intent){

            // The CONNECTED message goes to ipAndPort and to a toast, and then the app moves
            // itself to the background.
            if (intent.getAction().equals("CONNECTED")){
                String message = intent.getStringExtra("MESSAGE");
                ((TextView)findViewById(R.id.ipAndPort)).setText(message);

                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

                activity.moveTaskToBack(true);
            }// end if

            if (intent.getAction().equals("MESSAGE_RECIVED")){
                // A received message replaces the whole log, while a response is appended after
                // it. For example, "10:15:02\nRecibido del TPV:\nX" and then "10:15:03\nRespuesta
                // al TPV:\nY" leave the log holding just that one exchange.
                String message = new SimpleDateFormat("HH:mm:ss").format(Calendar.getInstance().getTime()) + "\n";
                message += "Recibido del TPV:\n";
                message += intent.getStringExtra("MESSAGE");
                ((TextView)findViewById(R.id.log)).setText(message);
            }// end if

            if (intent.getAction().equals("MESSAGE_RECIVED_RESPONSE")){
                String message = new SimpleDateFormat("HH:mm:ss").format(Calendar.getInstance().getTime()) + "\n";
                message += "Respuesta al TPV:\n";
                message += intent.getStringExtra("MESSAGE");
                ((TextView)findViewById(R.id.log)).setText(((TextView)findViewById(R.id.log)).getText() + "\n" + message);

            }// end if

            if (intent.getAction().equals("LOG_MESSAGE")){
                String message = new SimpleDateFormat("HH:mm:ss").format(Calendar.getInstance().getTime()) + "\n";
                message += "Información de depuración:\n";
                message += intent.getStringExtra("MESSAGE");
                ((TextView)findViewById(R.id.log)).setText(((TextView)findViewById(R.id.log)).getText() + "\n" + message);
            }// end if

            // CONNECTED is not in this list, so a CONNECTED broadcast also appends an "OTRO" entry
            // to the log with the same message that went to ipAndPort.
            boolean isOtherMessages = !(intent.getAction().equals("MESSAGE_RECIVED") || intent.getAction().equals("MESSAGE_RECIVED_RESPONSE") || intent.getAction().equals("LOG_MESSAGE"));
            if (isOtherMessages) {
                String message = new SimpleDateFormat("HH:mm:ss").format(Calendar.getInstance().getTime()) + "\n";
                message += "OTRO:\n";
                message += intent.getStringExtra("MESSAGE");
                ((TextView)findViewById(R.id.log)).setText(((TextView)findViewById(R.id.log)).getText() + "\n" + message);
            }// end if
        }// end onReceive

    }// end ServerServiceReceiver

}
