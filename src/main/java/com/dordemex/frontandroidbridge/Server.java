/*
 * Runs a blocking TCP listener on the configured port that serves one connection at a time. For
 * each connection it reads either a raw command frame ended by byte 1 or a whole HTTP GET/POST,
 * and rewrites HTTP into the same frame. It then runs the command and writes back a JSON-style
 * reply before accepting the next client. Print commands go to one of three printer libraries
 * chosen by Build.MODEL; the wait variants of scan, read and write start an activity and poll a
 * volatile flag that a local broadcast receiver sets when that activity reports back. startServer
 * must run first, because it sets the service whose preferences the printing helpers read.
 */
package com.dordemex.frontandroidbridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralbevio.sdk.cm5.deviceLibrary.Printer.Align;
import com.ralbevio.sdk.cm5.deviceLibrary.Printer.BarcodeFormat;
import com.ralbevio.sdk.cm5.deviceLibrary.Printer.GrayLevel;
import com.ralbevio.sdk.cm5.deviceLibrary.Printer.Printer;
import com.ralbevio.sdk.cm5.deviceLibrary.Printer.PrinterCallbacks;
import com.pax.dal.IDAL;
import com.pax.dal.IPrinter;
import com.pax.dal.entity.EFontTypeAscii;
import com.pax.dal.entity.EFontTypeExtCode;
import com.pax.dal.exceptions.PrinterDevException;
import com.pax.neptunelite.api.NeptuneLiteUser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import printer.PrintHelper;

/**
 * Command frames handled here hold a marker character at index 0, a six-character action at
 * indices 1 to 6 such as "PRINT:" or "READW:", and the payload from index 7 on.
 */
public class Server {
    public static final String LOG_MESSAGE = "LOG_MESSAGE";
    public static final String EXTRA_MESSAGE = "MESSAGE";
    /**
     * Actions of the local broadcasts that carry, in the EXTRA_MESSAGE extra, the raw request text
     * as read and the reply produced for it.
     */
    public static final String MESSAGE_RECEIVED_RESPONSE = "MESSAGE_RECIVED_RESPONSE";
    public static final String MESSAGE_RECEIVED = "MESSAGE_RECIVED";
    /**
     * Action of the broadcast sent once the listener socket is open, carrying the startup status
     * and address text.
     */
    public static final String CONNECTED_INTENT = "CONNECTED";
    /**
     * Modes passed to startServer: SERVER answers through processMessage and registers the device
     * address remotely, PROXY_CLEARONE reads its own port preference and answers through
     * processMessageClearONE.
     */
    public static final String SERVER = "SERVER";
    public static final String PROXY_CLEARONE = "PROXY_CLEARONE";

    /**
     * Compared for exact, case-sensitive equality with Build.MODEL; the first three share one
     * printer path through isItosCM5orCM35.
     */
    public static final String DEVICE_CM5 = "CM5";
    public static final String DEVICE_CM5X = "CM5-x";
    public static final String DEVICE_CM35 = "CM35";
    public static final String DEVICE_IC600S = "IC-600S";
    public static final String DEVICE_PAXA920PRO = "A920Pro";

    //Constantes para resivir los resultados de la lectura desde los activities
    // de lectora y escritura de teejta y código de barras (scan)
    public static final String READNFC_RESULT = "com.dordemex.frontandroidbridge.READNFC_RESULT";
    public static final String WRITENFC_RESULT = "com.dordemex.frontandroidbridge.WRITENFC_RESULT";
    public static final String SCAN_RESULT = "com.dordemex.frontandroidbridge.SCAN_RESULT";
    public static final String SCAN_FORMAT = "com.dordemex.frontandroidbridge.SCAN_FORMAT";
    /**
     * The three actions the receivers registered in startServer listen for; the matching *_RESULT
     * keys name the string extra in which each activity returns its result.
     */
    public static final String SCAN_ACTION = "com.dordemex.frontandroidbridge.SCAN_ACTION";
    public static final String READNFC_ACTION = "com.dordemex.frontandroidbridge.READNFC_ACTION";
    public static final String WRITENFC_ACTION = "com.dordemex.frontandroidbridge.WRITENFC_ACTION";

    /**
     * Extra key carrying the three-character byte count from a READW or WRITW frame to the read or
     * write activity.
     */
    public static final String NUMBER_OF_BYTES = "NUMBER_BYTES";

    MainActivity activity = null;
    String message = "";
    /**
     * Text of the request on the current connection; it is reset to empty after every reply or
     * connection error so the next client starts from nothing.
     */
    String inputMessage = "";
    private int socketServerPORT = 8895;   //por defecto (desde preferences cogera el configurado alli)
    /**
     * Closed by onDestroy, which makes the blocking accept in startServer throw and so ends its
     * loop.
     */
    ServerSocket serverSocket;

    //Datos compartidos:
    private final int FONT_SIZE_SMALL = 20;
    private final int FONT_SIZE_NORMAL = 24;
    private final int FONT_SIZE_BIG = 24;


    //Datos de Barcode
    String barcode = "";
    /**
     * Each volatile flag is true while idle, set false by processMessage before an operation and
     * set true by its receiver. The receiver writes the result string before the flag, so once the
     * polling thread reads true it also sees that string.
     */
    volatile boolean barcode_read_finished = true;

    //Datos de la tarjeta leida
    String cardInfoRead = "";
    volatile boolean card_read_finished = true;

    //Datos de la tarjeta escrita
    String cardInfoWrite = "";
    volatile boolean card_write_finished = true;

    public Server() {
    }

    private static class statusMap {
        Integer status;
        String text;
    }

    public int getPort() {
        return socketServerPORT;
    }

    /**
     * Closing the listener also unblocks the accept waiting in startServer, so startServer logs
     * the resulting exception and returns; a connection already accepted is not closed here.
     */
    public void onDestroy() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Set by startServer and read by getDelayPrint, setGrayLevel and setGrayLevelICS600 to reach
     * preferences, so those throw NullPointerException if used before startServer.
     */
    private ServerService service = null;

    /**
     * Blocks the calling thread for the life of the server: after registering receivers and
     * opening the socket it loops on accept, and returns only when an IOException escapes that
     * loop, such as the one caused by onDestroy.
     */
    public void startServer(ServerService service, String tipo_server) {
        this.service = service;

        //Creo lectores de los datos de la lectura de barcode, lecturea y escritura de tarjetas
        //para el paso de datos entre hilos (service, activities de scan barcode, leer tarjeta y escribir tarjeta)
        IntentFilter statusIntentFilter = new IntentFilter(SCAN_ACTION);
        // These receivers let the scan, card read and card write activities hand results back to
        // this object through in-process broadcasts, filling the shared fields and flags that
        // processMessage polls.
        ScanBarcodeReceiver responseReceiver = new ScanBarcodeReceiver();
        LocalBroadcastManager.getInstance(service).registerReceiver(responseReceiver, statusIntentFilter);

        IntentFilter statusIntentFilterRead = new IntentFilter(READNFC_ACTION);
        ReadNFCReceiver responseReceiverRead = new ReadNFCReceiver();
        LocalBroadcastManager.getInstance(service).registerReceiver(responseReceiverRead, statusIntentFilterRead);

        IntentFilter statusIntentFilterWrite = new IntentFilter(WRITENFC_ACTION);
        WriteNFCReceiver responseReceiverWrite = new WriteNFCReceiver();
        LocalBroadcastManager.getInstance(service).registerReceiver(responseReceiverWrite, statusIntentFilterWrite);


        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext());
            String status_servidor = "";
            // Only SERVER mode reports its address to the remote server; in PROXY_CLEARONE mode
            // status_servidor stays empty and the startup message has just the address line.
            if (tipo_server == SERVER) {
                String server_socket_port_sp = sharedPref.getString(service.getString(R.string.server_socket_port_key), "8895");
                // A non-numeric port preference makes parseInt throw NumberFormatException, which
                // the IOException handler at the end does not catch.
                socketServerPORT = Integer.parseInt(server_socket_port_sp);
                serverSocket = new ServerSocket(socketServerPORT);

                String url_servidor_cfg = sharedPref.getString(service.getString(R.string.url_servidor_key), "");
                String tpv_id_cfg = sharedPref.getString(service.getString(R.string.tpv_key), "");
                // The registration request runs synchronously before the CONNECTED broadcast, so a
                // slow remote server delays that message; its result text becomes the message's
                // first part.
                status_servidor = saveIPOnServer(url_servidor_cfg, tpv_id_cfg);

            } else if (tipo_server == PROXY_CLEARONE) {
                // Unlike the SERVER port, this preference defaults to empty, so with no configured
                // value parseInt throws NumberFormatException out of startServer.
                String clearone_server_socket_port = sharedPref.getString("clearone_server_socket_port", "");
                socketServerPORT = Integer.parseInt(clearone_server_socket_port);
                serverSocket = new ServerSocket(socketServerPORT);
            }


            // Envio broadcast a la actividad principal con el puerto en el que se ha levantado
            Intent intent = new Intent(CONNECTED_INTENT);
            intent.putExtra(EXTRA_MESSAGE, status_servidor + (status_servidor == "" ? "" : "\n\n") + "Servicio iniciado en " + getIpAddress(false) + ":" + getPort());
            LocalBroadcastManager.getInstance(service).sendBroadcast(intent);

            // Connections are served strictly in turn: reading, processing (including waiting for
            // a scan or card) and replying all finish before the next accept.
            while (true) {
                Socket socket = this.serverSocket.accept();
                try {
                    BufferedInputStream inputS = new BufferedInputStream(socket.getInputStream());
                    // Each read takes at most 10 KiB; a longer request simply arrives over several
                    // iterations.
                    byte[] buffer = new byte[10 * 1024];
                    ByteArrayOutputStream httpRequest = new ByteArrayOutputStream();
                    int read;
                    boolean end = false;
                    boolean is_HTTP_request = false;
                    // A raw frame ends at end of stream or when the last byte of a chunk is 1;
                    // only the chunk's final byte is checked, so a byte 1 inside a chunk does not
                    // stop reading.
                    do {
                        read = inputS.read(buffer);

                        if (read == -1) {
                            end = true;
                        } else {
                            //finalizo cuando hay mensaje acaba con 0x01
                            if (buffer[read - 1] == 1) {
                                end = true;
                            }
                        }

                        //Utilizar Windows-1252 para que se respete bien el euro
                        String partMessage = new String(buffer, 0, Math.max(read, 0), "Windows-1252");

                        // Tested on every chunk; once a chunk starts with GET or POST the flag
                        // stays set for the rest of the connection.
                        if (partMessage.startsWith("GET") || partMessage.startsWith("POST")) {
                            is_HTTP_request = true;
                        }

                        if (is_HTTP_request) {
                            //La peticion HTTP se lee entera (cabecera y cuerpo) antes de decodificarla
                            httpRequest.write(buffer, 0, Math.max(read, 0));
                            // The whole buffered request is decoded again as UTF-8 on every chunk,
                            // so a multi-byte character split across two reads decodes correctly
                            // once both halves are in.
                            inputMessage = httpRequest.toString("UTF-8");
                            // For HTTP this replaces the end-of-chunk test above: reading stops
                            // only at end of stream or once the header and the full Content-Length
                            // body have arrived.
                            end = (read == -1) || isHTTPRequestComplete(inputMessage, httpRequest.size());
                        } else {
                            // Raw frames are decoded chunk by chunk with Windows-1252, which maps
                            // each byte to one character, so character positions in the frame
                            // match byte positions.
                            inputMessage += partMessage;
                        }


                    } while (!end);

                    // The raw text is broadcast before parsing, so listeners see the request even
                    // when processing it later fails.
                    Intent intentMessageRecived = new Intent(MESSAGE_RECEIVED);
                    intentMessageRecived.putExtra(EXTRA_MESSAGE, inputMessage);
                    LocalBroadcastManager.getInstance(service).sendBroadcast(intentMessageRecived);

                    String messageSend = "";
                    try {

                        if (is_HTTP_request) {
                            // parseHTTP throws on a malformed request; the catch below turns that
                            // into an error reply so the client still gets an answer.
                            inputMessage = parseHTTP(inputMessage);
                        }
                        if (tipo_server == SERVER) {
                            messageSend = processMessage(service, inputMessage);
                        } else {
                            messageSend = processMessageClearONE(service, inputMessage);
                        }

                    } catch (Exception ex) {
                        // Single quotes in the exception message are escaped because the reply is
                        // assembled by hand with single-quoted values.
                        messageSend = "{'ok': false, 'error': '" + ex.getMessage().replace("'", "\\'") + "'}";
                    }

                    if (is_HTTP_request) {
                        // HTTP clients get status 200 even for error replies; Connection: close
                        // matches the socket being closed after the single write.
                        String http_headers = "HTTP/1.1 200 OK\r\n" +
                                "Content-Type: application/json\r\n" +
                                "Connection: close\r\n\r\n";
                        messageSend = http_headers + messageSend;
                    }

                    Intent intent2 = new Intent(MESSAGE_RECEIVED_RESPONSE);
                    intent2.putExtra(EXTRA_MESSAGE, messageSend);
                    LocalBroadcastManager.getInstance(service).sendBroadcast(intent2);


                    SocketServerReplyThread socketServerReplyThread = new SocketServerReplyThread(socket, messageSend);
                    // run() is called directly, not start(), so the reply is written on this
                    // thread and the socket is closed before the loop accepts again.
                    socketServerReplyThread.run();

                    //Inicilizar mensaje
                    inputMessage = "";
                } catch (IOException e) {
                    //Un error en una conexion cierra solo esa conexion y el servidor sigue aceptando otras
                    Log.w("AndroidBridge", "Error en la conexion: " + e.getMessage());
                    // An IOException while reading or replying closes only this socket and clears
                    // inputMessage; the loop then accepts the next client.
                    socket.close();
                    inputMessage = "";
                }
            }

        } catch (IOException e) {
            // Reached when opening the socket or accept fails, including after onDestroy closes
            // the socket; startServer then returns.
            Log.w("AndroidBridge", "Error en el Server: " + e.getMessage());
            e.printStackTrace();

        }
    }

    //Una peticion HTTP esta completa cuando tiene la cabecera y los bytes de cuerpo que indica Content-Length
    private static boolean isHTTPRequestComplete(String request, int bytes) {
        int headerEnd = request.indexOf("\r\n\r\n");
        if (headerEnd == -1) return false;
        // The pattern is case-insensitive and must follow a line break, so it can match only a
        // header line, never the request line; when the header is absent, the body length required
        // is zero.
        Matcher contentLength = Pattern.compile("(?i)\r\nContent-Length: *(\\d+)").matcher(request.substring(0, headerEnd));
        // headerEnd is a character index and bytes a byte count, which agree while the header is
        // single-byte text. Example: blank line at index 96, Content-Length: 20 and 120 bytes read
        // gives 120 - 96 - 4 = 20 >= 20, so the request is complete; with 110 bytes it is not.
        return bytes - headerEnd - 4 >= (contentLength.find() ? Integer.parseInt(contentLength.group(1)) : 0);
    }

    /**
     * Sends this device's site-local addresses to the configured server and returns a readable
     * status line for the startup broadcast; exceptions are turned into an error message instead
     * of propagating.
     */
    private String saveIPOnServer(String url_servidor, String tpv_id) {

        String mensajeResponse = "";

        // With no server URL configured nothing is sent, and the empty result leaves the startup
        // message with only the address line.
        if ("".equals(url_servidor)) return mensajeResponse;

        try {
            String ipAddress = getIpAddress(false);


            // The terminal id and the address text from getIpAddress become the last two path
            // segments of the request URL.
            URL url = new URL(url_servidor + "/api/Sistema/Information/itos/update-ip/" + tpv_id + "/" + ipAddress);
            HttpURLConnection client = (HttpURLConnection) url.openConnection();
            try {
                BufferedInputStream inputS = new BufferedInputStream(client.getInputStream());
                byte[] buffer = new byte[10 * 1024];
                String inputMessage = "";

                int read;
                boolean end = false;
                // Uses the same end rule as raw socket frames: stop at end of stream or when a
                // chunk's last byte is 1.
                do {
                    read = inputS.read(buffer);

                    if (read == -1) {
                        end = true;
                    } else {
                        if (buffer[read - 1] == 1) {
                            end = true;
                        }
                    }

                    inputMessage += new String(buffer, 0, Math.max(read, 0), "Windows-1252");

                } while (!end);

                if (inputMessage != "")
                    mensajeResponse = "IP actualizada en servidor: " + inputMessage;
                else
                    mensajeResponse = "IP actualizada en servidor (sin respuesta). URL: " + url.toString();

            } catch (Exception ex) {
                ex.printStackTrace();
                mensajeResponse = "Error al actualizar la IP en el servidor: " + ex.getMessage();
            } finally {
                // Runs whether reading succeeded or failed, releasing the connection in both
                // cases.
                client.disconnect();
            }


        } catch (Exception ex) {
            ex.printStackTrace();
            mensajeResponse = "Error al actualizar la IP en el servidor: " + ex.getMessage();
        }

        return mensajeResponse;

    }

    //Convierte una peticion HTTP (ruta + cuerpo JSON) en el comando con el formato del socket
    private String parseHTTP(String inputMessage) throws Exception {

        // Converts an HTTP request into the frame processMessage expects, so HTTP and raw socket
        // clients share one command path.
        String message = "";
        String dataParm = "";
        try {
            //Parsear la primera linea (metodo y ruta)
            String mainline = inputMessage.substring(0, inputMessage.indexOf("\r\n"));
            // The method is the text before the first space and the path the text between the
            // first and last space, e.g. "POST /read HTTP/1.1" gives POST and /read; a request
            // line without CRLF or a space throws here.
            String method = mainline.substring(0, mainline.indexOf(" ")).trim();
            String path = mainline.substring(mainline.indexOf(" ") + 1, mainline.lastIndexOf(" ")).trim();
            if (method.equals("GET"))
                message = path;
            else if (method.equals("POST")) {
                //el cuerpo va tras la linea en blanco, en formato JSON
                dataParm = inputMessage.substring(inputMessage.indexOf("\r\n\r\n") + 4);
                message = path + ":" + dataParm;
            }

            // The body must parse as a JSON object; a parse error or a missing key below lands in
            // the catch and is rethrown.
            JSONObject jobject = new JSONObject(dataParm);

            //Transformar /print en PRINT: y agregar espacios por detrás
            switch (path) {
                // Paths are matched exactly, so a query string or trailing slash falls through and
                // keeps the "path:body" message, which processMessage then rejects as an undefined
                // action.
                case "/print":
                    message = "PRINT:" + (jobject.getString("text"));
                    break;
                case "/scan":
                    // Both variants are six characters, "SCAN :" using a space in the place of W,
                    // so the action always fills indices 1 to 6.
                    if (!jobject.getBoolean("wait")) message = "SCAN :";
                    else message = "SCANW:";
                    break;
                case "/read":
                    if (!jobject.getBoolean("wait")) message = "READ :";
                    else message = "READW:";
                    // The count is zero-padded to three digits, e.g. 16 becomes "016", so it fills
                    // indices 7 to 9 of the frame.
                    message += String.format("%03d", jobject.getInt("bytes_to_read"));
                    break;

                case "/write":
                    if (!jobject.getBoolean("wait")) message = "WRITE:";
                    else message = "WRITW:";
                    // The text follows one space after the count, which is why processMessage
                    // reads it from index 11.
                    message += String.format("%03d", jobject.getInt("bytes_to_read")) + " " + jobject.getString("text");
                    break;
            }

        } catch (Exception ex) {
            Log.w("Server", "Error al parsear HTTP: " + ex.getMessage());
            // Rethrown with the original message so the error reply built in startServer reports
            // it.
            throw new Exception(ex.getMessage());
        }

        //a leading 0, the text padded to at least 10 characters and a trailing 1
        message = ((char) 0) + String.format("%-10s", message) + ((char) 1);

        // The padding keeps even a bare "SCAN :" long enough for the fixed-index substrings in
        // processMessage. Example: /read with {"wait":true,"bytes_to_read":16} gives "READW:016",
        // padded to "READW:016 " and framed between char 0 and char 1.
        return message;


    }

    /**
     * Dispatches on the action at indices 1 to 6 and returns the reply text; the wait variants
     * block this thread, polling every half second, until the matching receiver sets its flag.
     */
    private String processMessage(ServerService service, String message) {
        String resultado = "";

        // This runs outside the try, so a frame shorter than 10 characters throws here and is
        // answered by the error reply built in startServer.
        Log.d("Server", "Mensaje: " + message.substring(0, 10));
        Toast toast = Toast.makeText(service, "Mensaje recibido: " + message, Toast.LENGTH_SHORT);
        toast.show();
        try {

            // Index 0 holds the frame's leading marker, so the action starts at index 1.
            String action = message.substring(1, 7);
            Log.d("Server", "action: " + action);

            if (action.equals("PRINT:")) {
                // One library is used, chosen by Build.MODEL; on any other model nothing is
                // printed but the reply is still ok true. Errors thrown by the print methods reach
                // the catch at the end.
                if (Server.isItosIC600()) {
                    printTextIC600(service, message.substring(7));
                } else if (Server.isItosCM5orCM35()) {
                    printText(service, message.substring(7));
                } else if (Server.isPaxA920Pro()) {
                    printTextPaxA920Pro(service, message.substring(7));
                }

                resultado = "{'ok':true}";
            } else if (action.equals("SCAN :")) {
                // The no-wait variants only clear the flag and answer at once; no activity is
                // started here, so the flag becomes true again only when a receiver next gets a
                // result.
                barcode_read_finished = false;
                resultado = "{'ok':true}";
            } else if (action.equals("SCANW:")) {
                barcode_read_finished = false;
                // The flag is cleared before the activity starts, so a result broadcast that
                // arrives quickly is not overwritten by a later reset.
                scanBarCode(service);
                //Vigilo que haya devuelto un resultado
                while (!barcode_read_finished) {
                    // While this waits, other clients cannot connect, since the accept loop runs
                    // on this same thread.
                    Thread.sleep(500);
                }

                // A null or empty result, e.g. the activity closing without a read, gives an error
                // reply; success replies built with JSONObject carry "ok" as the string "true".
                if ((barcode == null) || (barcode.equals(""))) {
                    resultado = "{'ok':false, 'error': 'No se ha leido nada del codigo de barras', 'barcode': ''}";
                } else {
                    JSONObject masterObject = new JSONObject();
                    masterObject.put("ok", "true");
                    masterObject.put("barcode", barcode);
                    resultado = masterObject.toString();
                }

            } else if (action.equals("READ :")) {
                card_read_finished = false;
                resultado = "{'ok':true}";
            } else if (action.equals("READW:")) {
                // Indices 7 to 9 hold the three-digit count written by parseHTTP.
                String bytes_to_read = message.substring(7, 10);
                if ((bytes_to_read == null) || (bytes_to_read.equals("")) || (!bytes_to_read.matches("[0-9]+"))) {
                    // Anything not made only of digits falls back to 110; a bare "READW:" frame is
                    // padded with spaces, so "   " here becomes "110".
                    bytes_to_read = "110";
                }

                card_read_finished = false;
                readCard(service, bytes_to_read);

                //Vigilo que haya devuelto un resultado
                while (!card_read_finished) {
                    Thread.sleep(500);
                }

                if ((cardInfoRead == null) || (cardInfoRead.equals(""))) {
                    resultado = "{'ok':false, 'data': '', 'error': 'No se ha leido la tarjeta'}";
                } else {

                    JSONObject masterObject = new JSONObject();
                    masterObject.put("ok", "true");
                    masterObject.put("data", cardInfoRead);
                    resultado = masterObject.toString();
                }

            } else if (action.equals("WRITE:")) {
                card_write_finished = false;
                resultado = "{'ok':true}";
            } else if (action.equals("WRITW:")) {

                // The count is passed on as read, without the digit check used for READW.
                String bytes_to_write = message.substring(7, 10);
                card_write_finished = false;
                // The payload runs from index 11 to the end of the frame, after the count and its
                // separating space, so it includes the closing frame character.
                writeCard(service, message.substring(11), bytes_to_write);

                //Vigilo que haya devuelto un resultado
                while (!card_write_finished) {
                    Thread.sleep(500);
                }

                //Si no hay data es que no se ha podido escribir la tarjeta.
                if (cardInfoWrite.equals("")) {
                    resultado = "{ok:false, data: ''}";
                } else {
                    JSONObject masterObject = new JSONObject();
                    masterObject.put("ok", "true");
                    masterObject.put("data", cardInfoWrite);
                    resultado = masterObject.toString();
                }

            } else {
                // Any other action, including HTTP paths that parseHTTP does not map, gets an
                // error naming it.
                resultado = "{'ok':false,'error':'Undefined action" + action + "'}";
            }

        } catch (Exception ex) {
            Log.w("Server", "Error: " + ex.getMessage());
            resultado = "{'ok': false, 'error': '" + ex.getMessage().replace("'", "\\'") + "'}";
        }

        return resultado;
    }

    public static boolean isItosIC600() {
        return (Build.MODEL.equals(DEVICE_IC600S));
    }

    public static boolean isItosCM5orCM35() {
        //CM5 y CM35 comparten la misma librería
        return (Build.MODEL.equals(DEVICE_CM5) || Build.MODEL.equals(DEVICE_CM35) || Build.MODEL.equals(DEVICE_CM5X));
    }

    public static boolean isPaxA920Pro() {
        return (Build.MODEL.equals(DEVICE_PAXA920PRO));
    }

    /**
     * True when the model matches neither isItosCM5orCM35 nor isItosIC600.
     */
    public boolean isRegularDevice() {
        return (!isItosCM5orCM35() && !isItosIC600());
    }


    /**
     * Proxy mode only shows the incoming text in a toast and returns an empty string, so clients
     * get an empty reply, or just the HTTP headers for HTTP requests.
     */
    private String processMessageClearONE(ServerService service, String message) {
        String resultado = "";

        Toast toast = Toast.makeText(service, "Mensaje recibido: " + message, Toast.LENGTH_SHORT);
        toast.show();

        return resultado;
    }

    /**
     * Starts ScanActivity in a new, cleared task, as required when an activity is started from a
     * service context; a failure to start is only logged.
     */
    private void scanBarCode(ServerService service) {
        try {
            Intent schedulerIntent = new Intent(service, ScanActivity.class);
            schedulerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            service.startActivity(schedulerIntent);

        } catch (Exception ex) {
            Log.w("Server", "scanBarCode error: " + ex.getMessage());
        }
    }

    //Aquí leere datos de la tarjeta
    public void readCard(ServerService service, String num_bytes) {

        // ReadActivity gets the byte count as a string extra; its result comes back through
        // ReadNFCReceiver. Exceptions here propagate to the catch in processMessage.
        Intent schedulerIntent = new Intent(service, ReadActivity.class);
        schedulerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        schedulerIntent.putExtra(NUMBER_OF_BYTES, num_bytes);
        service.startActivity(schedulerIntent);

    }

    private void writeCard(ServerService service, String message, String num_bytes) {

        // WriteActivity gets the text under EXTRA_MESSAGE and the count under NUMBER_OF_BYTES;
        // WriteNFCReceiver reports back.
        Intent schedulerIntent = new Intent(service, WriteActivity.class);
        schedulerIntent.putExtra(EXTRA_MESSAGE, message);
        schedulerIntent.putExtra(NUMBER_OF_BYTES, num_bytes);
        schedulerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        service.startActivity(schedulerIntent);

    }

    /**
     * Checks printer status first, then queues every line up to "##END##" on the Printer object
     * and starts a single print job at the end. Status codes with their own message are thrown as
     * they are; any other nonzero status is named through getErrorMsgByStatus.
     */
    private void printText(Context ctx, String text) throws Exception {
        Printer mPrinter = new Printer(ctx);

        // The gray level comes from preferences and is left unchanged when out of range.
        setGrayLevel(mPrinter);
        int status = mPrinter.getStatus();
        switch (status) {
            case -1009:
                throw new Exception("La impresora está todavía imprimiendo");
            case -1008:
                throw new Exception("La impresora está sobrecalentada");
            case -1007:
                throw new Exception("La impresora está fuera de servicio");
            case -1005:
                throw new Exception("La impresora no tiene papel");
            default:
                // Only status 0 lets printing proceed.
                if (status != 0) {
                    throw new Exception("Error. Status " + status + ": " + getErrorMsgByStatus(status));
                } else {
                    // Lines are split on CRLF only, so a lone LF stays inside a line.
                    String[] splittedText = text.split("\r\n");
                    for (String line : splittedText) {

                        // A line that contains the marker anywhere stops the loop; that line and
                        // all later ones are dropped.
                        if (line.indexOf("##END##") != -1) break;

                        if (line.equals("")) {
                            line = " ";
                            mPrinter.appendStr(line, FONT_SIZE_NORMAL, Align.LEFT, true);
                        } else {
                            // Only the first matching tag applies, in the order ean_13, code_128,
                            // qr, b, and only that tag pair is removed; e.g. "<b><qr>X</qr></b>"
                            // becomes a QR code of "<b>X</b>".
                            if (line.indexOf("<ean_13>") != -1) {
                                line = line.replace("<ean_13>", "").replace("</ean_13>", "");
                                mPrinter.appendBarcode(line, 80, 20, 5, BarcodeFormat.EAN_13, Align.CENTER);
                            } else if (line.indexOf("<code_128>") != -1) {
                                line = line.replace("<code_128>", "").replace("</code_128>", "");
                                mPrinter.appendBarcode(line, 80, 20, 5, BarcodeFormat.CODE_128, Align.CENTER);
                            } else if (line.indexOf("<qr>") != -1) {
                                line = line.replace("<qr>", "").replace("</qr>", "");
                                mPrinter.appendQRcode(line, 175, Align.CENTER);
                            } else if (line.indexOf("<b>") != -1) {
                                line = line.replace("<b>", "").replace("</b>", "");
                                mPrinter.appendStr(line, FONT_SIZE_NORMAL, Align.LEFT, true);
                            } else {
                                mPrinter.appendStr(line, FONT_SIZE_NORMAL, Align.LEFT, false);
                            }

                        }

                    }

                    // The callback ignores the result code it receives.
                    mPrinter.startPrint(true, new PrinterCallbacks() {
                        @Override
                        public void onPrintResult(int i) {
                        }
                    });

                }
        }
    }


    /**
     * Prints line by line through PrintHelper at the small font size, stopping at "##END##"; <b>
     * is the only tag recognised, and it changes only the fourth argument of PrintStringEx.
     */
    private void printTextIC600(Context ctx, String text) throws Exception {

        PrintHelper mPrinter = new PrintHelper();
        mPrinter.Open(ctx);
        setGrayLevelICS600(mPrinter);

        // Read once per job; zero disables the pauses.
        Long delay_itos_IC600 = getDelayPrint();

        String[] splittedText = text.split("\r\n");
        int cont = 0;
        for (String line : splittedText) {

            if (line.indexOf("##END##") != -1) break;

            if (delay_itos_IC600 != 0) {
                cont++;
                if (cont % 10 == 0) Thread.sleep(delay_itos_IC600);
            }

            if (line.equals("")) {
                line = " ";
                mPrinter.PrintStringEx(line, FONT_SIZE_SMALL, false, false, PrintHelper.PrintType.Left);
            } else if (line.indexOf("<b>") != -1) {
                line = line.replace("<b>", "").replace("</b>", "");
                mPrinter.PrintStringEx(line, FONT_SIZE_SMALL, false, true, PrintHelper.PrintType.Left);
            } else {
                mPrinter.PrintStringEx(line, FONT_SIZE_SMALL, false, false, PrintHelper.PrintType.Left);

            }

        }

    }

    /**
     * Returns the pause in milliseconds between groups of ten lines, kept between 0 and 2999:
     * values of 3000 or more become 1500 and negatives become 0. Example: 5000 gives 1500, 2999
     * stays 2999, -5 gives 0.
     */
    private Long getDelayPrint()
    {
            final Long MAX_DELAY_PRINT = 3000L; //3 segundos como máximo damos de delay
            final Long DEFAULT_DELAY_PRINT = 1500L; //1,5 segundos como por defecto si se pasa del máximo
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext());
            // A non-numeric preference throws NumberFormatException, which reaches the catch in
            // processMessage and becomes an error reply.
            Long delay_itos_IC600 = Long.parseLong(sharedPref.getString("delay_every_ten_lines_IC600", "0"));
            //If the value is bigger than that, let's set a lower value
            if(delay_itos_IC600 >= MAX_DELAY_PRINT) delay_itos_IC600 = DEFAULT_DELAY_PRINT;
            if(delay_itos_IC600 < 0) delay_itos_IC600 = 0L;
            return delay_itos_IC600;
    }



    /**
     * Initialises the DAL printer, queues every line and starts printing once at the end. Each
     * line is preceded by step(10), an empty line adds a second step, and a final step(100)
     * follows the last line; <b> tags are stripped and the line is printed like plain text.
     */
    private void printTextPaxA920Pro(Context ctx, String text) throws Exception {

        IDAL dal = NeptuneLiteUser.getInstance().getDal(ctx);
        IPrinter printer_pax = dal.getPrinter();
        printer_pax.init();

        String[] splittedText = text.split("\r\n");

        for (String line : splittedText) {

            printer_pax.step(10);

            // Because step(10) runs first, the line holding "##END##" still adds its step before
            // the loop stops.
            if (line.indexOf("##END##") != -1) break;

            if (line.equals("")) {
                printer_pax.step(10);
            } else if (line.indexOf("<b>") != -1) {
                line = line.replace("<b>", "").replace("</b>", "");
                printer_pax.printStr(line, null);

            } else {
                printer_pax.printStr(line, null);

            }

        }

        printer_pax.step(100);
        printer_pax.start();

    }

    /**
     * Prints a line that starts with a <b>...</b> span in two parts: the span in the FONT_16_24
     * ASCII font, then the rest in FONT_12_24, which stays set afterwards. Example: "<b>Total</b>
     * 10,00" prints "Total", then " 10,00". Any other shape, or an exception such as a missing
     * </b> making substring fail, prints the line once with both tags removed in the current font.
     */
    private void printBoldText(String line, IPrinter printer_pax) throws PrinterDevException {
        try {

            int posBold = line.indexOf("<b>");
            String textBold = line.substring(line.indexOf("<b>") + 3, line.indexOf("</b>"));
            String textNormal = line.substring(line.indexOf("</b>") + 4, line.length());

            line = line.replace("<b>", "").replace("</b>", "");

            // All four conditions must hold; an empty bold span or nothing after </b> falls to the
            // single-string path.
            if ((posBold == 0) && (!textBold.equals("")) && (!textNormal.equals("")) && (line.length() > 0)) {
                printer_pax.fontSet(EFontTypeAscii.FONT_16_24, EFontTypeExtCode.FONT_16_16);
                printer_pax.printStr(textBold, null);
                printer_pax.fontSet(EFontTypeAscii.FONT_12_24, EFontTypeExtCode.FONT_16_16);
                printer_pax.printStr(textNormal, null);

            } else {
                line = line.replace("<b>", "").replace("</b>", "");
                printer_pax.printStr(line, null);
            }
        } catch (Exception ex) {

            line = line.replace("<b>", "").replace("</b>", "");
            printer_pax.printStr(line, null);
        }
    }

    /**
     * Collects site-local (private-range) addresses from all interfaces; with only_last_ip it
     * keeps the last one found, otherwise it joins them with ", ". Loopback and public addresses
     * are left out, so the result is empty when only those exist.
     */
    public String getIpAddress(boolean only_last_ip) {

        String ipAddress = "";

        try {
            Enumeration<NetworkInterface> enumNetworkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (enumNetworkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = enumNetworkInterfaces.nextElement();
                Enumeration<InetAddress> enumInetAddress = networkInterface.getInetAddresses();
                while (enumInetAddress.hasMoreElements()) {
                    InetAddress inetAddress = enumInetAddress.nextElement();

                    if (inetAddress.isSiteLocalAddress()) {
                        if (only_last_ip)
                            ipAddress = inetAddress.getHostAddress();
                        else
                            ipAddress += (ipAddress != "" ? ", " : "") + inetAddress.getHostAddress();
                    }

                }

            }

        } catch (SocketException e) {
            // On a SocketException the error text is appended to whatever was collected, and
            // callers receive it in place of an address.
            ipAddress += "Something Wrong! " + e.toString() + "\n";
        }

        return ipAddress;
    }

    /**
     * Builds a code-to-name table on every call and returns the name for status, or the number as
     * text when the code has no entry.
     */
    private String getErrorMsgByStatus(int status) {
        Map<Integer, String> map = new HashMap<>();

        map.put(0, "Success");
        map.put(-1, "Failure");
        map.put(-2, "Param_Invalid");
        map.put(-3, "TimeOut");
        map.put(-4, "Device_Not_Ready");
        map.put(-10, "Device_Failure");

        map.put(-1000, "Printer_Base_Error");
        map.put(-1001, "Printer_Print_Failure");
        map.put(-1002, "Printer_AddPrnStr_Failure");
        map.put(-1003, "Printer_AddImg_Failure");
        map.put(-1004, "Printer_Busy");
        map.put(-1005, "Printer_PaperOut");
        map.put(-1006, "Printer_Wrong_Package");
        map.put(-1007, "Printer_Fault");
        map.put(-1008, "Printer_OverTemperature");
        map.put(-1009, "Printer_NotFinished");
        map.put(-1999, "Printer_Other_Error");

        map.put(-2000, "Scanner_Base_Error");
        map.put(-2001, "Scanner_Customer_Exit");
        map.put(-2999, "Scanner_Other_Error");

        map.put(-4000, "SerialPort_Base_Error");
        map.put(-4001, "SerialPort_Connect_Failure");
        map.put(-4002, "SerialPort_Send_Failure");
        map.put(-4003, "SerialPort_Fd_Error");
        map.put(-4004, "SerialPort_Port_Not_Open");
        map.put(-4005, "SerialPort_DisConnect_Failure");
        map.put(-4006, "SerialPort_Timeout_Receiving_Data");
        map.put(-4007, "SerialPort_Invalid_Communication_Parameter");
        map.put(-4999, "SerialPort_Other_Error");

        map.put(-5000, "MagCardReader_Base_Error");
        map.put(-5999, "MagCardReader_Other_Error");

        map.put(-6000, "IccCardReader_Base_Error");
        map.put(-6002, "IccCardReader_CardInit_Error");
        map.put(-6999, "IccCardReader_Other_Error");

        map.put(-10000, "CardHandler_Base_Error");

        map.put(-10100, "Icc_Base_Error");
        map.put(-10101, "Icc_Card_Removed");
        map.put(-10102, "Icc_Parity_Err");
        map.put(-10103, "Icc_Channel_Err");
        map.put(-10104, "Icc_Data_Len_TooLong");
        map.put(-10105, "Icc_Protocol_Err");
        map.put(-10106, "Icc_No_Reset_Card");
        map.put(-10107, "Icc_Not_Call");
        map.put(-10199, "Icc_Other_Error");

        map.put(-10200, "Picc_Base_Error");
        map.put(-10201, "Picc_Not_Open");
        map.put(-10202, "Picc_Not_Searched_Card");
        map.put(-10203, "Picc_Card_Too_Many");
        map.put(-10204, "Picc_Protocol_Data_Err");
        map.put(-10205, "Picc_Card_No_Activation");
        map.put(-10206, "Picc_Muti_Card_Err");
        map.put(-10207, "Picc_Protocol_Err");
        map.put(-10208, "Picc_Io_Err");
        map.put(-10209, "Picc_Card_Sense_Err");
        map.put(-10210, "Picc_Card_Status_Err");
        map.put(-10211, "Picc_Not_Call");
        map.put(-10299, "Picc_Other_Error");

        map.put(-10300, "M1Card_Base_Error");
        map.put(-10301, "M1Card_Verify_Err");

        try {
            String msg = map.get(status);
            if (msg == null) return String.valueOf(status);
            return msg;
        } catch (IndexOutOfBoundsException e) {
            return String.valueOf(status);
        }
    }

    //Rango de gris configurable: [0, 2]
    private void setGrayLevel(Printer mPrinter) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext());
        // A missing preference yields -1, and any value outside 0 to 2 leaves the printer's gray
        // level unchanged; a non-numeric value throws NumberFormatException.
        int gray_level = Integer.parseInt(sharedPref.getString(service.getString(R.string.gray_level), "-1"));
        if ((gray_level < 0) || (gray_level > 2)) return;

        // The initial LEVEL_2 serves the value 2, since the switch handles only 0 and 1.
        GrayLevel btGrayLevel = GrayLevel.LEVEL_2;
        switch (gray_level) {
            case 0:
                btGrayLevel = GrayLevel.LEVEL_0;
                break;
            case 1:
                btGrayLevel = GrayLevel.LEVEL_1;
                break;
        }

        mPrinter.setGray(btGrayLevel);
    }

    //Rango de gris configurable: [0, 9]
    private void setGrayLevelICS600(PrintHelper mPrinter) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext());
        // Byte.parseByte rejects values outside -128 to 127 with NumberFormatException; values in
        // that range but outside 0 to 9 are skipped.
        byte gray_level = Byte.parseByte(sharedPref.getString(service.getString(R.string.gray_level), "-1"));
        if ((gray_level == -1) || (gray_level < 0) || (gray_level > 9)) return;
        mPrinter.SetGrayLevel(gray_level);
    }


    //Broadcast receiver para recibir los resultados que me manda la pantalla de leer el códido de barras (ScanActivity)
    private class ScanBarcodeReceiver extends BroadcastReceiver {

        /**
         * Runs on the main thread for each SCAN_ACTION broadcast; the result is stored before the
         * volatile flag is set, so the polling loop sees it.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            barcode = intent.getStringExtra(SCAN_RESULT);

            barcode_read_finished = true;

        }

    }

    private class ReadNFCReceiver extends BroadcastReceiver {

        /**
         * Same handshake for card reads; a missing extra leaves cardInfoRead null, which
         * processMessage treats as a failed read.
         */
        @Override
        public void onReceive(Context context, Intent intent) {


            cardInfoRead = intent.getStringExtra(READNFC_RESULT);

            card_read_finished = true;
        }

    }

    private class WriteNFCReceiver extends BroadcastReceiver {

        /**
         * Same handshake for card writes, keyed by WRITENFC_RESULT.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            cardInfoWrite = intent.getStringExtra(WRITENFC_RESULT);

            card_write_finished = true;
        }

    }

    /**
     * Writes one reply string to the client socket; although it extends Thread, startServer runs
     * it synchronously through run().
     */
    private class SocketServerReplyThread extends Thread {

        private Socket hostThreadSocket;
        private String responseMessage;

        SocketServerReplyThread(Socket socket, String messageResponse) {
            hostThreadSocket = socket;
            responseMessage = messageResponse;
        }

        @Override
        public void run() {

            try {
                OutputStream outputStream = hostThreadSocket.getOutputStream();
                // Closing the PrintStream closes the socket's output stream and with it the
                // socket, ending the connection; with no charset given, the reply is encoded in
                // the platform default, UTF-8 on Android.
                PrintStream printStream = new PrintStream(outputStream);
                printStream.print(responseMessage);
                printStream.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
