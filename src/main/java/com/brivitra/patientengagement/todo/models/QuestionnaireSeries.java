/*
 * Describes a series of questionnaires from the To Do list: an answer id, candidate questionnaire
 * ids and a category giving the series type. pickQuestionnaireId chooses one candidate with a
 * Random seeded from the two passed ids plus the answer id. getSeriesType maps the category
 * through PersistentQuestionnaireSeriesType. Parcelling writes the answer id, the id list, then
 * the category.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.model.Category;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Object containing all fields to render a group of questionnaires from the ToDo List
 */
public class QuestionnaireSeries implements Parcelable {

    @SerializedName("SeriesAnswerID")
    private String seriesAnswerId;
    @SerializedName("QuestionnaireIDs")
    private List<String> questionnaireIds;
    @SerializedName("PersistentQuestionnaireType")
    private Category persistentQuestionnaireType;

    public QuestionnaireSeries() {

    }

    /**
     * A missing category returns INVALID without calling fromCategory, which would otherwise
     * dereference it.
     */
    public PersistentQuestionnaireSeriesType getSeriesType() {
        if (persistentQuestionnaireType == null) {
            return PersistentQuestionnaireSeriesType.INVALID;
        }
        return PersistentQuestionnaireSeriesType.fromCategory(persistentQuestionnaireType);
    }

    /**
     * Never returns null; a missing answer id becomes an empty string.
     */
    public String getSeriesAnswerId() {
        return seriesAnswerId != null ? seriesAnswerId : "";
    }

    /**
     * Returns an empty string unless the answer id is set and the list has at least one entry.
     * Otherwise it picks index nextInt(size), so with three ids the index is 0, 1 or 2, and joins
     * the result as questionnaireId_seriesAnswerId. A null fhirId or deptId is concatenated as the
     * text null instead of failing.
     */
    public String pickQuestionnaireId(String fhirId, String deptId) {
        if (seriesAnswerId != null && questionnaireIds != null && questionnaireIds.size() > 0) {
            // Seeded from the inputs so the same questionnaire is picked each time
            String key = fhirId + deptId + seriesAnswerId;
            Random rand = new Random(key.hashCode());
            String questionnaireId = questionnaireIds.get(rand.nextInt(questionnaireIds.size()));
            return questionnaireId + "_" + seriesAnswerId;
        } else {
            return "";
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(seriesAnswerId);
        dest.writeStringList(questionnaireIds);
        dest.writeParcelable(persistentQuestionnaireType, flags);
    }

    public QuestionnaireSeries(Parcel in) {
        this.seriesAnswerId = in.readString();
        // readStringList fills an existing list, so a fresh one is created first.
        this.questionnaireIds = new ArrayList<>();
        in.readStringList(this.questionnaireIds);
        this.persistentQuestionnaireType = in.readParcelable(Category.class.getClassLoader());
    }

    public static final Parcelable.Creator<QuestionnaireSeries> CREATOR = new Parcelable.Creator<QuestionnaireSeries>() {
        @Override
        public QuestionnaireSeries createFromParcel(Parcel in) {
            return new QuestionnaireSeries(in);
        }

        @Override
        public QuestionnaireSeries[] newArray(int size) {
            return new QuestionnaireSeries[size];
        }
    };

    public enum PersistentQuestionnaireSeriesType {
        GENERAL(1),
        SYMPTOM_CHECK_IN(2),
        INVALID(-1);

        private final int _value;

        PersistentQuestionnaireSeriesType(int value) {
            _value = value;
        }

        public int getValue() { return _value; }

        /**
         * Matches on category.getValueInt. An unmatched value such as 5 gives INVALID, and -1 also
         * gives INVALID through its own value.
         */
        public static PersistentQuestionnaireSeriesType fromCategory(Category category) {
            PersistentQuestionnaireSeriesType returnValue = INVALID;
            int value = category.getValueInt();

            for (PersistentQuestionnaireSeriesType item : PersistentQuestionnaireSeriesType.values()) {
                if (item.getValue() == value) {
                    returnValue = item;
                    break;
                }
            }

            return returnValue;
        }
    }
}
