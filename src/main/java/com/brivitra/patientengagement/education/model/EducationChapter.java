/*
 * Holds a chapter's element list as Gson reads it and derives two cached views from it: topics
 * that group points, and a flat point list. Types come from key depth, so "a" is a Title, "a^b" a
 * Topic and "a^b^c" a Point. Each view is built on its first call, so later calls see neither
 * element changes nor a new Context.
 */
package com.brivitra.patientengagement.education.model;

import android.content.Context;

import com.brivitra.patientengagement.education.R;
import com.brivitra.patientengagement.education.enums.EducationElementTypeEnum;
import com.brivitra.patientengagement.education.enums.EducationStatusEnum;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class EducationChapter {

    private List<EducationElement> topics;
    private List<EducationElement> points;

    @SerializedName("ChildEducationElements")
    private List<EducationElement> elements;

    public List<EducationElement> getTopics(Context context) {
        if (topics == null) {
            topics = new ArrayList<>();

            // Without a Context the catch-all group has an empty name, and the first call fixes
            // that name for good.
            String message = "";
            if (context != null)
            {
                message = context.getString(R.string.wp_education_chapter_section_header_other_topics);
            }

            // Catch-all group for points that sit directly under the chapter; it is appended last
            // and only if it got at least one point.
            EducationElement topicParent = new EducationElement(message);
            if (getElements() != null) {
                for (EducationElement element : getElements()) {
                    switch (element.getType()) {
                        case Topic:
                            // Topics without children are dropped, and Title and Unknown elements
                            // are skipped.
                            if (element.hasChildren()) {
                                topics.add(element);
                            }
                            break;
                        case Point:
                            topicParent.addChild(element);
                            break;
                    }
                }
                if (topicParent.hasChildren()) {
                    topics.add(topicParent);
                }
            }
        }
        return topics;
    }

    public List<EducationElement> getPoints() {
        if (points == null) {
            points = new ArrayList<>();
            if (getElements() != null) {
                List<EducationElement> loosePoints = new ArrayList<>();
                for (EducationElement element : getElements()) {
                    switch(element.getType()) {
                        case Point:
                            loosePoints.add(element);
                            break;
                        case Topic:
                            if (element.getChildren() != null) {
                                for(EducationElement child : element.getChildren()) {
                                    if (child.getType() == EducationElementTypeEnum.Point) {
                                        points.add(child);
                                    }
                                }
                            }
                            break;
                    }
                }
                // Topic points come first, then loose ones, so elements P1, T1{P2, P3} give P2,
                // P3, P1.
                points.addAll(loosePoints);
            }
        }
        return points;
    }

    public List<EducationElement> getElements() {
        return elements;
    }

    public boolean hasStarted() {
        for (EducationElement point : getPoints()) {
            // Hidden or Question also count as started.
            if (point.getStatus() != EducationStatusEnum.Unread) {
                return true;
            }
        }

        return false;
    }
}
