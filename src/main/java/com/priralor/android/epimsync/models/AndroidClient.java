/*
 * Runs one socket sync session with a desktop peer. connect opens a TCP socket, either on the
 * calling thread (auto sync) or on a listen thread, and sends a hello string from CommandManager.
 * It then reads text, splits it on END_OF_MESSAGE into messagesQueue and passes each message to
 * CommandManager, writing any non-null response back. The static volatile flags sConnected and
 * sReconnecting are shared by all instances and gate new connections and isInProgress. Outcomes
 * reach the ClientEventsListener as WeakHandler messages, closeSocket is the common teardown, and
 * an optional timestamped log is opened with the socket and closed before it.
 */
package com.priralor.android.epimsync.models;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.WindowManager;

import androidx.core.os.EnvironmentCompat;

import com.priralor.android.epimsync.managers.CommandManager;
import com.priralor.android.essentialpim.EPIMApplication;
import com.priralor.android.essentialpim.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class AndroidClient
{
    public static final int ANDROID_SYNC_VERSION = 10;
    public static final int MAX_ITEMS_COUNT = 50;
    /**
     * Terminator of one incoming message; the read loop splits the stream on it and keeps the
     * terminator at the end of each queued message.
     */
    public static final String END_OF_MESSAGE = "</command>";

    /**
     * Codes posted to WeakHandler; handleMessage maps each to one listener callback, and EC_ERROR
     * and EC_SECURITY_EXCEPTION carry a String in obj.
     */
    private static final int EC_LOST_CONNECTION = 91;
    private static final int EC_CONNECTED = 92;
    private static final int EC_DISCONNECTED = 93;
    private static final int EC_COMMAND_RECEIVED = 94;
    private static final int EC_DONE = 95;
    private static final int EC_ERROR = 96;
    private static final int EC_SECURITY_EXCEPTION = 97;

    public final static String TAG = "AndroidClient";
    private final WeakHandler weakHandler;
    private int port;
    private String address;
    /**
     * Complete messages waiting for processing, oldest first; filled by the read loop, drained by
     * processNextMessage, and cleared on connect, disconnect, lost connection and error.
     */
    final ArrayList<String> messagesQueue = new ArrayList<>();
    /**
     * Monitor for closing the streams and socket in closeSocket and for the wait/notify handshake
     * in checkWinEpimWersion.
     */
    final Object lock = new Object();
    CommandManager commandManager = null;

    Socket socket = null;
    private Thread listenThread = null;
    BufferedWriter out;
    BufferedReader in;
    WeakReference<Context> mContext;

    // for "auto sync"
    public boolean autoSync = false;
    /**
     * Static, so shared by every instance: while set, connected and disconnected events are not
     * posted, and in auto sync connect refuses to start.
     */
    static volatile boolean sReconnecting;
    /**
     * Set by openSocket before the connect attempt and cleared only by closeSocket; the read loop
     * stops once it is false.
     */
    static volatile boolean sConnected;


    private File logFile;
    private FileWriter logWriter;
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    public static final String LOG_FILE = "winEpimSyncLog.txt";
    private boolean writeLog = false;


    /**
     * Creates instance of AndroidClient for remote client
     * @param context {@link Context}
     * @param ceListener {@link ClientEventsListener}
     * @param writeLog write log on sync process
     */
    public AndroidClient(Context context, ClientEventsListener ceListener, boolean writeLog)
    {
        this(context, false, ceListener, writeLog);
    }
    
    public AndroidClient(Context context, boolean autoSync, ClientEventsListener ceListener, boolean writeLog)
    {
        this.mContext = new WeakReference<>(context);
        this.weakHandler = new WeakHandler(ceListener);
        this.commandManager = new CommandManager();
        commandManager.setAndroidClient(this);
        this.autoSync = autoSync;
        this.writeLog = writeLog;

        // The formatter is static, so each new client sets the same UTC zone on it and log
        // timestamps are UTC.
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        File extRoot = EPIMApplication.getExternalStorageDirectory(context);
        // From Android 10 the app-specific external directory replaces the shared root, so the log
        // lives there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            extRoot = context.getExternalFilesDir(null);
        }

        logFile = new File(extRoot, LOG_FILE);
        logFile.deleteOnExit();
    }

    /**
     * Returns false without connecting if a session is already open, if an auto-sync reconnect is
     * flagged, or if the port is above 65535 (the last posts a lost-connection event). On true,
     * auto sync runs the whole session inside this call, so it blocks until the session ends;
     * otherwise the listen thread runs it.
     */
    public synchronized boolean connect (final String address, final int port) throws IOException
    {
        if (socket != null && sConnected && !socket.isClosed())
        {
            doDisconnected();
            return false;
        }
        else if (autoSync && sReconnecting )
        {
            doDisconnected();
            return false;
        }
        else if (port > 65535)
        {
            doLostConnection();
            return false;
        }

        // Drops messages left from an earlier session so they are not processed in the new one.
        messagesQueue.clear();

        this.address = address;
        this.port = port;
        if(autoSync)
        {
            connectOnTheSameThread(address, port);
        }
        else
        {
            // A fresh thread is built while reconnecting, when none exists, or when the last one
            // has finished; a thread still running is kept and, being past NEW, is not started
            // again.
            if (sReconnecting || listenThread == null || listenThread.getState().equals(Thread.State.TERMINATED))
            {
                listenThread = new Thread()
                {
                    public void run ()
                    {
                        try
                        {
                            connectOnTheSameThread (address, port);
                        }
                        catch (IOException e)
                        {
                            // The listener has already been told of the lost connection by
                            // connectOnTheSameThread, so the exception is only printed here.
                            e.printStackTrace();
                        }
                    }
                };
            }

            if (listenThread.getState().equals(Thread.State.NEW))
            {
                listenThread.start();
            }
        }
        return true;
    }

    /**
     * Runs a whole session on the current thread: open the socket, reset the command manager, send
     * the hello, post connected, then read and dispatch until the socket closes or sConnected
     * drops. Once the read loop starts, the finally calls disconnect on every exit.
     */
    private void connectOnTheSameThread(String address, int port) throws IOException {
        try {
            openSocket(new InetSocketAddress(address, port));
        } catch (Exception e) {
            // A failed connect, including the 5000 ms timeout in openSocket, reports lost
            // connection and is rethrown to the caller.
            doLostConnection();
            throw e;
        }

        commandManager.reset();

        // say hello
        String hello = commandManager.connectedInfo(mContext.get());
        // A null hello skips the greeting; the session still reports connected.
        if (hello != null)
        {
            try
            {
                out.write(hello);
                out.newLine();
                out.flush();
                appendLog(hello);
            } catch (Exception ex)
            {
                // A failed greeting ends the session before the read loop, so disconnect is not
                // called from here.
                doLostConnection();
                return;
            }
        }
        doConnected();

        StringBuilder sb = new StringBuilder(1024 * 4);
        char buffer[] = new char[1024 * 4];
        String smbuffer = "";
        int pos = 0;

        try
        {
            while (socket != null && sConnected && !socket.isClosed() &&  socket.isConnected())
            {
                int read;
                try
                {
                    // read until a complete message is buffered or the stream ends
                    while (true)
                    {
                        // Blocks until data arrives, the stream ends (-1) or the socket is closed,
                        // which throws.
                        read = in.read(buffer);
                        if (read != -1)
                        {
                            sb.append(buffer, 0, read);
                            smbuffer = sb.toString();
                            pos = smbuffer.indexOf(END_OF_MESSAGE);
                            // A terminator not found (-1) means the message is incomplete, so keep
                            // reading into sb. A terminator at index 0 is handled the same way.
                            if (pos <= 0)
                            {
                                continue;
                            }
                        }

                        // End of stream means the peer closed the connection.
                        if (read == -1)
                        {
                            doLostConnection(); // it has connection issues
                            return;
                        }
                        break;
                    }
                } catch (Exception ex)
                {
                    // not a problem when the socket was already closed elsewhere
                    Socket s = socket;
                    // When closeSocket has already nulled the socket or cleared sConnected, the
                    // exception is expected; continue lets the outer while condition end the loop
                    // quietly.
                    if (s != null && sConnected && !s.isClosed())
                    {
                        doLostConnection(); // it has connection issues
                        return;
                    }
                    continue;
                }

                if (read > 0)
                {
                    // check if there are few END_OF_MESSAGE like this: </command>\n\n<?xml
                    while (pos > 0)
                    {
                            // Example: smbuffer "<a/></command>\n<b>" gives pos 4, so pos becomes
                            // 14 and "<a/></command>" is queued. The remainder "\n<b>" is kept in
                            // sb, and indexOf returns -1, which ends this loop until more data
                            // arrives.
                            pos += END_OF_MESSAGE.length();
                            messagesQueue.add(smbuffer.substring(0, pos));
                            sb = new StringBuilder();

                            // check if there is another messages
                            if (smbuffer.length() > pos)
                            {
                                smbuffer = smbuffer.substring(pos);
                                sb.append(smbuffer);
                                pos = smbuffer.indexOf(END_OF_MESSAGE);
                            }
                            else
                            {
                                // The buffer held exactly whole messages, so sb is left empty and
                                // the loop ends.
                                pos = 0;
                            }
                    }
                }

                if (messagesQueue.size() > 0)
                {
                    // Drains the whole queue before the next read, so responses go out in arrival
                    // order.
                    processNextMessage();
                }
            }
        } catch (Exception e)
        {
            // Any other failure is reported as an error with an empty message.
            error("");
        } finally
        {
            disconnect ();
        }
    }

    /**
     * process next message in queue
     */
    final void processNextMessage()
    {
        // Handles the head of the queue, then recurses on the rest, so messages are processed in
        // order and recursion depth grows with the queue length.
        if (messagesQueue.size() == 0) return;

        String xml = messagesQueue.get(0);

        try
        {
            // A null response means nothing is written back for this command.
            String response = commandManager.processXMLCommand(mContext.get(), xml);

            if (response != null)
            {
                try
                {
                    out.write(response);
                    out.newLine();
                    out.flush();
                    appendLog(response);
                } catch (Exception ex)
                {
                    // A failed write is only logged; the message is still removed and processing
                    // continues.
                    ex.printStackTrace();
                    appendLog(ex.getMessage());
                    String msg = ex.getMessage();
                }
            }

            // Rechecked because clearing the queue during processing would make remove(0) throw on
            // an empty list.
            if (messagesQueue.size() > 0)
            {
                messagesQueue.remove(0);
                processNextMessage();
            }
        }
        catch (Exception ex)
        {
            String msg = ex.getMessage();
            appendLog(ex.getMessage());
            ex.printStackTrace();

            if (ex instanceof SecurityException)
            {
                securityException(ex.getMessage());
            }
            else
            {
                writeErrorToFile(ex);
            }
        }
    }

    /**
     * sConnected is set before connecting so isInProgress is true during the attempt; if connect
     * throws, the caller's doLostConnection runs closeSocket, which clears it.
     */
    final synchronized void openSocket(SocketAddress address) throws IOException
    {
        sConnected = true;
        socket = new Socket();
        socket.connect(address, 5000);

        // Neither stream names a charset, so both use the platform default.
        out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
        in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

        try
        {
            // FileWriter truncates the log, so it holds only the latest session; a failure here
            // just prints the trace.
            logWriter = new FileWriter(logFile);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Posts disconnected unless a reconnect is flagged.
     */
    public void disconnect()
    {
        if (messagesQueue != null) {
            messagesQueue.clear();
        }
        closeSocket();
        doDisconnected();
    }

    /**
     * Send doDone message
     */
    public void doDone()
    {
        weakHandler.sendEmptyMessage(EC_DONE);
    }

    public void doCommandReceived(int command)
    {
        Message msg = new Message();
        msg.what = EC_COMMAND_RECEIVED;
        // Autoboxed to Integer; handleMessage casts it back.
        msg.obj = command;
        weakHandler.sendMessage(msg);
    }

    final void doConnected()
    {
        // The connected event is suppressed after a reconnect, and the flag is then cleared so
        // later events post normally.
        if (!sReconnecting)
        {
            weakHandler.sendEmptyMessage(EC_CONNECTED);
        }

        setReconnecting(false);
    }

    /**
     * Unlike the connected and disconnected events, lost connection is posted even while
     * reconnecting.
     */
    final void doLostConnection()
    {
        appendLog("Connection lost\n");
        messagesQueue.clear();
        closeSocket();

        weakHandler.sendEmptyMessage(EC_LOST_CONNECTION);
    }

    private void doDisconnected()
    {
        if (!sReconnecting)
        {
            weakHandler.sendEmptyMessage(EC_DISCONNECTED);
        }
    }

    /**
     * Closes the session and posts EC_ERROR with msg, which writeErrorToFile sets to the error
     * file path or an empty string.
     */
    private void error(String msg)
    {
        if (messagesQueue != null) {
            messagesQueue.clear();
        }

        closeSocket();
        Message message = weakHandler.obtainMessage(EC_ERROR, msg);
        weakHandler.sendMessage(message);
    }

    private void securityException(String msg)
    {
        closeSocket();
        Message message = weakHandler.obtainMessage(EC_SECURITY_EXCEPTION, msg);
        weakHandler.sendMessage(message);
    }

    /**
     * Static synchronized, so it uses the class monitor rather than lock. True while any client is
     * connected, or when the caller asks about auto sync and a reconnect is flagged.
     */
    public synchronized static boolean isInProgress(boolean autoSync)
    {
        if (sConnected)
        {
            return true;
        }
        return autoSync && sReconnecting;
    }

    public synchronized static void setReconnecting(boolean start)
    {
        sReconnecting = start;
    }

    final void writeErrorToFile(Exception exc)
    {
        // Without a live context no preferences or storage can be reached, so no error event is
        // posted either.
        if (mContext.get() == null) return;

        SharedPreferences pref = mContext.get().getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
        if (pref.getBoolean(mContext.get().getString(R.string.key_keep_sync_logs), true))
        {
        }

        File extRoot = EPIMApplication.getExternalStorageDirectory(mContext.get());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            extRoot = mContext.get().getExternalFilesDir(null);
        }

        File file = null;

        // A 14-digit local timestamp to the second makes each file name distinct per second.
        String date = DateFormat.format("yyyyMMddHHmmss", new java.util.Date()).toString();
        String fn = "EPIMSyncErrorLog_" + date + ".txt";

        String extState = EnvironmentCompat.getStorageState(extRoot);

        // The stack trace is written only when the chosen storage is mounted.
        if (extState.equals(Environment.MEDIA_MOUNTED))
        {
            file = new File(extRoot, fn);
            try
            {
                PrintStream printStream;
                printStream = new PrintStream(file);
                exc.printStackTrace(printStream);
                printStream.close();
            } catch (Exception e)
            {
                // A partly written file is removed so the error event below carries no path.
                if (file.exists())
                {
                    file.delete();
                }
            }
        }

        // The error event carries the trace file path when one was written, else an empty string.
        if (file != null && file.exists())
        {
            error(file.getPath());
        }
        else
        {
            error("");
        }

    }

    /**
     * Flushes and closes the log before the socket. The streams and socket are closed under lock,
     * so the dialog callbacks and the listen thread do not overlap. sConnected always ends false.
     * Not synchronized on the client: in auto-sync mode the session thread holds it while it waits
     * for the old-desktop dialog, whose button closes the socket.
     */
    private void closeSocket()
    {
        if (logWriter != null)
        {
            try
            {
                logWriter.flush();
                logWriter.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        if (socket != null)
        {
            synchronized (lock)
            {
                try
                {
                    // out is flushed before closing so buffered response text is sent; if any step
                    // throws, socket.close is retried so the socket does not stay open.
                    out.flush();
                    out.close();
                    in.close();
                    socket.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    try
                    {
                        socket.close();
                    }
                    catch (IOException ignored)
                    {
                    }
                }
                // A null socket makes later closeSocket calls skip this block and makes the read
                // loop's condition fail.
                socket = null;
            }
        }
        sConnected = false;
    }

    /**
     * Writes "timestamp   text" plus a newline only when logging is enabled and a log is open,
     * flushing each entry at once.
     */
    public void appendLog(String text)
    {
        if (writeLog)
        {
            if (logWriter != null)
            {
                try
                {
                    logWriter.append(timeFormat.format(new Date())).append("   ");
                    logWriter.append(text).append("\n");
                    logWriter.flush();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Below version 7.7 the calling thread blocks until the user confirms the update dialog or
     * showing it fails; either way the socket is closed and done is posted. Versions 7.7 and above
     * return at once.
     */
    public void checkWinEpimWersion (final float winEpimVersion)
    {
        if (winEpimVersion < 7.7f)
        {
            // Every branch ends with closeSocket, doDone and notify under lock, including a
            // missing context or a window token that is no longer valid. This releases the waiting
            // caller.
            // The lock is held from posting until wait releases it, so the runnable cannot
            // notify before the caller waits.
            synchronized (lock) {
            weakHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mContext.get() != null)
                    {
                        try {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext.get());
                            // Not cancelable, so only the button can release the waiting caller.
                            builder.setCancelable(false);
                            builder.setMessage(R.string.win_epim_update_message);
                            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    synchronized (lock) {
                                        closeSocket();
                                        doDone();
                                        lock.notify();
                                    }
                                }
                            });
                            builder.show();
                        }
                        catch (WindowManager.BadTokenException ignored)
                        {
                            synchronized (lock)
                            {
                                closeSocket();
                                doDone();
                                lock.notify();
                            }
                        }
                    }
                    else
                    {
                        synchronized (lock)
                        {
                            closeSocket();
                            doDone();
                            lock.notify();
                        }
                    }
                }
            });

                try {
                    // wait releases lock, letting the posted runnable and dialog callback take it;
                    // an interrupt ends the wait and is swallowed.
                    lock.wait();
                } catch (InterruptedException ignore) {
                }
            }
        }
    }

    /**
     * Callbacks have empty defaults, so a subclass overrides only the events it needs. They run on
     * the thread whose looper the handler uses.
     */
    public static abstract class ClientEventsListener
    {
        public void OnCommandReceived(int cType) {}

        public void OnConnected() {}

        public void OnDisconnected() {}

        public void OnDone() {}

        public void OnError(String msg) {}

        public void OnLostConnection() {}

        public void OnSecurityException(String msg) {}
    }

    /**
     * Built with no looper argument in the client constructor, so messages are handled on the
     * thread that created the client. The listener is held weakly, and events arriving after it is
     * collected are dropped.
     */
    private static class WeakHandler extends Handler
    {
        private final WeakReference<ClientEventsListener> mClientEventsListener;

        WeakHandler(ClientEventsListener clientEventsListener) {
            mClientEventsListener = new WeakReference<>(clientEventsListener);
        }

        @Override
        public void handleMessage(Message msg)
        {
            ClientEventsListener clientEventsListener = mClientEventsListener.get();
            if (clientEventsListener == null) {
                return;
            }

            switch (msg.what)
            {
                case EC_CONNECTED:
                    clientEventsListener.OnConnected();
                    break;
                case EC_DISCONNECTED:
                    clientEventsListener.OnDisconnected();
                    break;
                case EC_COMMAND_RECEIVED:
                    clientEventsListener.OnCommandReceived((Integer) msg.obj);
                    break;
                case EC_LOST_CONNECTION:
                    clientEventsListener.OnLostConnection();
                    break;
                case EC_DONE:
                    clientEventsListener.OnDone();
                    break;
                case EC_ERROR:
                    clientEventsListener.OnError((String) msg.obj);
                    break;
                case EC_SECURITY_EXCEPTION:
                    clientEventsListener.OnSecurityException((String) msg.obj);
                    break;
            }
        }
    }

    /**
     * Holds the last address passed to connect, which stays set after the session ends.
     */
    public String getAddress()
    {
        return address;
    }

    public int getPort()
    {
        return port;
    }

    /**
     * Affects only later appendLog calls; the log file is opened with each socket whatever this
     * flag is.
     */
    public void setWriteLog(boolean writeLog)
    {
        this.writeLog = writeLog;
    }
}
