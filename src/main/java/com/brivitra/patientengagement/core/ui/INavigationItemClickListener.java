package com.brivitra.patientengagement.core.ui;

/**
 * Generic listener for when the user presses a navigation item.
 */
public interface INavigationItemClickListener {
    /**
     * index is the position of the pressed item.
     */
    void onItemClick(int index);
}
