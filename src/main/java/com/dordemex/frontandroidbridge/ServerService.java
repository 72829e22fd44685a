package com.dordemex.frontandroidbridge;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

/**
 * Este es el servicio principal. Arranca el servidor en un hilo aparte.
 */
public class ServerService extends Service {
    static final String CLOSE = "CLOSE";

    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;
    private PowerManager.WakeLock wakeLock;


    final String CHANNEL_ID = "itos_1";
    // Handler that receives messages from the thread
    private final class ServiceHandler extends Handler {
        ServerService service;
        public ServiceHandler(Looper looper, ServerService service) {
            super(looper);

            this.service = service;
        }
        /**
         * Runs on the background HandlerThread once per start command, so every onStartCommand
         * starts another SERVER instance. The ClearOne proxy also starts, on a thread of its own,
         * when its port preference is non-empty. An unset preference reads as an empty string and
         * skips the proxy. startServer never returns, so the proxy is started first.
         */
        @Override
        public void handleMessage(Message msg) {
            // Start the ClearOne proxy only if its port is configured
            String clearone_server_socket_port = PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext()).getString("clearone_server_socket_port", "");
            if (!"".equals(clearone_server_socket_port)) {
                final Server proxy = new Server();
                HandlerThread proxyThread = new HandlerThread("ClearOneProxy", Process.THREAD_PRIORITY_BACKGROUND);
                proxyThread.start();
                new Handler(proxyThread.getLooper()).post(() -> proxy.startServer(service, Server.PROXY_CLEARONE));
            }

            Server server = new Server();
            server.startServer(service, Server.SERVER);
        }
    }

    /**
     * Sets up the worker thread and enters the foreground before any start command is handled, as
     * startForegroundService requires.
     */
    @Override
    public void onCreate() {
        // Start up the thread running the service. Note that we create a separate thread because the service normally  runs in the process's main thread, which we don't  want to block. We also make it  background priority so CPU-intensive work will not disrupt our UI.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper,this);

        /**
         * Aparecerá una notificación mostrando que se está ejecutando la aplicación
         * A partir de Android Oreo la notificación debe pertenecer a un canal.
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }

        // On API 26+ the channel must already exist when the notification is posted. CHANNEL_ID
        // links the two.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("ICS Android Bridge")
                .setContentText("La aplicación está corriendo en background")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                ;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder.setChannelId(CHANNEL_ID);
        }

        // Notification ID cannot be 0.

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From API 30 a partial wake lock keeps the CPU running with the screen off. It is
            // acquired with no timeout and released in onDestroy, and the service starts in the
            // foreground with an explicit service type.
            Log.i("ServerService", "Creando el wakelock");
            PowerManager powerManager = (PowerManager) this.getSystemService(POWER_SERVICE);
            // Adquirir un wakelock para mantener el dispositivo despierto
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"AndroidBride::wake lock");
            wakeLock.acquire();
            Log.w("AndroidBridge", "Start foreground");

            // Foreground service type camera
            ServiceCompat.startForeground(this,100,mBuilder.build(),ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA);
        } else {
            /**
             * Se muestra la notificación y el servicio se arranca como "foreground"
             */
            startForeground(1, mBuilder.build());
        }

    }// end onCreate

    /**
     * This is a started-only service, so binding is not offered.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    /**
     * Crea un canal para poder utilizar notificaciones en API "Oreo" o superior
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Once a channel exists, later calls cannot change its importance or vibration. The
            // user controls those settings from then on.
            CharSequence name = "ICS";
            String description = "ICS Android Bridge";
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);

            channel.setDescription(description);
            // Registrar el "Channel" con el sistema
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            channel.setLightColor(Color.RED);

            long[] vibrationPattern = {1000};
            channel.setVibrationPattern(vibrationPattern);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.enableVibration(true);
            // Utilice NotificationManager.
            notificationManager.createNotificationChannel(channel);

        }
    }// end createNotificationChannel

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

       // One message is queued per start, carrying startId. START_STICKY asks the system to
       // recreate the service after it is killed, with a null intent.
       Message msg = mServiceHandler.obtainMessage();
       msg.arg1 = startId;
       mServiceHandler.sendMessage(msg);
       // service does not get killed and restarted immediately
       Log.w("AndroidBridge", "Start sticky");
       return START_STICKY;
    }// end onStartCommand

    @Override
    public void onDestroy() {
        Log.i("RUNNER : ", "\nDestroyed....");
        Log.i("RUNNER : ", "\nWill be created again automaticcaly....");
        if (wakeLock != null) wakeLock.release();
        mServiceLooper.quit();

        super.onDestroy();
    }
}
