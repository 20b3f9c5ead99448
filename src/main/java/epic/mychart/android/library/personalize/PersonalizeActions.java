package epic.mychart.android.library.personalize;

/**
 * Callbacks from a row of the Personalize list back to the screen that owns it.
 */
interface PersonalizeActions {

    /**
     * For any action that should trigger validation of changes in Personalize page.
     */
    void notifyChanged();

    /**
     * For when the photo button is clicked.
     */
    void editPhoto(PersonalData personalData);

    /**
     * For when the show shortcuts button is clicked.
     */
    void showShortcuts(PersonalData personalData);
}
