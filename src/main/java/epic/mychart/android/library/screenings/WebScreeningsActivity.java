package epic.mychart.android.library.screenings;

import android.app.Activity;
import android.content.Intent;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.healthsummary.Screening;
import epic.mychart.android.library.webapp.Parameter;

import java.util.List;

/**
 * An activity to display screening data for a patient using a web view.
 */
public class WebScreeningsActivity extends JavaScriptWebViewActivity {

    /**
     * A helper method to get the title for a screening type.
     * @param screeningType The type of the screening.
     * @return The string to display as the screening title.
     */
    private String getScreeningTitle(int screeningType) {
        // Any type other than Immunizations or TB falls to the default branch and gets an empty
        // title.
        Screening.ScreeningType screeningTypeEnum = Screening.ScreeningType.getEnum(screeningType);
        switch (screeningTypeEnum) {
            case Immunizations:
                return getString(R.string.wp_screening_title_immhx);

            case TB:
                return getString(R.string.wp_screening_title_tb);

            default:
                return "";
        }
    }

    @Override
    protected void webLogout() {
        // The OK result is set before the base class handles the logout.
        setResult(Activity.RESULT_OK);
        super.webLogout();
    }

    @Override
    protected void goBackInWebView() {
        if (webView.canGoBack()) {
            webView.goBack();
            // Stepping back within the page history clears the pending-action flag. With no
            // history left, a back press only dismisses popups.
            actionPending.set(false);
        }
        else {
            dismissPopups();
        }
    }

    @Override
    protected void readIntentExtras(Intent intent) {
        buttonType = 1;
        loadingContainer = findViewById(R.id.Loading_Container);

        // Starts empty, so the title stays blank when no "type" parameter is present.
        pageTitle = "";

        //Use the screening type parameter for the page title.
        if (intent != null) {
            List<Parameter> extraParameters = intent.getParcelableArrayListExtra("ExtraParameters");

            for (Parameter param : extraParameters) {
                if (param != null && "type".equals(param.getName())) {
                    // If several "type" parameters are present, the last one sets the title.
                    pageTitle = getScreeningTitle(Integer.parseInt(param.getValue()));
                }
            }

            // The web session starts only when an intent is present, and it receives the full
            // parameter list, including "type".
            startWebSession("screeningdetails", extraParameters, true);
        }
    }

    @Override
    protected void prepareContent() {
        setTitle(pageTitle);
    }
}
