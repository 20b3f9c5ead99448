/*
 * Builds TaskProgressResponse from a ProgressList payload and reads per-type figures through
 * getProgressFor, which picks an entry by its numeric ContentType code. The tests cover a listed
 * type, a type with no entry, and an entry with a zero total.
 */
package com.brivitra.patientengagement.todo.models.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivitra.patientengagement.testsupport.TestSession;
import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.TaskTypeProgress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The progress figures the server sends per task type.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskProgressResponseTest {

    /**
     * Wraps the given comma-separated entries in a ProgressList array.
     */
    private static TaskProgressResponse parse(String progressList) {
        return TestSession.GSON.fromJson("{\"ProgressList\":[" + progressList + "]}", TaskProgressResponse.class);
    }

    @Test
    public void progressOfATypeIsItsCompletedShareOfTheTotal() {
        // Two entries; the MAR lookup picks the one with code 1, not the one with code 6.
        TaskProgressResponse response = parse("{\"ContentType\":6,\"Complete\":1,\"Total\":2},{\"ContentType\":1,\"Complete\":3,\"Total\":4}");

        TaskTypeProgress meds = response.getProgressFor(Task.TaskDocType.MAR);

        assertEquals(Task.TaskDocType.MAR, meds.getContentType());
        assertEquals(3, meds.getComplete());
        assertEquals(4, meds.getTotal());
        // 3 complete of 4 total gives 3 / 4 = 0.75.
        assertEquals(0.75f, meds.getProgress(), 0.0001f);
    }

    @Test
    public void typeMissingFromTheResponseHasEmptyProgress() {
        // Only code 1 is listed, so the questionnaire lookup finds no entry.
        TaskProgressResponse response = parse("{\"ContentType\":1,\"Complete\":3,\"Total\":4}");

        TaskTypeProgress questionnaires = response.getProgressFor(Task.TaskDocType.QUESTIONNAIRE);

        assertEquals(Task.TaskDocType.QUESTIONNAIRE, questionnaires.getContentType());
        // A missing type still gets an object, carrying the requested type, a zero total and
        // progress 0 rather than NaN.
        assertEquals(0, questionnaires.getTotal());
        assertEquals(0f, questionnaires.getProgress(), 0f);
    }

    @Test
    public void completedTasksWithoutATotalGiveNoNumber() {
        // Code 5 is the entry the FLOWSHEET lookup finds: 2 complete of 0 total.
        TaskProgressResponse response = parse("{\"ContentType\":5,\"Complete\":2,\"Total\":0}");

        // Unlike a missing type, a listed entry with a zero total yields NaN, so code showing the
        // figure meets NaN, not 0.
        assertTrue(Float.isNaN(response.getProgressFor(Task.TaskDocType.FLOWSHEET).getProgress()));
    }
}
