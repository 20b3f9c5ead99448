package com.brivitra.patientengagement.todo.tasks;

import com.brivitra.patientengagement.todo.models.TaskMatchable;

/**
 * Object which represents a link object which is shown in the ToDo cell layout
 * between the Today section and the Overdue or Future section.
 */
public class ToDoCellLinkItem implements TaskMatchable {

    /**
     * Which section a link cell leads to from Today.
     */
    public enum LinkType {
        TODAY_TO_OVERDUE,
        TODAY_TO_FUTURE,
    }

    private LinkType linkType;

    public ToDoCellLinkItem(LinkType linkType) {
        this.linkType = linkType;
    }

    public LinkType getLinkType() {
        return this.linkType;
    }

    @Override
    public boolean isSameAs(TaskMatchable other) {
        // Any other link item matches regardless of link type, so adapters treat the single link
        // cell as the same item across model reloads.
        return (other instanceof ToDoCellLinkItem);
    }
}
