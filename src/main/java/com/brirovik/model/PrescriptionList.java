package com.brirovik.model;

/**
 * Server response holding the prescriptions of a catalogue, in the same form as CatalogList.
 */
public class PrescriptionList extends CatalogList {
}
