/*
 * Fills a web server row with its title, name, banner image and edit controls, and is shared by
 * the adapters that draw those rows. The selected URL and edit mode are stored on the binder, so
 * setSelectedUrl and setEditable take effect on each row's next bindView. A banner the server
 * already holds is shown at once; otherwise a spinner shows while an async image request runs, and
 * its callbacks compare the row's ViewHolder url so a recycled row is not given another server's
 * image.
 */
package epic.mychart.android.library.prelogin;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.WebServerViewBase;

public class WebServerItemBinder {
    private boolean editable;
    /**
     * Starts empty; bindView hides a row whose server URL equals this value.
     */
    private String selectedUrl;

    public WebServerItemBinder() {
        this.selectedUrl = "";
    }

    private ViewHolder getHolder(@NonNull View view, @NonNull WebServer webServer) {
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            holder.nameView = view.findViewById(R.id.WebServerListItem_Name);
            holder.titleView = view.findViewById(R.id.ListItem_Title);
            holder.homePageImage = view.findViewById(R.id.ListItem_Banner);
            holder.loadingView = view.findViewById(R.id.WebServerListItem_Loading);
            holder.deleteButton = view.findViewById(R.id.WebServerListItem_Delete);
            holder.dragHandle = view.findViewById(R.id.ListItem_Draggable);
            view.setTag(holder);
        }

        // The url is reset to the server's image handle on every bind, which is what the async
        // callbacks compare to tell whether the row still shows the same server.
        holder.url = webServer.getImageHandle();
        return holder;
    }

    private boolean isEditable() {
        return this.editable;
    }

    private boolean isStillBound(@NonNull View rootView, @NonNull WebServer webServer) {
        ViewHolder holder = (ViewHolder) rootView.getTag();
        // A view with no holder counts as still bound, and so do two null handles, since
        // TextUtils.equals treats two nulls as equal.
        return holder == null || TextUtils.equals(holder.url, webServer.getImageHandle());
    }

    private void resetBanner(@NonNull View loadingView, @NonNull ImageView bannerView) {
        bannerView.setVisibility(View.INVISIBLE);
        loadingView.setVisibility(View.GONE);
    }

    protected void loadBanner(@NonNull View rootView, @NonNull View loadingView, @NonNull ImageView bannerView, @NonNull WebServer webServer) {
        loadingView.setVisibility(View.VISIBLE);

        WebServerViewBase<Bitmap> webServerViewBase = new WebServerViewBase<Bitmap>(rootView, webServer) {
            @Override
            public void onFailed(ServerResponse errorDetails) {
                if (isStillBound(this.rootView, this.webServer)) {
                    resetBanner(loadingView, bannerView);
                }
            }

            @Override
            public void onComplete(@Nullable Bitmap image) {
                boolean imageOnScreen = false;
                if (image != null) {
                    // The image is cached on the server even when the row has moved on, so the
                    // next bind of that server shows it without another request.
                    this.webServer.setLoginBanner(image);
                    ViewHolder holder = (ViewHolder) this.rootView.getTag();
                    // Make sure the view hasn't been recycled. If it has, just let the image stay in
                    // cache instead of trying to load it into the view.
                    if (    holder != null &&
                            !StringUtils.isNullOrWhiteSpace(holder.url) &&
                            holder.url.equals(this.webServer.getImageHandle())   ) {
                        showBanner(loadingView, bannerView, image);
                        imageOnScreen = true;
                    }
                }

                // Covers both a null image and an image whose row no longer matches; unlike the
                // check above, isStillBound accepts a missing holder or two null handles, so the
                // reset can still run in those cases.
                if (!imageOnScreen && isStillBound(this.rootView, this.webServer)) {
                    // no image was returned, and the view still shows this server
                    resetBanner(loadingView, bannerView);
                }
            }
        };

        String imagePath = webServer.getImageHandle();
        Resources res = rootView.getContext().getResources();
        int targetHeight = res.getDimensionPixelSize(R.dimen.wp_server_banner_image_height);
        // Only the target height comes from resources, the banner height dimension; the width
        // argument is passed as -1.
        new CustomAsyncTask<>(webServerViewBase).getImage(imagePath, -1, targetHeight);
    }

    public void showLoading(ViewHolder holder) {
        holder.homePageImage.setVisibility(View.INVISIBLE);
        holder.loadingView.setVisibility(View.VISIBLE);
    }

    public void setSelectedUrl(String selectedUrl) {
        this.selectedUrl = selectedUrl;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    protected void showBanner(@NonNull View loadingView, @NonNull ImageView imageView, @NonNull Bitmap image) {
        imageView.setImageBitmap(image);
        imageView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
    }

    public void bindView(int i, @NonNull View view, @NonNull WebServer webServer) {
        ViewHolder holder = getHolder(view, webServer);
        // Row 0 is fixed in a branded app, or in an unbranded app whose custom server type is a
        // custom web server; the index is whatever position the caller passes, such as a child
        // position within a group.
        boolean isParentFixedWebserver = (MyChartManager.isBrandedApp() && i == 0);
        boolean isCustomWebserverWithCustomOrgText = (!MyChartManager.isBrandedApp() && WebServer.getCustomServerType() == WebServer.CustomServerType.CUSTOM_SERVER_WEBSERVER && i == 0);
        // The first item cannot be moved or deleted when its position is fixed
        boolean enableMoving = !(isParentFixedWebserver || isCustomWebserverWithCustomOrgText);

        if (webServer.getLoginBanner() != null) {
            showBanner(holder.loadingView, holder.homePageImage, webServer.getLoginBanner());
        } else {
            showLoading(holder);
            loadBanner(view, holder.loadingView, holder.homePageImage, webServer);
        }

        holder.titleView.setText(webServer.getTitle());
        holder.nameView.setText(webServer.getName());
        view.setContentDescription(view.getContext().getString(R.string.wp_webservers_organizationcelldescription, webServer.getName(), webServer.getTitle()));

        holder.deleteButton.setContentDescription(view.getContext().getString(R.string.wp_prelogin_delete_organization_accessibility_text, webServer.getTitle()));
        holder.deleteButton.setVisibility((isEditable() && enableMoving) ? View.VISIBLE : View.INVISIBLE);
        holder.dragHandle.setVisibility((isEditable() && enableMoving) ? View.VISIBLE : View.INVISIBLE);

        // In edit mode a fixed row is disabled while its delete and drag controls are hidden;
        // outside edit mode every row stays enabled.
        if (isEditable() && !enableMoving) {
            view.setEnabled(false);
        } else {
            view.setEnabled(true);
        }

        // A row whose URL equals selectedUrl keeps its space but is made invisible; setting
        // selectedUrl back to empty shows every row again unless a server's URL is itself empty.
        view.setVisibility((webServer.getUrl()).equals(selectedUrl) ? View.INVISIBLE : View.VISIBLE);
    }

    private static class ViewHolder {
        TextView nameView;
        TextView titleView;
        ImageView homePageImage;
        View loadingView;
        View deleteButton;
        View dragHandle;
        String url;
    }
}
