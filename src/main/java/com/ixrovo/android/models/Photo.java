/*
 * Links a photo file name to a test id and defines equality on that pair. equals and hashCode both
 * use file name and test id, so two separately built photos with the same pair count as one entry
 * in hash sets and map keys. The inherited id plays no part in either.
 */
package com.ixrovo.android.models;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class Photo extends Model {

    private int testId;
    private String fileName;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getTestId() {
        return testId;
    }

    public void setTestId(int testId) {
        this.testId = testId;
    }

    @Override
    public boolean equals(Object obj) {

        if (obj == null) {
            return false;
        }

        if (!(obj instanceof Photo)) {
            return false;
        }

        Photo photo = (Photo)obj;

        // File names are compared first, with case-sensitive String.equals.
        if (!photo.getFileName().equals(this.getFileName())) {
            return false;
        }

        if (photo.getTestId() != this.getTestId()) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Seeds 17 and 31 combine the same two fields that equals compares.
        return new HashCodeBuilder(17, 31).append(this.getFileName()).append(this.getTestId()).toHashCode();
    }
}
