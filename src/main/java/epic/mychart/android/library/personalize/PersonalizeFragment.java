package epic.mychart.android.library.personalize;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.brivitra.patientengagement.core.component.IComponentFragment;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.LoadingDialog;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.utilities.file.FileChooserType;
import com.brivitra.patientengagement.core.utilities.file.FileUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.AttachmentFile;
import epic.mychart.android.library.customobjects.ExternalFile;
import epic.mychart.android.library.fragments.AlertDialogFragment;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.messages.Attachment;
import epic.mychart.android.library.utilities.DeviceUtil;
import epic.mychart.android.library.utilities.IntentUtils;
import epic.mychart.android.library.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PersonalizeFragment extends Fragment implements IComponentFragment, FileUtil.FileChooserTypeSelectionListener {

    private static final String INTENT_PHOTO_PREF_INDEX = "personalPreferencesIndexUndergoingPhotoUpdate";
    private static final String INTENT_EXT_FILE = "temporaryPhotoFile";
    private static final String BUNDLE_USERCONTEXT = "userContext";

    public static final String INTENT_PERSONALIZE_UPDATE_ACTION = "personalPreferencesUpdated";

    private RecyclerView recyclerView;
    private boolean disclaimerShown;
    private ArrayList<PersonalData> items = new ArrayList<>();
    private ExternalFile temporaryPhotoFile;
    private PersonalData photoTargetItem;
    private RecyclerView.Adapter<PersonalizeViewHolder> adapter = new RecyclerView.Adapter<PersonalizeViewHolder>() {
        @Override
        public void onBindViewHolder(PersonalizeViewHolder holder, int position) {
            // Binding can happen after detach; without a context the holder is left unbound rather
            // than crashing.
            if (getContext() == null) {
                //If our context fell out from under us just return; nothing to see here.
                return;
            }
            PersonalData item = items.get(position);
            holder.bind(getContext(), item, getUserContext());
            holder.setCallbacks(itemListener);
        }

        @Override
        public PersonalizeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = View.inflate(getContext(), R.layout.wp_personal_preferences_item, null);
            return new PersonalizeViewHolder(getContext(), v);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    };
    private PersonalizeActions itemListener = new PersonalizeActions() {
        @Override
        public void showShortcuts(PersonalData item) {
            IPEPerson person = item.getPerson();
            if (person != null) {
                DeepLinkManager.launchDeepLink(
                        getContext(),
                        person,
                        "epichttp://menu/changeshortcuts", null);
            }
        }

        @Override
        public void editPhoto(PersonalData item) {
            // A null item would crash later when its photo status is read.
            if (item == null) {
                return;
            }

            showPhotoPromptDialog(item);
        }

        @Override
        public void notifyChanged() {
            //The enabled state of the toolbar menu depends on whether there are changes; invalidate that now.
            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();
            }
        }
    };

    private IComponentHost host;

    /**
     * Order of constants doesn't set dialog order; the list built in showPhotoPromptDialog does.
     */
    private enum EditPhotoPromptItem {
        TAKE_NEW_PHOTO(R.string.wp_personalize_take_photo_button),
        SELECT_EXISTING_PHOTO(R.string.wp_personalize_select_photo_button),
        DELETE_PHOTO(R.string.wp_personalize_delete_photo_button);

        int stringResourceId;

        EditPhotoPromptItem(int id) {
            stringResourceId = id;
        }

        public String getString(Context context) {
            return context.getString(stringResourceId);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof IComponentHost){
            host = (IComponentHost) context;
        }
    }

    /**
     * Display the photo prompt for the provided {@link PersonalData}.
     */
    private void showPhotoPromptDialog(final PersonalData item) {
        if (getContext() == null) {
            //If our context fell out from under us just return; nothing to see here.
            return;
        }

        AlertDialogFragment alert = AlertDialogFragment.newInstance();
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        alert.setBuilder(builder);

        // Options depend on device state, so the list is built per prompt and the click index maps
        // into it, not into the enum.
        final List<EditPhotoPromptItem> items = new ArrayList<>();
        // Taking a photo needs both camera access and external storage, since the camera writes to
        // an external temporary file.
        if (DeviceUtil.hasCameraAccess(getContext()) && DeviceUtil.isExternalStorageMounted()) {
            items.add(EditPhotoPromptItem.TAKE_NEW_PHOTO);
        }
        if (DeviceUtil.isExternalStorageMounted()) {
            items.add(EditPhotoPromptItem.SELECT_EXISTING_PHOTO);
        }
        // Delete is offered only when a photo is currently set, not for NO_PHOTO or PHOTO_DELETED.
        if (item.getPhotoStatus() == PersonalPhotoStatus.PHOTO_SET) {
            items.add(EditPhotoPromptItem.DELETE_PHOTO);
        }

        builder.setNegativeButton(getString(R.string.wp_generic_cancel), null);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (items.get(which)) {
                    case DELETE_PHOTO:
                        deletePhoto(item);
                        break;
                    case TAKE_NEW_PHOTO:
                        // The target is remembered because the result arrives later in
                        // onActivityResult; it is also saved across recreation.
                        photoTargetItem = item;
                        FileUtil.showFileChooserFragment(PersonalizeFragment.this, Collections.singleton(FileChooserType.ImageTaker));
                        break;
                    case SELECT_EXISTING_PHOTO:
                        photoTargetItem = item;
                        FileUtil.showFileChooserFragment(PersonalizeFragment.this,Collections.singleton(FileChooserType.ImageChooser));
                        break;
                }
            }
        };

        String[] options = new String[items.size()];
        for (int i = 0; i < options.length; i++) {
            options[i] = items.get(i).getString(getContext());
        }

        builder.setItems(options, onClickListener);

        // Without a host the dialog is built but never shown.
        if(host != null) {
            host.navigateTo(alert, NavigationType.ALERT);
        }
    }

    private void deletePhoto(PersonalData item) {
        item.deletePhoto();
        // Refresh only the row whose photo changed instead of the whole list.
        int index = items.indexOf(item);
        adapter.notifyItemChanged(index);
        AccessibilityUtil.announceResource(getContext(), R.string.wp_personalize_delete_photo_accessibility_text);
        itemListener.notifyChanged();
    }

    public static PersonalizeFragment newInstance(UserContext context) {
        PersonalizeFragment fragment = new PersonalizeFragment();

        Bundle args = new Bundle();
        args.putParcelable(BUNDLE_USERCONTEXT, context);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Send the provided items to the server and show a loading dialog while saving.
     */
    private void savePreferences(List<PersonalData> items) {
        PersonalPreferencesService.PersonalPreferencesSaver.save(items, new PersonalPreferencesService.SaveCallback() {
            @Override
            public void onSuccess() {
                onSaveSucceeded();
            }

            @Override
            public void onFailure() {
                showSaveError();
            }
        });
        // The loading dialog is shown after the request is started; both callbacks dismiss it.
        LoadingDialog.show(this);
    }

    private void onSaveSucceeded() {
        //we have saved the data.  Notify the items, so that they think they're done with their state.
        LoadingDialog.dismissExisting(this);

        // Items are committed only after the server confirms, so a failed save keeps them marked
        // as changed.
        List<PersonalData> changedItems = getChangedItems();
        if (changedItems != null) {
            for (PersonalData item : changedItems) {
                item.saveChanges();
            }
        }
        if (getContext() != null) {
            // Other screens listening for INTENT_PERSONALIZE_UPDATE_ACTION are told to reload
            // preferences.
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getContext());
            Intent broadcastMessage = new Intent();
            broadcastMessage.setAction(INTENT_PERSONALIZE_UPDATE_ACTION);
            manager.sendBroadcast(broadcastMessage);
        }

        // Finish activity
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Show a long toast informing the user that their changes failed to be saved.
     */
    private void showSaveError() {
        LoadingDialog.dismissExisting(this);
        String text = getString(R.string.wp_personalize_error_failed_save);
        ToastUtil.makeText(getContext(), text, Toast.LENGTH_LONG).show();
    }

    /**
     * Display a dialog asking the user what to do with their changes (save or discard). Discarding
     * finishes the parent activity; saving finishes it once the save succeeds.
     */
    private void showUnsavedChangesDialog() {
        final String title = getString(R.string.wp_personalize_unsaved_updates_title);
        final String message = getString(R.string.wp_personalize_unsaved_updates_message);

        final AlertUtil.AlertDialogFragment fragment = AlertUtil.createAlertForOrganization(getContext(), getUserContext(), title, message, true);
        fragment.setPositiveButton(getString(R.string.wp_personalize_unsaved_updates_save_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Save changes
                savePreferences(getChangedItems());
            }
        });
        fragment.setNegativeButton(getString(R.string.wp_personalize_unsaved_updates_discard_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Discard, finish activity
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });

        if(host != null) {
            host.navigateTo(fragment, NavigationType.ALERT);
        }
    }

@Override
public void onFileChooserTypeSelected(FileChooserType chooserType) {
    switch (chooserType) {
        case ImageChooser:
            launchFilePicker();
            break;
        case ImageTaker:
            launchCamera();
            break;
    }
}


    /**
     * Start an activity to allow the user to select an image from the file system. Performing this action will cause
     * {@link #onActivityResult(int, int, Intent)} to run after a file is selected.
     */
    private void launchFilePicker() {
        // Request code 1 routes the result to onImageChosen.
        Intent chooseFileIntent = FileUtil.createImageChooserIntent(new String[]{});
        startActivityForResult(chooseFileIntent, 1);
    }

    /**
     * Start an activity to allow the user to take a photo with the Android camera. Performing this action will cause
     * {@link #onActivityResult(int, int, Intent)} to run after the user takes a photo. This will also set
     * {@link #temporaryPhotoFile} so that the photo location can be retrieved later.
     *
     * Shows a toast if the temporaryPhotoFile could not be created.
     */
    private void launchCamera() {
        if (getContext() == null) {
            //If our context fell out from under us just return; nothing to see here.
            return;
        }

        // Create a file that specifies where the camera should save a photo
        temporaryPhotoFile = new ExternalFile(getContext(), ExternalFile.FileType.TEMPORARY, "jpg");
        // The file must exist before the camera is launched, or the camera has nowhere to write
        // the photo.
        if (!temporaryPhotoFile.exists()) {
            String text = getString(R.string.wp_generic_toast_extstoragenotavailable);
            ToastUtil.makeText(getContext(), text, Toast.LENGTH_LONG).show();
            return;
        }

        // uri the camera should write the photo to
        Uri photoUri  = temporaryPhotoFile.getUri(getContext());

        // start Android camera and see onActivityResult for next steps after image capture is complete
        Intent photoIntent = FileUtil.createImageCaptureIntent(getContext(), photoUri);
        try {
            // Request code 2 routes the result to onPhotoTaken; the photo itself is read from
            // temporaryPhotoFile, not the result.
            startActivityForResult(photoIntent, 2);
        } catch (Exception e) {
            //just failing silently here
        }
    }

    /**
     * Called after the user selects a photo to associate with a personal preference item. This copies
     * the chosen photo and then starts the crop step.
     */
    private void onImageChosen(Uri selectedUri) {
        if (getContext() == null || selectedUri == null) {
            return;
        }
        // The chosen image is copied into a local file so the crop step works on a file this app
        // controls.
        temporaryPhotoFile = ExternalFile.importFromUri(getContext(), ExternalFile.FileType.PERMANENT, selectedUri);

        startPhotoCrop();
    }

    /**
     * Begins the process to ask for a crop. This method should be called as soon as the camera has
     * taken a photo.
     */
    private void onPhotoTaken() {
        startPhotoCrop();
    }

    /**
     * Sets the new photo on {@link #photoTargetItem}, shows the disclaimer the first time if there is one,
     * and tells the {@link #adapter adapter} to update that entry.
     */
    private void applyPhoto(Bitmap photo, Uri cropped) {
        if (getContext() == null) {
            return;
        }
        // Crop apps may return the bitmap in the "data" extra or only a URI; this loads from the
        // URI in the second case.
        if (photo == null) {
            try {
                photo = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), cropped);
            } catch (Exception e) {
                //If this fails for any reason, then we will have a null photo; we fail quietly.
            }
        }

        String disclaimer = CustomStrings.lookupString(getContext(), CustomStrings.StringType.PERSONALIZE_PHOTO_DISCLAIMER);
        // The disclaimer is shown at most once per fragment instance and only when a non-empty
        // custom string exists.
        if (!disclaimerShown && !StringUtilities.isEmpty(disclaimer)) {
            AlertUtil.AlertDialogFragment disclaimerAlert = AlertUtil.createAlert(getContext(), ContextProvider.getTheme(), null, disclaimer, true);
            disclaimerAlert.setOkButton(getContext(), null);
            disclaimerAlert.show(getChildFragmentManager(), null);
            disclaimerShown = true;
        }


        // photoTargetItem must still be set here; it survives recreation through
        // onSaveInstanceState.
        photoTargetItem.setPhoto(photo);

        int index = items.indexOf(photoTargetItem);
        adapter.notifyItemChanged(index);
        itemListener.notifyChanged();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (getUserContext() != null) {
            FileUtil.onRequestPermissionsResultFragment(requestCode, permissions, grantResults, this, getUserContext());
        }
    }

    /**
     * This is called whenever an activity we started for a result returns.
     * This includes photos taken from the camera, the external file chooser, and the cropping
     * activity.
     *
     * @param requestCode denotes our request
     * @param resultCode describes the state of the result
     * @param result The result to get data from
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // ignore result if failure
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 1:
                onImageChosen(result.getData());
                break;
            case 2:
                onPhotoTaken();
                break;
            case 3:
                // Request code 3 is the crop result.
                applyPhoto(result.getExtras() != null ? (Bitmap) result.getExtras().getParcelable("data") : null, result.getData());
        }
    }

    /**
     * Creates an intent to allow the user to crop the photo provided through either {@link #launchFilePicker()}
     * or {@link #launchCamera()}. As soon as a user crops a photo,
     * {@link #applyPhoto(Bitmap, Uri)} will run.
     * <p>
     * If no crop activity is available, the photo is applied uncropped.
     */
    private void startPhotoCrop() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        AttachmentFile file = new AttachmentFile(context, temporaryPhotoFile);
        file.setAttachmentType(Attachment.AttachmentType.IMAGE);
        // Crops to at most 1024 by 1024.
        Intent cropIntent = IntentUtils.createCropIntent(context, file, 1024, 1024, null, true);
        // this can be null if the crop action is not supported
        if (cropIntent == null) {
            // With no crop activity the uncropped photo is applied straight from the temporary
            // file.
            applyPhoto(null, temporaryPhotoFile.getUri(getContext()));
            return;
        }

        try {
            AccessibilityUtil.announceResource(context, R.string.wp_personalize_crop_photo_accessibility_text);
            startActivityForResult(cropIntent, 3);
        } catch (ActivityNotFoundException e) {
            applyPhoto(null, temporaryPhotoFile.getUri(getContext()));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateGridLayout(newConfig.orientation);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Items follow the order of the user context's persons, so saved indexes map back to the
        // same item after recreation.
        if (getUserContext() != null && getUserContext().getPersons() != null) {
            for (IPEPerson person : getUserContext().getPersons()) {
                items.add(new PersonalData(getContext(), person));
            }
        }

        if (savedInstanceState != null) {
            int index = savedInstanceState.getInt(INTENT_PHOTO_PREF_INDEX, -1);
            // -1 means no photo update was in progress when state was saved.
            if (index != -1) {
                photoTargetItem = items.get(index);
            }
            temporaryPhotoFile = savedInstanceState.getParcelable(INTENT_EXT_FILE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.wp_personalize, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_personalize_fragment, container, false);
        recyclerView = view.findViewById(R.id.wp_recycler_view);

        updateTitle();
        applyThemeBackground(view);
        setupRecyclerView();

        return view;
    }

    private void updateTitle() {
        if(host != null) {
            host.setHostTitle(getString(R.string.wp_personalize_title));
        }
    }

    private void applyThemeBackground(View view) {
        if (getUserContext() == null || getUserContext().getOrganization() == null) {
            return;
        }

        IPETheme theme = getUserContext().getOrganization().getTheme();
        if (theme == null) {
            return;
        }

        int backgroundColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR);
        view.setBackgroundColor(backgroundColor);
    }

    private void setupRecyclerView() {
        recyclerView.setAdapter(adapter);
        RecyclerView.ItemDecoration spacing = new RecyclerView.ItemDecoration() {
            // Each side gets half the spacing, so two neighbours add up to the full 10dp
            // horizontal and 20dp vertical gap.
            final private int horizontalSpacing = (int)UiUtil.dpToPx(getContext(), 10);
            final private int verticalSpacing = (int)UiUtil.dpToPx(getContext(), 20);

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.left = this.horizontalSpacing / 2;
                outRect.right = this.horizontalSpacing / 2;
                outRect.bottom = this.verticalSpacing / 2;
                outRect.top = this.verticalSpacing / 2;
            }
        };
        recyclerView.addItemDecoration(spacing);

        if (getContext() != null) {
            updateGridLayout(getContext().getResources().getConfiguration().orientation);
        }
    }

    private void updateGridLayout(int orientationMode) {
        // One column in portrait, two otherwise, including landscape.
        int cols = orientationMode == Configuration.ORIENTATION_PORTRAIT ? 1 : 2;
        StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(cols, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.wp_menu_personalize_save) {
            savePreferences(getChangedItems());
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        // Save is enabled only while some item differs from its committed state; onDataChanged
        // refreshes this.
        menu.findItem(R.id.wp_menu_personalize_save).setEnabled(hasChanges());

        IPETheme theme = ContextProvider.getTheme();
        UiUtil.tintMenuIcons(getContext(), menu, theme);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (photoTargetItem != null) {
            // The index is stored rather than the item; onCreate rebuilds items in the same order
            // to resolve it.
            outState.putInt(INTENT_PHOTO_PREF_INDEX, items.indexOf(photoTargetItem));
        }
        if (temporaryPhotoFile != null) {
            outState.putParcelable(INTENT_EXT_FILE, temporaryPhotoFile);
        }
    }

    private UserContext getUserContext() {
        if(getArguments() != null && getArguments().containsKey(BUNDLE_USERCONTEXT)) {
            return getArguments().getParcelable(BUNDLE_USERCONTEXT);
        }
        return null;
    }

    private boolean hasChanges() {
        List<PersonalData> changedItems = getChangedItems();
        // Null means no context, treated as no changes.
        if (changedItems == null) {
            return false;
        }
        return getChangedItems().size() > 0;
    }

    private List<PersonalData> getChangedItems() {
        if (getContext() == null) {
            //If our context fell out from under us just return; nothing to see here.
            return null;
        }

        List<PersonalData> changedItems = new ArrayList<>();
        for (PersonalData item : items) {
            if (item.hasChanges(getContext())) {
                changedItems.add(item);
            }
        }
        return changedItems;
    }

    @Override
    public boolean handleBackPressed() {
        // Returning true consumes the back press while the unsaved-changes dialog is shown.
        if(hasChanges()){
            showUnsavedChangesDialog();
            return true;
        }

        return false;
    }

    @Override
    public void refreshContent() {}

    @Override
    public void onPermissionsDenied() {/*no action needed*/}
}
