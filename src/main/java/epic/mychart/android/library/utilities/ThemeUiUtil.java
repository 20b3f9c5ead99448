package epic.mychart.android.library.utilities;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.google.android.material.snackbar.Snackbar;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.api.shared.IWPPerson;
import epic.mychart.android.library.customobjects.PatientImageDrawable;

/**
 * ThemeUiUtil.java
 *
 * Utility class to expose some reusable methods related to the MyChart theme and UI
 */
public final class ThemeUiUtil {

    /**
     * Removes the stored image uri for the given key and clears the cached photo of the patient access
     *
     * @param checkedKey either user account id or simple string to be used as key
     * @param accessIndex index of the patient access whose photo is cleared
     */
    public static boolean storeCheckedString(String checkedKey, int accessIndex) {
        // An empty key stores nothing and reports false, leaving the cached photo untouched.
        if (StringUtilities.isEmpty(checkedKey)) {
            return false;
        }
        AppPreferences.removeValue(SessionUtil.checkedKey(checkedKey));
        Session.getPatientAccess(accessIndex).clearPhoto();
        return true;
    }

    /**
     * Applies the branded colors to a given textView
     *
     * @param textView the text view to color with brand colors
     */
    public static void applyBrandedColors(TextView textView) {
        IPETheme theme = ContextProvider.getTheme();

        if (theme != null) {
            textView.setBackgroundColor(theme.getBrandedColor(textView.getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
            textView.setTextColor(theme.getBrandedColor(textView.getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }
    }

    /**
     * Stores an opaque color under a child specific key
     * @param color int representation of the color to store
     * @param colorKey either user account id or simple string to be used as key
     */
    public static boolean storeColor(int color, String colorKey) {
        if (StringUtilities.isEmpty(colorKey)) {
            return false;
        }

        // Forces full alpha so a stored value is never transparent; for example 0x00336699 is
        // stored as 0xFF336699.
        int opaqueColor = color | 0xff000000;
        color = opaqueColor;
        AppPreferences.putInt(SessionUtil.colorKey(colorKey), color);

        return true;
    }

    /**
     * Stores an image uri under a child specific key
     * @param imageUri uri representing the image to store
     * @param checkedKey either user account id or simple string to be used as key
     */
    public static boolean storeUri(Uri imageUri, String checkedKey, int accessIndex) {
        if (StringUtilities.isEmpty(checkedKey)) {
            return false;
        }
        AppPreferences.putString(SessionUtil.checkedKey(checkedKey), imageUri.toString());
        Session.setPatientAccessUri(accessIndex, imageUri);
        Session.getPatientAccess(accessIndex).clearPhoto();

        return true;
    }

    /**
     * Stores a string under a child specific key
     * @param value simple string to store
     * @param baseKey either user account id or simple string to be used as key
     */
    public static boolean storeString(String value, String baseKey) {
        if (StringUtilities.isEmpty(baseKey)) {
            return false;
        }
        AppPreferences.putString(SessionUtil.storedKey(baseKey), value);
        return true;
    }

    /**
     * Sets the status bar color
     * @param activity activity from which the call is invoked
     * @param color color to use for status bar
     */
    public static void setStatusBarColor(Activity activity, int color) {
        //This method is available only for Android 5.0+
        Window window = activity.getWindow();

        // Note that the translucent status flag must first be cleared in order for setStatusBarColor to function.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    /**
     * Applies icon tint to compound drawable view
     * @param context app context
     * @param textView text view to apply icon to
     * @param drawableResId id of icon to apply
     * @param const_drawable_bounds_int bounds
     * @param drawableColor color to apply to icon
     */
    public static void applyIconTint(Context context, TextView textView, int drawableResId,
                              int const_drawable_bounds_int, int drawableColor) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableResId);
        drawable.setBounds(0, 0, const_drawable_bounds_int, const_drawable_bounds_int);
        UiUtil.tintDrawable(drawable, drawableColor);
        textView.setTextColor(drawableColor);
        textView.setCompoundDrawablesRelative(null, drawable, null, null);
    }

    /**
     * Restricts an EditText so that it can only accept numeric values
     *
     * @param editText The EditText that should only accept numeric values
     */
    public static void restrictToNumericInput(final TextView editText) {
        final char decimalSeparator = LocaleUtil.getDecimalSeparator();
        // On API 26 and later the locale-aware DigitsKeyListener accepts a sign and a decimal
        // separator in the user's locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            editText.setKeyListener(DigitsKeyListener.getInstance(LocaleUtil.getLocale(), true, true));
        } else if (decimalSeparator == '.') {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                    | InputType.TYPE_NUMBER_FLAG_SIGNED);
        } else {
            // Any other separator, such as ',', needs a custom filter because the older numeric
            // input type only accepts '.'.
            editText.setFilters(new InputFilter[]{new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    // Determine if we already have a decimal separator outside the replaced range
                    boolean hasDecimal = false;
                    // Only text outside the replaced range [dstart, dend) counts, so replacing an
                    // existing separator with a new one is still allowed.
                    for (int i = 0; i < dstart; ++i) {
                        if (dest.charAt(i) == decimalSeparator) {
                            hasDecimal = true;
                            break;
                        }
                    }
                    if (!hasDecimal) {
                        for (int i = dend; i < dest.length(); ++i) {
                            if (dest.charAt(i) == decimalSeparator) {
                                hasDecimal = true;
                                break;
                            }
                        }
                    }

                    boolean hasNegativeSign = false;
                    // A minus is only ever accepted at position 0, and only when the field does
                    // not already start with one.
                    if (dest.length() > 0 && dest.charAt(0) == '-') {
                        hasNegativeSign = true;
                    }

                    // Construct a replacement string that includes the inserted data
                    StringBuilder sb = new StringBuilder();
                    boolean isNumericString = true;
                    // Characters are kept in order, and each kept separator or sign blocks any
                    // later duplicate in the same insertion.
                    for (int i = start; i < end; ++i) {
                        char currentChar = source.charAt(i);
                        if (currentChar == decimalSeparator && !hasDecimal) {
                            sb.append(currentChar);
                            hasDecimal = true;
                            continue;
                        } else if (currentChar == '-' && dstart == 0 && !hasNegativeSign) {
                            sb.append(currentChar);
                            hasNegativeSign = true;
                            continue;
                        } else if (Character.isDigit(currentChar)) {
                            sb.append(currentChar);
                            continue;
                        }
                        isNumericString = false;
                    }
                    // Returning null lets the source be inserted unchanged; otherwise the filtered
                    // characters replace it.
                    if (isNumericString) {
                        return null;
                    } else {
                        // Spans from the source are copied so that styled pasted text keeps its
                        // spans on the characters that remain.
                        if (source instanceof Spanned) {
                            SpannableString sp = new SpannableString(sb);
                            TextUtils.copySpansFrom((Spanned) source, start, sb.length(), null, sp, 0);
                            return sp;
                        } else {
                            return sb;
                        }
                    }
                }
            }});
        }
        // Applied on every path so that the numeric field never wraps onto several lines.
        editText.setSingleLine();
    }

    /**
     * Shows the standard "Talk to server toast"
     *
     * @param context The context to use while creating the Toast
     */
    public static void showTalkToServerToast(Context context) {
        Toast.makeText(context, R.string.wp_generic_toast_talktoserver, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the standard "server error toast"
     *
     * @param context The context to use while creating the Toast
     */
    public static void showServerErrorToast(Context context) {
        Toast.makeText(context, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
    }
    /**
     * Shows the standard "server error snackbar"
     *
     * @param view The view to use while creating the Snackbar
     */
    public static void showServerErrorSnackbar(View view) {
        Snackbar.make(view, R.string.wp_generic_servererror, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Runs the standard pulsing animation on the given View
     */
    public static void animatePulse(View view) {
        // The view grows to 110% size and fades to 20% alpha, then returns to its normal size and
        // full opacity.
        float maxZoomScale = 1.1f;
        float maxAlpha = 0.2f;
        runPulseAnimation(view, maxZoomScale, maxAlpha);
    }

    /**
     * Helper method to run a pulsing animation on the given View
     * @param view View to animate
     * @param maxZoomScale Maximum size for the View to expand to
     * @param maxAlpha Minimum alpha level for the View to dim to
     */
    private static void runPulseAnimation(View view, float maxZoomScale, float maxAlpha) {
        // Each property runs from 1.0 to its extreme and back to 1.0, so the view finishes in its
        // original state.
        PropertyValuesHolder zoomX = PropertyValuesHolder.ofFloat("scaleX", 1.0f, maxZoomScale, 1.0f);
        PropertyValuesHolder zoomY = PropertyValuesHolder.ofFloat("scaleY", 1.0f, maxZoomScale, 1.0f);
        PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", 1.0f, maxAlpha, 1.0f);
        ObjectAnimator.ofPropertyValuesHolder(view, zoomX, zoomY, alpha).start();
    }

    /**
     * An empty or unparseable string gives white; a leading '#' and surrounding whitespace are
     * ignored.
     */
    public static int parseColor(String colorString) {
        if (StringUtilities.isEmpty(colorString)) {
            return Color.WHITE;
        }
        colorString = colorString.trim();
        if (colorString.startsWith("#")) {
            colorString = colorString.substring(1);
        }
        int color;
        try {
            // Six-digit strings have no alpha byte, so "336699" parses to 0x336699 and becomes
            // 0xFF336699. An eight-digit string keeps its alpha byte, including values above 7FFFFFFF.
            color = (int) Long.parseLong(colorString, 16);
            if ((color & 0xFF000000) == 0) {
                //set alpha if missing
                color = color | 0xFF000000;
            }
        } catch (NumberFormatException e) {
            color = Color.WHITE;
        }
        // Pure opaque black is never returned; it is replaced by white, including "000000" after
        // alpha is added.
        if (color == Color.BLACK) {
            //don't set black
            return Color.WHITE;
        }
        return color;
    }

    public static float dpToPx(Context context, float val) {
        if (context != null) {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, val, context.getResources().getDisplayMetrics());
        }
        // Without a context the result assumes a density of 2, so 10dp becomes 20px.
        return 2.f * val;
    }

    public static TypedArray getProxyColors(Context context) {
        return context.getResources().obtainTypedArray(R.array.wp_proxy_colors);
    }

    /* Returns a color from the chosen color index. */
    public static int getProxyColor(Context context, int index) {
        TypedArray proxyColors = getProxyColors(context);
        // The index wraps, so with 8 colors an index of 10 picks color 2.
        index = index % proxyColors.length();
        int proxyColor = proxyColors.getColor(index, 0);
        return proxyColor;
    }

    /**
     * Gets the associated color index for the key given. If no color index has been stored,
     *   color indexes are assigned and stored for future lookups.
     * @param key the key associated with the color
     */
    private static int resolveStoredColorIndex(Context context, String key) {
        String storedKey = SessionUtil.colorKey(key);
        // -1 marks "never assigned". After assignment the stored value is read again, defaulting
        // to 0 if the key is still absent.
        int colorIndex = AppPreferences.getInt(storedKey, -1);

        //if no color has been stored for the key, then assign one
        if (colorIndex < 0) {
            // Assigns indexes to every patient access at once, so each key gets a stored value
            // bounded by the palette size.
            SessionUtil.assignColorIndexes(Session.getPatientAccessList(), getProxyColors(context).length());
            colorIndex = AppPreferences.getInt(storedKey, 0);
        }

        return colorIndex;
    }

    /**
    * This function will resolve the theme attribute of a given attributeId and return its dimension
    */
    public static float getDimensionFromAttr(Context context, int attributeId) {
        TypedValue typedValue = UiUtil.resolveThemeAttribute(context, attributeId);
        float val;
        // Attributes that point to other attributes are followed recursively, and any type other
        // than a dimension resolves to 0.
        switch (typedValue.type) {
            case TypedValue.TYPE_ATTRIBUTE: //This is an attribute pointing to another attribute
                val = getDimensionFromAttr(context, typedValue.resourceId);
                break;
            case TypedValue.TYPE_DIMENSION: //This is a dimension
                val = context.getResources().getDimension(typedValue.resourceId);
                break;
            default:
                val = 0;
                break;
        }

        return val;
    }

    public static int getBottomButtonHeight(Context context) {
        //Get the heights (includes padding)
        float buttonHeight = context.getResources().getDimension(R.dimen.wp_general_bottom_button_height);
        float margin = context.getResources().getDimension(R.dimen.wp_general_margin);

        // The margin is counted on both sides; a 48px button with an 8px margin gives 64.
        return Math.round(buttonHeight + 2 * margin);
    }

    /**
     * Finds the index of a color mapped in the theme
     */
    public static int indexOfProxyColor(Context context, int color) {
        TypedArray array = getProxyColors(context);
        for (int i = 0; i < array.length(); ++i) {
            // Palette entries are forced opaque so that they compare equal to the opaque colors
            // produced by resolveColor.
            int arrColor = 0xff000000 | array.getColor(i, 0);//force alpha
            if (color == arrColor) {
                return i;
            }
        }
        //just default to the first color
        return 0;
    }

    public static float computeSnapWidth(float visibleWidth, float originalItemWidth,
                                         int position, boolean itemTooBig) {
        // position divides visibleWidth, so a position of 0 gives an infinite width rather than an
        // exception.
        float scaledButtonSize = (visibleWidth / position) - .5f;
        if (scaledButtonSize > originalItemWidth) {
            if (!itemTooBig) {
                scaledButtonSize = originalItemWidth;
            }
        } else {
            // This fits a whole number of items plus half an item into view. For example, a
            // visible width of 1000 and an item width of 300 give floor(2.83)=2, so the result is
            // 1000/2.5=400.
            scaledButtonSize = (visibleWidth / ((int) (Math.floor(visibleWidth / originalItemWidth - .5f) + .5) + .5f));
        }

        return scaledButtonSize;
    }

    /**
     * Creates the base Paint used for drawing.
     *
     * @param colorId (int) The color to use for the paint.
     * @return The base Paint.
     */
    public static Paint createAntiAliasPaint(Context context, int colorId) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(ContextCompat.getColor(context, colorId));

        return paint;
    }

    public static TextPaint createTextPaint(Context context, int textAppearanceId) {
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);

        TypedArray typedArray = context.obtainStyledAttributes(
                textAppearanceId, new int[] { android.R.attr.textSize,
                android.R.attr.textStyle, android.R.attr.textColor });
        textPaint.setTextSize(typedArray.getDimensionPixelSize(0, 0));
        // The style index read from textStyle (0 means normal) selects bold or italic variants of
        // the default typeface.
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, typedArray.getInt(1, 0)));
        textPaint.setColor(typedArray.getColor(2, Color.BLACK));

        return textPaint;
    }

    /**
     * creates and returns a new patient avatar based on the provided context, bitmap, size, and initial text
     *
     * Will use the initial text if the provided bitmap is null
     * @param context the application context to use to base the avatar
     * @param imageBitmap bitmap with the patient avatar that overrides the use of the initials
     * @param size the avatar's color, used for both its background and its mask
     * @param initialText the initial text for the patient avatar
     * @return  the created patient avatar
     */
    public static PatientImageDrawable createAvatarDrawable(Context context, Bitmap imageBitmap , int size, CharSequence initialText) {
        PatientImageDrawable drawable = new PatientImageDrawable(context, size, size);
        if (imageBitmap != null) {
            drawable.setBitmap(imageBitmap);
        } else {
            // With no bitmap, initialText must be non-empty; charAt(0) throws on an empty string.
            drawable.setInitial(initialText.charAt(0));
        }
        return drawable;
    }

    /**
     * Creates and returns a new patient avatar based on given IWPPatient
     * @param context application context
     * @param patient IWPPatient patient
     * @return the new patient avatar
     */
    public static PatientImageDrawable createPatientAvatar(Context context, IWPPatient patient) {
        int index = Session.indexOfPatient(patient);
        Bitmap patientPhoto = SessionUtil.loadAvatarBitmap(context, index);
        int patientColor = patient.getColor(context);
        // The patient color goes in the avatar's size position, which PatientImageDrawable takes
        // as its background and mask colors; the bounds come from the view that shows it.
        return createAvatarDrawable(context, patientPhoto, patientColor, patient.getNickname());
    }

    /**
     * Gets a stored string based on given key
     * @param baseKey either user account id or simple string to be used as key
     * @return the stored string, or an empty string
     */
    static String getStoredString(String baseKey) {
        if (StringUtilities.isEmpty(baseKey)) {
            return "";
        }
        return AppPreferences.getString(SessionUtil.storedKey(baseKey), "");
    }

    /**
     * creates and returns a new patient avatar based on given IWPPerson
     *
     * @param context application context
     * @param person IWPPerson person
     * @return the new patient avatar
     */
    public static PatientImageDrawable createPersonAvatar(Context context, IWPPerson person) {
        Bitmap previewBitmap = person.getPhoto(context, true);
        int previewColor = person.getColor(context);
        return createAvatarDrawable(context, previewBitmap, previewColor, person.getNickname());
    }

    /**
     * Given a color, will return the appropriate text color that will show up on top of the
     * color. Will return either Color.BLACK or Color.WHITE
     *
     * @param input (int) The color.
     * @return Color.BLACK or Color.WHITE, depending on what color text should be on top of the input.
     */
    public static int contrastingTextColor(int input) {
        // Perceived brightness uses 0.299/0.587/0.114 weights. Above 128 it counts as light and
        // takes black text, so pure yellow (226) gets black and pure blue (29) gets white.
        double lumin = Color.red(input) * .299 + (Color.green(input) * .587 + Color.blue(input) * .114);
        return lumin > 128 ? Color.BLACK : Color.WHITE;
    }

    public static Drawable getBarTintDrawable(Context context) {
        IPETheme theme = ContextProvider.getTheme();
        if (theme == null) {
            return null;
        }

        int color = theme.getBrandedColor(context, IPETheme.BrandedColor.BAR_TINT_COLOR);
        return new ColorDrawable(color);
    }

    public static Drawable getBackgroundDrawable(Context context) {
        IPETheme theme = ContextProvider.getTheme();
        if (theme == null) {
            return null;
        }
        int color = theme.getBrandedColor(context, IPETheme.BrandedColor.BACKGROUND_COLOR);
        return new ColorDrawable(color);
    }

    /**
     * @return The opaque color stored for the current patient.
     */
    public static int getBrandedColor(Context context) {
        String type = Session.getChildWprId();
        return resolveColor(context, type);
    }

    /**
     * @return The opaque color stored for the patient at the given index.
     */
    public static int getColorForIndex(Context context, int index) {
        String type = Session.getAccountIdAt(index);
        return resolveColor(context, type);
    }

    /**
     * @param key The key whose stored color should be retrieved.
     * @return (int) The corresponding opaque color.
     */
    public static int resolveColor(Context context, String key) {
        int colorIndex = resolveStoredColorIndex(context, key);

        //resolve the color index if necessary
        if ((0xFF000000 & colorIndex) != Color.BLACK) {
            colorIndex = getProxyColor(context, colorIndex);
        }

        // Full alpha is forced in both cases, so the returned color is always opaque.
        int opaqueColor = colorIndex | 0xff000000;

        return opaqueColor;
    }

    /**
     * Hides the keyboard for the given activity
     *
     * @param activity An activity with some View currently focused
     */
    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();

        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * @see #createHeaderViewAt(LayoutInflater, ViewGroup, int, int) (the header is appended to the
     * end of the parent).
     */
    public static TextView createHeaderView(LayoutInflater inflater, ViewGroup parent, int headerTextId) {
        // An index of -1 makes addView append the header at the end of the parent.
        return createHeaderViewAt(inflater, parent, headerTextId, -1);
    }

    /**
     * Creates and applies the properties for a header TextView. You still need set the
     * layout properties if using a LayoutManager (i.e. using wrap_content for width).
     *
     * @param inflater     The LayoutInflater
     * @param parent       The View to which the header will be added.
     * @param headerTextId The text to set for the header.
     * @return The new TextView header.
     */
    public static TextView createHeaderViewAt(LayoutInflater inflater, ViewGroup parent, int headerTextId, int index) {
        // Inflated without attaching so that addView can place it at a chosen index.
        TextView header = (TextView) inflater.inflate(R.layout.wp_list_header, parent, false);
        header.setText(headerTextId);
        applyBrandedColors(header);
        parent.addView(header, index);
        return header;
    }

    /**
     * Applies a tint to a drawable.
     * @param inputDrawable the original drawable to be tinted
     * @param color the color to tint the drawable
     * @return the tinted resultant drawable
     */
    public static Drawable tintDrawable(Drawable inputDrawable, int color) {
        Drawable wrappingDrawable = inputDrawable;
        LayerDrawable layerDrawable = null;
        if (inputDrawable instanceof LayerDrawable) {
            LayerDrawable candidateLayerDrawable = (LayerDrawable) inputDrawable;
            // Only a multi-layer drawable with the designated tint layer gets partial tinting; any
            // other drawable is tinted as a whole.
            if (candidateLayerDrawable.getNumberOfLayers() > 1) {
                Drawable tintLayerDrawable = candidateLayerDrawable.findDrawableByLayerId(R.id.wp_drawable_tintedlayer);
                if (tintLayerDrawable != null) {
                    wrappingDrawable = tintLayerDrawable;
                    layerDrawable = candidateLayerDrawable;
                }
            }
        }

        wrappingDrawable = DrawableCompat.wrap(wrappingDrawable);
        // Mutating prevents the tint from spreading to other users of the same drawable constant
        // state.
        wrappingDrawable.mutate();
        DrawableCompat.setTint(wrappingDrawable, color);

        if (layerDrawable != null) {
            // The wrapped, tinted layer is put back so that the other layers keep their own
            // colors.
            layerDrawable.setDrawableByLayerId(R.id.wp_drawable_tintedlayer, wrappingDrawable);
            return layerDrawable;
        }

        return wrappingDrawable;
    }

    /**
     * Applies an alpha channel to an RGB color
     */
    public static int applyAlpha(int alpha, int color) {
        int shiftedAlpha = (alpha << 24);
        int mask = 0x00FFFFFF;
        // Forces full alpha first, and the next line then clears the bits missing from alpha.
        // alpha should be 0–255; for example alpha 0x80 with 0x112233 gives 0x80112233.
        int result = mask & color | 0xFF000000;
        result &= shiftedAlpha | 0x00FFFFFF;
        return result;
    }

    // region the same helpers under the names other callers use

    public static float convertDpToPixels(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static float getDimensionAttribute(Context context, int attributeId) {
        return getDimensionFromAttr(context, attributeId);
    }

    public static PatientImageDrawable createPatientImage(Context context, Bitmap photo, int color, String name) {
        return createAvatarDrawable(context, photo, color, name);
    }

    public static Drawable getPatientIcon(Context context, epic.mychart.android.library.general.PatientAccess patient) {
        return createPatientAvatar(context, patient);
    }

    /** The colour of the patient whose record has the account id (the theme colour if none). */
    public static int getAccountColor(Context context, String accountId) {
        for (epic.mychart.android.library.general.PatientAccess patient : Session.getPatientAccessList()) {
            if (accountId != null && accountId.equals(patient.getAccountId())) {
                return patient.getColor(context);
            }
        }
        return getBrandedColor(context);
    }

    public static int getColorIndex(Context context, int color) {
        return indexOfProxyColor(context, color);
    }

    public static void setNumericInputType(android.widget.EditText editText) {
        restrictToNumericInput(editText);
    }

    /** Puts the tinted icon (size by size pixels) before the text. */
    public static void setCompoundDrawable(Context context, TextView textView, int drawableResId, int size, int color) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableResId);
        if (drawable == null) {
            return;
        }
        drawable.setBounds(0, 0, size, size);
        UiUtil.tintDrawable(drawable, color);
        textView.setCompoundDrawablesRelative(drawable, null, null, null);
    }

    /** Tells accessibility services the view was clicked. */
    public static void registerClick(View view) {
        if (view != null) {
            view.sendAccessibilityEvent(android.view.accessibility.AccessibilityEvent.TYPE_VIEW_CLICKED);
        }
    }

    // endregion
}
