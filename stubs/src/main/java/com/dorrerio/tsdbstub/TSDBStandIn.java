// Stand-in for the TSDB server, which can't be had here and is not rebuilt. It listens on a
// loopback port, writes that port to $NS_WDIR/webapps/logs/TR<n>/.ports/CavMainQueryPort for the
// test run n named by nde.testRunNum in $NS_WDIR/webapps/sys/config.ini, and answers each framed
// request with a bare reply header (its length, the request's opcode, no flags), logging the
// opcode and size of each request.
package com.dorrerio.tsdbstub;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public class TSDBStandIn {

  private static final int HEADER_SIZE = 32;

  public static void main(String[] args) throws IOException {
    String workDir = System.getenv("NS_WDIR");
    Properties config = new Properties();
    try (Reader reader = new FileReader(workDir + "/webapps/sys/config.ini")) {
      config.load(reader);
    }
    Path portFile = Path.of(workDir, "webapps/logs/TR" + config.getProperty("nde.testRunNum"), ".ports", "CavMainQueryPort");
    try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
      Files.createDirectories(portFile.getParent());
      Files.writeString(portFile, server.getLocalPort() + "\n");
      System.out.println("TSDB stand-in listening on port " + server.getLocalPort());
      while (true) {
        Socket socket = server.accept();
        new Thread(() -> serve(socket)).start();
      }
    }
  }

  private static void serve(Socket socket) {
    try (socket; DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
      OutputStream out = socket.getOutputStream();
      byte[] size = new byte[4];
      while (true) {
        in.readFully(size);
        byte[] request = new byte[ByteBuffer.wrap(size).order(ByteOrder.LITTLE_ENDIAN).getInt()];
        in.readFully(request);
        short opCode = ByteBuffer.wrap(request).order(ByteOrder.LITTLE_ENDIAN).getShort(0);
        System.out.println("request opcode " + opCode + ", " + (request.length + 4) + " bytes");
        ByteBuffer reply = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        reply.putInt(HEADER_SIZE - 4).putShort(opCode);
        out.write(reply.array());
        out.flush();
      }
    } catch (IOException e) {
      // the client closed the connection
    }
  }
}
