package com.tellario.spark.model.context.versioning;

/**
 * The name of a release or branch to create.
 */
public class CreateVersionTagVO {

    private String tagName;

    public CreateVersionTagVO() {
    }

    public CreateVersionTagVO(String tagName) {
        this.tagName = tagName;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }
}
