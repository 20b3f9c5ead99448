package com.brivitra.patientengagement.education.enums;

import com.brivitra.patientengagement.education.model.EducationElement;

/**
 * This enum represents a classification of types of blocks within an education element hierarchy.
 */
public enum EducationElementTypeEnum {
    /**
     * Represents an element at the top of the hierarchy, which has no parents and represents a title
     */
    Title,
    /**
     * Represents an element in the middle of the hierarchy, which contains a grouping of related
     * lower level elements
     */
    Topic,
    /**
     * Represents an element at the bottom of the hierarchy. These can be children of title or topic
     * elements
     */
    Point,
    /**
     * Represents an element block that does not match the expected pattern
     */
    Unknown;

    /**
     * Returns the type of the given EducationElement
     *
     * @param e EducationElement
     * @return the type of the EducationElement
     */
    public static EducationElementTypeEnum fromElement(EducationElement e) {
        // Depth is the number of caret-separated parts in the key, for example "a^b^c" gives 3,
        // which is a Point.
        String k = e.getElementKey();
        int keyDepth;

        // A missing key is treated as depth 0 and so classified as Title; Unknown is never
        // returned here.
        if (k == null) {
            keyDepth = 0;
        } else {
            // String.split drops trailing empty strings, so "a^b^" counts as depth 2.
            keyDepth = k.split("\\^").length;
        }

        if (keyDepth > 2) {
            return Point;
        } else if (keyDepth > 1) {
            return Topic;
        }

        return Title;
    }

}
