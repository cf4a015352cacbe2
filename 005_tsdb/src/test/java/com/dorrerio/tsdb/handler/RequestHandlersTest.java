/*
 * Checks byte by byte the requests built by the tree, tag-value and metadata handlers, with no
 * server involved. Each buffer must carry its size over the first int, the opcode at 4 and a
 * 32-byte header, then fields at fixed offsets and strings in order up to the limit. Client and
 * app ids appear as bare NUL-terminated strings. Tags and names carry a leading length byte that
 * counts the NUL. The fixtures share one duration and one subject/measure context, so the same
 * values recur across opcodes, and over-long ids or keys must throw.
 */
package com.dorrerio.tsdb.handler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dorrerio.tsdb.dto.common.Duration;
import com.dorrerio.tsdb.dto.common.GTagsContext;
import com.dorrerio.tsdb.dto.common.MeasureCtx;
import com.dorrerio.tsdb.dto.common.SubjectContext;
import com.dorrerio.tsdb.dto.common.SubjectTags;
import com.dorrerio.tsdb.dto.metadata.MetaDataRequestDTO;
import com.dorrerio.tsdb.dto.metadata.SubjectMeasureCtx;
import com.dorrerio.tsdb.dto.tags.TagValuesReqDTO;
import com.dorrerio.tsdb.dto.tree.TreeRequestDTO;
import com.dorrerio.tsdb.exception.TSDBException;

import java.nio.ByteBuffer;
import java.util.List;

import org.junit.jupiter.api.Test;

class RequestHandlersTest {

    /**
     * Times are in milliseconds; the tree request carries them as seconds (1000 and 2000), and the
     * metadata request carries viewBy 60 at offset 40.
     */
    private static Duration duration() {
        Duration duration = new Duration();
        duration.setSt(1_000_000L);
        duration.setEt(2_000_000L);
        duration.setViewBy(60);
        duration.setPreset("LIVE2");
        return duration;
    }

    private static SubjectTags tag(String key, String value, int mode) {
        SubjectTags tag = new SubjectTags();
        tag.setKey(key);
        tag.setValue(value);
        tag.setMode(mode);
        return tag;
    }

    private static SubjectMeasureCtx subjectMeasure() {
        SubjectContext subject = new SubjectContext();
        subject.setTags(List.of(tag("tier", "web", 1)));
        MeasureCtx measure = new MeasureCtx();
        measure.setMgType("System");
        measure.setMgTypeId(1);
        measure.setMg("Linux");
        measure.setMgId(2);
        measure.setMetric("CPU");
        measure.setMetricId(3);
        measure.setMetrics(new String[] {"CPU", "Load"});
        GTagsContext gTags = new GTagsContext();
        gTags.setTags(List.of(tag("env", "prod", 0)));
        SubjectMeasureCtx ctx = new SubjectMeasureCtx();
        ctx.setSubject(subject);
        ctx.setMeasure(measure);
        ctx.setgTags(gTags);
        return ctx;
    }

    /** Reads a one-byte length and the NUL-terminated string it counts. */
    private static String string(ByteBuffer bb) {
        // The length byte counts the NUL, so "tier" arrives as 5 and comes back as its 4
        // characters.
        byte[] data = new byte[bb.get()];
        bb.get(data);
        assertEquals(0, data[data.length - 1]);
        return new String(data, 0, data.length - 1);
    }

    private static String nulTerminated(ByteBuffer bb) {
        StringBuilder sb = new StringBuilder();
        // Each byte becomes one char, so only ASCII text round-trips; the terminating NUL is
        // consumed but not returned.
        for (byte b = bb.get(); b != 0; b = bb.get()) sb.append((char) b);
        return sb.toString();
    }

    /** Checks the frame and header and leaves the buffer after the header. */
    private static ByteBuffer framed(ByteBuffer bb, int opCode) {
        assertEquals(bb.limit() - 4, bb.getInt(0));
        assertEquals(opCode, bb.getShort(4));
        return bb.position(32);
    }

    private static TreeRequestDTO tree(int opType) {
        TreeRequestDTO req = new TreeRequestDTO();
        req.setOpType((short) opType);
        req.setDuration(duration());
        req.setTr(5);
        req.setClientId("c1");
        req.setAppId("app");
        return req;
    }

    @Test
    void treeRequests() {
        ByteBuffer op1 = framed(new TreeRequestHandler(tree(1)).createByteBuffer(), 1);
        // The body starts with st and et in seconds (1,000,000 ms / 1000 = 1000), then the tr of
        // 5.
        assertEquals(1000, op1.getInt());
        assertEquals(2000, op1.getInt());
        assertEquals(5, op1.getInt());
        // The 3 and 4 match the lengths of "c1" and "app" with their NULs. Byte 47 holds the
        // expand or search level, 0 for opcode 1, and the ids follow directly at 48.
        assertEquals(3, op1.get());
        assertEquals(4, op1.get());
        assertEquals(2, op1.get());
        assertEquals(0, op1.get());
        assertEquals("c1", nulTerminated(op1));
        assertEquals("app", nulTerminated(op1));
        assertEquals(op1.limit(), op1.position());

        TreeRequestDTO expand = tree(2);
        expand.setExpandLevel((byte) 4);
        expand.setId("0aff");
        ByteBuffer op2 = framed(new TreeRequestHandler(expand).createByteBuffer(), 2);
        assertEquals(4, op2.get(47));
        // The hex id "0aff" is sent as the two bytes 0x0a and 0xff at the very end of the frame.
        assertArrayEquals(new byte[] {0x0a, (byte) 0xff}, new byte[] {op2.get(op2.limit() - 2), op2.get(op2.limit() - 1)});

        TreeRequestDTO search = tree(3);
        search.setSearchLevel((byte) 2);
        search.setSearchLimit((short) 50);
        search.setSearchPattern("cpu*");
        ByteBuffer op3 = framed(new TreeRequestHandler(search).createByteBuffer(), 3);
        assertEquals(2, op3.get(47));
        // For opcode 3 the search limit is a short at 48, and the strings start at 56 rather than
        // at 48 as in opcode 1.
        assertEquals(50, op3.getShort(48));
        op3.position(56);
        nulTerminated(op3);
        nulTerminated(op3);
        assertEquals("cpu*", nulTerminated(op3));
        assertEquals(op3.limit(), op3.position());

        TreeRequestDTO level5 = tree(3);
        level5.setSearchLevel((byte) 5);
        SubjectMeasureCtx ctx = subjectMeasure();
        level5.setSubject(ctx.getSubject());
        level5.setMeasure(ctx.getMeasure());
        level5.setgTags(ctx.getgTags());
        // With search level 5 and no pattern, the subject, measure and group tags follow the two
        // ids. Each tag is written as a count, then key and value as length-prefixed strings, then
        // the tag's mode. The measure part is the count 3 of name/value pairs, each followed by
        // its int id.
        ByteBuffer subjectMeasure = framed(new TreeRequestHandler(level5).createByteBuffer(), 3).position(56);
        nulTerminated(subjectMeasure);
        nulTerminated(subjectMeasure);
        assertEquals(1, subjectMeasure.get());
        assertEquals(List.of("tier", "web"), List.of(string(subjectMeasure), string(subjectMeasure)));
        assertEquals(1, subjectMeasure.get());
        assertEquals(3, subjectMeasure.get());
        assertEquals(List.of("mgType", "System"), List.of(string(subjectMeasure), string(subjectMeasure)));
        assertEquals(1, subjectMeasure.getInt());
        assertEquals(List.of("mg", "Linux"), List.of(string(subjectMeasure), string(subjectMeasure)));
        assertEquals(2, subjectMeasure.getInt());
        assertEquals(List.of("metric", "CPU"), List.of(string(subjectMeasure), string(subjectMeasure)));
        assertEquals(3, subjectMeasure.getInt());
        assertEquals(1, subjectMeasure.get());
        assertEquals(List.of("env", "prod"), List.of(string(subjectMeasure), string(subjectMeasure)));
        assertEquals(0, subjectMeasure.get());
        // The metrics array is not written: the buffer ends right after the group tag's mode of 0.
        assertEquals(subjectMeasure.limit(), subjectMeasure.position());

        TreeRequestDTO noPreset = tree(1);
        noPreset.getDuration().setPreset(null);
        // A null preset turns byte 46 from the 2 it holds with "LIVE2" into 0.
        assertEquals(0, new TreeRequestHandler(noPreset).createByteBuffer().get(46));

        TreeRequestDTO longClient = tree(1);
        longClient.setClientId("c".repeat(255));
        // A 255-character client id throws IllegalArgumentException instead of being framed.
        assertThrows(IllegalArgumentException.class, () -> new TreeRequestHandler(longClient).createByteBuffer());
    }

    private static TagValuesReqDTO tagValues(String tagKey) {
        TagValuesReqDTO req = new TagValuesReqDTO();
        req.setOpType((short) 4);
        req.setClientId("c");
        req.setAppId("a");
        req.setTagKey(tagKey);
        req.setMode((byte) 2);
        return req;
    }

    @Test
    void tagValuesRequests() throws Exception {
        ByteBuffer withKey = framed(new TagValuesRequestHandler(tagValues("tier")).createByteBuffer(), 4);
        // The two 2s at 32 and 33 match the lengths of "c" and "a" with their NULs, as the 3 and 4
        // did for the tree request.
        assertEquals(2, withKey.get());
        assertEquals(2, withKey.get());
        // The strings start at 36: c and a take two bytes each, "tier" takes 1 + 5, and the mode
        // byte ends the frame at 47.
        withKey.position(36);
        assertEquals("c", nulTerminated(withKey));
        assertEquals("a", nulTerminated(withKey));
        assertEquals("tier", string(withKey));
        assertEquals(2, withKey.get());
        assertEquals(withKey.limit(), withKey.position());

        ByteBuffer withoutKey = framed(new TagValuesRequestHandler(tagValues(null)).createByteBuffer(), 4);
        // A null key is sent as the single byte -1 in place of length and text, so the frame is 36
        // + 2 + 2 + 1 + 1 = 42 bytes.
        assertEquals(-1, withoutKey.get(withoutKey.limit() - 2));
        assertEquals(42, withoutKey.limit());

        // A 254-character key is rejected with a TSDBException of code 114.
        TSDBException tooLong = assertThrows(TSDBException.class, () -> new TagValuesRequestHandler(tagValues("k".repeat(254))).createByteBuffer());
        assertEquals(114, tooLong.getCode());
    }

    private static MetaDataRequestDTO metaData(int opType) {
        MetaDataRequestDTO req = new MetaDataRequestDTO();
        req.setOpType((short) opType);
        req.setDuration(duration());
        req.setLimit((short) 9);
        req.setClientId("c");
        req.setAppId("a");
        req.setGrpBy(subjectMeasure());
        return req;
    }

    private static MetaDataRequestDTO.MetricFilter filter() {
        MetaDataRequestDTO.MetricFilter ft = new MetaDataRequestDTO.MetricFilter();
        ft.setTyp(List.of((byte) 0, (byte) 2));
        ft.setOpt(">");
        ft.setVal1(80.0);
        ft.setVal2(0.0);
        return ft;
    }

    @Test
    void metaDataRequests() throws Exception {
        ByteBuffer op6 = framed(new MetaDataRequestHandler(metaData(6)).createByteBuffer(metaData(6)), 6);
        // For opcode 6, viewBy 60 sits at 40 and the short at 44 stays 0 although the limit is 9;
        // opcode 8 carries the 9 there. Byte 53 is 0 without a filter and 1 with one.
        assertEquals(60, op6.getInt(40));
        assertEquals(0, op6.getShort(44));
        assertEquals(1, op6.get(51));
        assertEquals(0, op6.get(53));
        op6.position(56);
        nulTerminated(op6);
        nulTerminated(op6);
        // After the two ids comes the group-by subject, its one tag as a key/value pair.
        assertEquals(List.of("tier", "web"), List.of(string(op6), string(op6)));

        MetaDataRequestDTO filtered = metaData(6);
        filtered.setFt(filter());
        ByteBuffer op6Filter = framed(new MetaDataRequestHandler(filtered).createByteBuffer(filtered), 6);
        assertEquals(1, op6Filter.get(53));
        // Filter types 0 and 2 appear as 0x05 at 60, with bits 0 and 2 set (1 + 4), and val1 80.0
        // is a double at 68.
        assertEquals(0x05, op6Filter.get(60));
        assertEquals(2, op6Filter.get(61));
        assertEquals(80.0, op6Filter.getDouble(68));

        MetaDataRequestDTO lookup = metaData(7);
        lookup.setFlags(new int[] {1, 4});
        lookup.setFt(filter());
        lookup.getMetricSetToLookup().setIndicesInfo(List.of(subjectMeasure(), subjectMeasure()));
        ByteBuffer op7 = framed(new MetaDataRequestHandler(lookup).createByteBuffer(lookup), 7);
        // Flags 1 and 4 are combined into 0x05 at 51, where opcode 6 has 1. The short at 52 counts
        // the two index entries to look up.
        assertEquals(0x05, op7.get(51));
        assertEquals(2, op7.getShort(52));
        assertEquals(80.0, op7.getDouble(68));
        assertEquals(1, op7.get(84));

        MetaDataRequestDTO pattern = metaData(8);
        MetaDataRequestDTO.PatternMatch patternMatch = new MetaDataRequestDTO.PatternMatch();
        patternMatch.setpThreshold((byte) 70);
        patternMatch.setBaseLineData(new double[] {1.5, 2.5});
        pattern.setPatternMatch(patternMatch);
        ByteBuffer op8 = framed(new MetaDataRequestHandler(pattern).createByteBuffer(pattern), 8);
        assertEquals(9, op8.getShort(44));
        // The pattern match puts the threshold 70 at 54, a short count of 2 baseline values at 60,
        // and each value as an eight-byte double from 62.
        assertEquals(70, op8.get(54));
        assertEquals(2, op8.getShort(60));
        assertEquals(1.5, op8.getDouble(62));
        assertEquals(2.5, op8.getDouble(70));

        MetaDataRequestDTO longApp = metaData(6);
        longApp.setAppId("a".repeat(300));
        // A 300-character app id throws a TSDBException carrying HTTP code 500.
        TSDBException tooLong = assertThrows(TSDBException.class, () -> new MetaDataRequestHandler(longApp).createByteBuffer(longApp));
        assertEquals(500, tooLong.getHttpCode());
    }
}
