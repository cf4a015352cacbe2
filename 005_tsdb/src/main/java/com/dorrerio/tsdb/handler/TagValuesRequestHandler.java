package com.dorrerio.tsdb.handler;

import com.dorrerio.tsdb.dto.tags.TagValuesReqDTO;
import com.dorrerio.tsdb.exception.TSDBException;
import com.dorrerio.tsdb.util.TSDBUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TagValuesRequestHandler {

	public TagValuesRequestHandler(TagValuesReqDTO reqDTO) {
		super();
		this.reqDTO = reqDTO;
	}

	private static final Logger log = LogManager.getLogger(TagValuesRequestHandler.class);

	private TagValuesReqDTO reqDTO = null;

	private ByteBuffer bb = null;

	public TagValuesReqDTO getReqDTO() {
		return reqDTO;
	}

	public void setReqDTO(TagValuesReqDTO reqDTO) {
		this.reqDTO = reqDTO;
	}

	public ByteBuffer getBb() {
		return bb;
	}

	public void setBb(ByteBuffer bb) {
		this.bb = bb;
	}

	/**
	 * This method is used to generate a ByteBuffer to perform the Tag-Values Lookup operation
	 * using parameters in TagValuesReqDTO.java
	 * 
	 * @return the flipped buffer ready to be sent
	 */
	public ByteBuffer createByteBuffer() throws TSDBException {

		try {
			int packetSize = writeDataBuffer();
			// The first four bytes carry the length of everything after them, excluding the field
			// itself: 40 bytes written stores 36. The absolute putInt leaves the position alone
			// for flip.
			bb.putInt(0, packetSize - 4);
			bb.flip();

			if (log.isDebugEnabled()) {
				log.debug("msgSize: {}", packetSize);
				log.debug("bb.position: {}", bb.position());
			}

			return bb;
		} catch (Exception e) {
			log.error("Exception has occured during Create Byte Buffer Method", e);
			throw new TSDBException(500,114, "Request parsing error/validation error",
					"Exception has occured during Create Byte Buffer Method " + e.getMessage(), e);
		}

	}

	/**
	 * This method is used to write the message header, lengths and varData of the
	 * Tag-Values Lookup request into the ByteBuffer
	 * 
	 * @return the number of bytes written
	 */
	private int writeDataBuffer() {
		// A fresh 64000-byte buffer is made per call; overflowing it throws, and createByteBuffer
		// wraps that as TSDBException.
		bb = ByteBuffer.allocate(64000);
		bb.order(ByteOrder.LITTLE_ENDIAN);

		TSDBUtils.writeMsgHeader(bb, 0, (byte) 1, (byte) 0, (short) 0, 10, reqDTO);

		// clientLength, appLength
		TSDBUtils.writeClientAppIdLength(bb, reqDTO.getClientId(), reqDTO.getAppId());
		// Skips two bytes after the id lengths, left zero by allocate.
		bb.position(bb.position() + 2);

		// add varData
		writeVarData();

		return bb.position();
	}


	/**
	 * This method is used to insert varData in the ByteBuffer
	 */
	private void writeVarData() {

		TSDBUtils.writeVarDataForClientAndAppId(bb, reqDTO.getClientId(), reqDTO.getAppId());

		String tagKey = reqDTO.getTagKey();
		if (tagKey != null) {
			// The length counts bytes in the default charset plus the terminator.
			byte[] tagKeyBytes = (tagKey + "\0").getBytes();
			// 0xFF is reserved as the marker for an absent tag key
			if (tagKeyBytes.length >= 0xFF) {
				throw new IllegalArgumentException("Tag key too long for single-byte length field: "
						+ tagKeyBytes.length + " bytes");
			}
			bb.put((byte) tagKeyBytes.length);
			bb.put(tagKeyBytes);
		} else {
			// -1 is the byte 0xFF, which the length check above keeps free to mark an absent key.
			bb.put((byte)-1);
		}
		
		//mode
		bb.put(reqDTO.getMode());
	}

}
