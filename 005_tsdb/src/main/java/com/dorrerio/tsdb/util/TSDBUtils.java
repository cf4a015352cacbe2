package com.dorrerio.tsdb.util;

import com.dorrerio.tsdb.commons.pool.cavMainSocket.CavMainSocketConfiguration;
import com.dorrerio.tsdb.dto.common.Duration;
import com.dorrerio.tsdb.dto.common.GTagsContext;
import com.dorrerio.tsdb.dto.common.MeasureCtx;
import com.dorrerio.tsdb.dto.common.SubjectTags;
import com.dorrerio.tsdb.dto.metadata.MetaDataRequestDTO;
import com.dorrerio.tsdb.dto.metadata.SubjectMeasureCtx;
import com.dorrerio.tsdb.dto.tags.TagValuesReqDTO;
import com.dorrerio.tsdb.dto.tree.TreeRequestDTO;
import com.dorrerio.tsdb.exception.TSDBException;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import net.jpountz.lz4.LZ4Factory;

/**
 * Encoding helpers shared by the request handlers. Buffers are little-endian.
 */
public class TSDBUtils {

	/** Size of the message header that starts every request and reply. */
	private static final int MSG_HEADER_SIZE = 32;

	/** Preset names in the order of their codes, from 1; no preset is 0. */
	private static final List<String> PRESETS = Arrays.asList("LIVE1", "LIVE2", "LIVE3", "LIVE4", "LIVE5", "LIVE6", "LIVE7", "LIVE8");

	/** Metric filter operators in the order of their codes. */
	private static final List<String> MT_OPERATORS = List.of("=", "!=", ">", ">=", "<", "<=", "><");

	public static void writeMsgHeader(ByteBuffer bb, int msgSize, byte version, byte flags, short offset, int seqNum, TreeRequestDTO request) {
		writeMsgHeader(bb, msgSize, version, flags, offset, seqNum, request.getOpType());
	}

	public static void writeMsgHeader(ByteBuffer bb, int msgSize, byte version, byte flags, short offset, int seqNum, TagValuesReqDTO request) {
		writeMsgHeader(bb, msgSize, version, flags, offset, seqNum, request.getOpType());
	}

	public static void writeMsgHeader(ByteBuffer bb, int msgSize, byte version, byte flags, short offset, int seqNum, MetaDataRequestDTO request) {
		writeMsgHeader(bb, msgSize, version, flags, offset, seqNum, request.getOpType());
	}

	/**
	 * Writes the 32-byte header: the size of what follows it at 0, the opcode at 4, the version at
	 * 6, the flags at 7, the offset at 8 and the sequence number at 10; the rest is zero.
	 */
	public static void writeMsgHeader(ByteBuffer bb, int msgSize, byte version, byte flags, short offset, int seqNum, short opCode) {
		int start = bb.position();
		bb.putInt(msgSize);
		bb.putShort(opCode);
		bb.put(version);
		bb.put(flags);
		bb.putShort(offset);
		bb.putInt(seqNum);
		bb.position(start + MSG_HEADER_SIZE);
	}

	/** Writes the one-byte lengths of clientId and appId, each counting its NUL. */
	public static void writeClientAppIdLength(ByteBuffer bb, String clientId, String appId) {
		bb.put(toByteLength(clientId.length() + 1));
		bb.put(toByteLength(appId.length() + 1));
	}

	/** Writes clientId and appId, each NUL-terminated. */
	public static void writeVarDataForClientAndAppId(ByteBuffer bb, String clientId, String appId) {
		bb.put((clientId + "\0").getBytes());
		bb.put((appId + "\0").getBytes());
	}

	/** "0aff" gives the bytes 0x0a, 0xff. */
	public static byte[] hexStringToByteArray(String hex) {
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}

	public static byte findPreset(Duration duration) {
		return (byte) (PRESETS.indexOf(duration.getPreset()) + 1);
	}

	/** An unknown operator gives -1. */
	public static byte findMtOperatorType(String operator) {
		return (byte) MT_OPERATORS.indexOf(operator);
	}

	/** Writes the tag count, then each tag's key, value and mode; no tags give a count of 0. */
	public static void writeVarDataForTags(ByteBuffer bb, GTagsContext gTags) {
		List<SubjectTags> tags = (gTags == null) ? List.of() : gTags.getTags();
		bb.put(toByteLength(tags.size()));
		for (SubjectTags tag : tags) {
			encodeNullTerminatedString(bb, tag.getKey());
			encodeNullTerminatedString(bb, tag.getValue());
			bb.put((byte) tag.getMode());
		}
	}

	/** Writes the measure attributes: their count 3, then MGType, MGroup and Metric, each with its value and id. */
	public static void writeVarDataForMAttr(ByteBuffer bb, SubjectMeasureCtx subjectMeasureCtx) {
		MeasureCtx measure = subjectMeasureCtx.getMeasure();
		bb.put((byte) 3);
		encodeNullTerminatedString(bb, "MGType");
		encodeNullTerminatedString(bb, measure.getMgType());
		bb.putInt(measure.getMgTypeId());
		encodeNullTerminatedString(bb, "MGroup");
		encodeNullTerminatedString(bb, measure.getMg());
		bb.putInt(measure.getMgId());
		encodeNullTerminatedString(bb, "Metric");
		encodeNullTerminatedString(bb, measure.getMetric());
		bb.putInt(measure.getMetricId());
	}

	/** Writes a one-byte length, then the bytes of value and a NUL, which the length counts. */
	public static void encodeNullTerminatedString(ByteBuffer bb, String value) {
		byte[] data = (value + "\0").getBytes();
		bb.put(toByteLength(data.length));
		bb.put(data);
	}

	/** Decompresses an LZ4 block of at most the configured buffer size. */
	public static byte[] uncomressedLZ4ByteBuffer(byte[] compressed) throws TSDBException {
		try {
			return LZ4Factory.fastestInstance().safeDecompressor().decompress(compressed, CavMainSocketConfiguration.getBufferSize());
		} catch (Exception e) {
			throw new TSDBException(500, 113, "TSDB response parse error", "LZ4 decompression failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Rejects values outside 0..255 instead of letting the cast wrap, where 256 would silently
	 * become 0.
	 */
	public static byte toByteLength(int length) {
		if (length < 0 || length > 0xFF) {
			throw new IllegalArgumentException("Length " + length + " does not fit in a one-byte field");
		}
		return (byte) length;
	}
}
