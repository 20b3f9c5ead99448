/*
 * Parses one questionnaire task whose series carries no type and hands it to a
 * QuestionnaireTaskCollection. The test checks that the task is still counted but that neither
 * GENERAL nor SYMPTOM_CHECK_IN reports it.
 */
package com.brivitra.patientengagement.todo.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.brivitra.patientengagement.testsupport.TestSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/**
 * Questionnaires the patient may answer at any time: the to-do's footer offers them by the type of
 * their series.
 */
@RunWith(RobolectricTestRunner.class)
public class QuestionnaireTaskTest {

    @Test
    public void aSeriesWithoutATypeIsOfferedUnderNoType() {
        // DocType 22 with a QuestionnaireSeries holding only SeriesAnswerID and QuestionnaireIDs,
        // so no series type field is present.
        String json = "{\"TaskID\":\"Q1\",\"DocType\":{\"Value\":\"22\"},\"Title\":\"Q1\","
                + "\"QuestionnaireSeries\":{\"SeriesAnswerID\":\"1\",\"QuestionnaireIDs\":[\"QNR1\"]}}";
        QuestionnaireTaskCollection collection = new QuestionnaireTaskCollection();
        collection.setTasks(Collections.singletonList(TestSession.GSON.fromJson(json, Task.class)));

        // The untyped task is still kept in the collection.
        assertEquals(1, collection.getQuestionnaireTasks().size());
        // With no type, neither type query finds it.
        assertFalse(collection.hasTasksOfType(QuestionnaireSeries.PersistentQuestionnaireSeriesType.GENERAL));
        assertFalse(collection.hasTasksOfType(QuestionnaireSeries.PersistentQuestionnaireSeriesType.SYMPTOM_CHECK_IN));
    }
}
