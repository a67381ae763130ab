/*
 * Declares an empty class with no fields or methods.
 */
package com.brirovik.thread;

public class ProgressBarThread {
}
