/*
 * Stand-in for the device's mobilelogd daemon, which only the phone's firmware ships. It listens
 * on a Unix domain socket file, reads NUL-terminated commands, prints each one and answers
 * "check" with 'a' (alive). It writes no logs.
 *
 * Run it as: java stubs/host/mobilelogd/Mobilelogd.java <socket file>
 */
package mobilelogd;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class Mobilelogd implements Closeable {
    private final Path mSocketFile;
    private final ServerSocketChannel mServer;
    private final Thread mAcceptThread;
    private final List<String> mCommands = new ArrayList<String>();
    private final List<SocketChannel> mClients = new ArrayList<SocketChannel>();

    public static void main(String[] args) throws IOException, InterruptedException {
        if (args.length != 1) {
            System.err.println("usage: Mobilelogd <socket file>");
            System.exit(2);
        }
        Mobilelogd daemon = new Mobilelogd(Paths.get(args[0]));
        System.out.println("mobilelogd listening on " + args[0]);
        daemon.mAcceptThread.join();
    }

    /** Binds the socket file (replacing a stale one) and starts accepting clients. */
    public Mobilelogd(Path socketFile) throws IOException {
        mSocketFile = socketFile;
        Files.deleteIfExists(socketFile);
        mServer = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        mServer.bind(UnixDomainSocketAddress.of(socketFile));
        mAcceptThread = new Thread(this::acceptClients, "mobilelogd");
        mAcceptThread.setDaemon(true);
        mAcceptThread.start();
    }

    /** The commands received so far, oldest first. */
    public List<String> commands() {
        synchronized (mCommands) {
            return new ArrayList<String>(mCommands);
        }
    }

    private void acceptClients() {
        try {
            while (true) {
                SocketChannel client = mServer.accept();
                synchronized (mClients) {
                    mClients.add(client);
                }
                Thread reader = new Thread(() -> serve(client), "mobilelogd-client");
                reader.setDaemon(true);
                reader.start();
            }
        } catch (IOException e) {
            // The server socket was closed.
        }
    }

    private void serve(SocketChannel client) {
        ByteBuffer buffer = ByteBuffer.allocate(256);
        ByteArrayOutputStream command = new ByteArrayOutputStream();
        try (SocketChannel c = client) {
            while (c.read(buffer) >= 0) {
                buffer.flip();
                while (buffer.hasRemaining()) {
                    byte b = buffer.get();
                    if (b != 0) {
                        command.write(b);
                        continue;
                    }
                    String cmd = command.toString(StandardCharsets.UTF_8);
                    command.reset();
                    System.out.println("mobilelogd: " + cmd);
                    synchronized (mCommands) {
                        mCommands.add(cmd);
                    }
                    if (cmd.equals("check")) {
                        c.write(ByteBuffer.wrap(new byte[] {'a'}));
                    }
                }
                buffer.clear();
            }
        } catch (IOException e) {
            // The client went away.
        }
    }

    /** Stops the daemon: its clients see the connection end. */
    @Override
    public void close() throws IOException {
        mServer.close();
        synchronized (mClients) {
            for (SocketChannel client : mClients) {
                client.close();
            }
        }
        Files.deleteIfExists(mSocketFile);
    }
}
