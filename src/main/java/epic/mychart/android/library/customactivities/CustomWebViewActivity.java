package epic.mychart.android.library.customactivities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;

/**
 * Shows one page of the organization's MyChart (a link opened from another web page) with a
 * title, in the colours of the web page's theme.
 */
public class CustomWebViewActivity extends TitledWebViewActivity {

    private static final String EXTRA_URL = "epic.mychart.android.library.customactivities.CustomWebViewActivity.URL";
    private static final String EXTRA_TITLE = "epic.mychart.android.library.customactivities.CustomWebViewActivity.TITLE";
    private static final String EXTRA_BAR_COLOR = "epic.mychart.android.library.customactivities.CustomWebViewActivity.BAR_COLOR";
    private static final String EXTRA_IS_RELOAD = "epic.mychart.android.library.customactivities.CustomWebViewActivity.IS_RELOAD";

    /**
     * @param url      The page to show.
     * @param theme    The theme of the page that opened it (its bar colour is used); may be null.
     * @param title    The title of the activity.
     * @param isReload Whether the page is opened again (it is then loaded without the cache).
     */
    public static Intent makeIntent(Context context, String url, @Nullable IPETheme theme, String title, boolean isReload) {
        Intent intent = new Intent(context, CustomWebViewActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_IS_RELOAD, isReload);
        if (theme != null) {
            intent.putExtra(EXTRA_BAR_COLOR, theme.getBrandedColor(context, IPETheme.BrandedColor.BAR_TINT_COLOR));
        }
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        Intent intent = getIntent();
        baseUrl = intent.getStringExtra(EXTRA_URL);
        super.onCreate(savedInstanceState);
        setTitle(intent.getStringExtra(EXTRA_TITLE));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && intent.hasExtra(EXTRA_BAR_COLOR)) {
            actionBar.setBackgroundDrawable(new ColorDrawable(intent.getIntExtra(EXTRA_BAR_COLOR, 0)));
        }
    }

    @Override
    protected void prepareContent() {
        if (baseUrl != null && getIntent().getBooleanExtra(EXTRA_IS_RELOAD, false)) {
            android.view.View view = findViewById(R.id.WebView_WebView);
            if (view instanceof android.webkit.WebView) {
                ((android.webkit.WebView) view).getSettings().setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
            }
        }
        super.prepareContent();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.wp_web_view;
    }

    @Override
    protected boolean isSessionRequired() {
        return true;
    }

    @Override
    protected boolean hasSession() {
        return true;
    }
}
