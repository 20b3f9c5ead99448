/*
 * Declares a class with no fields or methods, holding no state.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice;

public class MedicationTextHelper {
}
