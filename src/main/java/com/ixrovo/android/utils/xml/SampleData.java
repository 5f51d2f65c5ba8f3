package com.ixrovo.android.utils.xml;

/**
 * One sample of a test with its measurements, for the export and the samples table. It holds what
 * a DuctData holds; the point location is left unused.
 */
public class SampleData extends DuctData {
}
