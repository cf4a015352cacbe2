package com.dorrerio.tsdb.dto.data;

/**
 * Reply to a data request. status is null when TSDB reported no error.
 */
public class DataResponseDTO {
    private Status status = null;

    /** Error reported by TSDB. */
    public static class Status {
        private String msg;
        private String detailedMsg;
        public Status(String msg, String detailedMsg) {
            this.msg = msg;
            this.detailedMsg = detailedMsg;
        }
        public String getMsg() {
            return msg;
        }
        public String getDetailedMsg() {
            return detailedMsg;
        }
    }

    public Status getStatus() {
        return status;
    }
    public void setStatus(Status status) {
        this.status = status;
    }
}
