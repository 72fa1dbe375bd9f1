/* Stand-in for the two servers the app asks: the cell location lookup (the binary request that
 * CellTracker.writeMmapData writes, answered as readMmapData reads it) and the public IP lookup.
 * It serves both on 127.0.0.1; the lookup answers from its own small table of cells. */
package com.example.lookup;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class LookupServer {

    /**
     * MCC, then MNC (GSM) or SID (CDMA), LAC or NID, CID or BID, as the request carries them;
     * then latitude and longitude in millionths of a degree and the accuracy in metres.
     */
    static final int[][] CELLS = {
            {310, 410, 7033, 17811, 37422000, -122084000, 850},
            {262, 2, 1010, 22001, 52520008, 13404954, 1200},
            {311, 4, 12, 5142, 40712776, -74005974, 2400},
    };

    private final HttpServer server;

    /** Starts serving on 127.0.0.1 at a free port. */
    public LookupServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/mmap", this::lookup);
        server.createContext("/ip", this::publicIp);
        server.start();
    }

    public String mmapUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/mmap";
    }

    public String ipUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/ip";
    }

    public void stop() {
        server.stop(0);
    }

    private void lookup(HttpExchange exchange) throws IOException {
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        short version = in.readShort();
        in.readLong();
        for (int k = 0; k < 4; k++) in.readUTF();    // country, device, app version, platform
        byte flag = in.readByte();
        in.readInt();
        in.readInt();
        in.readInt();                                // source: 0 GSM, 4 CDMA
        in.readUTF();
        int cid = in.readInt();
        int lac = in.readInt();
        int mnc = in.readInt();
        int mcc = in.readInt();

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        out.writeShort(version);
        out.writeByte(flag);
        int[] cell = find(mcc, mnc, lac, cid);
        if (cell == null) {
            out.writeInt(1);                         // NOT FOUND
        } else {
            out.writeInt(0);
            out.writeInt(cell[4]);
            out.writeInt(cell[5]);
            out.writeInt(cell[6]);
            out.writeInt(0);
            out.writeUTF("");
        }
        send(exchange, body.toByteArray());
    }

    private static int[] find(int mcc, int mnc, int lac, int cid) {
        for (int[] cell : CELLS) {
            if (cell[0] == mcc && cell[1] == mnc && cell[2] == lac && cell[3] == cid) return cell;
        }
        return null;
    }

    private void publicIp(HttpExchange exchange) throws IOException {
        String caller = exchange.getRemoteAddress().getAddress().getHostAddress();
        send(exchange, (caller + "\n").getBytes(StandardCharsets.US_ASCII));
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
