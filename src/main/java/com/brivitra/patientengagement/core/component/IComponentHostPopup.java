/*
 * A component host that can also be shown and dismissed as a popup.
 */
package com.brivitra.patientengagement.core.component;

public interface IComponentHostPopup extends IComponentHost {
    void show();

    void dismiss();
}
