/*
 * Drives CavMainDataRequestTask against a LoopbackTSDB that scripts its replies. It checks that
 * readData returns a plain reply as received and expands an LZ4 body when the reply's flag byte is
 * 8. It also checks that readData1 keeps resending through a recovery error and a dropped
 * connection. Each request the server receives takes the next scripted reply in order, so the
 * replies are listed in the order the calls are made.
 */
package com.dorrerio.tsdb.commons.pool.cavMainSocket;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorrerio.tsdb.LoopbackTSDB;
import com.dorrerio.tsdb.util.TSDBUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import net.jpountz.lz4.LZ4Factory;
import org.junit.jupiter.api.Test;

class CavMainDataRequestTaskTest {

    /** A request of the header and one byte, framed as the handlers frame it. */
    private static ByteBuffer request() {
        ByteBuffer bb = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        TSDBUtils.writeMsgHeader(bb, 0, (byte) 1, (byte) 0, (short) 0, 10, (short) 6);
        bb.put((byte) 42);
        // Writes the frame size over the first int as the count of bytes after the size field
        // itself: here 33 - 4 = 29.
        bb.putInt(0, bb.position() - 4);
        return bb.flip();
    }

    private static byte[] body(ByteBuffer reply) {
        // Copies only the part after the 32-byte header, up to the limit, so a decompressed reply
        // is compared by its expanded length.
        return Arrays.copyOfRange(reply.array(), 32, reply.limit());
    }

    @Test
    void readDataReturnsPlainAndDecompressedReplies() throws Exception {
        byte[] data = "metric data, metric data, metric data".repeat(20).getBytes();
        byte[] compressed = LZ4Factory.fastestInstance().fastCompressor().compress(data);
        try (LoopbackTSDB tsdb = new LoopbackTSDB(LoopbackTSDB.reply(6, 0, "plain".getBytes()), LoopbackTSDB.reply(6, 8, compressed))) {
            ByteBuffer plain = new CavMainDataRequestTask(request(), 1).readData();
            assertEquals(6, plain.getShort(4));
            assertArrayEquals("plain".getBytes(), body(plain));

            ByteBuffer decompressed = new CavMainDataRequestTask(request(), 1).readData();
            assertEquals(8, decompressed.get(7));
            assertEquals(32 + data.length, decompressed.limit());
            assertArrayEquals(data, body(decompressed));

            // Takes the first request the server got; its size field must count everything after
            // itself, ending with the byte 42 at 32.
            ByteBuffer sent = tsdb.requests.get(0);
            assertEquals(sent.limit() - 4, sent.getInt(0));
            assertEquals(33, sent.limit());
            assertEquals(42, sent.get(32));
        }
    }

    @Test
    void readData1ResendsInRecoveryAndAfterBrokenConnection() throws Exception {
        // Shortens the wait between resends; the finally block restores 1000 because the setting
        // is static and shared with other tests.
        CavMainSocketConfiguration.setConnMaxthreadSleepMs(10);
        // Scripted in order: a 5004/503 recovery error, then null so the server closes the
        // connection unanswered, then the real reply; three received requests show a resend after
        // each failure.
        try (LoopbackTSDB tsdb = new LoopbackTSDB(LoopbackTSDB.errorReply(5004, 503, "Recovery in progress", "TSDB is recovering"),
                null, LoopbackTSDB.reply(6, 0, "done".getBytes()))) {
            ByteBuffer reply = new CavMainDataRequestTask(request(), 1).readData1();
            assertArrayEquals("done".getBytes(), body(reply));
            assertEquals(3, tsdb.requests.size());
        } finally {
            CavMainSocketConfiguration.setConnMaxthreadSleepMs(1000);
        }
    }
}
