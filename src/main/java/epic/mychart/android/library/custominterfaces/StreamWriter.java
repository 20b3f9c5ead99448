/*
 * Contract for objects that write their content to an OutputStream and may fail with IOException
 * or OutOfMemoryError.
 */
package epic.mychart.android.library.custominterfaces;

import java.io.IOException;
import java.io.OutputStream;

public interface StreamWriter {
	public void writeTo(OutputStream out) throws IOException, OutOfMemoryError;
}
