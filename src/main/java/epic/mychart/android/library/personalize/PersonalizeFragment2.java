/*
 * Shows one editable card per patient access and lets the user change that patient's photo,
 * nickname and tint color, holding each edit locally until a save. Per-patient state lives in
 * arrays indexed by patient index: staged photo URIs, nickname view ids and color indices. Three
 * sets record which indices changed for each kind of edit. A photo change runs through a choice
 * dialog, then a camera or chooser activity, then an optional crop activity, and ends in
 * setPatientPhoto; request codes 1, 2 and 3 link these steps. Saving sends one asynchronous
 * request per changed entry and counts completions, so only the last one toasts, notifies the host
 * listener and finishes the activity, or shows an error. Staged state is written to and read back
 * from the saved-instance bundle.
 */
package epic.mychart.android.library.personalize;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.SmartGridLayout;
import com.brivitra.patientengagement.core.utilities.CharacterSetInputFilter;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.utilities.file.FileChooserType;
import com.brivitra.patientengagement.core.utilities.file.FileUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.AttachmentFile;
import epic.mychart.android.library.customobjects.ExternalFile;
import epic.mychart.android.library.customobjects.PatientImageDrawable;
import epic.mychart.android.library.custominterfaces.LoadCallback;
import epic.mychart.android.library.dialogs.LoadingDialogBuilder;
import epic.mychart.android.library.fragments.AlertDialogFragment;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.general.AccessStatus;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.messages.Attachment;
import epic.mychart.android.library.utilities.AndroidCompat;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.DeviceUtil;
import epic.mychart.android.library.utilities.IntentUtils;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.ThemeUiUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A legacy fragment that lets the user personalize each patient's photo, nickname and color.
 */
public class PersonalizeFragment2 extends MyChartFragment implements View.OnClickListener, DialogInterface.OnClickListener, FileUtil.FileChooserTypeSelectionListener {

    /**
     * An interface that defines how communication back to hosting activity will occur.
     */
    public interface PersonalizeListener {
        /**
         * Receives the union of patient indices whose color, photo or nickname changed. It is
         * called only after every request of a save has finished with none failing.
         */
        void onPersonalizeChanged(HashSet<Integer> changedPatients);
    }

    /**
     * Caches the child-view lookups for one patient card, so each card's findViewById calls run
     * only once.
     */
    private static class PatientViewHolder {
        private final ImageView photoImage;
        private final View addButton;
        private final Button editButton;
        private final TextView nicknameField;
        private final TextView patientNameField;
        private final TextView selfProxyText;
        private final SmartGridLayout colorGrid;
        private final TextView colorLabel;
        private final RelativeLayout accessWarning;
        private final TextView expiresText;

        private PatientViewHolder(View itemView) {
            photoImage = itemView.findViewById(R.id.wp_fragment_personalize_item_ptphoto);
            addButton = itemView.findViewById(R.id.wp_fragment_personalize_item_btnadd);
            editButton = itemView.findViewById(R.id.wp_fragment_personalize_item_btnedit);
            nicknameField = itemView.findViewById(R.id.wp_fragment_personalize_item_nickname);
            patientNameField = itemView.findViewById(R.id.wp_fragment_personalize_item_patientname);
            selfProxyText = itemView.findViewById(R.id.wp_fragment_personalize_item_selfproxymessage);
            colorGrid = itemView.findViewById(R.id.wp_fragment_personalize_item_colors);
            colorLabel = itemView.findViewById(R.id.wp_fragment_personalize_item_colorlabel);
            accessWarning = itemView.findViewById(R.id.wp_patient_access_warning);
            expiresText = itemView.findViewById(R.id.wp_patient_access_expires_text);
        }

        /**
         * Returns the holder stored under the viewholder tag, or builds one and stores it on first
         * use. Repeated calls on the same view therefore return the same holder. Callers reach
         * cards through itemContainer.getChildAt(patientIndex).
         */
        private static PatientViewHolder from(View itemView) {
            PatientViewHolder viewHolder = (PatientViewHolder) itemView.getTag(R.id.wp_key_tag_viewholder);
            if (viewHolder == null) {
                viewHolder = new PatientViewHolder(itemView);
                itemView.setTag(R.id.wp_key_tag_viewholder, viewHolder);
            }

            return viewHolder;
        }
    }

    /**
     * The two flags decide which entries getPhotoOptions offers. hasCamera is computed in
     * restoreState. hasRemovePhoto is recomputed on every photo-button click in showPhotoDialog.
     */
    boolean hasCamera;
    boolean hasRemovePhoto;
    /**
     * Nickname field view ids indexed by patient index; 0 means no id has been assigned yet. Saved
     * with the instance state, so recreated cards get the same id back.
     */
    private int[] nicknameIds;
    private ArrayList<PatientAccess> patientAccesses;
    /**
     * Staged photo URI per patient index. Null means no new photo, and Uri.EMPTY is staged when
     * the user deletes the photo. Read by card rendering, by getPatientPhoto and by saveChanges.
     */
    private Uri[] newImages;
    /**
     * Selected proxy-color index per patient index. Seeded from each account's resolved color and
     * updated by onColorSelected.
     */
    private int[] colorIndices;
    private LinearLayout itemContainer;
    private PatientAccess selectedPatient;
    private AlertDialogFragment dialogFragment;
    private AlertDialogFragment progressFragment;
    /**
     * Patient indices with pending edits, one set per edit kind. The sum of their sizes is the
     * number of requests saveChanges sends. The same index may sit in several sets, and each
     * membership counts once.
     */
    private final Set<Integer> nicknameChangedIds = new HashSet<>(Session.getPatientAccessCount());
    private final Set<Integer> imageChangedIds = new HashSet<>(Session.getPatientAccessCount());
    private final Set<Integer> colorChangedIds = new HashSet<>(Session.getPatientAccessCount());
    private String photoOption;
    private String chooseOption;
    private String deleteOption;

    /**
     * Restored from the bundle and read in onStart to decide whether a dialog fragment needs to be
     * shown again.
     */
    private boolean isDialogAdded = false;
    private boolean isProgressAdded = false;

    /**
     * Set when the user picks save from the unsaved-changes prompt, and kept across recreation in
     * the bundle.
     */
    private boolean finishAfterSave = false;
    /**
     * Reset at the start of every save. Any failing callback sets it, and the last completion
     * reads it to pick the success or the error path.
     */
    private boolean saveFailed = false;
    private PersonalizeListener listener;
    /**
     * Maps a file URI string to the ExternalFile created for a camera capture or imported from the
     * chooser. The result handler finds the file by the URI kept in preferences, and the map is
     * also handed to the crop intent builder.
     */
    private HashMap<String, ExternalFile> externalFiles = new HashMap<>();

    // Counts finished save requests; pendingCount is the number to wait for
    private final AtomicInteger pendingSaveCounter = new AtomicInteger();
    /**
     * Total number of requests sent by the current save. The completion whose counter value equals
     * it is the one that acts.
     */
    private int pendingCount;

    /**
     * Displays an image as selected with a checkmark on top.
     */
    private void showSelectedColor(ImageView colorImage, @ColorInt int colorId) {
        // Tints the checked-swatch drawable with this swatch's own color, so the checkmark frame
        // matches the color.
        Drawable d = ThemeUiUtil.tintDrawable(getContext().getDrawable(R.drawable.wp_legacy_personalize_item_color_selected), colorId);
        colorImage.setSelected(true);
        colorImage.setImageDrawable(d);
        // Expands the swatch with an overshoot tension of 4, so it briefly grows past full size
        // before settling. Fill-after keeps the final expanded scale once the animation ends.
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.wp_expand);
        animation.setFillEnabled(true);
        animation.setFillAfter(true);
        Interpolator overshootInterpolator = new OvershootInterpolator(4f);
        animation.setInterpolator(overshootInterpolator);
        colorImage.startAnimation(animation);
    }

    /**
     * Restores an image from selected with checkmark to unselected.
     */
    private void showUnselectedColor(ImageView colorImage, @ColorInt int colorId) {
        // Swaps back to the unchecked drawable in the same tint.
        colorImage.setImageDrawable(ThemeUiUtil.tintDrawable(getContext().getDrawable(R.drawable.wp_legacy_personalize_item_color_unselected), colorId));
        colorImage.setSelected(false);
        // Attaches the contract animation with setAnimation rather than starting it. Fill-after
        // keeps the swatch at its contracted size afterwards.
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.wp_contract);
        animation.setFillEnabled(true);
        animation.setFillAfter(true);
        colorImage.setAnimation(animation);
    }

    /**
     * Build color picker.
     *
     * @param viewHolder {@link PatientViewHolder}
     */
    private void buildColorPicker(final PatientViewHolder viewHolder, final LayoutInflater inflater, final PatientAccess access) {
        // With only one proxy color there is nothing to choose, so both the grid and its label are
        // hidden and no swatches are built.
        int colorListCount = ThemeUiUtil.getProxyColors(getContext()).length();
        if (colorListCount == 1) {
            viewHolder.colorGrid.setVisibility(View.GONE);
            viewHolder.colorLabel.setVisibility(View.GONE);
            return;
        }
        viewHolder.colorGrid.setItemWidth(Math.round(getResources().getDimension(R.dimen.wp_personalize_button_size)));
        //Add colors to array.
        TypedArray proxyColors = ThemeUiUtil.getProxyColors(getContext());
        List<Integer> colors = new ArrayList<>(colorListCount);
        for (int i = 0; i < colorListCount; i++) {
            int color = proxyColors.getColor(i, 0);
            if (color != Color.TRANSPARENT) {
                colors.add(color);
            }
        }

        // The swatch whose running index equals this patient's stored color index starts selected,
        // and every other swatch starts unselected.
        Integer accessSelectedIndex = colorIndices[access.getPatientIndex()];
        int index = 0;
        for (@ColorInt int color : colors) {
            // Each swatch carries its patient and its index as tags, so the shared onClick can
            // route it to onColorSelected without any extra lookup.
            ImageView colorImage = (ImageView) inflater.inflate(R.layout.wp_legacy_patient_preference_colorpicker, viewHolder.colorGrid, false);
            colorImage.setTag(R.id.wp_key_tag_patient, access);
            colorImage.setTag(R.id.wp_key_tag_colorindex, index);
            colorImage.setOnClickListener(this);
            // The accessibility label uses the position plus one and the full array length. For
            // example, the third swatch of an eight-entry array is read as 3 of 8.
            colorImage.setContentDescription(getContext().getString(R.string.wp_personalize_color_accessibility_label,
                    String.valueOf(index + 1), String.valueOf(colorListCount)));
            if (index == accessSelectedIndex) {
                showSelectedColor(colorImage, color);
            } else {
                showUnselectedColor(colorImage, color);
            }

            viewHolder.colorGrid.addView(colorImage);
            index++;
        }
    }

    /**
     * Adds an item view to the container for the given patient access.
     *
     * @param itemContainer The container to add the patient item to.
     * @param inflater The layout inflater.
     * @param access The patient access to add.
     */
    private void addPatientItem(LinearLayout itemContainer, LayoutInflater inflater, final PatientAccess access) {
        // Builds one card for this patient. Every per-patient array lookup below uses
        // access.getPatientIndex().
        CardView patientFrame = (CardView) inflater.inflate(R.layout.wp_legacy_patient_preference_item, itemContainer, false);
        PatientViewHolder viewHolder = PatientViewHolder.from(patientFrame);

        //Check to see if id exists.
        int id = nicknameIds[access.getPatientIndex()];
        if (id == 0) {
            id = AndroidCompat.generateViewIdLegacy(getActivity());
        }

        viewHolder.nicknameField.setId(id);
        nicknameIds[access.getPatientIndex()] = id;
        // Nickname input is limited to the allowed character set and to 20 characters, the same
        // limit getNicknameAt applies to the fallback name.
        viewHolder.nicknameField.setFilters(new InputFilter[]{new CharacterSetInputFilter(getContext()), new InputFilter.LengthFilter(20)});

        if (PersonalizeUtils.canPersonalize()) {
            viewHolder.nicknameField.setVisibility(View.VISIBLE);
            // The text is set before the watcher is attached, so filling in the current nickname
            // does not mark the patient as changed.
            viewHolder.nicknameField.setText(access.getNickname());

            // Any edit marks this patient's nickname as changed, including typing the original
            // text back. The index is removed only when a save succeeds or state is restored.
            viewHolder.nicknameField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    nicknameChangedIds.add(access.getPatientIndex());
                }
            });
        } else {
            viewHolder.nicknameField.setVisibility(View.GONE);
        }

        viewHolder.patientNameField.setText(access.getName());
        String refusalMessage = getRefusalMessage(access);
        if (!StringUtils.isBlank(refusalMessage)) {
            viewHolder.selfProxyText.setVisibility(View.VISIBLE);
            viewHolder.selfProxyText.setText(refusalMessage);
        } else {
            viewHolder.selfProxyText.setVisibility(View.GONE);
        }

        // Without a theme the edit button keeps the text color from its layout.
        IPETheme theme = ContextProvider.getTheme();
        if (theme != null) {
            int color = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR);
            viewHolder.editButton.setTextColor(color);
        }

        // A staged URI takes precedence over the stored session photo, so rebuilt cards show picks
        // that are not yet saved.
        Bitmap photo = null;
        if (newImages[access.getPatientIndex()] != null) {
            Uri photoUri = newImages[access.getPatientIndex()];
            photo = SessionUtil.decodeImage(getContext(), photoUri);
        } else {
            photo = SessionUtil.getPatientPhoto(getContext(), access.getPatientIndex());
        }

        // The photo drawable is tinted with the patient's currently selected proxy color, which
        // may be an unsaved choice.
        int tintColor = ThemeUiUtil.getProxyColor(getContext(), colorIndices[access.getPatientIndex()]);
        PatientImageDrawable photoDrawable = ThemeUiUtil.createPatientImage(getContext(), photo, tintColor, access.getNickname());
        viewHolder.photoImage.setImageDrawable(photoDrawable);
        // Button visibility follows the bitmap the drawable ends up holding, not the raw decoded
        // photo.
        updatePhotoButtons(viewHolder, photoDrawable.getBitmap());

        viewHolder.addButton.setOnClickListener(this);
        viewHolder.editButton.setOnClickListener(this);
        viewHolder.nicknameField.clearFocus();
        // Both buttons carry the patient, so showPhotoDialog knows which card was tapped.
        viewHolder.addButton.setTag(R.id.wp_key_tag_patient, access);
        viewHolder.editButton.setTag(R.id.wp_key_tag_patient, access);

        buildColorPicker(viewHolder, inflater, access);

        // Only accesses that are expiring soon show the warning, together with their expiration
        // text.
        if (access.getAccessStatus() == AccessStatus.EXPIRING_SOON) {
            viewHolder.accessWarning.setVisibility(View.VISIBLE);
            viewHolder.expiresText.setText(getContext().getString(
                    R.string.wp_personalize_access_expiration_message,
                    access.getExpirationText(getContext())));
        }
        else {
            viewHolder.accessWarning.setVisibility(View.GONE);
        }

        // Cards are appended in list order. Other methods fetch a card by
        // getChildAt(patientIndex), which relies on a card's position matching its patient index.
        itemContainer.addView(patientFrame);
    }

    /**
     * Display the progress dialog.
     */
    private void showProgressDialog() {
        // The loading dialog is built once, cannot be cancelled, and is reused for later saves.
        if (progressFragment == null) {
            progressFragment = AlertDialogFragment.newInstance();
            LoadingDialogBuilder builder = new LoadingDialogBuilder(getContext());
            builder.setCancelable(false);
            progressFragment.setBuilder(builder);
        }

        progressFragment.show((getActivity()).getSupportFragmentManager(), ".springboard.LegacyPersonalizeFragment#_progressFragment");
    }

    /**
     * Set a new patient photo.
     *
     * @param imageUri The uri for the patient photo.
     */
    private void setPatientPhoto(Uri imageUri) {
        // Decodes the picked image, redraws the selected patient's card with its current tint,
        // updates the buttons, marks the index as changed and stages the URI. Requires
        // selectedPatient, which showPhotoDialog sets.
        Bitmap newImage = SessionUtil.decodeImage(getContext(), imageUri);
        PatientViewHolder patientHolder = PatientViewHolder.from((CardView) itemContainer.getChildAt(selectedPatient.getPatientIndex()));
        int tintColor = ThemeUiUtil.getProxyColor(getContext(), colorIndices[selectedPatient.getPatientIndex()]);
        PatientImageDrawable newImageDrawable = ThemeUiUtil.createPatientImage(getContext(), newImage, tintColor, selectedPatient.getNickname());
        patientHolder.photoImage.setImageDrawable(newImageDrawable);
        updatePhotoButtons(patientHolder, newImage);

        if (!imageChangedIds.contains(selectedPatient.getPatientIndex())) {
            imageChangedIds.add(selectedPatient.getPatientIndex());
        }

        // The staged URI is what saveChanges uploads and what getPatientPhoto decodes on later
        // redraws.
        newImages[selectedPatient.getPatientIndex()] = imageUri;
    }

    /**
     * Show the cropping activity. Uses {@link IntentUtils#getCropIntent(Context, AttachmentFile, int, int, HashMap, boolean)}
     * to open where/if crop is supported.
     *
     * @param croppedFile The image file to crop.
     */
    private void startImageCrop(AttachmentFile croppedFile) {
        // The crop output is square, with each side taken from an integer resource.
        int photo_width = getContext().getResources().getInteger(R.integer.wp_croppedpatientside);
        int photo_height = photo_width;
        // The builder may return null. If it does, or if launching throws, cropStarted stays false
        // and the uncropped file is applied directly.
        Intent intent = IntentUtils.getCropIntent(getContext(), croppedFile, photo_width, photo_height, externalFiles, false);
        boolean cropStarted = false;
        if (intent != null) {
            try {
                // Request code 3 sends the crop result to the crop branch of
                // onPostLoginActivityResult. The output URI is kept in preferences so that branch
                // can read it back later.
                startActivityForResult(intent, 3);
                //Save output file
                String uriOutputString = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString();
                AppPreferences.putString("croppedusericonlocation", uriOutputString);
                cropStarted = true;
            } catch (Exception ignore) {
            }
        }

        if (!cropStarted) {
            setPatientPhoto(croppedFile.getFileUri());
        }
    }

    /**
     * Get the patient photo for a given patient.
     *
     * @param access The patient access object to get the patient photo for.
     *
     * @return The {@link Bitmap} to use as the patient photo.
     */
    private Bitmap getPatientPhoto(PatientAccess access) {
        // Returns the staged image when one exists, otherwise the stored photo for the patient.
        int id = access.getPatientIndex();
        Uri newImage = newImages[id];
        if (newImage == null) {
            return access.getPhoto(getContext(), false);
        } else {
            return SessionUtil.decodeImage(getContext(), newImage);
        }
    }

    /**
     * Get the nickname for a patient from the view container.
     *
     * @param position The position in the view container.
     *
     * @return The {@link String} name of the patient.
     */
    private String getNicknameAt(int position) {
        // A blank nickname falls back to the displayed patient name. That name is cut to 20
        // characters and trimmed again, so a name whose 20th character is a space saves as 19
        // characters.
        String name = PatientViewHolder.from(itemContainer.getChildAt(position)).nicknameField.getText().toString().trim();
        if (name.isEmpty()) {
            name = PatientViewHolder.from(itemContainer.getChildAt(position)).patientNameField.getText().toString().trim();
            //Truncate to the 20 character nickname limit.
            if (name.length() > 20) {
                name = name.substring(0, 20).trim();
            }
        }
        return name;
    }

    /**
     * Returns the self or proxy refusal message for a current patient
     *
     * @param access the patient
     *
     * @return the self or proxy refusal message
     */
    private String getRefusalMessage(PatientAccess access) {
        // Returns the formatted refusal text for a patient that has a refusal. For a null access
        // or no refusal it returns an empty string, which hides the message.
        if (access != null && access.hasRefusal()) {
            String message = getContext().getString(R.string.wp_personalize_refusal_message, SessionUtil.getDisplayName(getContext(), access));
            return message;
        } else {
            return "";
        }
    }

    /**
     * Set buttons at top right of image.
     *
     * @param patientHolder
     */
    private void updatePhotoButtons(PatientViewHolder patientHolder, Bitmap photo) {
        // Adding a photo is allowed when the current session patient holds the PHOTOUPLOAD
        // security point, or when security points are not enforced.
        boolean shouldAllowAdd = Session.hasSecurityPoint("PHOTOUPLOAD", Session.getCurrentPatientAccess()) || !Session.enforcesSecurityPoints();
        int addVisibility = shouldAllowAdd ? View.VISIBLE : View.GONE;
        int editVisibility = View.GONE;
        float alpha;
        // With no photo, the image is dimmed to 0.75 and only the add button can show. With a
        // photo, the image is fully opaque, the edit button takes over the add button's allowed
        // visibility, and add is hidden.
        if (photo == null) {
            alpha = 0.75f;
        } else {
            alpha = 1.0f;
            editVisibility = addVisibility;
            addVisibility = View.GONE;
        }

        patientHolder.photoImage.setAlpha(alpha);
        patientHolder.editButton.setVisibility(editVisibility);
        patientHolder.addButton.setVisibility(addVisibility);
    }

    /**
     * Method for use in the callback of the PersonalizeUtils class.
     * Called once for every request to persist, regardless of status(pass/fail).
     * Acts only once all requests have finished.
     */
    private void onSaveTaskComplete() {
        // The atomic increment gives each callback a distinct number, so exactly one completion
        // per save matches pendingCount. For example, two color changes and one nickname change
        // give a pendingCount of 3, and only the third callback proceeds.
        int callNum = pendingSaveCounter.incrementAndGet();

        // Only call on the last completion.
        if (callNum == pendingCount) {
            if (!saveFailed) {
                Toast.makeText(getContext(), R.string.wp_fragment_personalize_changessaved, Toast.LENGTH_SHORT).show();

                if (progressFragment != null && progressFragment.isAdded()) {
                    progressFragment.dismiss();
                }

                // The changed sets are cleared only when a listener is attached. Without one they
                // stay filled, and the activity still finishes.
                if (listener != null) {
                    HashSet<Integer> changedPatients = new HashSet<>();
                    changedPatients.addAll(colorChangedIds);
                    changedPatients.addAll(imageChangedIds);
                    changedPatients.addAll(nicknameChangedIds);
                    listener.onPersonalizeChanged(changedPatients);
                    colorChangedIds.clear();
                    nicknameChangedIds.clear();
                    imageChangedIds.clear();
                }

                getActivity().finish();
            } else {
                if (progressFragment != null && progressFragment.isAdded()) {
                    progressFragment.dismiss();
                }
                // On failure the changed sets are kept, so hasUnsavedChanges stays true and
                // another save sends every entry again, including those that succeeded.
                displayOkAlertForFragment(R.string.wp_personalize_error_failed_save, 0, false);
            }
        }
    }

    /**
     * Rebuilds staged state from the bundle when one exists, otherwise starts fresh from the
     * session. It then reloads the camera flag, the option strings and any dialog fragments found
     * by tag.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            isDialogAdded = savedInstanceState.getBoolean(".springboard.LegacyPersonalizeFragment#_isDialogAdded");
            isProgressAdded = savedInstanceState.getBoolean(".springboard.LegacyPersonalizeFragment#_isProgressAdded");

            selectedPatient = savedInstanceState.getParcelable(".springboard.LegacyPersonalizeFragment#_selectedPt");
            colorChangedIds.clear();
            imageChangedIds.clear();
            nicknameChangedIds.clear();
            colorChangedIds.addAll(savedInstanceState.getIntegerArrayList(".springboard.LegacyPersonalizeFragment#_ptNdxChangedColor"));
            nicknameChangedIds.addAll(savedInstanceState.getIntegerArrayList(".springboard.LegacyPersonalizeFragment#_ptNdxChangedNickname"));
            imageChangedIds.addAll(savedInstanceState.getIntegerArrayList(".springboard.LegacyPersonalizeFragment#_ptNdxChangedImage"));
            patientAccesses = savedInstanceState.getParcelableArrayList(".springboard.LegacyPersonalizeFragment#_patientAccessList");

            // The bundle returns Parcelable[]. Copying into a new Uri[] restores the typed array,
            // because System.arraycopy type-checks each element at runtime.
            Parcelable[] images = savedInstanceState.getParcelableArray(".springboard.LegacyPersonalizeFragment#_newImages");

            if (images != null) {
                newImages = new Uri[images.length];
                System.arraycopy(images, 0, newImages, 0, images.length);
            } else {
                newImages = new Uri[Session.getPatientAccessCount()];
            }
            nicknameIds = savedInstanceState.getIntArray(".springboard.LegacyPersonalizeFragment#_nicknameIds");
            colorIndices = savedInstanceState.getIntArray(".springboard.LegacyPersonalizeFragment#_colorIndices");
            finishAfterSave = savedInstanceState.getBoolean(".springboard.LegacyPersonalizeFragment#_isFinishAfterSave");
            // The map comes back through Serializable and is cast back to the HashMap it was saved
            // as.
            externalFiles = (HashMap<String, ExternalFile>) savedInstanceState.getSerializable(".springboard.LegacyPersonalizeFragment#_uriExternalFileMap");
        } else {
            // On a fresh start the list is copied from the session and every staging array is
            // sized to the session's access count. Each color index is derived from the color
            // resolved for the patient's account.
            patientAccesses = new ArrayList<>(Session.getPatientAccessList());
            newImages = new Uri[Session.getPatientAccessCount()];
            nicknameIds = new int[Session.getPatientAccessCount()];
            // Matches the array default. A 0 entry tells addPatientItem to generate an id.
            Arrays.fill(nicknameIds, 0);
            colorIndices = new int[Session.getPatientAccessCount()];
            for (PatientAccess pa : Session.getPatientAccessList()) {
                @ColorInt int color = ThemeUiUtil.resolveColor(getContext(), pa.getAccountId());
                colorIndices[pa.getPatientIndex()] = ThemeUiUtil.indexOfProxyColor(getContext(), color);
            }
            externalFiles = new HashMap<>();
        }

        // The option strings are loaded from resources here, because the dialog click handler
        // matches the tapped item by comparing its text with them.
        hasCamera = DeviceUtil.hasCameraFeature(getContext()) && DeviceUtil.isCameraEnabled();
        photoOption = getString(R.string.wp_titledmychartactivity_iconmenuphoto);
        chooseOption = getString(R.string.wp_titledmychartactivity_iconmenuchoose);
        deleteOption = getString(R.string.wp_fragment_patientinfo_deletephoto);
        // After recreation the dialogs are looked up again by their tags, so onStart can show them
        // if they were visible before.
        dialogFragment = (AlertDialogFragment) getChildFragmentManager().findFragmentByTag(".springboard.LegacyPersonalizeFragment#_dialogFragment");
        progressFragment = (AlertDialogFragment) getChildFragmentManager().findFragmentByTag(".springboard.LegacyPersonalizeFragment#_progressFragment");
    }

    /**
     * Offers the camera option only when a camera is usable, and the delete option only when the
     * patient has a photo. Positions therefore shift between the four possible lists.
     */
    private CharSequence[] getPhotoOptions() {
        if (hasCamera) {
            if (hasRemovePhoto) {
                return new CharSequence[]{photoOption, chooseOption, deleteOption};
            } else {
                return new CharSequence[]{photoOption, chooseOption};
            }
        } else {
            if (hasRemovePhoto) {
                return new CharSequence[]{chooseOption, deleteOption};
            } else {
                return new CharSequence[]{chooseOption};
            }
        }
    }

    /**
     * Retained instance: across activity recreation the same fragment object and its fields are
     * kept and onCreate is not called again. The bundle branch of restoreState runs only when the
     * fragment itself is rebuilt.
     */
    public static PersonalizeFragment2 newInstance() {
        Bundle args = new Bundle();
        PersonalizeFragment2 fragment = new PersonalizeFragment2();
        fragment.setArguments(args);
        fragment.setRetainInstance(true);
        return fragment;
    }

    private void showPhotoDialog(View button) {
        // Records the tapped patient for the later activity result, and sets hasRemovePhoto from
        // the staged or stored photo. Both must be set before getPhotoOptions is called, because
        // the click handler rebuilds the same list.
        selectedPatient = (PatientAccess) button.getTag(R.id.wp_key_tag_patient);
        Bitmap patientPhoto = getPatientPhoto(selectedPatient);
        hasRemovePhoto = patientPhoto != null;

        // Build dialog
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setItems(getPhotoOptions(), this);
        dialogFragment = AlertDialogFragment.newInstance();
        dialogFragment.setBuilder(dialog);
        // The choice dialog is added through a transaction on the activity's fragment manager
        // under the dialog tag. onSaveInstanceState checks whether it is added.
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

        // Add the Alert Dialog Fragment.
        transaction.add(dialogFragment, ".springboard.LegacyPersonalizeFragment#_dialogFragment");
        transaction.commit();
    }

    /**
     * When a color is clicked update the image immediately to give user feedback. Also reset any colors that were
     * previously selected.
     *
     * @param view the clicked color view
     */
    private void onColorSelected(View view) {
        // Does nothing when the tapped swatch is already selected. Otherwise it records the
        // change, moves the checkmark and redraws the photo with the new tint.
        PatientAccess access = (PatientAccess) view.getTag(R.id.wp_key_tag_patient);
        int selectedColorIndex = (Integer) view.getTag(R.id.wp_key_tag_colorindex);
        int oldColorIndex = colorIndices[access.getPatientIndex()];
        if (selectedColorIndex != oldColorIndex) {
            int selectedColor = ThemeUiUtil.getProxyColor(getContext(), selectedColorIndex);
            int oldColor = ThemeUiUtil.getProxyColor(getContext(), oldColorIndex);
            colorChangedIds.add(access.getPatientIndex());
            colorIndices[access.getPatientIndex()] = selectedColorIndex;
            PatientViewHolder viewHolder = PatientViewHolder.from(itemContainer.getChildAt(access.getPatientIndex()));
            // Finds the previous swatch by child position equal to the old index, which holds
            // because buildColorPicker adds swatches in index order.
            ImageView oldImage = (ImageView) viewHolder.colorGrid.getChildAt(oldColorIndex);
            showSelectedColor((ImageView) view, selectedColor);
            showUnselectedColor(oldImage, oldColor);
            PatientImageDrawable newImageDrawable = ThemeUiUtil.createPatientImage(getContext(), getPatientPhoto(access), ThemeUiUtil.getProxyColor(getContext(), selectedColorIndex), access.getNickname());
            viewHolder.photoImage.setImageDrawable(newImageDrawable);
        }
    }

    /**
     * Save changes to picture (if necessary) and nickname and any color changes.
     */
    private void saveChanges() {
        // The flag and counter are reset and pendingCount is fixed before any request is sent, so
        // even callbacks that arrive at once count against this round. With no changes it just
        // finishes the activity.
        saveFailed = false;
        pendingCount = colorChangedIds.size() + nicknameChangedIds.size() + imageChangedIds.size();
        pendingSaveCounter.set(0);
        if (pendingCount != 0) {
            showProgressDialog();
            // One callback object per edit kind is shared by all requests of that kind. A failure
            // sets saveFailed before counting, so the last completion sees it.
            PersonalizeUtils.PhotoCallback photoCallback = new PersonalizeUtils.PhotoCallback() {
                @Override
                public void onSucceeded() {
                    onSaveTaskComplete();
                }

                @Override
                public void onFailed() {
                    saveFailed = true;
                    onSaveTaskComplete();
                }
            };

            // A deleted photo is sent as its staged Uri.EMPTY.
            for (int location : imageChangedIds) {
                PatientAccess access = Session.getPatientAccess(location);
                Uri uri = newImages[location];
                PersonalizeUtils.setPatientPhoto(getContext(), access, uri, photoCallback);
            }

            PersonalizeUtils.DisplayNameCallback nameCallback = new PersonalizeUtils.DisplayNameCallback() {
                @Override
                public void onSucceeded() {
                    onSaveTaskComplete();
                }

                @Override
                public void onFailed() {
                    saveFailed = true;
                    onSaveTaskComplete();
                }
            };

            for (int location : nicknameChangedIds) {
                PatientAccess access = Session.getPatientAccess(location);
                // The name is read from the live card at save time, so the views must exist when a
                // save starts.
                String name = getNicknameAt(location);
                PersonalizeUtils.setDisplayName(access, name, nameCallback);
            }

            PersonalizeUtils.ColorCallback colorCallback = new PersonalizeUtils.ColorCallback() {
                @Override
                public void onSucceeded() {
                    onSaveTaskComplete();
                }

                @Override
                public void onFailed() {
                    saveFailed = true;
                    onSaveTaskComplete();
                }
            };

            for (int location : colorChangedIds) {
                PatientAccess access = Session.getPatientAccess(location);
                // Sends the resolved color value for the selected index, not the index itself.
                PersonalizeUtils.setColorIndex(access, ThemeUiUtil.getProxyColor(getContext(), colorIndices[location]), colorCallback);
            }

        } else {
            getActivity().finish();
        }
    }

    /**
     * Check if there have been any changes, and if so ask the user whether to save them.
     *
     * @return {@code true} if there are no unsaved changes, and {@code false} if the save dialog was shown.
     */
    public boolean confirmDiscardChanges() {
        // Both prompt buttons route to this fragment's DialogInterface onClick. The positive
        // button saves and the negative button finishes without saving.
        if (hasUnsavedChanges()) {
            // Build dialog
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
            alertDialogBuilder.setMessage(R.string.wp_personalize_unsaved_updates_message);

            // Construct and set the save button
            alertDialogBuilder.setPositiveButton(R.string.wp_personalize_unsaved_updates_save_button, this);
            // Construct and set the discard button
            alertDialogBuilder.setNegativeButton(R.string.wp_personalize_unsaved_updates_discard_button, this);

            // Create the alert dialog, set its builder, and show it
            AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance();
            alertDialogFragment.setBuilder(alertDialogBuilder);
            alertDialogFragment.show((getActivity()).getSupportFragmentManager(), ".springboard.LegacyPersonalizeFragment#saveDialog");
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onFileChooserTypeSelected(@NonNull FileChooserType fileChooserType) {
        // Returns at once when the fragment is no longer attached to a context.
        if (getContext() == null) {
            return;
        }

        if (fileChooserType == FileChooserType.ImageTaker) {
            //Intent to launch the camera.
            ExternalFile openFile = new ExternalFile(getContext(), ExternalFile.FileType.PERMANENT, "jpg");
            if (openFile.exists()) {
                Uri cameraUri = openFile.getUri(getContext());
                String uriString = cameraUri.toString();
                externalFiles.put(uriString, openFile);
                AppPreferences.putString("usericonlocation", uriString);
                Intent cameraIntent = FileUtil.createImageCaptureIntent(getContext(), cameraUri);
                try {
                    startActivityForResult(cameraIntent, 1);
                } catch (Exception ignore) {
                }
            } else {
                Toast.makeText(getContext(), R.string.wp_generic_toast_extstoragenotavailable, Toast.LENGTH_SHORT).show();
            }
        } else if (fileChooserType == FileChooserType.ImageChooser) {
            //Intent to launch the photo chooser
            Intent photoChooserIntent = FileUtil.createImageChooserIntent(new String[0]);
            if (photoChooserIntent != null) {
                startActivityForResult(photoChooserIntent, 2);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement PersonalizeListener. Any other context throws at attach time.
        if (context instanceof PersonalizeListener) {
            listener = (PersonalizeListener) context;
        } else {
            throw new IllegalArgumentException(context.toString() + " must implement " +
                    PersonalizeListener.class.getName());
        }
    }

    @Override
    public void onClick(View view) {
        // Add and edit buttons open the photo dialog, and views with the swatch id go to color
        // selection. Other ids are ignored.
        if (view.getId() == R.id.wp_fragment_personalize_item_btnadd || view.getId() == R.id.wp_fragment_personalize_item_btnedit) {
            showPhotoDialog(view);
        } else if (view.getId() == R.id.wp_fragment_personalize_item_color) {
            onColorSelected(view);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // isDialogAdded is reset first, and restoreState may then overwrite it from the bundle.
        setHasOptionsMenu(true);
        isDialogAdded = false;
        restoreState(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.wp_personalize, menu);
        IPETheme theme = ContextProvider.getTheme();
        UiUtil.tintMenuIcons(getContext(), menu, theme);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.wp_legacy_personalize_fragment, container, false);
        itemContainer = root.findViewById(R.id.wp_fragment_personalize_container);

        IPETheme theme = ContextProvider.getTheme();
        if (theme != null) {
            root.findViewById(R.id.wp_fragment_personalize_root)
                    .setBackgroundColor(theme.getBrandedColor(getContext(),
                            IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        // One card per patient in list order, which keeps card positions equal to patient indices.
        for (PatientAccess access : patientAccesses) {
            addPatientItem(itemContainer, inflater, access);
        }
        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener makes a save that finishes after detach skip the notification.
        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //noinspection SimplifiableIfStatement
        if (item.getItemId() == R.id.wp_menu_personalize_save) {
            saveChanges();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPostLoginActivityResult(int requestCode, int result, Intent data) {
        super.onPostLoginActivityResult(requestCode, result, data);
        //User has chosen file, or returned from crop of successful photo take or file select.
        if (result == Activity.RESULT_OK) {
            if (requestCode == 1 || requestCode == 2) {
                if (!DeviceUtil.isExternalStorageMounted()) {
                    Toast.makeText(getContext(), R.string.wp_generic_toast_extstoragenotavailable, Toast.LENGTH_SHORT).show();
                    return;
                }
                ExternalFile file = null;
                // A chooser result is copied into a permanent external file and registered in the
                // map under its URI.
                if (requestCode == 2) {
                    //If from file chooser, copy the chosen file into a permanent external file.
                    Uri fileUri = data.getData();
                    file = ExternalFile.importFromUri(getContext(), ExternalFile.FileType.PERMANENT, fileUri);
                    if (file != null && file.exists()) {
                        externalFiles.put(file.getUri(getContext()).toString(), file);
                    }
                } else {
                    // A camera result is found through the URI kept in preferences. The key is
                    // removed after reading, and an empty string means no capture is pending.
                    String uri = AppPreferences.getString("usericonlocation", "");
                    if (!StringUtilities.isEmpty(uri)) {
                        file = externalFiles.get(uri);
                        AppPreferences.removeValue("usericonlocation");
                    }
                }
                // The image is wrapped as an image attachment. When it has no local path it is
                // loaded asynchronously before cropping, and a load error shows a toast.
                if (file != null && file.exists()) {
                    final AttachmentFile croppedFile = new AttachmentFile(getContext(), file);
                    croppedFile.setAttachmentType(Attachment.AttachmentType.IMAGE);

                    if (StringUtilities.isEmpty(croppedFile.getPath())) {
                        DeviceUtil.loadExternalFileAsync(getActivity(), croppedFile, false, new LoadCallback() {
                            @Override
                            public void onSuccess(AttachmentFile file) {
                                startImageCrop(file);
                            }

                            @Override
                            public void onError(IOException ioex) {
                                Toast.makeText(getContext(), R.string.wp_main_toast_couldntretrieveimage, Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onComplete(AttachmentFile file) {
                                //Do nothing
                            }
                        });
                    } else {
                        startImageCrop(croppedFile);
                    }
                }
            } else if (requestCode == 3) {
                // Applies the crop output URI saved before the crop started, then clears the key.
                String uri = AppPreferences.getString("croppedusericonlocation", "");
                setPatientPhoto(Uri.parse(uri));
                AppPreferences.removeValue("croppedusericonlocation");
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Permission results are forwarded only when a user context exists for the session's
        // organization and user.
        UserContext ptContext = ContextProvider.getInstance().getUserContext(Session.getOrganization(), Session.getUser());
        if (ptContext != null) {
            FileUtil.onRequestPermissionsResultFragment(requestCode, permissions, grantResults, this, ptContext);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Records whether each dialog is currently added, so onStart after recreation can show it
        // again.
        outState.putBoolean(".springboard.LegacyPersonalizeFragment#_isDialogAdded", (dialogFragment != null && dialogFragment.isAdded()));
        outState.putBoolean(".springboard.LegacyPersonalizeFragment#_isProgressAdded", (progressFragment != null && progressFragment.isAdded()));
        outState.putParcelable(".springboard.LegacyPersonalizeFragment#_selectedPt", selectedPatient);
        outState.putIntegerArrayList(".springboard.LegacyPersonalizeFragment#_ptNdxChangedColor", new ArrayList<>(colorChangedIds));
        outState.putIntegerArrayList(".springboard.LegacyPersonalizeFragment#_ptNdxChangedImage", new ArrayList<>(imageChangedIds));
        outState.putIntegerArrayList(".springboard.LegacyPersonalizeFragment#_ptNdxChangedNickname", new ArrayList<>(nicknameChangedIds));
        outState.putParcelableArrayList(".springboard.LegacyPersonalizeFragment#_patientAccessList", patientAccesses);
        // The array may contain nulls for patients with no staged photo.
        outState.putParcelableArray(".springboard.LegacyPersonalizeFragment#_newImages", newImages);
        outState.putIntArray(".springboard.LegacyPersonalizeFragment#_nicknameIds", nicknameIds);
        outState.putIntArray(".springboard.LegacyPersonalizeFragment#_colorIndices", colorIndices);
        outState.putBoolean(".springboard.LegacyPersonalizeFragment#_isFinishAfterSave", finishAfterSave);
        outState.putSerializable(".springboard.LegacyPersonalizeFragment#_uriExternalFileMap", externalFiles);
    }

    @Override
    public void onStart() {
        super.onStart();

        // A dialog is shown again only when it exists, was flagged as added and is not already
        // added.
        if (dialogFragment != null && isDialogAdded && !dialogFragment.isAdded()) {
            dialogFragment.show((getActivity()).getSupportFragmentManager(), ".springboard.LegacyPersonalizeFragment#_dialogFragment");
        }

        if (progressFragment != null && isProgressAdded && !progressFragment.isAdded()) {
            progressFragment.show((getActivity()).getSupportFragmentManager(), ".springboard.LegacyPersonalizeFragment#_progressFragment");
        }
    }

    @Override
    public void onPermissionsDenied() {
    }

    /**
     * True when any edit kind has a pending patient index.
     */
    public boolean hasUnsavedChanges() {
        return !colorChangedIds.isEmpty() || !imageChangedIds.isEmpty() || !nicknameChangedIds.isEmpty();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Serves both the photo option list and the unsaved-changes prompt. List items arrive as
        // positions 0 and up, while prompt buttons arrive as the negative BUTTON_POSITIVE and
        // BUTTON_NEGATIVE constants.
        CharSequence[] options = getPhotoOptions();
        if (i >= 0 && i < options.length) {
            // Maps the tapped position through a rebuilt option list and compares text. For
            // example, with no camera and an existing photo the list is choose then delete, so
            // position 1 stages Uri.EMPTY.
            String option = options[i].toString();
            if (option.equals(photoOption)) {
                FileUtil.showFileChooserFragment(this, Collections.singleton(FileChooserType.ImageTaker));
            } else if (option.equals(chooseOption)) {
                FileUtil.showFileChooserFragment(this, Collections.singleton(FileChooserType.ImageChooser));
            } else if (option.equals(deleteOption)) {
                setPatientPhoto(Uri.EMPTY);
            }
        } else if (i == Dialog.BUTTON_POSITIVE) {
            finishAfterSave = true;
            saveChanges();
        } else if (i == Dialog.BUTTON_NEGATIVE) {
            // The discard button closes the activity and drops staged edits.
            getActivity().finish();
        }

        // The dialog is dismissed after every click, whatever was chosen.
        dialogInterface.dismiss();
    }
}
