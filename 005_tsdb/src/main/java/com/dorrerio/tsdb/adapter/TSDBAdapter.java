/*
 * Encodes a derived-metric request into a little-endian buffer and maps TSDB's reply into a
 * DataResponseDTO. The header is written with size 0, the body follows, and the size is patched in
 * afterwards. No reply raises a TSDBException. Otherwise the status stays null unless the reply's
 * opcode at offset 4 is the error opcode.
 */
package com.dorrerio.tsdb.adapter;

import com.dorrerio.tsdb.commons.pool.cavMainSocket.CavMainDataRequestTask;
import com.dorrerio.tsdb.commons.pool.cavMainSocket.CavMainSocketConfiguration;
import com.dorrerio.tsdb.dto.data.DataContextRequestDTO;
import com.dorrerio.tsdb.dto.data.DataResponseDTO;
import com.dorrerio.tsdb.dto.data.MetricExpression;
import com.dorrerio.tsdb.exception.TSDBException;
import com.dorrerio.tsdb.util.TSDBUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sends data requests to TSDB for the running test and turns the replies into DTOs.
 */
public class TSDBAdapter {
	private static final Logger log = LogManager.getLogger(TSDBAdapter.class);

	private static final short DERIVED_METRIC_OPCODE = 20;
	private static final short ERROR_OPCODE = 999;

	/**
	 * Sends the derived-metric request (restore flag, group name, then each metric name) and
	 * returns the reply; an error reply's message and detailed message become the status.
	 */
	public DataResponseDTO getDataDTO(DataContextRequestDTO reqDTO) throws TSDBException {
		ByteBuffer bb = ByteBuffer.allocate(64000);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		TSDBUtils.writeMsgHeader(bb, 0, (byte) 1, (byte) 0, (short) 0, 10, DERIVED_METRIC_OPCODE);
		bb.put((byte) (reqDTO.isRestoreDerived() ? 1 : 0));
		TSDBUtils.encodeNullTerminatedString(bb, reqDTO.getDataCtx().getDerivedCtx().getDetails().getgName());
		List<MetricExpression> metricExpressions = reqDTO.getDataCtx().getDerivedCtx().getMetricExpression();
		bb.put((byte) metricExpressions.size());
		for (MetricExpression metricExpression : metricExpressions) {
			TSDBUtils.encodeNullTerminatedString(bb, metricExpression.getDerivedMName());
		}
		// The stored size leaves out the 4-byte size field itself. For example, header 32, flag 1,
		// group "g" as 3 bytes and a count byte of 0 end at position 37, so 33 is written at
		// offset 0.
		bb.putInt(0, bb.position() - 4);
		// Flip sets the limit to the bytes written and rewinds to 0, so the task sends exactly the
		// encoded request.
		bb.flip();

		int testRunNum = Integer.parseInt(CavMainSocketConfiguration.getTestRunNumber(System.getenv("NS_WDIR")));
		ByteBuffer reply = new CavMainDataRequestTask(bb, testRunNum).readData();
		if (reply == null) {
			throw new TSDBException(500, 110, "Connection with TSDB could not be established.", "No reply from TSDB for test run " + testRunNum);
		}

		DataResponseDTO dataResponseDTO = new DataResponseDTO();
		if (reply.getShort(4) == ERROR_OPCODE) {
			int code = reply.getInt(40);
			short httpCode = reply.getShort(44);
			// The two strings start right after the error code at 40 and the HTTP code at 44.
			reply.position(46);
			String msg = decodeNullTerminatedString(reply);
			dataResponseDTO.setStatus(new DataResponseDTO.Status(msg, decodeNullTerminatedString(reply)));
			log.error("TSDB error reply, code: {}, httpCode: {}, message: {}", code, httpCode, msg);
		}
		return dataResponseDTO;
	}

	/** Reads what TSDBUtils.encodeNullTerminatedString writes. */
	private static String decodeNullTerminatedString(ByteBuffer bb) {
		// Masking with 0xFF reads the length byte as 0..255 rather than as a negative number.
		byte[] data = new byte[bb.get() & 0xFF];
		bb.get(data);
		// The length counts the trailing NUL, which is dropped; a length of 0 gives an empty
		// string instead of a negative count.
		return new String(data, 0, Math.max(data.length - 1, 0));
	}
}
