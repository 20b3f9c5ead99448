package epic.mychart.android.library.appointments.Models;

/**
 * How the current patient may schedule appointments: in the app's own screens, in the web
 * scheduling workflow, or not at all.
 */
public enum SchedulingType
{
    NATIVE,
    WEB,
    /**
     * Scheduling is offered neither in the app's own screens nor on the web.
     */
    UNALLOWED
}
