/*
 * Builds the images section of a test result detail: one tappable row per attached scan, plus an
 * optional link that opens a contextual feature tied to the result. Each tap goes through
 * openScan. It previews PDFs and images in-app and sends TIFF files to a deep link. For anything
 * else it notifies the listener and offers a download through a yes/no dialog. The constructor
 * captures the external organization's ID and a weak reference to the listener, and openScan reads
 * both later.
 */
package epic.mychart.android.library.testresults.detail;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.BitmapUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.google.android.material.snackbar.Snackbar;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customviews.PdfViewerActivity;
import epic.mychart.android.library.customviews.PhotoViewerActivity;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.springboard.FeatureItem;
import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.testresults.TestScan;
import epic.mychart.android.library.testresults.listeners.TestResultListener;
import epic.mychart.android.library.testresults.views.TestResultDetailItemRow;
import epic.mychart.android.library.utilities.AndroidCompat;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.DeviceUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.StringUtilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * TestDetailRow that displays images from Test Scans with additions for displaying FDI
 */
public class TestImagesRow extends TestResultDetailSection<TestResultDetail> {
    /**
     * Lowercase extensions that isPreviewable accepts. tif and tiff are listed but are checked
     * first on their own, because they also need an encrypted DCS ID.
     */
    private static final String[] FILE_EXTENSIONS = new String[]{"jpg", "jpeg", "png", "pdf", "tif", "tiff"};

    /**
     * Set only when the result belongs to an external organization. Otherwise it stays null, and
     * the org parameter is left off the TIFF preview link.
     */
    private String organizationId = null;
    /**
     * Each use calls get() and checks for null, so once the listener is collected
     * onTestScanSelected is simply skipped. The field stays null when the constructor receives no
     * listener.
     */
    private WeakReference<TestResultListener> weakListener;

    public TestImagesRow(TestResultDetail detail, TestResultListener listener) {
        super(detail, listener);
        OrganizationInfo orgInfo = detail.getOrganization();
        if (orgInfo != null && orgInfo.getExternal()) {
            organizationId = orgInfo.getOrganizationId();
        }
        if (listener != null) {
            this.weakListener = new WeakReference<>(listener);
        }
    }

    /**
     * Download a scan's file to the device using a TestScan object
     *
     * @param v The View
     * @param testScan The TestScan
     */
    private void downloadScan(final View v, final TestScan testScan) {
        // Downloads happen only from a MyChartActivity host; from any other context nothing
        // happens and no error is shown.
        if (v.getContext() instanceof MyChartActivity) {

            String fileName = testScan.getFileName();
            DeviceUtil.downloadFile((MyChartActivity) v.getContext(), fileName, testScan.getFileType(), testScan.getData(), new DeviceUtil.DownloadCallback() {
                @Override
                public void onSuccess() {
                    // A successful download is recorded against the scan's DCS ID, and a declined
                    // download does nothing.
                    SessionUtil.recordDownload(testScan.getDcsId());
                }

                @Override
                public void onFailure() {
                    Snackbar.make(v, R.string.wp_file_download_error, Snackbar.LENGTH_SHORT).show();
                }

                @Override
                public void onDeclined() {
                }
            });
        }
    }

    private String formatScanDate(Context context, TestScan scan) {
        // The scan's timestamp is formatted as medium date and time, then inserted into the
        // localized scanned-image label.
        String dateString = DateUtil.formatDateOfType(context, scan.getScanDateTime(), DateUtil.DateFormatType.MEDIUM_DATE_AND_TIME);
        return context.getString(R.string.wp_test_results_scanned_image_date, dateString);
    }

    private void openFdiFeature(Context context) {
        // Two context items carry the result's object ID and its date into the opened feature.
        List<FeatureItem> contextItems = new ArrayList<>(2);
        FeatureItem idContextItem = new FeatureItem("1", "ORD", detail.getObjectId());
        FeatureItem dateContextItem = new FeatureItem("1", "DAT", detail.getDate());
        contextItems.add(idContextItem);
        contextItems.add(dateContextItem);

        CustomFeature feature = new CustomFeature();
        // The feature uses the result's FDI ID and is marked not required. open receives context
        // cast to Activity, so this must run with an Activity context.
        feature.setFdiIdAndRequired(detail.getFdiid(), false);
        feature.setFeatureType(CustomFeature.WPFeatureType.CONTEXTUAL_FDI);
        feature.open((Activity) context, contextItems, detail.getOrganization());
    }

    private boolean shouldShowFdiRow() {
        // The link appears whenever the result has a non-empty FDI ID, whether or not any scans
        // exist.
        return !StringUtilities.isEmpty(detail.getFdiid());
    }

    private boolean hasScans() {
        // The hasScans flag is not enough on its own: the scan list and its items must also be
        // non-null and non-empty. This keeps the loop in createContentView away from a null list.
        return  detail.hasScans() &&
                detail.getScans() != null && detail.getScans().getItems() != null
                && !detail.getScans().getItems().isEmpty();
    }

    private boolean isPreviewable(TestScan scan) {
        // Lowercasing makes the check case-insensitive: "PDF" becomes "pdf" and is previewable,
        // while "docx" is not. TIFF files count only with an encrypted DCS ID, because openScan
        // previews them through a deep link that carries that ID.
        String fileExtension = StringUtilities.toLowerCaseSafe(scan.getFileType());
        if (fileExtension.equals("tif") || fileExtension.equals("tiff")) {
            return !StringUtilities.isEmpty(scan.getEncryptedDcsId());
        } else {
            return Arrays.asList(FILE_EXTENSIONS).contains(fileExtension);
        }
    }

    private TextView createFdiLink(Context context) {
        TextView fdiLink = new TextView(context);
        fdiLink.setTextAppearance(context, R.style.WP_Text_Body);
        fdiLink.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        fdiLink.setText(CustomStrings.lookupString(context, CustomStrings.StringType.TEST_RESULT_DETAIL_FDI_ROW_BODY));
        fdiLink.setTextColor(AndroidCompat.getColorCompat(context, R.color.wp_text_link));
        fdiLink.setPaintFlags(fdiLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        return fdiLink;
    }

    private void openScan(View v, TestScan testScan) {
        if (!isPreviewable(testScan)) {
            // If no source data is available to preview (or download) the file, show a toast notifying the file can't be displayed
            if ((testScan.getData() == null || testScan.getData().length == 0) && StringUtilities.isEmpty(testScan.getFileType())) {
                ToastUtil.makeText(v.getContext(), R.string.wp_alert_title_unsupportedFile, Toast.LENGTH_SHORT).show();
                return;
            }
            // When data or a file type exists, the listener hears of the selection before the
            // download prompt appears. The TIFF fallback below keeps the same order.
            TestResultListener l = weakListener != null ? weakListener.get() : null;
            if (l != null) {
                l.onTestScanSelected(testScan);
            }
            // Since the file cannot be displayed, ask the user if they would like to download the file
            showPreviewUnavailable(v, testScan);
            return;
        }

        String fileType = StringUtilities.toLowerCaseSafe(testScan.getFileType());
        // TIFFs are not rendered locally. When the server supports it, a previewtiff deep link
        // opens the preview; it is built from the encrypted DCS ID plus, for external
        // organizations, the org ID.
        if (fileType.equals("tif") || fileType.equals("tiff")) {
            Context context = v.getContext();
            WebServer server = Session.getServer();
            if (server != null && server.isSupported()) {
                HashMap<String, String> parameters = new HashMap<>();
                parameters.put("dcsID", testScan.getEncryptedDcsId());
                if (!StringUtils.isBlank(organizationId)) {
                    parameters.put("org", organizationId);
                }
                String deepLink = DeepLinkManager.buildEpicHttpUrl("previewtiff", parameters);

                DeepLinkManager.handleDeepLink(context, deepLink, null);
            }
            else {
                // Without a server that supports the deep link, a TIFF takes the same
                // notify-then-offer-download path as an unpreviewable file.
                TestResultListener l = weakListener != null ? weakListener.get() : null;
                if (l != null) {
                    l.onTestScanSelected(testScan);
                }
                // Since the file cannot be displayed, ask the user if they would like to download the file
                showPreviewUnavailable(v, testScan);
            }
        }
        else {
            Intent intent;

            String fileName = testScan.getFileName();
            // Attempt to preview the file by opening the PDF or PhotoViewerActivity
            switch(fileType) {
                case "pdf": {
                    // PDFs go to the PDF viewer as raw bytes, along with the file name and the DCS
                    // ID.
                    intent = PdfViewerActivity.createIntent(v.getContext(), testScan.getData(), fileName, true, true, testScan.getDcsId());
                    v.getContext().startActivity(intent);
                    break;
                }
                default: {
                    // The other previewable types (jpg, jpeg, png) are turned into a Uri first; if
                    // that returns null, the tap does nothing.
                    Uri oUri = SessionUtil.toUri(testScan.getData());
                    if (oUri != null) {
                        intent = PhotoViewerActivity.createIntentWithFileName(v.getContext(), oUri.getPath(), true, true, testScan.getDcsId(), fileName);
                        v.getContext().startActivity(intent);
                    }
                    break;
                }
            }
        }
    }

    private void loadScanThumbnail(ImageView target, TestScan scan) {
        // Only previewable file types get a thumbnail
        if (!isPreviewable(scan)) {
            // An unpreviewable scan keeps whatever image the inflated layout provides.
            return;
        }

        // Use an icon for PDF and TIFF files, otherwise decode the image from the file's data
        String fileType = StringUtilities.toLowerCaseSafe(scan.getFileType());
        switch(fileType) {
            case "pdf":
                target.setImageResource(R.drawable.wp_pdf_icon);
                break;
            case "tif":
            case "tiff":
                target.setImageResource(R.drawable.wp_tiff_icon);
                break;
            default:
                // The thumbnail dimension is rounded to whole pixels and passed as the target
                // width for decoding. If decoding returns null, the layout's image stays in place.
                int pixelWidth = Math.round(target.getResources().getDimension(R.dimen.wp_testdetail_scan_image_width_height));
                Bitmap image = BitmapUtil.decodeSampledBitmap(scan.getData(), pixelWidth);
                if (image != null) {
                    target.setImageBitmap(image);
                }
        }
    }

    private void showPreviewUnavailable(final View v, final TestScan testScan) {
        Context context = v.getContext();
        // The dialog needs a FragmentActivity's fragment manager; from any other context the
        // prompt is skipped silently.
        if (!(context instanceof FragmentActivity)) {
            return;
        }

        // Create an alert dialog with yes/no buttons to determine if the
        // user would like to download the file
        AlertUtil.AlertDialogFragment dialog = AlertUtil.createAlert(context, Session.getServer(), "", context.getString(R.string.wp_generic_unable_to_preview_document_android), Boolean.TRUE);
        // Choosing yes starts downloadScan with the same view and scan; the no button is given no
        // listener.
        dialog.setPositiveButton(context.getString(R.string.wp_generic_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                downloadScan(v, testScan);
            }
        });
        dialog.setNegativeButton(context.getString(R.string.wp_generic_no), null);
        dialog.show(((FragmentActivity) context).getSupportFragmentManager(), null);
    }

    @Override
    protected View createContentView(final Context context) {
        // Add each scan image in its own row
        TestResultDetailItemRow section = new TestResultDetailItemRow(context);
        if (hasScans()) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Tracks the first scan row so its separator can be hidden. With three scans, only the
            // second and third rows show a separator, so lines appear only between rows.
            boolean first = true;
            for (final TestScan m : detail.getScans().getItems()) {
                View scanImageRow = inflater.inflate(R.layout.wp_tes_scan_image_row, section, false);

                ImageView ivScanThumbnail = scanImageRow.findViewById(R.id.wp_testresult_scan_image);
                loadScanThumbnail(ivScanThumbnail, m);

                TextView tvScanDate = scanImageRow.findViewById(R.id.wp_testresult_scan_on);
                // Each row shows its own scan's date. The date is only displayed and is not used
                // by downloadScan or openScan for file names.
                String scanDateText = formatScanDate(context, m);
                tvScanDate.setText(scanDateText);

                // In right-to-left layouts the arrow is mirrored horizontally by a negative X
                // scale.
                if (context.getResources().getBoolean(R.bool.wp_is_right_to_left)) {
                    View arrow = scanImageRow.findViewById(R.id.wp_testresult_scan_image_arrow);
                    arrow.setScaleX(-1.0f);
                }

                // Each listener captures its own scan m, so a tap opens the scan of that row.
                scanImageRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openScan(v, m);
                    }
                });

                if (first) {
                    View separator = scanImageRow.findViewById(R.id.wp_testresult_scan_image_separator);
                    separator.setVisibility(View.GONE);
                    first = false;
                }

                section.addToRow(scanImageRow);
            }
        }

        // The FDI link is added after all scan rows, so it sits below them.
        if (shouldShowFdiRow()) {
            TextView fdiLink = createFdiLink(context);
            fdiLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFdiFeature(context);
                }
            });
            section.addToRow(fdiLink);
        }

        return section;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.wp_testdetail_images_row_title);
    }

    @Override
    public boolean isAvailable() {
        // The section is shown if it has scans, an FDI link or both. With neither,
        // createContentView would return an empty row.
        return shouldShowFdiRow() || hasScans();
    }

    @Override
    public boolean hasHeader() {
        return true;
    }
}
