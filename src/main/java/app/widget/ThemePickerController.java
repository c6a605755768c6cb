/*
 * Drives a widget theme picker screen. It fills the predefined theme tiles and the icon-kind tiles
 * from layout children, marks the selected tile as activated, and writes presets or picked colors
 * into the theme WidgetConfig. selectedType holds the mode: 0, 1 and 3 are the presets bound to
 * light_theme_item, dark_theme_item and dark_with_color_theme_item, and 2 is the mode in which an
 * icon kind from the icon tiles is activated. Choices go out through themeNameSignal and
 * styleSignal. setTheme and setSavedTheme must come before bindViews, and bindViews before
 * applyMode or color picking, because those read the theme and the color boxes.
 */
package app.widget;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.ImageViewCompat;

import app.alarms.DrawableUtils;
import app.i18n.Localization;

import com.jaredrummler.android.colorpicker.ColorPickerDialog;

import app.request.PermissionChecker;

import rs.lib.mp.event.Signal;

import weather.WeatherFormatter;

import yo.app.R;
import yo.widget.view.ColorBoxTextView;

public class ThemePickerController {
    public Signal<String> themeNameSignal = new Signal<>();
    public Signal<Integer> styleSignal = new Signal<>();
    private final Activity activity;
    private ColorBoxTextView backgroundColorBox;
    private ColorBoxTextView textColorBox;
    /**
     * Holds one of "shape", "color" or "colorBright"; it shows as activated in bindIconItems only
     * while selectedType is 2.
     */
    private String selectedKind = "shape";
    private int selectedType = 1; // predefined, custom, etc.
    /**
     * savedTheme seeds selectedType and the color boxes in bindViews, while theme is the config
     * that applyMode and pickColor read and write.
     */
    private WidgetConfig savedTheme;
    private WidgetConfig theme;

    public ThemePickerController(Activity activity) {
        this.activity = activity;
    }

    private void onBackgroundColorClick(View v) {
        pickColor(v.getId());
    }

    private void onTextColorClick(View v) {
        pickColor(v.getId());
    }

    /**
     * Mirrors focus onto the selected state of the whole tile, so a focused child highlights its
     * tile group.
     */
    private static void setGroupSelected(ViewGroup itemView, View v, boolean hasFocus) {
        itemView.setSelected(hasFocus);
    }

    /**
     * Choosing an icon kind switches to mode 2 first if needed and rebinds the theme tiles so no
     * preset stays activated. It then rebinds the icon tiles so only the chosen kind is activated.
     */
    private void onThemeItemClick(ViewGroup itemView, View view) {
        selectedKind = (String) itemView.getTag();
        if (selectedType != 2) {
            applyMode(2);
            bindThemeItems();
        }
        bindIconItems();
        themeNameSignal.dispatch(selectedKind);
    }

    private static void setThemeGroupSelected(ViewGroup itemView, View v, boolean hasFocus) {
        itemView.setSelected(hasFocus);
    }

    /**
     * For a target type of 2, the kind is first aligned with the current preset: dark (1) maps to
     * "shape" and light (0) to "color", the same icon sets applyMode assigns to those presets.
     */
    private void onIconItemClick(int type, View view) {
        if (type == 2) {
            if (selectedType == 1) {
                setSelectedKind("shape");
            } else if (selectedType == 0) {
                setSelectedKind("color");
            }
        }
        applyMode(type);
        bindThemeItems();
        bindIconItems();
        styleSignal.dispatch(type);
    }

    private void pickColor(int fieldId) {
        int color;
        if (fieldId == R.id.background_color) {
            color = theme.backgroundColor;
        } else {
            color = theme.textColor;
        }
        // The field's view id becomes the dialog id, so the callback can tell background from
        // text. OR-ing 0xff000000 forces full alpha because the alpha slider is hidden, e.g.
        // 0x0002192e becomes 0xff02192e.
        ColorPickerDialog.newBuilder()
                .setDialogType(0)
                .setShowAlphaSlider(false)
                .setDialogId(fieldId)
                .setColor(0xff000000 | color)
                .show(activity);
    }

    /*
     * Customization block
     */
    private void bindThemeItems() {
        ViewGroup parent = (ViewGroup) activity.findViewById(R.id.predefined_themes);
        int n = parent.getChildCount();
        for (int i = 0; i < n; i++) {
            final ViewGroup itemView = (ViewGroup) parent.getChildAt(i);
            View contentContainer = itemView.findViewById(R.id.content_container);
            contentContainer.setBackgroundResource(R.drawable.widget_theme_background);
            itemView.setOnFocusChangeListener((v,hasFocus)-> setThemeGroupSelected(itemView, v, hasFocus));
            TextView text = (TextView) itemView.findViewById(R.id.text);
            // Every tile previews the same sample temperature of 5 with its unit, on a white-text
            // default that the light tile overrides below.
            String textValue = WeatherFormatter.formatTemperatureWithUnit(5f, false, true);
            text.setText(textValue);
            text.setTextColor(0xffffffff);
            ImageView icon = (ImageView) itemView.findViewById(R.id.icon);
            int type;
            switch(itemView.getId()) {
                case R.id.dark_theme_item:
                    type = 1;
                    int tintColor = PermissionChecker.getColor(activity, R.color.weather_icon_shape_tint);
                    ImageViewCompat.setImageTintList(icon, ColorStateList.valueOf(tintColor));
                    break;
                case R.id.light_theme_item:
                    type = 0;
                    Drawable background = DrawableUtils.getTintedDrawable(activity, R.drawable.widget_theme_background, 0xffe6e6e6);
                    contentContainer.setBackground(background);
                    text.setTextColor(0xff303030);
                    break;
                case R.id.dark_with_color_theme_item:
                    type = 3;
                    break;
                default:
                    // Any child of predefined_themes with another id throws, so that container may
                    // hold only these three tiles.
                    throw new Error("NOT implemented");
            }
            final int theme_type = type;
            itemView.setTag(type);
            // The tag holds the preset type, and only the tile equal to selectedType is activated,
            // so in mode 2 none is.
            boolean selected = type == selectedType;
            itemView.setActivated(selected);
            itemView.setOnClickListener((v)->onIconItemClick(theme_type, v));
        }
    }

    public void setBackgroundBoxColor(int value) {
        backgroundColorBox.setBoxColor(value);
    }

    public void setTextBoxColor(int value) {
        textColorBox.setBoxColor(value);
    }

    /**
     * Types 0, 1 and 3 overwrite alpha, colors and icon set. Any other type, such as 2, leaves the
     * theme colors as they are and only refreshes the color boxes and records the type.
     */
    public void applyMode(int type) {
        switch(type) {
            case 1:
                theme.setBackgroundAlpha(0.4f);
                theme.backgroundColor = 0xff02192e;
                theme.textColor = 0xffffffff;
                theme.setIconSet("shape");
                break;
            case 0:
                theme.setBackgroundAlpha(0.6f);
                theme.backgroundColor = 0xffffffff;
                theme.textColor = 0xff303030;
                theme.setIconSet("color");
                break;
            case 3:
                theme.setBackgroundAlpha(0.4f);
                theme.backgroundColor = 0xff02192e;
                theme.textColor = 0xffffffff;
                theme.setIconSet("colorBright");
        }
        backgroundColorBox.setBoxColor(theme.backgroundColor);
        textColorBox.setBoxColor(theme.textColor);

        theme.theme = type;
        selectedType = type;
    }

    public void commitChanges() {
        // Dispatches themeNameSignal with no value, unlike onThemeItemClick, which sends the
        // chosen kind.
        themeNameSignal.dispatch();
    }

    /**
     * Presets map straight to their icon set; in mode 2 the chosen kind is returned, with "shape"
     * for anything unrecognised.
     */
    public String currentMode() {
        if (selectedType == 0) return "color";
        else if (selectedType == 1) return "shape";
        else if (selectedType == 3) return "colorBright";
        if ("color".equals(selectedKind)) return "color";
        else if ("colorBright".equals(selectedKind)) return "colorBright";
        return "shape";
    }

    public void bindViews() {
        backgroundColorBox = (ColorBoxTextView) activity.findViewById(R.id.background_color);
        textColorBox = (ColorBoxTextView) activity.findViewById(R.id.text_color);
        backgroundColorBox.setText(Localization.translate("Background color"));
        textColorBox.setText(Localization.translate("Text color"));
        backgroundColorBox.setOnClickListener((v)->onBackgroundColorClick(v));
        textColorBox.setOnClickListener((v)->onTextColorClick(v));
        // selectedType is restored before both bind calls because each computes activated states
        // from it.
        selectedType = savedTheme.theme;
        bindThemeItems();
        bindIconItems();
        backgroundColorBox.setBoxColor(savedTheme.backgroundColor);
        textColorBox.setBoxColor(savedTheme.textColor);
    }

    /**
     * Rebinds the icon tiles at once so the activated state follows the new kind.
     */
    public void setSelectedKind(String selectedKind) {
        this.selectedKind = selectedKind;
        bindIconItems();
    }

    public void setTheme(WidgetConfig theme) {
        this.theme = theme;
    }

    public void setSavedTheme(WidgetConfig savedTheme) {
        this.savedTheme = savedTheme;
    }

    /**
     * Rewires click, focus and background for every icon tile on each call. An unexpected child id
     * throws, and only the colorBright tile has its icon image replaced here.
     */
    public void bindIconItems() {
        ViewGroup parent = (ViewGroup) activity.findViewById(R.id.icon_colors_items);
        int n = parent.getChildCount();
        for (int i = 0; i < n; i++) {
            final ViewGroup itemView = (ViewGroup) parent.getChildAt(i);
            View contentContainer = itemView.findViewById(R.id.content_container);
            itemView.setOnFocusChangeListener((v,hasFocus)-> setGroupSelected(itemView, v, hasFocus));
            ImageView icon = (ImageView) itemView.findViewById(R.id.icon);
            String kind;
            switch(itemView.getId()) {
                case R.id.shape_icon_item:
                    kind = "shape";
                    int tintColor = PermissionChecker.getColor(activity, R.color.weather_icon_shape_tint);
                    ImageViewCompat.setImageTintList(icon, ColorStateList.valueOf(tintColor));
                    contentContainer.setBackgroundResource(R.drawable.widget_theme_background);
                    break;
                case R.id.color_icon_item:
                    kind = "color";
                    Drawable background = DrawableUtils.getTintedDrawable(activity, R.drawable.widget_theme_background, 0xffffffff);
                    contentContainer.setBackground(background);
                    break;
                case R.id.color_bright_icon_item:
                    kind = "colorBright";
                    Drawable background2 = DrawableUtils.getTintedDrawable(activity, R.drawable.widget_theme_background, 0xffffffff);
                    contentContainer.setBackground(background2);
                    icon.setImageResource(R.drawable.weather_icons_color_bright_large_10);
                    break;
                default:
                    throw new Error("NOT implemented");
            }
            itemView.setTag(kind);
            itemView.setOnClickListener((v)->onThemeItemClick(itemView, v));
            // A kind tile is activated only in mode 2, so after a preset is chosen no kind tile is
            // highlighted.
            boolean selected = selectedType == 2 && kind.equals(selectedKind);
            itemView.setActivated(selected);
        }
    }

}
