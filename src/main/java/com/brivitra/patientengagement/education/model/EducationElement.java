/*
 * One node of the education hierarchy as Gson reads it, with children, a '^'-separated key that
 * sets its type, and a status history. The current status is the last history entry, and
 * completion and progress are derived from it through the children. The type is recomputed from
 * the key on every call rather than stored.
 */
package com.brivitra.patientengagement.education.model;

import com.brivitra.patientengagement.education.enums.EducationElementTypeEnum;
import com.brivitra.patientengagement.education.enums.EducationStatusEnum;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class EducationElement {
    @SerializedName("ElementId")
    private String elementId = "";
    @SerializedName("EncryptedElementId")
    private String encryptedElementId = "";
    @SerializedName("DisplayName")
    private String displayName = "";
    @SerializedName("StatusList")
    private List<EducationStatusEntry> statusList = new ArrayList<>();

    @SerializedName("ChildEducationElements")
    private List<EducationElement> children;
    @SerializedName("ElementKey")
    private String elementKey;
    @SerializedName("IsTitleComplete")
    private boolean titleComplete;

    /**
     * Gson can build instances through this constructor, so fields absent from the JSON keep the
     * defaults above.
     */
    EducationElement(){}

    /**
     * Builds a keyless element, which therefore types as Title; EducationChapter uses it as a
     * synthetic group.
     */
    EducationElement(String title) { this.displayName = title; }

    private boolean isComplete() {

        // Points need a latest status of Done, and Titles rely on the server flag. Topics and
        // Unknown need every child complete, or their own Done status when they have no children.
        switch (getType()) {
            case Point:
                return getStatus() == EducationStatusEnum.Done;
            case Title:
                return this.titleComplete;
            default:
                if (children != null && children.size() != 0) {
                    for(EducationElement child: children) {
                        if (!child.isComplete()) {
                            return false;
                        }
                    }
                    return true;
                } else {
                    return (getStatus() == EducationStatusEnum.Done);
                }
        }
    }

    /**
     * Only direct Point children are counted, not points nested deeper.
     */
    private int countCompletedPoints() {
        int i = 0;
        if (children != null && children.size() != 0) {
            for (EducationElement child : children) {
                if (child.getType() == EducationElementTypeEnum.Point && child.isComplete()) {
                    i++;
                }
            }
        }
        return i;
    }

    private int countPoints() {
        int i = 0;
        if (children != null && children.size() != 0) {
            for (EducationElement child : children) {
                if (child.getType() == EducationElementTypeEnum.Point) {
                    i++;
                }
            }
        }
        return i;
    }

    /**
     * Appends the given EducationElement to the child list of this element
     *
     * @param child the EducationElement to append
     */
    void addChild(EducationElement child) {
        if ( children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    /**
     * Returns the child list of this education element
     *
     * @return the child list of this element
     */
    public List<EducationElement> getChildren() { return children; }

    /**
     * Returns the display name of this education element
     *
     * @return the display name of this element
     */
    public String getDisplayName() { return displayName; }

    /**
     * Returns the element id of this education element
     *
     * @return the element id of this element
     */
    public String getElementId() { return elementId; }

    /**
     * Returns the element key of this education element
     *
     * @return the element key of this element
     */
    public String getElementKey() { return elementKey; }

    public EducationElementTypeEnum getType() {
        return EducationElementTypeEnum.fromElement(this);
    }

    public EducationStatusEnum getStatus() {
        // With no history, a Title is Done if the server flagged it complete, and anything else is
        // Unread.
        if (statusList.size() == 0) {
            if(getType() == EducationElementTypeEnum.Title && titleComplete) {
                return EducationStatusEnum.Done;
            } else {
                return EducationStatusEnum.Unread;
            }
        } else {
            // The last entry is taken as the current status, so history order matters.
            return statusList.get(statusList.size() - 1).getStatus();
        }
    }

    public float getProgress() {
        int totalPoints = countPoints();
        // Zero points returns 0 rather than dividing by zero; with 4 direct points and 1 Done, the
        // result is 0.25.
        if (totalPoints == 0) {
            return 0f;
        } else {
            return ((float) countCompletedPoints() / (float) countPoints());
        }
    }

    public List<EducationStatusEntry> getStatusList() {
        return statusList;
    }

    boolean hasChildren() {
        // False for both a null and an empty child list.
        return children != null && children.size() > 0;
    }
}
