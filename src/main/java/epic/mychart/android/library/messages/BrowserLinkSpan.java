package epic.mychart.android.library.messages;

import android.content.Context;
import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Toast;

import com.brivitra.patientengagement.core.utilities.IntentUtil;

import epic.mychart.android.library.R;

/** A clickable span that runs whatever activity views the text at the specified URL. */
public class BrowserLinkSpan extends ClickableSpan {
    private final String url;

    /**
     * Returns a new BrowserLinkSpan object that displays the linked text in the default browser when clicked.
     *
     * @param url The url to the text that's displayed when the link is clicked.
     */
    BrowserLinkSpan(String url) {
        super();
        this.url = url;
    }

    @Override
    public void onClick(View v) {
        Context context = v.getContext();
        Intent intent = IntentUtil.createViewIntent(url);

        // The catch covers devices with no app for the link, which show a toast instead of
        // crashing.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(v.getContext(), R.string.wp_browserspan_cannotlaunch, Toast.LENGTH_SHORT).show();
        }
    }
}
