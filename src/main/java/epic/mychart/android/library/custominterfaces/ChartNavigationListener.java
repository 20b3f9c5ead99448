/*
 * Callback contract through which fragments pass navigation events up to their host: a chosen
 * fragment, a server response, a reported event with varargs data, a URL or link to open, and a
 * refresh request.
 */
package epic.mychart.android.library.custominterfaces;

import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.fragments.MyChartFragment;

public interface ChartNavigationListener {

	void onFragmentSelected(MyChartFragment fragment);
	
	void onItemSelected2(ServerResponse groups, boolean updateList);
	
	void onEventReported(int top, int type, boolean isActionList, Object... data);

	void onUrlOpened(String urlPath);
	
	void onLinkClicked(String url, String resourceId, boolean isWebApp);
	
	void onRefresh();
	
}
