package com.dorrerio.tsdb;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A TSDB on loopback for the tests, run as test run 1 of $NS_WDIR. It answers each request with
 * the next scripted reply, in two segments; a null reply closes the connection instead.
 */
public class LoopbackTSDB implements AutoCloseable {
    public static final Path NS_WDIR = Path.of(System.getenv("NS_WDIR"));

    private final ServerSocket server;
    private final List<byte[]> replies;
    public final List<ByteBuffer> requests = Collections.synchronizedList(new ArrayList<>());

    public LoopbackTSDB(byte[]... replies) throws IOException {
        this.replies = Collections.synchronizedList(new ArrayList<>(Arrays.asList(replies)));
        Files.createDirectories(NS_WDIR.resolve("webapps/sys"));
        Files.writeString(NS_WDIR.resolve("webapps/sys/config.ini"), "nde.testRunNum=1\n");
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Path portFile = NS_WDIR.resolve("webapps/logs/TR1/.ports/CavMainQueryPort");
        Files.createDirectories(portFile.getParent());
        Files.writeString(portFile, server.getLocalPort() + "\n");
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                }
            } catch (IOException e) {
                // closed
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void serve(Socket socket) {
        try (socket; DataInputStream in = new DataInputStream(socket.getInputStream())) {
            while (true) {
                byte[] frame = new byte[4];
                in.readFully(frame);
                int size = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN).getInt();
                frame = Arrays.copyOf(frame, size + 4);
                in.readFully(frame, 4, size);
                requests.add(ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN));
                byte[] reply = replies.remove(0);
                if (reply == null) return;
                // the size header arrives split across two segments, as TCP may deliver it
                socket.getOutputStream().write(reply, 0, 2);
                Thread.sleep(50);
                socket.getOutputStream().write(reply, 2, reply.length - 2);
            }
        } catch (IOException | InterruptedException e) {
            // the client closed the connection
        }
    }

    /** A reply: the 32-byte header (size of what follows, opcode, flags at 7), then body. */
    public static byte[] reply(int opCode, int flags, byte[] body) {
        ByteBuffer bb = ByteBuffer.allocate(32 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(28 + body.length).putShort((short) opCode).put(7, (byte) flags).position(32);
        return bb.put(body).array();
    }

    /** An opcode-999 error reply: code at 40, HTTP code at 44, then the two messages. */
    public static byte[] errorReply(int code, int httpCode, String msg, String detailedMsg) {
        ByteBuffer body = ByteBuffer.allocate(200).order(ByteOrder.LITTLE_ENDIAN);
        body.position(8);
        body.putInt(code).putShort((short) httpCode);
        for (String s : new String[] {msg, detailedMsg}) {
            body.put((byte) (s.length() + 1)).put((s + "\0").getBytes());
        }
        return reply(999, 0, Arrays.copyOf(body.array(), body.position()));
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
