package com.brivitra.patientengagement.core.component;

import android.net.Uri;
import android.webkit.ValueCallback;

import androidx.fragment.app.FragmentActivity;

/**
 * Connects web view file inputs to a native file picker hosted in the given activity.
 */
public interface IWebUploadComponentAPI extends IComponentAPI {
    /**
     * Handle a request for the user to select a file to upload to a web view.
     * @param fragmentActivity The Activity in which to begin the selection flow
     * @param valueCallback The callback to be invoked with the selected value/URI.
     * @param acceptTypes A set of accepted MIME types.
     * @return whether the request was handled
     */
    boolean handleFileChooserRequest(FragmentActivity fragmentActivity, ValueCallback<Uri[]> valueCallback, String[] acceptTypes);
}
