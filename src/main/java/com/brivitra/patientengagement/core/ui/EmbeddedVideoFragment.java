/*
 * Dialog fragment that plays a video URL inside an iframe in a WebView, sized to a portrait 9:16
 * frame with a close button. newInstance stores the URL in arguments that onCreateView reads back
 * before building the page. When the web content asks to go full screen, the WebChromeClient
 * places that view over the dialog layout and hides the card, and restores the card when full
 * screen ends.
 */
package com.brivitra.patientengagement.core.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;

@SuppressLint("SetJavaScriptEnabled")
public class EmbeddedVideoFragment extends DialogFragment {
    private String videoUrl;

    private RelativeLayout rootLayout;
    private CardView videoContainer;

    public EmbeddedVideoFragment() {
        super();
    }

    /**
     * Missing arguments leave videoUrl null; onCreateView reads the URL directly, so the fragment
     * must be created with newInstance.
     */
    private void readArguments(){
        Bundle args = getArguments();
        if(args != null){
            videoUrl = args.getString("Video_VideoURL");
        }
    }

    /**
     * Stores the URL under the same key that readArguments reads.
     */
    public static EmbeddedVideoFragment newInstance(String videoURL) {
        EmbeddedVideoFragment toRet = new EmbeddedVideoFragment();
        toRet.setArguments(createArguments(videoURL));
        return toRet;
    }

    private void removeCustomView(View view){
        view.setVisibility(View.GONE);
        rootLayout.removeView(view);
    }

    /**
     * The window background turns black behind the full-screen view, and bringChildToFront draws
     * it above the card and close button.
     */
    private void addCustomView(View view){
        Dialog dialog = this.getDialog();
        if(dialog != null && dialog.getWindow() != null){
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        }
        rootLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.setVisibility(View.VISIBLE);
        rootLayout.bringChildToFront(view);
    }

    private static Bundle createArguments(String videoURL){
        Bundle result = new Bundle();
        result.putString("Video_VideoURL", videoURL);
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootLayout = (RelativeLayout) inflater.inflate(R.layout.wp_embedded_video_fragment, container, false);
        readArguments();

        this.videoContainer = rootLayout.findViewById(R.id.wp_embedded_video_container);

        final WebView videoView = rootLayout.findViewById(R.id.wp_embedded_video_player);

        final BottomButton closeButton = rootLayout.findViewById(R.id.wp_video_close_button);

        // JavaScript is enabled for the embedded iframe player.
        videoView.getSettings().setJavaScriptEnabled(true);
        videoView.setWebChromeClient(new WebChromeClient(){
            private View customView;
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                this.customView = view;
                addCustomView(view);
                videoContainer.setVisibility(View.GONE);
            }

            @Override
            public void onHideCustomView() {
                if(this.customView == null){
                    return;
                }
                removeCustomView(this.customView);
                videoContainer.setVisibility(View.VISIBLE);
            }
        });
        videoView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The video and close button stay hidden while the page loads and reappear in
                // onPageFinished.
                videoView.setVisibility(View.INVISIBLE);
                closeButton.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                videoView.setVisibility(View.VISIBLE);
                closeButton.setVisibility(View.VISIBLE);
            }
        });

        closeButton.setStyle(BottomButton.BottomButtonStyle.POSITIVE);
        closeButton.setText(getResources().getString(R.string.wp_how_to_close));
        closeButton.setOnClickListener(v -> dismiss());


        // On a 1080x1920 screen: width 810, height 1440, 1440*9/16=810, so innerWidth is 810 and
        // the frame is 810 by 810*16/9=1440 pixels. The width is never below 180 pixels.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        double width = dm.widthPixels * 0.75;
        double height = dm.heightPixels * 0.75;
        double aspectRatio = 9.0 / 16.0;
        double innerWidth = Math.min(width, height * aspectRatio);
        int iframeWidth = Math.max((int)innerWidth, 180);
        int iframeHeight = (int) (iframeWidth * (16.0 / 9.0));
        ViewGroup.LayoutParams fixedLayoutParams = videoView.getLayoutParams();
        fixedLayoutParams.height = iframeHeight;
        fixedLayoutParams.width = iframeWidth;
        videoView.setLayoutParams(fixedLayoutParams);

        // Parameters join with & when the URL already has a query and with ? otherwise, so
        // "…?id=1" becomes "…?id=1&w=100%&h=100%&cc_load_policy=1".
        String formattedUrl = videoUrl + (videoUrl.contains("?") ? "&" : "?") + "w=100%&h=100%&cc_load_policy=1";
        String template = "<body style=\"margin: 0; padding: 0\"><iframe width=\"100%\" height=\"100%\" src=\"" + formattedUrl + "\" frameborder=\"0\" allow=\"accelerometer; autoplay; encrypted-media; gyroscope; picture-in-picture\" allowfullscreen></iframe></body>";

        // The HTML goes in as data, and the iframe fills the unpadded body.
        videoView.loadData(template, "text/html", "utf-8");
        videoView.setInitialScale(300);

        return rootLayout;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The lookup may return null when no application component API is registered, and then
        // nothing is called.
        IApplicationComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if(api != null) {
            api.refreshConfiguration();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        IApplicationComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if(api != null) {
            api.onAppBackgrounded();
        }
    }
}
