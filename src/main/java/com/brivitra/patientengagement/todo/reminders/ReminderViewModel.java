package com.brivitra.patientengagement.todo.reminders;

import androidx.lifecycle.ViewModel;

/**
 * Holds whether the reminder settings were saved while the ManageReminderHostFragment was shown.
 */
public class ReminderViewModel extends ViewModel {
    /**
     * Lives in a ViewModel so the flag survives configuration changes of the host fragment.
     */
    private boolean saved = false;

    public boolean isSaved() {
        return saved;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }
}
