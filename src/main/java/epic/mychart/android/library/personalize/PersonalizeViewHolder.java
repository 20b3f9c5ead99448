/*
 * Binds one person's PersonalData into a row of the Personalize list: full name, expiration and
 * refusal notices, a circular avatar, a nickname field, a row of color buttons, and photo and
 * shortcuts buttons. The constructor looks up views and wires listeners once, and bind fills them
 * for whichever PersonalData the row shows. Color clicks and nickname edits write straight into
 * that PersonalData, then call notifyChanged on the PersonalizeActions callbacks so the owner can
 * recheck for changes. Both setCallbacks and bind have to run before the first click or edit,
 * because the listeners read callbacksRef and personRef.
 */
package epic.mychart.android.library.personalize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.CharacterSetInputFilter;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.AccessStatus;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.SessionUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * PersonalizeViewHolder - ViewHolder for the Personalize screen's RecyclerView
 */

public class PersonalizeViewHolder extends RecyclerView.ViewHolder {
    /**
     * Weak references, so the holder does not keep the callbacks or the data alive. get() can
     * return null once they are collected, and the button handlers check for that on the
     * callbacks.
     */
    private WeakReference<PersonalizeActions> callbacksRef;
    private WeakReference<PersonalData> personRef;

    private TextView nameTextView;
    private LinearLayout expirationContainer;
    private TextView expirationTextView;
    private TextView refusalTextView;
    private ImageView photoImageView;
    private Button photoButton;
    private TextView nicknameTextView;
    private EditText nicknameEditText;
    private TextView colorTextView;
    private LinearLayout colorPickerView;
    private Button shortcutsButton;

    /**
     * Filled once from the ImageButton children of colorPickerView, in layout order.
     * selectColorButton relies on each button's list position being its tag index minus one.
     */
    private List<ImageButton> colorButtons;

    /**
     * The watcher currently attached to nicknameEditText. It is kept so bind can detach it before
     * setting text in code; otherwise that setText would run onNicknameChanged and overwrite the
     * display name.
     */
    private TextWatcher nicknameWatcher;

    PersonalizeViewHolder(Context context, View view) {
        super(view);

        nameTextView = view.findViewById(R.id.wp_name_text_view);
        expirationContainer = view.findViewById(R.id.wp_expiration_message_container);
        expirationTextView = view.findViewById(R.id.wp_expiration_message_text_view);
        refusalTextView = view.findViewById(R.id.wp_refusal_message_text_view);
        photoImageView = view.findViewById(R.id.wp_photo_image_view);
        photoButton = view.findViewById(R.id.wp_photo_button);
        nicknameTextView = view.findViewById(R.id.wp_nickname_text_view);
        nicknameEditText = view.findViewById(R.id.wp_nickname_edit_text);
        colorTextView = view.findViewById(R.id.wp_color_text_view);
        colorPickerView = view.findViewById(R.id.wp_color_picker_view);
        shortcutsButton = view.findViewById(R.id.wp_change_shortcuts_button);

        setLabels();
        applyThemeColors(context);
        // setColorButtons must fill colorButtons before setClickListeners walks that list to
        // attach the color listener.
        setColorButtons(context);
        setClickListeners(context);
        // Caps the nickname at 20 characters, the same length PersonalizeUtils.setDisplayName
        // trims to.
        nicknameEditText.setFilters(new InputFilter[]{
                new CharacterSetInputFilter(context),
                new InputFilter.LengthFilter(20)
        });

        // Hidden until bind confirms that the home page component allows access.
        shortcutsButton.setVisibility(View.GONE);
    }

    private void applyThemeColors(Context context) {
        // Returns early when there is no organization or theme, which leaves the layout's default
        // text colors, including on the expiration text.
        if (ContextProvider.getInstance().getOrganizationContext() == null || ContextProvider.getInstance().getOrganizationContext().getOrganization() == null) {
            return;
        }

        IPETheme theme = ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme();
        if (theme == null) {
            return;
        }

        expirationTextView.setTextColor(context.getResources().getColor(R.color.wp_ErrorTextColor));
        photoButton.setTextColor(theme.getBrandedColor(context, IPETheme.BrandedColor.TINT_COLOR));
        shortcutsButton.setTextColor(theme.getBrandedColor(context, IPETheme.BrandedColor.TINT_COLOR));
    }

    /**
     * Returns a message only for a PatientAccess whose status is EXPIRING_SOON and whose till-date
     * text is not blank. A null result makes bind hide the expiration container.
     */
    private String getExpirationMessage(Context context, IPEPerson person) {
        if (!(person instanceof PatientAccess)) {
            return null;
        }

        PatientAccess patientAccess = (PatientAccess)person;
        if (patientAccess.getStatus() != AccessStatus.EXPIRING_SOON) {
            return null;
        }

        if (StringUtils.isBlank(patientAccess.getTillDateDisplay(context))) {
            return null;
        }

        return context.getString(R.string.wp_personalize_access_expiration_message,
                patientAccess.getTillDateDisplay(context));
    }

    /**
     * Returns null unless the person is a PatientAccess with at least one allowed service area.
     * The inserted wording comes from SessionUtil.getRefusalText.
     */
    private String getRefusalMessage(Context context, IPEPerson person) {
        if (!(person instanceof PatientAccess)) {
            return null;
        }

        PatientAccess patientAccess = (PatientAccess)person;
        if (!patientAccess.hasAllowedServiceAreas()) {
            return null;
        }

        if (patientAccess.getAllowedServiceAreas().size() == 0) {
            return null;
        }

        return context.getString(R.string.wp_personalize_refusal_message,
                SessionUtil.getRefusalText(context, patientAccess));
    }

    private void onColorSelected(Context context, int index) {
        personRef.get().setColorIndex(index);
        // The check mark moves and the avatar is redrawn because a generated avatar is tinted with
        // the selected color.
        selectColorButton(context);
        updatePhoto(context);

        // fire callback for shouldSave check
        if (callbacksRef.get() != null) {
            callbacksRef.get().notifyChanged();
        }
    }

    private void onNicknameChanged(String nickname) {
        // setDisplayName trims the text and replaces a blank result with the full name, so
        // clearing the field reverts to the full name instead of storing an empty string.
        personRef.get().setDisplayName(nickname);

        // fire callback for shouldSave check
        if (callbacksRef.get() != null) {
            callbacksRef.get().notifyChanged();
        }
    }

    private void setLabels() {
        nicknameTextView.setText(R.string.wp_personalize_nickname_label);
        colorTextView.setText(R.string.wp_personalize_color_label);
    }

    /**
     * Define the buttons' accessibility labels and store them in colorButtons.
     */
    private void setColorButtons(Context context) {
        colorButtons = new ArrayList<>();

        View childView;
        ImageButton childImageButton;

        // find all the ImageButtons defined in the layout file
        for (int i=0; i<colorPickerView.getChildCount(); i++) {
            // Children that are not ImageButtons, such as spacers, are skipped.
            childView = colorPickerView.getChildAt(i);
            if (childView instanceof ImageButton) {
                childImageButton = (ImageButton)childView;
                colorButtons.add(childImageButton);
            }
        }

        int buttonLen = colorButtons.size();

        // set the color and accessibility label of all buttons
        for (ImageButton button : colorButtons) {
            // Each button's tag must be a string holding its integer color index; Integer.parseInt
            // throws on anything else.
            int index = Integer.parseInt((String)button.getTag());
            int colorId = Session.getServer().getBrandingConfiguration().getPersonColor(context, index);

            button.getBackground().mutate().setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
            // The label gets the button's own index and the total count, for example "3" and "8"
            // when the picker holds eight buttons.
            button.setContentDescription(context.getString(R.string.wp_personalize_color_accessibility_label,
                    String.valueOf(index), String.valueOf(buttonLen)));
        }
    }

    private void setClickListeners(final Context context) {
        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callbacksRef.get() != null) {
                    callbacksRef.get().editPhoto(personRef.get());
                }
            }
        });

        shortcutsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callbacksRef.get() != null) {
                    callbacksRef.get().showShortcuts(personRef.get());
                }
            }
        });

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the same tag that setColorButtons parsed, so the clicked button's index is
                // what PersonalData stores.
                int value = Integer.parseInt((String)v.getTag());

                onColorSelected(context, value);
            }
        };

        for (ImageButton button : colorButtons) {
            button.setOnClickListener(listener);
        }
    }

    /**
     * Each call adds a watcher and keeps it in nicknameWatcher; bind removes the previous one first.
     */
    private void addNicknameWatcher() {
        // The watcher is assigned in the same expression that adds it, so bind can later remove
        // exactly this instance.
        nicknameEditText.addTextChangedListener(nicknameWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String nickname = s.toString();

                // Fires for every edit after bind, so the data is updated as the user types.
                onNicknameChanged(nickname);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * Gets the current photo of the person in the Personalize screen.
     */
    private void updatePhoto(Context context) {
        PersonalData person = personRef.get();
        if (person == null) {
            return;
        }

        Bitmap photo;
        // getPhoto returns null for a deleted photo or when the person has none. In that case a
        // 150dp avatar is generated from the current color and display name.
        if (person.getPhoto(context) != null) {
            photo = person.getPhoto(context);
        } else {
            String name = person.getDisplayName();
            int size = (int)UiUtil.dpToPx(context, 150f);
            photo = UiUtil.createAvatarBitmap(context, null, person.getColor(context), name, size);
        }

        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(context.getResources(), photo);
        drawable.setCircular(true);

        photoImageView.setImageDrawable(drawable);
    }

    /**
     * Shows "Edit Photo" if one has been set, shows "Add Photo" otherwise.
     */
    private void updatePhotoButtonText() {
        PersonalData person = personRef.get();
        if (person == null) {
            return;
        }

        // Only PHOTO_SET shows the edit label; NO_PHOTO and PHOTO_DELETED show the add label.
        if (person.getPhotoStatus() == PersonalPhotoStatus.PHOTO_SET) {
            photoButton.setText(R.string.wp_personalize_edit_photo_button);
        } else {
            photoButton.setText(R.string.wp_personalize_add_photo_button);
        }
    }

    /**
     * Determines the button tied to the color of the person's avatar and selects it.
     * The correct color button will be displayed with a check mark.
     */
    private void selectColorButton(Context context) {
        // Maps the effective color back to its index: the chosen colorIndex's color if one was
        // picked, otherwise the person's own color.
        int index = Session.getServer().getBrandingConfiguration().findPersonColorIndex(context,
                personRef.get().getColor(context));
        ImageButton selectedButton;

        // Every button is cleared first so that only one shows as selected.
        for (ImageButton button : colorButtons) {
            button.setSelected(false);
            button.setImageDrawable(null);
        }

        // index is 1-indexed, so subtract one to access the accompanying button in colorButtons.
        selectedButton = colorButtons.get(index - 1);

        selectedButton.setSelected(true);
        selectedButton.setImageDrawable(context.getDrawable(R.drawable.wp_checkmark));
    }

    void setCallbacks(PersonalizeActions callbacks) {
        this.callbacksRef = new WeakReference<>(callbacks);
    }

    void bind(Context context, PersonalData person, UserContext userContext) {
        // Replaced on each bind because a recycled holder can be rebound to a different person.
        this.personRef = new WeakReference<>(person);

        String name = person.getPerson().getFullname();
        nameTextView.setText(name);
        nameTextView.setContentDescription(context.getString(R.string.wp_personalize_name_accessibility_label, name));

        String expirationMessage = getExpirationMessage(context, person.getPerson());
        if (expirationMessage != null) {
            expirationTextView.setText(expirationMessage);
            expirationContainer.setVisibility(View.VISIBLE);
        }
        else {
            expirationTextView.setText("");
            expirationContainer.setVisibility(View.GONE);
        }

        String refusalMessage = getRefusalMessage(context, person.getPerson());
        if (refusalMessage != null) {
            refusalTextView.setText(refusalMessage);
            refusalTextView.setVisibility(View.VISIBLE);
        }
        else {
            refusalTextView.setText("");
            refusalTextView.setVisibility(View.GONE);
        }

        updatePhoto(context);

        // Upload photo is not allowed if the user does not have the PHOTOUPLOAD tag
        if (!Session.hasPatientTag("PHOTOUPLOAD", Session.getUserAsPatient())) {
            photoButton.setVisibility(View.GONE);
        }
        else {
            photoButton.setVisibility(View.VISIBLE);
            updatePhotoButtonText();
        }

        // The watcher is detached before setText so that filling the field in code does not count
        // as a user edit.
        if (nicknameWatcher != null) {
            nicknameEditText.removeTextChangedListener(nicknameWatcher);
        }
        String nickname = person.getDisplayName();
        String fullname = person.getPerson().getFullname();
        // A display name equal to the full name leaves the field empty, with the full name shown
        // as the hint. For example, full name "Alex Smith" with no nickname gives an empty field
        // and the hint "Alex Smith".
        if (nickname == null || nickname.equals(fullname)) {
            nicknameEditText.setText("");
        }
        else {
            nicknameEditText.setText(person.getDisplayName());
        }
        nicknameEditText.setHint(person.getPerson().getFullname());
        // Attached again only after the text is set, so the watcher sees only later edits.
        addNicknameWatcher();

        selectColorButton(context);

        // Make sure that the home page is available before showing the shortcuts button
        IHomePageComponentAPI homepageApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
        WebServer webServer = Session.getServer();
        // Shown only when the home page API exists and reports ACCESS_ALLOWED, and the app is
        // either not self-submitted or the server enables the self-submitted home page.
        if (homepageApi != null && homepageApi.checkHomePageVisibility(userContext) == ComponentAccessResult.ACCESS_ALLOWED &&
                (!MyChartManager.isSelfSubmittedApp() || webServer.isSelfSubmittedHomepageEnabled())){
            shortcutsButton.setVisibility(View.VISIBLE);
            PatientContext patientContext = null;
            IPEPerson person1 = person.getPerson();
            // A PatientContext is built only for IPEPatient persons; for other persons
            // getHomePageTitle receives null.
            if (person1 instanceof IPEPatient) {
                patientContext = ContextProvider.getInstance().getPatientContext(userContext.getOrganization(), userContext.getUser(), (IPEPatient) person1);
            }
            shortcutsButton.setText(homepageApi.getHomePageTitle(patientContext, context));
        }else {
            shortcutsButton.setVisibility(View.GONE);
        }
    }
}
