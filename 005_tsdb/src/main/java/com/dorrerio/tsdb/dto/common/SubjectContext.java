package com.dorrerio.tsdb.dto.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Subject of a request as its tags.
 */
public class SubjectContext {
    private List<SubjectTags> tags = new ArrayList<>();
    public List<SubjectTags> getTags() {
        return tags;
    }
    public void setTags(List<SubjectTags> tags) {
        this.tags = tags;
    }
}
