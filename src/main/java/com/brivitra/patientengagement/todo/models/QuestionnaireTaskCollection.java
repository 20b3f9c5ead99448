/*
 * Filters a held list of tasks down to questionnaire tasks that have a series, then by series
 * type, with count and presence checks built on that filter; each query walks the list again and
 * returns a fresh list.
 */
package com.brivitra.patientengagement.todo.models;

import java.util.ArrayList;
import java.util.List;

public class QuestionnaireTaskCollection {

    private List<Task> tasks = new ArrayList<>();

    public List<Task> getQuestionnaireTasks(){
        List<Task> questionnaireTasks = new ArrayList<>();
        for(Task aTask : tasks){
            // Tasks without a series are dropped here so the series-type lookup in getTasksOfType
            // never sees a null series.
            if(aTask.getDocType() == Task.TaskDocType.QUESTIONNAIRE
                    && aTask.getTaskInfo().getQuestionnaireSeries() != null){
                questionnaireTasks.add(aTask);
            }
        }
        return questionnaireTasks;
    }

    public List<Task> getTasksOfType(
            QuestionnaireSeries.PersistentQuestionnaireSeriesType questionnaireSeriesType){
        List<Task> questionnaireTasks = new ArrayList<>();

        for(Task aTask : getQuestionnaireTasks()){
            if(aTask.getTaskInfo().getQuestionnaireSeries().getSeriesType() == questionnaireSeriesType){
                questionnaireTasks.add(aTask);
            }
        }

        return  questionnaireTasks;
    }

    public boolean hasTasksOfType(
            QuestionnaireSeries.PersistentQuestionnaireSeriesType questionnaireSeriesType){
        return countTasksOfType(questionnaireSeriesType) > 0;
    }

    public int countTasksOfType(
            QuestionnaireSeries.PersistentQuestionnaireSeriesType questionnaireSeriesType){
        return getTasksOfType(questionnaireSeriesType).size();
    }

    /**
     * Keeps the given list itself rather than a copy, so later changes to it show up in every
     * query.
     */
    public void setTasks(List<Task> tasks) {
        this.tasks = tasks;
    }
}
