/*
 * Exercises the saving and replay of derived metrics. TSDBRestoreDerivedMetric writes one file per
 * metric expression, replays every saved file as a request to a LoopbackTSDB, and deletes files by
 * name. TSDBAdapter.getDataDTO turns the TSDB's reply into a status or an exception. Each test
 * starts from an emptied folder. The loopback server answers requests with its scripted replies in
 * order, so each test scripts as many replies as the requests it expects.
 */
package com.dorrerio.tsdb.derived;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrerio.tsdb.LoopbackTSDB;
import com.dorrerio.tsdb.adapter.TSDBAdapter;
import com.dorrerio.tsdb.dto.data.DataContextRequestDTO;
import com.dorrerio.tsdb.dto.data.DataResponseDTO;
import com.dorrerio.tsdb.dto.data.MetricExpression;
import com.dorrerio.tsdb.exception.TSDBException;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DerivedMetricTest {

    private static final Path DIR = Path.of(TSDBRestoreDerivedMetric.derivedMetricDirPath);

    @BeforeEach
    void emptyDirectory() throws Exception {
        if (Files.exists(DIR)) {
            try (Stream<Path> files = Files.walk(DIR)) {
                // Reverse order puts each path's contents before the path itself, so every folder
                // is already empty when deleted; the folder itself goes last.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    /**
     * Builds the smallest request the derived-metric code reads: the group name in the details and
     * one expression per metric name, nested through DataCtx and DerivedCtx.
     */
    private static DataContextRequestDTO request(String group, String... metrics) {
        DataContextRequestDTO.Details details = new DataContextRequestDTO.Details();
        details.setgName(group);
        DataContextRequestDTO.DerivedCtx derivedCtx = new DataContextRequestDTO.DerivedCtx();
        derivedCtx.setDetails(details);
        List<MetricExpression> expressions = new ArrayList<>();
        for (String metric : metrics) {
            MetricExpression expression = new MetricExpression();
            expression.setDerivedMName(metric);
            expressions.add(expression);
        }
        derivedCtx.setMetricExpression(expressions);
        DataContextRequestDTO.DataCtx dataCtx = new DataContextRequestDTO.DataCtx();
        dataCtx.setDerivedCtx(derivedCtx);
        DataContextRequestDTO req = new DataContextRequestDTO();
        req.setDataCtx(dataCtx);
        return req;
    }

    private static List<String> savedMetrics() {
        // Drops everything up to and including the first underscore of each file name, so a name
        // such as x_grp_m1 yields grp_m1; sorting removes any dependence on listing order.
        return Arrays.stream(DIR.toFile().list()).map(name -> name.substring(name.indexOf('_') + 1)).sorted().collect(Collectors.toList());
    }

    @Test
    void derivedMetricsAreSavedReplayedAndDeleted() throws Exception {
        TSDBRestoreDerivedMetric restore = new TSDBRestoreDerivedMetric();
        restore.persistDerivedMetric(request("grp", "m1", "m2"));
        assertEquals(List.of("grp_m1", "grp_m2"), savedMetrics());

        // Two empty opcode-20 replies, because the reload sends one request for each of the two
        // saved files.
        try (LoopbackTSDB tsdb = new LoopbackTSDB(LoopbackTSDB.reply(20, 0, new byte[0]), LoopbackTSDB.reply(20, 0, new byte[0]))) {
            restore.reloadDerivedMetrics();
            assertEquals(2, tsdb.requests.size());
            // Either file may be sent first; both carry the same group, so these checks hold for
            // both. After the header come a 1, the length 4 of "grp" with its NUL, the text at 34
            // to 36, its NUL at 37 and a 2 at 38.
            ByteBuffer sent = tsdb.requests.get(0).position(32);
            assertEquals(1, sent.get());
            assertEquals(4, sent.get());
            assertEquals("grp", new String(sent.array(), 34, 3));
            assertEquals(2, sent.get(38));
        }

        // Deletes by the same group_metric name the listing shows, leaving the other file.
        restore.deleteDerivedMetrics("grp_m1");
        assertEquals(List.of("grp_m2"), savedMetrics());
    }

    @Test
    void errorReplyBecomesTheStatus() throws Exception {
        try (LoopbackTSDB tsdb = new LoopbackTSDB(LoopbackTSDB.reply(20, 0, new byte[0]), LoopbackTSDB.errorReply(4001, 400, "Invalid expression", "m1 has no operand"))) {
            // The first call takes the empty reply, which leaves the status null. The second takes
            // the opcode-999 error, whose two strings become the message and the detailed message.
            assertNull(new TSDBAdapter().getDataDTO(request("grp", "m1")).getStatus());
            DataResponseDTO.Status status = new TSDBAdapter().getDataDTO(request("grp", "m1")).getStatus();
            assertEquals("Invalid expression", status.getMsg());
            assertEquals("m1 has no operand", status.getDetailedMsg());
        }
    }

    @Test
    void noReplyIsATSDBException() throws Exception {
        // A single null reply makes the server close the connection without answering. The
        // exception must name test run 1, the run LoopbackTSDB wrote into config.ini.
        try (LoopbackTSDB tsdb = new LoopbackTSDB((byte[]) null)) {
            TSDBException noReply = assertThrows(TSDBException.class, () -> new TSDBAdapter().getDataDTO(request("grp", "m1")));
            assertTrue(noReply.getDetailedMessage().contains("test run 1"));
        }
    }
}
