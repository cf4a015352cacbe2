/*
 * Groups the subject, measure and global tags of one metric set. writeVarDataForMAttr reads only
 * its measure, which must be non-null there, while writeVarDataForTags writes a null gTags as zero
 * tags.
 */
package com.dorrerio.tsdb.dto.metadata;

import com.dorrerio.tsdb.dto.common.GTagsContext;
import com.dorrerio.tsdb.dto.common.MeasureCtx;
import com.dorrerio.tsdb.dto.common.SubjectContext;

/**
 * Subject, measure and global tags of one metric set.
 */
public class SubjectMeasureCtx {
    private SubjectContext subject;
    private MeasureCtx measure;
    private GTagsContext gTags;
    public SubjectContext getSubject() {
        return subject;
    }
    public void setSubject(SubjectContext subject) {
        this.subject = subject;
    }
    public MeasureCtx getMeasure() {
        return measure;
    }
    public void setMeasure(MeasureCtx measure) {
        this.measure = measure;
    }
    public GTagsContext getgTags() {
        return gTags;
    }
    public void setgTags(GTagsContext gTags) {
        this.gTags = gTags;
    }
}
