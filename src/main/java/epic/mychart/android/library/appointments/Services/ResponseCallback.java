package epic.mychart.android.library.appointments.Services;

import epic.mychart.android.library.customobjects.ServerResponse;

/**
 * A callback that receives either a {@link ServerResponse} or an error message.
 */
public interface ResponseCallback
{
	void onResponse(ServerResponse response);
	void onError(String errorMessage);
}
