/*
 * Bundles a test with its samples, photos and probes in one holder that has getters only, deriving
 * the test id from the test's name at construction.
 */
package com.ixrovo.android.models;

import java.util.List;

/**
 * Class holds test, probe, sample, and photo data
 */
public class FileData {

    private String testId;
    private Test test;
    private List<Sample> samples;
    private List<Photo> photos;
    private List<Probe> probes;

    public FileData(final Test test, final List<Sample> samples, final List<Photo> photos, final List<Probe> probes) {
        // The id is the test's name, read once here; a null test throws NullPointerException, and
        // a later rename of the test does not change this id.
        this.testId = test.getName();
        this.test = test;
        this.samples = samples;
        this.photos = photos;
        this.probes = probes;
    }

    public String getTestId() { return this.testId; }
    public Test getTest() { return this.test; }
    public List<Sample> getSamples() { return this.samples; }
    public List<Photo> getPhotos() { return this.photos; }
    public List<Probe> getProbes() { return this.probes; }
}
