/*
 * Talks to a daemon over a named local socket. sendCmd writes NUL-terminated command strings, and
 * a background thread started by connect reads status bytes and forwards them to the caller's
 * Handler as messages. connect must succeed before commands can be sent, and stop ends the
 * listener and closes the socket. The Handler receives code 3 when the daemon reports death or the
 * connection ends unexpectedly, code 4 for alive or unrecognised bytes, and code 8 when storage is
 * almost full.
 */
package com.mediatek.mobilelog;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.mediatek.xlog.Xlog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MlConnection {
    private static final String TAG = "MobileLog";
    LocalSocket socket;
    LocalSocketAddress address;
    private InputStream mInputStream;
    private OutputStream mOutputStream;
    private Thread mListenThread = null;
    Handler mHandler = null;
    public static final String IMONKEY_HOST = "127.0.0.1";
    private int mIMonkeyPort = 5677;
    private final int BUFFER_SIZE = 32;
    private Message mMsg;
    private static final int MSG_CONN_FAIL = 2;
    private static final int MSG_DIE = 3;
    private static final int MSG_ALIVE = 4;
    private static final int MSG_SD_ALMOST_FULL = 8;
    /**
     * Volatile because stop sets it on the caller's thread while listen reads it on the listener
     * thread.
     */
    private volatile boolean mShouldStop = false;

    public MlConnection(String sockname, Handler h) {
        mHandler = h;
        socket = new LocalSocket();
        address = new LocalSocketAddress(sockname);
    }

    public boolean connect() {
        try {
            socket.connect(address);
            mOutputStream = socket.getOutputStream();
            mInputStream = socket.getInputStream();
        } catch (IOException ex) {
            Xlog.e(TAG, "Communications error", ex);
            return false;
        }
        // The listener thread starts only after both streams are set, since listen copies
        // mInputStream once when it begins.
        mListenThread = new Thread() {
            public void run() {
                listen();
            }
        };
        mListenThread.start();
        Xlog.d(TAG, "Start mAndroidLogThread over");
        return true;
    }

    public void sendCmd(String cmd) {
        Xlog.i(TAG, "send cmd: " + cmd);
        // Locking on the connection keeps commands sent from several threads from interleaving on
        // the stream.
        synchronized(this) {
            if (mOutputStream == null) {
                Xlog.e(TAG, "No connection to daemon", new IllegalStateException());
            } else {
                StringBuilder builder = new StringBuilder(cmd);
                // Each command is sent terminated by a NUL byte, so stop goes out as the four
                // characters followed by a zero byte.
                builder.append('\0');
                Xlog.d(TAG, "builder success");
                try {
                    mOutputStream.write(builder.toString().getBytes());
                    mOutputStream.flush();
                } catch (IOException ex) {
                    Xlog.e(TAG, "IOException in do_command", ex);
                }
            }
        }
    }

    public void listen() {
        InputStream dataInputStream = mInputStream;
        int count;
        byte[] buffer = new byte[BUFFER_SIZE];
        Xlog.d(TAG, "read thread running");
        while (!mShouldStop) {
            try {
                // A read may return up to 32 bytes, but only the first byte is examined, so
                // several status bytes arriving together produce a single message.
                count = dataInputStream.read(buffer, 0, BUFFER_SIZE);
                if (count < 0) {
                    break;
                }
                switch (buffer[0]) {
                    case 'd':
                          mMsg = mHandler.obtainMessage(MSG_DIE);
                          Xlog.e(TAG, "kmsgcat || logcat die");
                          break;
                    case 'a':
                          mMsg = mHandler.obtainMessage(MSG_ALIVE);
                          break;
                    case 's':
                          mMsg = mHandler.obtainMessage(MSG_SD_ALMOST_FULL);
                          Log.d(TAG, "kmsgcat || sd card is almost full");
                          break;
                    default:
                          mMsg = mHandler.obtainMessage(MSG_ALIVE);
                          Xlog.d(TAG, "kmsgcat || logcat alive. recv unkown bytes");
                }
                mHandler.sendMessage(mMsg);
            } catch (IOException ex) {
                Xlog.e(TAG, "read failed", ex);
                break;
            }
        }
        // When the loop ended because of end of stream or a read error rather than a call to stop,
        // the Handler is told the daemon died.
        if (!mShouldStop) {
            Log.e(TAG, "listen break");
            mMsg = mHandler.obtainMessage(MSG_DIE);
            mHandler.sendMessage(mMsg);
        }
    }

    public void stop() {
        // The flag is set before the socket is shut down, so the listener woken by shutdownInput
        // or close exits without sending a death message.
        mShouldStop = true;
        Xlog.d(TAG, "thread stop");
        if (socket != null) {
            try {
                socket.shutdownInput();
            } catch (IOException ex) {
                 Xlog.e(TAG, "socket close: " + ex);
            }
            try {
                socket.close();
            } catch (IOException ex) {
                 Xlog.e(TAG, "socket close: " + ex);
            }
            mListenThread = null;
            socket = null;
        }
    }
}
