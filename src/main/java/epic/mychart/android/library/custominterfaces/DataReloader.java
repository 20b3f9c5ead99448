/*
 * Single-method callback for any component that can fetch its data again when asked.
 */
package epic.mychart.android.library.custominterfaces;

public interface DataReloader {
	public void reload();
}
