// Stand-in for MaterialButton of Material Components (not served here): an AppCompat button whose
// icon is drawn at its start, with the given padding between icon and text. In layouts it reads
// app:icon and app:iconPadding when the app declares those attributes.
package com.google.android.material.button;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

public class MaterialButton extends AppCompatButton {
    private Drawable icon;
    private int iconPadding;

    public MaterialButton(Context context) {
        this(context, null);
    }

    public MaterialButton(Context context, AttributeSet attrs) {
        // The default style attribute here is the platform button style, whereas the library uses
        // its own materialButtonStyle.
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public MaterialButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            int iconAttr = appAttr(context, "icon");
            int paddingAttr = appAttr(context, "iconPadding");
            if (iconAttr != 0 || paddingAttr != 0) {
                int[] wanted = iconAttr != 0 && paddingAttr != 0 ? sorted(iconAttr, paddingAttr)
                        : new int[] {iconAttr != 0 ? iconAttr : paddingAttr};
                TypedArray a = context.obtainStyledAttributes(attrs, wanted, defStyleAttr, 0);
                try {
                    for (int i = 0; i < wanted.length; i++) {
                        if (wanted[i] == iconAttr) {
                            icon = a.getDrawable(i);
                        } else {
                            iconPadding = a.getDimensionPixelSize(i, 0);
                        }
                    }
                } finally {
                    a.recycle();
                }
            }
        }
        if (icon != null) {
            applyIcon();
        }
    }

    private static int appAttr(Context context, String name) {
        return context.getResources().getIdentifier(name, "attr", context.getPackageName());
    }

    private static int[] sorted(int a, int b) {
        return a < b ? new int[] {a, b} : new int[] {b, a};
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
        applyIcon();
    }

    public void setIconResource(int iconResourceId) {
        setIcon(iconResourceId == 0 ? null : ContextCompat.getDrawable(getContext(), iconResourceId));
    }

    public int getIconPadding() {
        return iconPadding;
    }

    public void setIconPadding(int iconPadding) {
        this.iconPadding = iconPadding;
        applyIcon();
    }

    private void applyIcon() {
        // The icon is drawn as given, without the tint that the library applies from its style.
        setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
        setCompoundDrawablePadding(icon == null ? 0 : iconPadding);
    }
}
