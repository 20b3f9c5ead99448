/*
 * Contract for objects that expose a display name; Category implements it and also returns the
 * name from toString.
 */
package epic.mychart.android.library.custominterfaces;

public interface Named {

    public String getName();

}
