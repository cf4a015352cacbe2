/*
 * Turns a metadata request DTO into one little-endian binary packet held in a ByteBuffer.
 * createByteBuffer drives the work: init allocates a fresh buffer and records the opcode, then
 * writeDataBuffer writes the message header, a fixed common block and a variable part. The length
 * prefix is patched in last and the buffer is flipped for reading. Opcodes 6, 7 and 8 choose what
 * each stage writes. Some steps read the DTO passed to the constructor and others read the
 * argument, so the output follows the argument only when both are the same object.
 */
package com.dorrerio.tsdb.handler;

import com.dorrerio.tsdb.dto.common.GTagsContext;
import com.dorrerio.tsdb.dto.common.MeasureCtx;
import com.dorrerio.tsdb.dto.common.SubjectContext;
import com.dorrerio.tsdb.dto.common.SubjectTags;
import com.dorrerio.tsdb.dto.metadata.MetaDataRequestDTO;
import com.dorrerio.tsdb.dto.metadata.SubjectMeasureCtx;
import com.dorrerio.tsdb.exception.TSDBException;
import com.dorrerio.tsdb.util.TSDBUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MetaDataRequestHandler 
{
    private static final Logger log = LogManager.getLogger(MetaDataRequestHandler.class);
    private short messageHeaderOffset = -1;
    private int messageSize = -1;
    private short opcode;
    /**
     * Read directly when writing the client and app id lengths and the metric-set indices, not the
     * DTO argument.
     */
    private MetaDataRequestDTO reqDTO = null;
    /**
     * Replaced on every createByteBuffer call, so getBb returns the most recently built packet.
     */
    private ByteBuffer bb = null;
    /**
     * Set in init, but the common block calls findPreset again instead of reading this field.
     */
    private byte preset;

    public MetaDataRequestHandler(MetaDataRequestDTO reqDTO) 
    {    
        this.reqDTO = reqDTO;
        
    }
    
    /**
     * Any failure, including a null DTO part or a packet larger than the buffer, is rethrown as
     * TSDBException with codes 500 and 114.
     */
    public ByteBuffer createByteBuffer(MetaDataRequestDTO reqDTO) throws TSDBException 
    {
        try {
            init(reqDTO);
            int packetSize = writeDataBuffer(bb, reqDTO);
            // An absolute put leaves the position alone and overwrites the first four bytes. The
            // value leaves out the four-byte prefix itself, so 120 bytes written gives 116.
            bb.putInt(0, (packetSize - 4));
            // Sets the limit to the bytes written and the position to zero, so the caller reads
            // exactly packetSize bytes.
            bb.flip();
            if (log.isDebugEnabled()) {
                log.debug("packetSize: {}", packetSize);
            }
            return bb;
        } catch (Exception e) {
            throw new TSDBException(500, 114, "Request parsing error/validation error", "Exception has occured in createByteBuffer method" + e.getMessage(), e);
        }

    }
    
    private void init(MetaDataRequestDTO reqDTO) {
        // A new zero-filled buffer per call, so bytes skipped later by moving the position stay
        // zero; writing past 64000 bytes overflows.
        this.bb = ByteBuffer.allocate(64000);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        this.setOpcode(reqDTO.getOpType());
        this.setPreset(TSDBUtils.findPreset(reqDTO.getDuration()));
    }

    private int writeDataBuffer(ByteBuffer bb, MetaDataRequestDTO reqDTO) {
        TSDBUtils.writeMsgHeader(bb, 0, (byte) 1, (byte) 0, (short) 0, 10, reqDTO);
        writeMetaDataCommonInfo(reqDTO, bb);//Write MetaData common info into Byte Buffer
        writeVarData(reqDTO, bb);
        // The buffer starts at position 0, so the position equals the packet size.
        return bb.position();
    }

    private void writeMetaDataCommonInfo(MetaDataRequestDTO reqDTO, ByteBuffer bb) {
        // Times are milliseconds, truncated to whole seconds; 90500 ms becomes 90.
        int sTime = (int) (reqDTO.getDuration().getSt()/1000);
        int eTime = (int) (reqDTO.getDuration().getEt()/1000);
        bb.putInt(sTime);
        bb.putInt(eTime);

        bb.putInt(reqDTO.getDuration().getViewBy());

        short limit = reqDTO.getLimit();
        // Only opcode 8 sends the limit; other opcodes send a zero placeholder, followed by a
        // reserved zero short.
        if (getOpcode() == 8) {
            bb.putShort(limit);
        } else {
            bb.putShort((short) 0);
        }
        bb.putShort((short) 0);
        // The lengths count one extra byte for a NUL terminator, so an id "abc" gives 4.
        byte clientIdLen = TSDBUtils.toByteLength(this.reqDTO.getClientId().length() + 1);
        this.bb.put(clientIdLen);
        byte appIdLen = TSDBUtils.toByteLength(this.reqDTO.getAppId().length() + 1);
        this.bb.put(appIdLen);
        bb.put(TSDBUtils.findPreset(reqDTO.getDuration()));

        // Each valid opcode adds five more bytes; an unknown opcode writes nothing here and is
        // only logged at debug level.
        switch (getOpcode()) {
            case 6:
                bb.put(TSDBUtils.toByteLength(reqDTO.getGrpBy().getSubject().getTags().size()));
                bb.put((byte) 3);
                // The byte tells the reader whether writeVarData will append a metric filter for
                // opcode 6.
                if (reqDTO.getFt() != null) {
                    bb.put((byte) 1);
                } else {
                    bb.put((byte) 0);
                }
                bb.put(reqDTO.getExclOverall() == -1 ? (byte) -1 : reqDTO.getExclOverall());
                // Skips one padding byte, which stays zero because the buffer is freshly
                // allocated.
                bb.position(this.bb.position() + 1);
                break;
            case 7:
                bb.put((byte) getFlagsTypeBitMask(reqDTO.getFlags()));
                this.bb.putShort(toShortLength(this.reqDTO.getMetricSetToLookup().getIndicesInfo().size()));
                bb.position(this.bb.position() + 2);
                break;
            case 8:
                bb.put((byte) getFlagsTypeBitMask(reqDTO.getFlags()));
                this.bb.putShort(toShortLength(this.reqDTO.getMetricSetToLookup().getIndicesInfo().size()));
                this.bb.put(this.reqDTO.getPatternMatch().getpThreshold());
                bb.position(this.bb.position() + 1);
                break;
            default:
                if (log.isDebugEnabled()) {
                    log.debug("Invalid Message Type for Data Request");
                }
        }
    }

    /**
     * Writes the client and app ids first, then the opcode-specific extras, then the subject and
     * measure section.
     */
    private void writeVarData(MetaDataRequestDTO reqDTO, ByteBuffer bb) {
        TSDBUtils.writeVarDataForClientAndAppId(bb, reqDTO.getClientId(), reqDTO.getAppId());//Write client and AppId

        if (getOpcode() == 7) {
            // An odd flags mask means bit 0x01 is set. Flags {1, 2} give 0x03, so the filter is
            // written; flags {2} give 0x02, so it is not.
            if (getFlagsTypeBitMask(reqDTO.getFlags()) % 2 != 0) {
                writeMetricFilter(bb, getFilterTypeBitMask(reqDTO.getFt().getTyp()), TSDBUtils.findMtOperatorType(reqDTO.getFt().getOpt()), 6, reqDTO.getFt().getVal1(), reqDTO.getFt().getVal2());
            }
            // Opcodes 7 and 8 send the subject tag count here, while opcode 6 already sent it in
            // the common block.
            bb.put(TSDBUtils.toByteLength(reqDTO.getGrpBy().getSubject().getTags().size()));
        } else if (getOpcode() == 8) {
            // A two-byte count comes before the 8-byte doubles; three baseline values take 2 + 24
            // bytes.
            bb.putShort(toShortLength(reqDTO.getPatternMatch().getBaseLineData().length));

            for (int i = 0; i < reqDTO.getPatternMatch().getBaseLineData().length; i++) {
                bb.putDouble(reqDTO.getPatternMatch().getBaseLineData()[i]);
            }
            bb.put(TSDBUtils.toByteLength(reqDTO.getGrpBy().getSubject().getTags().size()));

        } else if (getOpcode() == 6 && reqDTO.getFt() != null) {
            // Written under the same non-null check that set the filter byte in the common block,
            // so the two agree.
            writeMetricFilter(bb, getFilterTypeBitMask(reqDTO.getFt().getTyp()), TSDBUtils.findMtOperatorType(reqDTO.getFt().getOpt()), 6, reqDTO.getFt().getVal1(), reqDTO.getFt().getVal2());
        }
        writeVarDataForSubMeasure(bb, reqDTO.getGrpBy());

    }

    /**
     * Writes subject tags, then the measure, group tags and metrics in an opcode-dependent order,
     * then the metric-set indices for opcodes 7 and 8.
     */
    private void writeVarDataForSubMeasure(ByteBuffer bb, SubjectMeasureCtx subjectMeasureCtx) {
        String key;
        String val;
        String mgT;
        String mg;
        String metric;
        String mgTypeVal;
        String mgVal;
        byte mgTypeValLen;
        byte mgValLen;

        SubjectContext subjectContext = subjectMeasureCtx.getSubject();
        MeasureCtx measure = subjectMeasureCtx.getMeasure();
        GTagsContext gTags = subjectMeasureCtx.getgTags();

        // Each tag is a key length, the NUL-terminated key, a value length, the NUL-terminated
        // value and one mode byte. getBytes uses the default charset, so the lengths count encoded
        // bytes; key "host" gives length 5.
        for (SubjectTags tags : subjectContext.getTags()) {
            key = tags.getKey() + "\0";
            byte[] keyBytes = key.getBytes();
            byte keyLen = TSDBUtils.toByteLength(keyBytes.length);
            val = tags.getValue() + "\0";
            byte[] valBytes = val.getBytes();
            byte valLen = TSDBUtils.toByteLength(valBytes.length);
            bb.put(keyLen);
            bb.put(keyBytes);
            bb.put(valLen);
            bb.put(valBytes);
            bb.put((byte) tags.getMode());
        }

        //Write measure into byte buffer
        String mgtString = "MGType";
        String mgString = "MGroup";
        String metricString = "Metric";

        // The labels are ASCII, so the character count plus one equals the encoded length with the
        // NUL; "MGType" gives 7.
        byte mgtLen = (byte) (mgtString.length() + 1);
        byte mgLen = (byte) (mgString.length() + 1);
        byte metricLen = (byte) (metricString.length() + 1);

        mgT = mgtString + "\0";
        mg = mgString + "\0";
        metric = metricString + "\0";

        // Opcode 7 skips the main measure block entirely. Opcode 8 puts group tags and a 3 byte
        // before it, while opcode 6 puts the group tags after the MGroup entry.
        if (getOpcode() != 7) {
            if (getOpcode() == 8) {
                //Writing tags
                TSDBUtils.writeVarDataForTags(bb, gTags);
                bb.put((byte) 3);
            }
            mgTypeVal = measure.getMgType() + "\0";
            mgTypeValLen = TSDBUtils.toByteLength(mgTypeVal.getBytes().length);
            mgVal = measure.getMg() + "\0";
            mgValLen = TSDBUtils.toByteLength(mgVal.getBytes().length);
            //Write Measures data

            bb.put(mgtLen);
            bb.put(mgT.getBytes());
            bb.put(mgTypeValLen);
            bb.put(mgTypeVal.getBytes());
            bb.putInt(measure.getMgTypeId());

            bb.put(mgLen);
            bb.put(mg.getBytes());
            bb.put(mgValLen);
            bb.put(mgVal.getBytes());
            bb.putInt(measure.getMgId());

            if (getOpcode() == 6) {
                TSDBUtils.writeVarDataForTags(bb, gTags);
            }

            bb.put(metricLen);
            bb.put(metric.getBytes());
            if (getOpcode() == 6) {
                bb.put(TSDBUtils.toByteLength(measure.getMetrics().length));
                for (int i = 0; i < measure.getMetrics().length; i++) {
                    TSDBUtils.encodeNullTerminatedString(bb, measure.getMetrics()[i]);
                    // When metric ids are given, they are indexed alongside the metric names, so
                    // the array needs at least as many entries as there are metrics. An empty
                    // array sends -1 for every metric.
                    if (measure.getMetricIds().length > 0) {
                        bb.putInt(measure.getMetricIds()[i]);
                    } else {
                        bb.putInt(-1);
                    }
                }
            }

            if (getOpcode() == 8) {
                TSDBUtils.encodeNullTerminatedString(bb, measure.getMetric());
                if (measure.getMetricId() != -1) {
                    bb.putInt(measure.getMetricId());
                } else {
                    bb.putInt(-1);
                }
            }
        }

        // Both opcodes end with one block per metric-set index, in list order.
        if (getOpcode() == 7  || getOpcode() == 8) {

            if (getOpcode() == 7) {
                TSDBUtils.writeVarDataForTags(bb, gTags);
                TSDBUtils.writeVarDataForMAttr(bb, subjectMeasureCtx);
            }

            for (int j = 0; j < (this.reqDTO.getMetricSetToLookup().getIndicesInfo().size()); j++) {
                byte sumMemCount = TSDBUtils.toByteLength(this.reqDTO.getMetricSetToLookup().getIndicesInfo().get(j).getSubject().getTags().size());
                bb.put(sumMemCount);
                // Masking reads the count byte as unsigned, so counts from 128 to 255 still loop
                // instead of coming out negative.
                for (int k = 0; k < (sumMemCount & 0xFF); k++) {

                    SubjectTags indicesTags = this.reqDTO.getMetricSetToLookup().getIndicesInfo().get(j).getSubject().getTags().get(k);
                    TSDBUtils.encodeNullTerminatedString(bb, indicesTags.getKey());
                    TSDBUtils.encodeNullTerminatedString(bb, indicesTags.getValue());
                    bb.put((byte) indicesTags.getMode());


                }
                GTagsContext indicesGTags = this.reqDTO.getMetricSetToLookup().getIndicesInfo().get(j).getgTags();
                TSDBUtils.writeVarDataForTags(bb, indicesGTags);
                // The same 3 byte comes before each index's measure block, as it does before the
                // main measure for opcode 8.
                bb.put((byte) 3);
                //Write Indices Measures
                MeasureCtx indicesMeasure = this.reqDTO.getMetricSetToLookup().getIndicesInfo().get(j).getMeasure();
                bb.put(mgtLen);
                bb.put(mgT.getBytes());
                TSDBUtils.encodeNullTerminatedString(bb, indicesMeasure.getMgType());
                bb.putInt(indicesMeasure.getMgTypeId());
                bb.put(mgLen);
                bb.put(mg.getBytes());
                TSDBUtils.encodeNullTerminatedString(bb, indicesMeasure.getMg());
                bb.putInt(indicesMeasure.getMgId());
                bb.put(metricLen);
                bb.put(metric.getBytes());
                bb.put(TSDBUtils.toByteLength(indicesMeasure.getMetrics().length));
                for (int i = 0; i < indicesMeasure.getMetrics().length; i++) {
                    TSDBUtils.encodeNullTerminatedString(bb, indicesMeasure.getMetrics()[i]);
                    if (indicesMeasure.getMetricIds().length > 0) {
                        bb.putInt(indicesMeasure.getMetricIds()[i]);
                    } else {
                        bb.putInt(-1);
                    }

                }

            }
        }
    }

    /**
     * The filter takes 24 bytes: type, operator, `reserve` zero bytes (6 here) and two doubles. A
     * null val1 or val2 fails on unboxing, and createByteBuffer wraps that failure.
     */
    private ByteBuffer writeMetricFilter(ByteBuffer bb, short typ, byte opt, int reserve, Double val1, Double val2)
    {
        bb.put((byte) typ);
        bb.put(opt);
        bb.position(bb.position() + reserve);
        bb.putDouble(val1.doubleValue());
        bb.putDouble(val2.doubleValue());
        return bb;
    }

    /**
     * Accepts 0 to 65535. The cast keeps the low 16 bits, so 40000 is stored as the short -25536,
     * which reads back as 40000 unsigned.
     */
    private static short toShortLength(int length)
    {
        if (length < 0 || length > 0xFFFF) {
            throw new IllegalArgumentException("Length " + length + " does not fit in a two-byte field");
        }
        return (short) length;
    }
   
    //method for Filter Type
   public static short getFilterTypeBitMask(List<Byte> filterType)
    {
        int[] bitMask = {0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40, 0x80};
        short  bitValue = 0;
        for (int i = 0; i < filterType.size(); i++) 

        bitValue |= bitMask[filterType.get(i)];
        return bitValue;
    }
   
   //method to build the flags bitmask
    public  static short getFlagsTypeBitMask(int []flagsType)
    {
       final int FLAG_FILTER = 0x01;
       final int FLAG_ExactMatch = 0x02;
       final int FLAG_ExcludeOverall = 0x04;
       final int FLAG_InverseMatch = 0x10;
       short bitValue = 0;

        for (int i = 0; i < flagsType.length; i++) {
            
            switch(flagsType[i])
           {
               case 1: bitValue |= FLAG_FILTER; 
               break;
               case 2:  bitValue |= FLAG_ExactMatch;
               break;
               case 4:  bitValue |= FLAG_ExcludeOverall;
               break;
               case 8:  bitValue |= FLAG_InverseMatch;
               break;
               
               default:  bitValue |= flagsType[i];
               
            }
            
                
            
        }
        return bitValue;
    }
    
    public short getMessageHeaderOffset() {
        return messageHeaderOffset;
    }

    public void setMessageHeaderOffset(short messageHeaderOffset) {
        this.messageHeaderOffset = messageHeaderOffset;
    }

    public int getMessageSize() {
        return messageSize;
    }

    public void setMessageSize(int messageSize) {
        this.messageSize = messageSize;
    }

    public MetaDataRequestDTO getReqDTO() {
        return reqDTO;
    }

    public void setReqDTO(MetaDataRequestDTO reqDTO) {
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

    public byte getPreset() {
        return preset;
    }

    public void setPreset(byte preset) {
        this.preset = preset;
    }

    /**
     * Selects the packet layout; only 6, 7 and 8 change what is written.
     */
    public short getOpcode() {
        return opcode;
    }

    public void setOpcode(short opcode) {
        this.opcode = opcode;
    }
}
