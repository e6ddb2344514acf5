/*
 * Runs local tunnel daemons as bundled native executables, driven by start intents. A connect
 * intent picks stunnel or SSR mode and writes a config file under the app's files directory. The
 * binary is launched through the shadowsocks System.exec call, after which the service enters the
 * foreground and reports the local port to the callback. A disconnect intent, or a direct
 * killProcesses call, kills both daemons by pid file and by name and stops the service. Bound
 * clients reach the service through LocalBinder. isConnected is the flag that registerCallback,
 * the start paths and killProcesses share.
 */
package net.melvono.tunnelingbase.Services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.runjva.sourceforge.jsocks.protocol.InetRange;
import com.runjva.sourceforge.jsocks.protocol.ProxyServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.Locale;

import net.melvono.tunnelingbase.Activities.TurboVPNConnectActivity;
import net.melvono.tunnelingbase.R;

import org.json.JSONObject;

public class DigitalResistanceService extends Service {

    /**
     * Single listener. While it is null, notifyCallback drops every event.
     */
    private IDigitalResistanceMessage mCallback;

    private static final String mTag = "DigitalResistance";
    /**
     * Each startForeground call passes this same id, so a second start replaces the existing
     * foreground notification instead of adding another one.
     */
    private static final int NOTIFICATION_ID = 1_048_576;

    /**
     * Thread and runnable for the embedded SOCKS server. killProcesses stops the server and clears
     * both fields.
     */
    private Thread mJsocksThread;
    private JSocks mJsocksRunnable;

    /**
     * Connection settings copied from the latest connect intent. The SSR fields are filled only in
     * SSR mode, and mUsername/mPassword only in stunnel mode.
     */
    private int mRemotePort = 0;
    private String mRemoteServer = "";
    private String mRemoteEncryption = "";
    private String mUsername = "";
    private String mPassword = "";
    private String mRemotePassword = "";
    private String mRemoteProtocol = "";
    private String mRemoteProtocolParam = "";
    private String mRemoteObfs = "";
    private String mRemoteObfsParam = "";
    /**
     * Notification channel id. It stays empty below API 26, because onCreate creates no channel
     * there.
     */
    private String ChannelID = "";
    /**
     * Loopback port the daemon configs listen on. It is also the payload of every EVENT_SUCCESS
     * message.
     */
    private int mLocalPort = 8888;

    /**
     * Set true right after a daemon is launched and false in killProcesses. It tracks only these
     * calls, not the native process itself.
     */
    private boolean isConnected = false;
    private final IBinder mBinder = new LocalBinder();

    /**
     * Binder for in-process clients. getService returns the service instance itself, so callers
     * can call registerCallback and killProcesses on it directly.
     */
    public class LocalBinder extends Binder {
        public DigitalResistanceService getService() {
            return DigitalResistanceService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void unregisterCallback() {
        mCallback = null;
    }

    /**
     * Replays the current state at once. A connected service sends EVENT_SUCCESS with the local
     * port as text, such as "8888"; otherwise it sends EVENT_NOTCONNECTED with an empty payload.
     * callback must be non-null, because it is invoked immediately.
     */
    public void registerCallback(IDigitalResistanceMessage callback) {
        mCallback = callback;
        if (isConnected) {
            callback.onResistanceServiceMessage(String.valueOf(mLocalPort), ServiceKeys.EVENT_SUCCESS);
        } else {
            callback.onResistanceServiceMessage("", ServiceKeys.EVENT_NOTCONNECTED);
        }
    }

    private void notifyCallback(String data, String event) {

        if (mCallback != null) {
            mCallback.onResistanceServiceMessage(data, event);
        }
    }

    // Keys and values read from the start intent
    public static class ServiceKeys {
        public final static String EVENT_KEY = "EVENT_KEY";
        public final static String EVENT_CONNECT = "CONNECT";
        public final static String EVENT_DISCONNECT = "DISCONNECT";
        public final static String MODE_KEY = "MODE_KEY";
        public final static String REMOTE_SERVER = "REMOTE_SERVER";
        public final static String REMOTE_PORT = "REMOTE_PORT";
        public final static String REMOTE_ENCRYPTION = "REMOTE_ENCRYPTION";
        public final static String REMOTE_PASSWORD = "REMOTE_PASSWORD";
        public final static String REMOTE_PROTOCOL = "REMOTE_PROTOCOL";
        public final static String REMOTE_PROTOCOL_PARAM = "REMOTE_PROTOCOL_PARAM";
        public final static String REMOTE_OBFS = "REMOTE_OBFS";
        public final static String REMOTE_OBFS_PARAM = "REMOTE_OBFS_PARAM";
        /**
         * Values for MODE_KEY. A connect intent without a mode defaults to MODE_SHADOWSOCKS, which
         * has no branch in onStartCommand and so starts nothing.
         */
        public final static String MODE_STUNNEL = "CONNECT_STUNNEL";
        public final static String MODE_SHADOWSOCKS = "CONNECT_SHADOWSOCKS";
        public final static String MODE_SSR = "CONNECT_SSR";
        public final static String LOCAL_USERNAME = "LOCAL_USERNAME";
        public final static String LOCAL_PASSWORD = "LOCAL_PASSWORD";

        // Events sent to the registered callback
        public final static String EVENT_SUCCESS = "EVENT_SUCCESS";
        public final static String EVENT_NOTCONNECTED = "EVENT_NOTCONNECTED";
        public final static String EVENT_ERROR = "EVENT_ERROR";
        public final static String EVENT_LOG = "EVENT_LOG";
    }

    public boolean isConnected() {
        return isConnected;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // NotificationChannel exists only from API 26. Earlier versions keep the empty channel id,
        // which NotificationCompat ignores on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ChannelID = createNotificationChannel();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent, as in a sticky restart, or an intent with no extras does nothing, and the
        // service keeps running.
        if (intent != null && intent.getExtras() != null) {

            Bundle extr = intent.getExtras();
            String event = extr.getString(ServiceKeys.EVENT_KEY, ServiceKeys.EVENT_DISCONNECT); //default value of event is disconnect

            // Any event other than CONNECT or DISCONNECT passes through the switch without effect.
            switch (event) {

                case ServiceKeys.EVENT_CONNECT:
                    String mode = extr.getString(ServiceKeys.MODE_KEY, ServiceKeys.MODE_SHADOWSOCKS);
                    mRemoteServer = extr.getString(ServiceKeys.REMOTE_SERVER);
                    // REMOTE_PORT arrives as a string and must be decimal. If it is missing or not
                    // numeric, Integer.valueOf throws before any mode-specific work.
                    mRemotePort = Integer.valueOf(extr.getString(ServiceKeys.REMOTE_PORT));

                    // Only stunnel and SSR have branches. Any other mode still stores the server
                    // and port read above but starts nothing.
                    if (mode.equals(ServiceKeys.MODE_STUNNEL)) {

                        // get keys
                        mUsername = extr.getString(ServiceKeys.LOCAL_USERNAME);
                        mPassword = extr.getString(ServiceKeys.LOCAL_PASSWORD);

                        // start the stunnel daemon
                        startStunnelDaemon();

                    } else if (mode.equals(ServiceKeys.MODE_SSR)) {

                        //get keys
                        mRemoteEncryption = extr.getString(ServiceKeys.REMOTE_ENCRYPTION);
                        mRemotePassword = extr.getString(ServiceKeys.REMOTE_PASSWORD);
                        mRemoteObfs = extr.getString(ServiceKeys.REMOTE_OBFS);
                        mRemoteObfsParam = extr.getString(ServiceKeys.REMOTE_OBFS_PARAM);
                        mRemoteProtocol = extr.getString(ServiceKeys.REMOTE_PROTOCOL);
                        mRemoteProtocolParam = extr.getString(ServiceKeys.REMOTE_PROTOCOL_PARAM);

                        // start the ssr daemon
                        startSpeedPlusDaemon();

                    }
                    break;

                case ServiceKeys.EVENT_DISCONNECT:
                    killProcesses();
                    break;
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed. The restart
        // delivers a null intent, which the guard above treats as a no-op.
        return START_STICKY;

    }

    /**
     * Builds a JSON config from the SSR fields, writes it to disk, runs the native ssr binary on
     * it, then marks the service connected and notifies.
     */
    private void startSpeedPlusDaemon() {

        // Every string value goes through JSONObject.quote, which escapes quotes and backslashes
        // so each becomes a valid JSON string. Ports are formatted as bare numbers with
        // Locale.ENGLISH so the digits stay ASCII. For example, remote port 443 and local port
        // 8888 produce "server_port": 443, "local_port": 8888.
        String mConfig = String.format(Locale.ENGLISH,
                "{"
                        + "\"server\": %s, "
                        + "\"server_port\": %d, "
                        + "\"local_port\": %d, "
                        + "\"password\": %s, "
                        + "\"method\":%s, "
                        + "\"timeout\": 600, "
                        + "\"protocol\": %s, "
                        + "\"obfs\": %s, "
                        + "\"obfs_param\": %s, "
                        + "\"protocol_param\": %s"
                        + "}"

                , JSONObject.quote(mRemoteServer)
                , mRemotePort
                , mLocalPort
                , JSONObject.quote(mRemotePassword)
                , JSONObject.quote(mRemoteEncryption)
                , JSONObject.quote(mRemoteProtocol)
                , JSONObject.quote(mRemoteObfs)
                , JSONObject.quote(mRemoteObfsParam)
                , JSONObject.quote(mRemoteProtocolParam));

        //RECORD TARGET CONFIG IN FILE HERE
        File mConfigFile = new File(getFilesDir().getPath() + "/" + "ssr-telegram.conf");
        // The config must exist before exec, because the command points the binary at this file. A
        // write failure is only printed, and the daemon is still launched.
        printToFile(mConfigFile, mConfig);

        // Arguments for the binary: -c is followed by the config file written above, and -f by the
        // pid-file path that killProcesses later reads.
        String[] mCommandToBeExecuted = {
                getApplicationInfo().nativeLibraryDir + "/libssr.so",
                "-u",
                "-c",
                getFilesDir().getPath() + "/" + "ssr-telegram.conf",
                "-f ",
                getFilesDir().getPath() + "/" + "ssr-telegram.pid"
        };

        // makeCommand joins the array into one space-separated string, and that single string is
        // what gets logged and handed to System.exec.
        Log.d(mTag, makeCommand(mCommandToBeExecuted));
        com.github.shadowsocks.System.exec(makeCommand(mCommandToBeExecuted));
        Log.v(mTag, "[+] SpeedPlus For Telegram Has been Started.");

        // The service is marked connected as soon as exec returns. Nothing here waits for the
        // daemon to start accepting connections.
        isConnected = true;
        showNotification();
        notifyCallback(String.valueOf(mLocalPort), ServiceKeys.EVENT_SUCCESS);

    }

    private void startStunnelDaemon() {

        // The pid line makes stunnel record its pid in stunnel-telegram.pid, the same name
        // killProcesses derives from "stunnel".
        String mConfig = String.format(Locale.ENGLISH, "pid = %s\n[proxy]\naccept = 127.0.0.1:%d\nconnect = %s:%d\nclient = yes\n"

                , getFilesDir().getPath() + "/stunnel-telegram.pid"
                , mLocalPort
                , mRemoteServer
                , mRemotePort

        );

        //RECORD TARGET CONFIG IN FILE HERE
        File mConfigFile = new File(getFilesDir().getPath() + "/" + "stunnel-telegram.conf");
        printToFile(mConfigFile, mConfig);

        String mCommandToBeExecuted = getApplicationInfo().nativeLibraryDir
                + "/" + "libstunnel.so" + " " + getFilesDir().getPath() + "/" + "stunnel-telegram.conf";

        com.github.shadowsocks.System.exec(mCommandToBeExecuted);
        Log.v(mTag, "[+] Stunnel Telegram Daemon has been Started.");
        Log.v(mTag, mCommandToBeExecuted);

        showNotification();
        isConnected = true;
        notifyCallback(String.valueOf(mLocalPort), ServiceKeys.EVENT_SUCCESS);
    }

    /**
     * Kills stunnel and ssr, each by its pid file and then by name, stops any SOCKS thread, and
     * leaves the foreground state.
     */
    public void killProcesses() {
        // Each name serves both as a pid-file prefix (name + "-telegram.pid") and as a pkill
        // pattern. The names must therefore match the files the two start methods configure.
        String[] mOperateOnProcesses = {
                "stunnel", "ssr"
        };

        for (int i = 0; i < mOperateOnProcesses.length; i++) {
            String procName = mOperateOnProcesses[i];

            //Handle Process Kill through Pid ..
            File mProcessPid = new File(getFilesDir().getPath() + "/" + procName + "-telegram.pid");
            // A missing pid file throws FileNotFoundException, which the empty catch swallows, so
            // the name-based kill below still runs.
            try (BufferedReader mBufferedReader = new BufferedReader(new FileReader(mProcessPid))) {

                //READ INT FROM PID
                Integer mPidToBeKilled = Integer.valueOf(mBufferedReader.readLine());
                if (mPidToBeKilled != null) {
                    android.os.Process.killProcess(mPidToBeKilled);
                    com.github.shadowsocks.System.exec("kill -9 " + mPidToBeKilled);
                }

            } catch (Exception e) {
            }

            //MAKE SURE ALL PROCESS HAVE BEEN KILLED .
            com.github.shadowsocks.System.exec("pkill -9 " + procName);

            // CLEAN UP
            mProcessPid.delete();

        }

        // If no SOCKS server was set up, these calls throw. The catch swallows the exception, and
        // finally clears both fields in every case.
        try {
            mJsocksRunnable.getProxyServer().stop();
            mJsocksThread.interrupt();
            mJsocksThread.join();

        } catch (Exception e) {
        } finally {
            mJsocksThread = null;
            mJsocksRunnable = null;
        }
        // These steps run even when no daemon was started, so a disconnect always ends with the
        // flag cleared, the service stopped and EVENT_NOTCONNECTED sent.
        isConnected = false;
        stopSelf();
        stopForeground(true);
        notifyCallback("", ServiceKeys.EVENT_NOTCONNECTED);
    }

    // General Functions
    private void printToFile(File file, String text) {
        // PrintWriter truncates the file and writes the text plus a line separator. If the file
        // cannot be opened, the error is printed and the file is left untouched.
        PrintWriter printWriter = null;
        try {
            printWriter = new PrintWriter(file);
            printWriter.println(text);
            printWriter.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends a space after every element, including the last one: {"a", "b"} gives "a b ".
     */
    private String makeCommand(String[] mCommand) {

        StringBuilder mJoinedCommand = new StringBuilder();

        for (String param : mCommand) {
            mJoinedCommand.append(param);
            mJoinedCommand.append(" ");
        }

        return mJoinedCommand.toString();
    }

    class JSocks implements Runnable {
        public int LPort;
        public int RPort;
        public String User;
        public String Pass;
        /**
         * Assigned inside startJsocksServer before start is called, so getProxyServer returns null
         * until run has reached that point.
         */
        public ProxyServer ProxyServer;

        public JSocks(int lPort, int rPort, String user, String pass) {
            LPort = lPort;
            RPort = rPort;
            User = user;
            Pass = pass;
        }

        public ProxyServer getProxyServer() {
            return ProxyServer;
        }

        private boolean startJsocksServer(int lPort, int rPort, String user, String pass) {

            try {
                // The authenticator and its single range are built first, because ProxyServer
                // takes the authenticator in its constructor.
                com.runjva.sourceforge.jsocks.server.IdentAuthenticator ia = new com.runjva.sourceforge.jsocks.server.IdentAuthenticator();
                InetRange ir = new InetRange();
                ir.add(".");
                ia.add(ir, null);
                ProxyServer ps = new ProxyServer(ia);
                ProxyServer = ps;

                String userCred = String.format("%s:%s", user, pass);
                ps.setHttpProxy("127.0.0.1", rPort, userCred);
                // run ignores the boolean result, so a failure shows up only as the printed stack
                // trace.
                ps.start(lPort);

                return true; // Success
            } catch (Exception e) {
                e.printStackTrace();
                return false; // Error
            }
        }

        @Override
        public void run() {
            startJsocksServer(LPort, RPort, User, Pass);
        }
    }

    private void showNotification() {

        Intent mHostActivity = new Intent(this.getApplicationContext(), TurboVPNConnectActivity.class);
        mHostActivity.setAction(Intent.ACTION_MAIN);
        mHostActivity.addCategory(Intent.CATEGORY_LAUNCHER);
        mHostActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Both PendingIntents use request code 0 with FLAG_UPDATE_CURRENT. They stay distinct
        // because their intents differ in action, data and component, and a repeated call updates
        // each one in place.
        PendingIntent mHostPendingActivity = PendingIntent.getActivity(this.getApplicationContext(), 0, mHostActivity, PendingIntent.FLAG_UPDATE_CURRENT);


        Intent mSetProxy = new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/socks?server=127.0.0.1&port=" + mLocalPort));
        PendingIntent mSetProxyPending = PendingIntent.getActivity(this, 0, mSetProxy, PendingIntent.FLAG_UPDATE_CURRENT);

        // ChannelID comes from onCreate. On API 26 and up it must name the channel created there.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, ChannelID)

                .setContentTitle(getString(R.string.app_name))
                .setContentText("TurboVPN Service is Running")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setWhen(System.currentTimeMillis())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(mHostPendingActivity)
                .addAction(R.drawable.telegram, "Set Proxy", mSetProxyPending)
                .build());

    }

    /**
     * Re-creating a channel with an existing id keeps that channel's user settings, so running
     * this on every onCreate still leaves one channel. Returns the id for the notification
     * builder.
     */
    private String createNotificationChannel() {
        String NOTIFICATION_CHANNEL_ID = "in.speedvpn.my.DigitalResistanceService";
        String channelName = "Default Channel";
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);
        return NOTIFICATION_CHANNEL_ID;
    }

}
