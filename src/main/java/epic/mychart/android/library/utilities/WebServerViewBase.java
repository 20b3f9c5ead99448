package epic.mychart.android.library.utilities;

import android.view.View;

import epic.mychart.android.library.prelogin.WebServer;

/**
 * Wrapper for a view that uses WebServer with callbacks to display data
 * @param <T> What the callback is returning
 */
public abstract class WebServerViewBase<T> implements Callback<T> {
    /**
     * Protected so subclasses can update the view from their callback methods using data from
     * webServer.
     */
    protected View view;
    /** The same view, under the name some subclasses use. */
    protected View rootView;
    protected WebServer webServer;

    /**
     * Constructor for the wrapper
     * @param view View to modify
     * @param webServer WebServer to pull data from
     */
    public WebServerViewBase(View view, WebServer webServer) {
        this.view = view;
        this.rootView = view;
        this.webServer = webServer;
    }
}
