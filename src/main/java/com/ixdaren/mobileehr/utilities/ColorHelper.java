/*
 * Turns the app's named colors into ARGB ints, always through the application-wide context
 * App.AppContext. There are two lookup routes: fixed color resources go through getColor, and
 * theme attributes go through MaterialColors.getColor, which returns a hard-coded opaque ARGB
 * fallback when the current theme does not resolve the attribute. Several getters only delegate to
 * another getter, so that related screen elements share one color and change together. Two HSL
 * helpers derive lighter, darker or more or less saturated variants from any color. All members
 * are static and keep no state of their own, so App.AppContext has to be usable whenever a getter
 * runs.
 */
package com.ixdaren.mobileehr.utilities;

import android.graphics.Color;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.app.App;
import com.google.android.material.color.MaterialColors;

/**
 * Static-only helper; every color comes back as a packed ARGB int ready for views or paints.
 */
public class ColorHelper {

    /**
     * Shared route for fixed color resources: ContextCompat resolves the id against
     * App.AppContext, so the color is picked by the application context's configuration, not by
     * any activity theme.
     */
    public static int getColor(int colorResource) {
        return ContextCompat.getColor(App.AppContext, colorResource);
    }

    // returns a color similar to R.color.colorAccent (ie, its a color defined by the theme
    //   currently in use)
    public static int getAccentColor() {
        // Uses the theme attribute rather than the resource, so it follows whichever theme is
        // applied; opaque green is returned only when the theme does not define colorAccent.
        return MaterialColors.getColor(App.AppContext, R.attr.colorAccent, 0xFF00FF00);
    }

    public static int getAlternateRowBackground() {
        // Alternate rows borrow the complications background, so changing that attribute changes
        // both.
        return getComplicationsBackgroundColor();
    }

    public static int getBrickRed() {
        return getColor(R.color.brickRed);
    }

    public static int getChatAnnotationTextColor() {
        return getColor(R.color.chatAnnotationText);
    }

    public static int getChatAnnotationWarningTextColor() {
        // Shares brick red with getSentChatUndeliveredBackgroundColor, so both move together if
        // getBrickRed changes.
        return getBrickRed();
    }

    public static int getComboColor() {
        return getColor(R.color.comboColor);
    }

    public static int getComplicationsBackgroundColor() {
        // Theme attribute with an opaque white fallback when the theme lacks it.
        return MaterialColors.getColor(App.AppContext, R.attr.color_ComplicationsBackground, 0xFFFFFFFF);
    }

    public static int getDocumentLabelBackgroundColor() {
        return getColor(R.color.documentItemLabelBackground);
    }

    public static int getEditTextBackgroundColor() {
        return getColor(R.color.editTextBackground);
    }

    public static int getReadOnlyTextBackgroundColor() {
        return getColor(R.color.readOnlyTextBackground);
    }

    public static int getEditTextColor() {
        // Edit text color follows the theme, while getEditTextBackgroundColor above comes from a
        // fixed resource.
        return MaterialColors.getColor(App.AppContext, R.attr.color_EditText, 0xFF000000);
    }

    public static int getErrorTextColor() {
        return getColor(R.color.errorText);
    }

    public static int getHintTextColor() {
        return getColor(R.color.hintTextColor);
    }

    public static int getDeleteButtonColor() {
        return getColor(R.color.deleteButton);
    }

    public static int getDividerColor() {
        return MaterialColors.getColor(App.AppContext, R.attr.color_Divider, 0xFF888888);
    }

    public static int getHeadingColor() {
        return getColor(R.color.heading);
    }

    public static int getHeading1Color() {
        return MaterialColors.getColor(App.AppContext, R.attr.color_Heading1, 0xFF444444);
    }

    public static int getLabelTitleColor() {
        return MaterialColors.getColor(App.AppContext, R.attr.color_LabelTitle, 0xFF444444);
    }

    public static int getLabelTitleColor2() {
        return MaterialColors.getColor(App.AppContext, R.attr.color_LabelTitle2, 0xFF000000);
    }

    public static int getLayoutBackground() {
        return MaterialColors.getColor(App.AppContext, R.attr.color_LayoutBackground, 0xFFFFFFFF);
    }

    public static int getLayoutSolidBackground() {
        return MaterialColors.getColor(App.AppContext, R.attr.color_LayoutSolidBackground, 0xFFFFFFFF);
    }

    public static int getLightBurgundyColor() {
        return MaterialColors.getColor(App.AppContext, R.attr.color_LightBurgundy, 0xFFCCCCCC);
    }

    public static int getLightPinkBackgroundColor() {
        return MaterialColors.getColor(App.AppContext, R.attr.color_LightPinkBackground, Color.WHITE);
    }

    public static int getLightPurpleBackgroundColor() {
        return getColor(R.color.lightPurpleBackground);
    }

    public static int getLightGrayColor() {
        return getColor(R.color.lightGray);
    }

    public static int getLoginPanelBackgroundColor() {
        return MaterialColors.getColor(App.AppContext, R.attr.color_LoginPanelBackground, Color.WHITE);
    }

    public static int getNormalButtonTextColor() {
        return MaterialColors.getColor(App.AppContext, R.attr.color_UnselectedButtonText, 0xFF000000);
    }

    public static int getNormalButtonBackgroundColor() {
        // The fallback only applies when the theme lacks the attribute; otherwise the themed value
        // is returned.
        return MaterialColors.getColor(App.AppContext, R.attr.color_UnselectedButtonBackground, 0xFF000000);
    }

    public static int getNormalButtonBackgroundColorDisabled() {
        // The disabled variant is a fixed resource even though the enabled background is themed.
        return getColor(R.color.unselectedButtonBackgroundDisabled);
    }

    public static int getPDFTextBoxBackgroundColor() {
        return getColor(R.color.PDFTextBoxBackground);
    }

    public static int getPrimaryColor() {
        // Reads the Material colorPrimary attribute, with a gray fallback.
        return MaterialColors.getColor(App.AppContext, R.attr.colorPrimary, 0xFF888888);
    }

    public static int getProgressPanelBackgroundColor() {
        return MaterialColors.getColor(App.AppContext, R.attr.color_ProgressPanelBackground, Color.WHITE);
    }

    public static int getProgressPanelTextColor() {
        return MaterialColors.getColor(App.AppContext, R.attr.color_ProgressPanelText, 0xFF444444);
    }

    public static int getReceivedChatBackgroundColor() {
        return MaterialColors.getColor(App.AppContext, R.attr.color_ReceivedChatBackground, 0xFF888888);
    }

    public static int getReceivedChatTextColor() {
        return MaterialColors.getColor(App.AppContext, R.attr.color_ReceivedChatText, 0xFF444444);
    }

    public static int getSelectedButtonBackgroundColor() {
        return MaterialColors.getColor(App.AppContext, R.attr.color_SelectedButtonBackground, 0xFF000000);
    }

    public static int getSelectedButtonBackgroundColorDisabled() {
        return MaterialColors.getColor(App.AppContext, R.attr.color_SelectedButtonBackgroundDisabled, 0xFF888888);
    }

    public static int getSelectedButtonTextColor() {
        return MaterialColors.getColor(App.AppContext, R.attr.color_SelectedButtonText, 0xFFFFFFFF);
    }

    public static int getSentChatBackgroundColor() {
        return MaterialColors.getColor(App.AppContext, R.attr.color_SentChatBackground, 0xFF888888);
    }

    public static int getSentChatTextColor() {
        // Read from a color resource rather than a theme attribute, unlike
        // getSentChatBackgroundColor.
        return getColor(R.color.sentChatText);
    }

    public static int getSentChatUndeliveredBackgroundColor() {
        // Undelivered sent chats reuse brick red, the same color as chat warning annotations.
        return getBrickRed();
    }

    public static int getTextNameColor()      {
        return MaterialColors.getColor(App.AppContext, R.attr.color_TextName, 0xFF000000);
    }

    public static int getTextValueColor()      {
        return MaterialColors.getColor(App.AppContext, R.attr.color_TextValue, 0xFF000000);
    }

    public static int getTitleTextColor() {
        return MaterialColors.getColor(App.AppContext, R.attr.color_TitleText, 0xFF000000);
    }

    public static int getSubHeadingBackgroundColor() {
        return MaterialColors.getColor(App.AppContext, R.attr.color_SubHeadingBackground, Color.WHITE);
    }

    public static int getWriteBoxDrawingColor() {
        return MaterialColors.getColor(App.AppContext, R.attr.color_WriteboxDrawingColor, 0xFF000000);
    }

    public static int getWriteBoxTextColor() {
        return getColor(R.color.writebox_text_color);
    }

    // appointment type colors by color name, grey when the name is unknown
    public static int getAppointmentTypeColorForColorName(String colorName) {
        // Matching is exact and case sensitive, so "royal blue" or "Royal Blue " with a trailing
        // space falls through to grey. A null colorName throws a NullPointerException at the first
        // equals call. Names not in the list return the same grey resource as "Grey".
        if (colorName.equals("Grey"))
            return getColor(R.color.appointmentTypeColor_Grey);
        else if (colorName.equals("Purple"))
            return getColor(R.color.appointmentTypeColor_Purple);
        else if (colorName.equals("Royal Blue"))
            return getColor(R.color.appointmentTypeColor_RoyalBlue);
        else if (colorName.equals("Sky Blue"))
            return getColor(R.color.appointmentTypeColor_SkyBlue);
        else if (colorName.equals("Turquoise"))
            return getColor(R.color.appointmentTypeColor_Turquoise);
        else if (colorName.equals("Teal"))
            return getColor(R.color.appointmentTypeColor_Teal);
        else if (colorName.equals("Forest Green"))
            return getColor(R.color.appointmentTypeColor_ForestGreen);
        else if (colorName.equals("Lime Green"))
            return getColor(R.color.appointmentTypeColor_LimeGreen);
        else if (colorName.equals("Yellow"))
            return getColor(R.color.appointmentTypeColor_Yellow);
        else if (colorName.equals("Beige"))
            return getColor(R.color.appointmentTypeColor_Beige);
        else if (colorName.equals("Light Pink"))
            return getColor(R.color.appointmentTypeColor_LightPink);
        else if (colorName.equals("Orchid Pink"))
            return getColor(R.color.appointmentTypeColor_OrchidPink);
        else if (colorName.equals("Magenta"))
            return getColor(R.color.appointmentTypeColor_Magenta);
        else if (colorName.equals("Salmon"))
            return getColor(R.color.appointmentTypeColor_Salmon);
        else if (colorName.equals("Orange"))
            return getColor(R.color.appointmentTypeColor_Orange);
        else if (colorName.equals("Red"))
            return getColor(R.color.appointmentTypeColor_Red);
        else
            return getColor(R.color.appointmentTypeColor_Grey);
    }

    /**
     * colorToHSL fills hsl as hue, saturation, lightness, with lightness in 0 to 1. A negative
     * lightnessToAdd darkens. For example, a color at lightness 0.5 with 0.2 added converts back
     * at 0.7. Unlike adjustSaturation, the sum is not clamped here before conversion.
     */
    public static int adjustLightness(int color, float lightnessToAdd) {
        float[] hsl = new float[3];
        ColorUtils.colorToHSL(color, hsl);
        hsl[2] += lightnessToAdd;
        return ColorUtils.HSLToColor(hsl);
    }

    public static int adjustSaturation(int color, float saturationToAdd) {
        float[] hsl = new float[3];
        ColorUtils.colorToHSL(color, hsl);
        // Floors saturation at zero, so a large negative change yields a gray instead of a
        // negative value. For example, 0.3 plus -0.5 becomes 0. There is no upper clamp.
        hsl[1] = Math.max(0f, hsl[1] + saturationToAdd);
        return ColorUtils.HSLToColor(hsl);
    }

    // SelfBooking

    public static int getSelfBookingSectionHeaderBackground() {
        // Section headers in self booking follow the theme, with a gray fallback.
        return MaterialColors.getColor(App.AppContext, R.attr.color_SelfBookingSectionHeaderBackground, 0xFF888888);
    }
}
