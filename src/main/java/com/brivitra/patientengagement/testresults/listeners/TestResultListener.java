/*
 * Callbacks for reaching the list end, external-data icon taps, and show-more taps.
 */
package com.brivitra.patientengagement.testresults.listeners;

import com.brivitra.patientengagement.testresults.models.TestResult;

public interface TestResultListener {
    void onReachedEnd();
    void onExternalDataClick(TestResult testResult);
    void onShowMoreClick(String text);
}
