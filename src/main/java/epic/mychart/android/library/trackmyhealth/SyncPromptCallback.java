package epic.mychart.android.library.trackmyhealth;

/**
 * The patient's answer to the prompt to sync new flowsheet rows from Google Fit.
 */
interface SyncPromptCallback {
    /**
     * At most one method is called for each prompt. Neither is called when no dialog is shown or
     * the dialog is dismissed.
     */
    void onAccepted();

    void onDeclined();
}
