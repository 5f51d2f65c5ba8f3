package com.ixrovo.android.utils;

/**
 * Signals that an entered Test name is already in use.
 */
public class DuplicateTestNameException extends Exception {
}
