package com.brivitra.patientengagement.todo.component;

import com.brivitra.patientengagement.core.session.IPEPatient;

/**
 * A patient as the to-do component sees it: a portal patient that may be enrolled in the care
 * companion program, whose tasks the to-do list shows.
 */
public interface IPEToDoPatient extends IPEPatient {

    /**
     * @return true if the patient is enrolled in care companion.
     */
    boolean isCareCompanionEnrolled();
}
