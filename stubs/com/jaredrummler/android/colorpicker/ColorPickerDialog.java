// Stand-in for ColorPickerDialog of the jaredrummler colorpicker (not served here). A dialog with
// a row of preset colors and, for the custom type, red/green/blue sliders (and alpha when asked),
// a preview and the hex value. "Select" hands the color to the activity if it implements
// ColorPickerDialogListener; closing the dialog tells it too.
package com.jaredrummler.android.colorpicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * Unlike the library's ColorPickerDialog, which is a DialogFragment shown through a
 * FragmentActivity, this stub shows a plain AlertDialog on any Activity, so an open picker is lost
 * when the activity is recreated.
 */
public final class ColorPickerDialog {
    public static final int TYPE_CUSTOM = 0;
    public static final int TYPE_PRESETS = 1;

    private static final int[] PRESETS = {
            0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF673AB7, 0xFF3F51B5, 0xFF2196F3, 0xFF03A9F4,
            0xFF00BCD4, 0xFF009688, 0xFF4CAF50, 0xFF8BC34A, 0xFFCDDC39, 0xFFFFEB3B, 0xFFFFC107,
            0xFFFF9800, 0xFFFF5722, 0xFF795548, 0xFF607D8B, 0xFF9E9E9E, 0xFFFFFFFF, 0xFF000000,
    };

    private ColorPickerDialog() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private int dialogType = TYPE_PRESETS;
        private boolean showAlphaSlider;
        private int dialogId;
        private int color = Color.BLACK;

        Builder() {
        }

        public Builder setDialogType(int dialogType) {
            this.dialogType = dialogType;
            return this;
        }

        public Builder setShowAlphaSlider(boolean showAlphaSlider) {
            this.showAlphaSlider = showAlphaSlider;
            return this;
        }

        public Builder setDialogId(int dialogId) {
            this.dialogId = dialogId;
            return this;
        }

        public Builder setColor(int color) {
            this.color = color;
            return this;
        }

        public void show(Activity activity) {
            new Picker(activity, this).show();
        }
    }

    private static final class Picker {
        private final Activity activity;
        private final int dialogId;
        private final boolean custom;
        private final boolean showAlpha;
        private final float density;
        private int color;
        private View preview;
        private TextView hexView;
        private SeekBar[] bars;
        private boolean updating;

        Picker(Activity activity, Builder builder) {
            this.activity = activity;
            this.dialogId = builder.dialogId;
            this.custom = builder.dialogType == TYPE_CUSTOM;
            this.showAlpha = builder.showAlphaSlider;
            this.color = showAlpha ? builder.color : (builder.color | 0xFF000000);
            this.density = activity.getResources().getDisplayMetrics().density;
        }

        private int dp(int value) {
            return Math.round(value * density);
        }

        void show() {
            LinearLayout root = new LinearLayout(activity);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(dp(20), dp(16), dp(20), dp(8));

            preview = new View(activity);
            root.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
            hexView = new TextView(activity);
            hexView.setGravity(Gravity.CENTER);
            hexView.setPadding(0, dp(4), 0, dp(8));
            root.addView(hexView);

            LinearLayout presetRow = new LinearLayout(activity);
            presetRow.setOrientation(LinearLayout.HORIZONTAL);
            for (final int preset : PRESETS) {
                View swatch = new View(activity);
                GradientDrawable circle = new GradientDrawable();
                circle.setShape(GradientDrawable.OVAL);
                circle.setColor(preset);
                circle.setStroke(dp(1), 0x33000000);
                swatch.setBackground(circle);
                swatch.setOnClickListener(v -> setColor(showAlpha ? (preset & 0x00FFFFFF) | (color & 0xFF000000) : preset));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(36), dp(36));
                lp.setMargins(dp(4), dp(4), dp(4), dp(4));
                presetRow.addView(swatch, lp);
            }
            HorizontalScrollView presetScroll = new HorizontalScrollView(activity);
            presetScroll.addView(presetRow);
            root.addView(presetScroll);

            // The library's custom mode is a hue/saturation/value picker with an editable hex
            // field, and its preset mode has a button to switch to it. Here the custom type only
            // adds RGB (and alpha) sliders under read-only hex text, and the preset type offers no
            // such switch.
            if (custom) {
                String[] names = showAlpha ? new String[] {"A", "R", "G", "B"} : new String[] {"R", "G", "B"};
                bars = new SeekBar[names.length];
                for (int i = 0; i < names.length; i++) {
                    LinearLayout row = new LinearLayout(activity);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    TextView label = new TextView(activity);
                    label.setText(names[i]);
                    row.addView(label, new LinearLayout.LayoutParams(dp(24), ViewGroup.LayoutParams.WRAP_CONTENT));
                    SeekBar bar = new SeekBar(activity);
                    bar.setMax(255);
                    bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (!updating) {
                                setColor(colorFromBars());
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });
                    bars[i] = bar;
                    row.addView(bar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                    root.addView(row);
                }
            }
            setColor(color);

            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setView(root)
                    .setPositiveButton("Select", (d, which) -> {
                        if (activity instanceof ColorPickerDialogListener) {
                            ((ColorPickerDialogListener) activity).onColorSelected(dialogId, color);
                        }
                    })
                    .create();
            dialog.setOnDismissListener(d -> {
                if (activity instanceof ColorPickerDialogListener) {
                    ((ColorPickerDialogListener) activity).onDialogDismissed(dialogId);
                }
            });
            dialog.show();
        }

        private int colorFromBars() {
            int i = 0;
            int a = showAlpha ? bars[i++].getProgress() : 255;
            int r = bars[i++].getProgress();
            int g = bars[i++].getProgress();
            int b = bars[i].getProgress();
            return Color.argb(a, r, g, b);
        }

        private void setColor(int newColor) {
            color = newColor;
            preview.setBackgroundColor(color);
            hexView.setText(showAlpha
                    ? String.format(Locale.US, "#%08X", color)
                    : String.format(Locale.US, "#%06X", color & 0x00FFFFFF));
            if (bars != null) {
                updating = true;
                int i = 0;
                if (showAlpha) {
                    bars[i++].setProgress(Color.alpha(color));
                }
                bars[i++].setProgress(Color.red(color));
                bars[i++].setProgress(Color.green(color));
                bars[i].setProgress(Color.blue(color));
                updating = false;
            }
        }
    }
}
