package com.dorrerio.tsdb.handler;

import com.dorrerio.tsdb.dto.common.MeasureCtx;
import com.dorrerio.tsdb.dto.common.SubjectContext;
import com.dorrerio.tsdb.dto.common.SubjectTags;
import com.dorrerio.tsdb.dto.tree.TreeRequestDTO;
import com.dorrerio.tsdb.util.TSDBUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TreeRequestHandler {
	
	/**
	 * With this constructor reqDTO stays null until setReqDTO is called, and createByteBuffer
	 * needs it.
	 */
	public TreeRequestHandler() {
	}

	public TreeRequestHandler(TreeRequestDTO reqDTO) {
		super();
		this.reqDTO = reqDTO;
	}

	private static final Logger log = LogManager.getLogger(TreeRequestHandler.class);
	
	private TreeRequestDTO reqDTO = null;
	
	private ByteBuffer bb = null;

	public TreeRequestDTO getReqDTO() {
		return reqDTO;
	}

	public void setReqDTO(TreeRequestDTO reqDTO) {
		this.reqDTO = reqDTO;
	}

	public ByteBuffer getBb() {
		return bb;
	}

	public void setBb(ByteBuffer bb) {
		this.bb = bb;
	}
	
	public Logger getLog() {
		return log;
	}

	/**
	 * This method is used to generate a ByteBuffer to perform the Tree and Table requests
	 * using parameters in TreeRequestDTO.java 
	 * 
	 * @return the flipped buffer ready to be sent
	 */
	public ByteBuffer createByteBuffer() {

		int packetSize = writeDataBuffer();
		// The length prefix excludes its own four bytes. Unlike the tag-values handler, length
		// errors from checkByteLength reach the caller unwrapped.
		bb.putInt(0, packetSize -4);
		bb.flip();
		
		if (log.isDebugEnabled()) {
			log.debug("msgSize: {},bb.position: {}", packetSize, bb.position());
		}

		return bb;
	}
	
	private int writeDataBuffer(){
		bb = ByteBuffer.allocate(64000);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		
		//Write msgHeader 
		TSDBUtils.writeMsgHeader(bb, 0, (byte) 1, (byte) 0, (short) 0, 10, reqDTO);
		
		//Write request op data
		writeOpData();

		// Any other opType still returns a buffer holding only the header and op data.
		switch (reqDTO.getOpType()) {
			case 1:
				TSDBUtils.writeVarDataForClientAndAppId(bb, reqDTO.getClientId(), reqDTO.getAppId());
				break;
			case 2:
				TSDBUtils.writeVarDataForClientAndAppId(bb, reqDTO.getClientId(), reqDTO.getAppId());
				bb.put(TSDBUtils.hexStringToByteArray(reqDTO.getId()));
				break;
			case 3:
				TSDBUtils.writeVarDataForClientAndAppId(bb, reqDTO.getClientId(), reqDTO.getAppId());
				if (reqDTO.getSearchLevel() == 5) {
					writeRequestSubjectMeasure();
				} else {
					writeSearchPattern();
				}
				break;
			
			default:
				if (log.isDebugEnabled())
					log.debug("Invalid Message Type for Tree Request");

		}
		return bb.position();
	}
	
	/**
	 * This method is used to write start and end time, tr, clientId and appId lengths,
	 * preset and the opType specific fields in bb
	 */
	private void writeOpData() {
		
		if (log.isDebugEnabled()) {
			log.debug("reqDTO: {}", reqDTO);
		}

		//writing stEt in seconds 
		int sTime = (int) (reqDTO.getDuration().getSt() / 1000);
		int eTime = (int) (reqDTO.getDuration().getEt() / 1000);
		bb.putInt(sTime);
		bb.putInt(eTime);
		bb.putInt((reqDTO.getTr() == -1) ? -1 : reqDTO.getTr());
		// write clientId len
		int clientIdLen = reqDTO.getClientId().length() + 1;
		checkByteLength(clientIdLen);
		bb.put((byte) clientIdLen);

		// write appId len
		int appIdLen = reqDTO.getAppId().length() + 1;
		checkByteLength(appIdLen);
		bb.put((byte) appIdLen);

		// write preset value
		bb.put(TSDBUtils.findPreset(reqDTO.getDuration()));
		// After the preset, op 1 pads one byte, op 2 writes expandLevel and op 3 writes nine
		// bytes. Keep this in step with the switch in writeDataBuffer.
		if (1 == reqDTO.getOpType()) {
			bb.position(bb.position() + 1);
		}
		if (2 == reqDTO.getOpType()) {
			bb.put(reqDTO.getExpandLevel());
		}

		//for search write level, limit, matchingMode
		if (3 == reqDTO.getOpType()) {
			bb.put(reqDTO.getSearchLevel());
			bb.putShort(reqDTO.getSearchLimit());
			bb.put(reqDTO.getSearchMode());
			// Five padding bytes complete the nine-byte search block: level 1, limit 2, mode 1,
			// pad 5.
			bb.position(bb.position() + 5);
		}

		if (log.isDebugEnabled()) {
			log.debug("bb.position: {}", bb.position());
		}
	}
	
	/**
	 * This method is used to write the null terminated searchPattern in bb
	 */
	private void writeSearchPattern() {
		String sPattern = reqDTO.getSearchPattern()+"\0";
		bb.put(sPattern.getBytes());
	}
	
	
	/**
	 * Used only for search level 5. It writes the subject tags, then the mgType, mg and metric
	 * levels, then the global tags.
	 */
	private void writeRequestSubjectMeasure() {
		MeasureCtx measureObj = reqDTO.getMeasure();
		SubjectContext subObj = reqDTO.getSubject();
		
		List<SubjectTags> subTags = subObj.getTags();
		
		String mgtString = "mgType";
		String mgString = "mg";
		String metricString = "metric";
		
		int mgtLen = mgtString.length() + 1;
		int mgLen = mgString.length() + 1;
		int metricLen = metricString.length() + 1;
		
		//add seprator
		String mgT = mgtString+"\0";
		String mg  = mgString+"\0";
		String metric = metricString+"\0";
		
		// Up to 255 tags pass the check; a count of 255 is stored as byte -1.
		checkByteLength(subTags.size());
		byte subLevelCount = (byte)subTags.size();
		
		bb.put(subLevelCount);
		for (SubjectTags keyVal : subTags) {
			putLengthPrefixed(keyVal.getKey());
			putLengthPrefixed(keyVal.getValue());
			bb.put((byte)keyVal.getMode());
		}
		
		if (log.isTraceEnabled()) {
			log.trace(" measure position: {}", bb.position());
		}

		//number of measure levels (mgType, mg, metric)
		bb.put((byte) 3);
		
		//ctrace level 3
		bb.put((byte)mgtLen);
		bb.put(mgT.getBytes());
		//it's taking value of mgType(String type)
		putLengthPrefixed(measureObj.getMgType());
		bb.putInt(measureObj.getMgTypeId());

		//ctrace level 4
		bb.put((byte)mgLen);
		bb.put(mg.getBytes());
		putLengthPrefixed(measureObj.getMg());
		bb.putInt(measureObj.getMgId());
		
		//ctrace level 5
		bb.put((byte)metricLen);
		bb.put(metric.getBytes());
		putLengthPrefixed(measureObj.getMetric());
		bb.putInt(measureObj.getMetricId());
		

		if (log.isTraceEnabled()) {
			log.trace("in subMetric final pos is : {}", bb.position());
		}
		
		//here Writing global tags as var data
		TSDBUtils.writeVarDataForTags(bb, reqDTO.getgTags());
	}

	/**
	 * Writes a single-byte length followed by the null terminated bytes of value in bb
	 */
	private void putLengthPrefixed(String value) {
		byte[] data = (value + "\0").getBytes();
		checkByteLength(data.length);
		bb.put((byte) data.length);
		bb.put(data);
	}

	/**
	 * Allows 255, unlike the tag-values key check, because no length value is reserved here.
	 */
	private static void checkByteLength(int len) {
		if (len > 0xFF) {
			throw new IllegalArgumentException("Value too long for single-byte length field: " + len);
		}
	}
	
}
