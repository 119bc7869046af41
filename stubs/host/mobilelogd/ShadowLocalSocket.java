/*
 * Robolectric shadow of android.net.LocalSocket, which Robolectric cannot create. connect()
 * reaches the Unix domain socket file named after the address, in the folder that the system
 * property "localsocket.dir" gives (default java.io.tmpdir), so that MlConnection can talk to the
 * Mobilelogd stand-in. Only the members MlConnection calls are shadowed.
 */
package mobilelogd;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    public static final String DIR_PROPERTY = "localsocket.dir";

    private SocketChannel mChannel;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        // The address's namespace is ignored and the name is always a file in this folder, unlike
        // Android's LocalSocket, which looks the name up in the address's namespace.
        File dir = new File(System.getProperty(DIR_PROPERTY, System.getProperty("java.io.tmpdir")));
        // Calling connect again just opens a new channel, where Android's LocalSocket throws
        // IOException once connected.
        mChannel = SocketChannel.open(
                UnixDomainSocketAddress.of(new File(dir, endpoint.getName()).toPath()));
    }

    // The streams call SocketChannel.read/write directly: Channels.newInputStream and
    // newOutputStream share one lock, so a blocked read would stall every write.
    @Implementation
    protected InputStream getInputStream() throws IOException {
        final SocketChannel channel = connected();
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return len == 0 ? 0 : channel.read(ByteBuffer.wrap(b, off, len));
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        final SocketChannel channel = connected();
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
                while (buffer.hasRemaining()) {
                    channel.write(buffer);
                }
            }
        };
    }

    @Implementation
    protected void shutdownInput() throws IOException {
        connected().shutdownInput();
    }

    @Implementation
    protected void close() throws IOException {
        if (mChannel != null) {
            mChannel.close();
        }
    }

    private SocketChannel connected() throws IOException {
        if (mChannel == null) {
            throw new IOException("socket not connected");
        }
        return mChannel;
    }
}
