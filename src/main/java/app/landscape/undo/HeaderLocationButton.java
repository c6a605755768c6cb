package app.landscape.undo;

import app.config2.Log2;

import app.i18n.Localization;

import rs.lib.gl.ui.UiSkinContainer;

import rs.lib.mp.pixi.TextureQuad;

import app.font.TextField;

import app.host2.WidgetFonts;
import app.host2.WidgetHost;

import app.device2.Assertions;

/**
 * Shows a location title, an optional subtitle, a geolocation icon and a search icon, mirrored for
 * right-to-left languages. The text fields are created only when the button is added to the stage.
 * The setters therefore just store strings and invalidate, and doContentLayout measures and places
 * everything. An override text replaces title and subtitle, and setting a title clears the
 * override. Text that is too wide is cut one character at a time and ended with "...".
 */
public class HeaderLocationButton extends UiSkinContainer {
    private TextField titleField;
    private TextField subtitleField;
    public TextureQuad searchIcon;
    public TextureQuad geoLocationIcon;
    private String titleText;
    private String subtitleText;
    private String overrideText;
    /**
     * NaN until the first layout with a nonzero width stores the space left for text.
     */
    public float maxTextWidth = Float.NaN;

    public HeaderLocationButton(HeaderContainer header) {
        super(null);
    }

    private void wrapTextToField(TextField field, String text, float maxWidth) {
        if (Float.isNaN(maxWidth)) {
            Log2.error("HeaderLocationButton.wrapTextToField(), maxWidth is not NaN.");
            return;
        }

        // Clearing the max width lets getWidth measure the whole unwrapped text.
        field.setMaxWidth(Float.NaN);
        field.setText(text);

        if (text == null) {
            Log2.error("text is null");
            return;
        }

        // Drops the last character and appends "..." until the field fits. With 200 characters
        // removed and still too wide, the loop stops and logs. An empty text leaves just "...".
        if (field.getWidth() > maxWidth) {
            int cnt = 200;
            int i;
            for (i = 0; i < cnt; i++) {
                if (text.length() == 0) break;
                text = text.substring(0, text.length() - 1);
                field.setText(text + "...");
                if (field.getWidth() <= maxWidth) break;
            }

            if (i == cnt) {
                Log2.error("HeaderLocationButton.wrapTextToField(), too many iterations.");
            }

            return;
        }
    }


    public void setSubtitle(String text) {
        // An unchanged value skips the invalidation and relayout.
        if (Assertions.equal(this.subtitleText, text)) return;
        this.subtitleText = text;
        invalidate();
    }

    public String getOverrideText() {
        return this.overrideText;
    }

    public void setOverrideText(String text) {
        if (Assertions.equal(this.overrideText, text)) return;
        this.overrideText = text;
        // A non-null override drops both title and subtitle; clearing the override keeps whatever
        // texts remain.
        if (text != null) {
            this.titleText = null;
            this.subtitleText = null;
        }
        invalidate();
    }

    public void setTitle(String text) {
        if (Assertions.equal(this.titleText, text)) return;
        this.titleText = text;
        // A non-null title clears the override, so the title is shown on the next layout.
        if (text != null)
            this.overrideText = null;
        invalidate();
    }

    @Override
    protected void doContentLayout() {
        // Layout is skipped until the button has a width.
        if (getWidth() == 0) return;

        boolean rtl = Localization.isRtl;

        float scale = this.getStage().getUiManager().scale;

        float gap = 8 * scale;
        // Example at scale 2: width 300 minus padding 10 gives 290. A 48-wide search icon and
        // twice the 24 margin leave 194. A 40-wide geolocation icon and the 16 gap leave 138.
        float maxWidth = getWidth() - paddingLeft;
        final float trailingMargin = 12 * scale;
        final TextureQuad searchIcon = this.searchIcon;
        if (searchIcon != null) {
            maxWidth -= searchIcon.getWidth() + trailingMargin * 2;
        }

        if (this.geoLocationIcon.isVisible()) {
            maxWidth = maxWidth - this.geoLocationIcon.getWidth() - gap;
        }

        this.maxTextWidth = maxWidth;

        // A small text width is only reported; layout goes on with it.
        if (maxWidth < 10) {
            final TextureQuad geoLocationIcon = this.geoLocationIcon;
            Log2.report("HeaderLocationButton.maxWidth is small", "maxWidth=" + maxWidth + ", getIconWidth()=" + getWidth() +
                    ", gap=" + gap + ", searchIcon=" + (searchIcon != null ? searchIcon.getWidth() : "null") +
                    ", geoLocationIcon=" + (geoLocationIcon != null ? geoLocationIcon.getWidth() : "null" + ", paddingLeft=" + this.paddingLeft));
        }

        float paddingLeft = this.paddingLeft;
        // In RTL the x positions run negative, leftward from 0.
        if (rtl)
            paddingLeft = -paddingLeft;
        float middle = getHeight() * 0.5f;
        float curX = paddingLeft;

        if (geoLocationIcon.isVisible()) {
            if (rtl) {
                curX -= geoLocationIcon.getWidth();
            }
            geoLocationIcon.setX(curX);

            if (rtl) {
                curX -= gap;
            } else {
                curX += geoLocationIcon.getWidth() + gap;
            }
        }

        titleField.setMaxLines(2);
        // Override text may wrap to two lines within maxWidth, and the subtitle is hidden.
        if (overrideText != null) {
            titleField.setMaxWidth(maxWidth);
            titleField.setText(overrideText);
            subtitleField.setVisible(false);
        } else {
            boolean isSubtitleVisible = subtitleText != null;
            subtitleField.setVisible(isSubtitleVisible);
            // With a subtitle, both texts are truncated to maxTextWidth, the same value as
            // maxWidth.
            if (isSubtitleVisible) {
                wrapTextToField(titleField, titleText, maxTextWidth);
                wrapTextToField(subtitleField, subtitleText, maxTextWidth);
            } else {
                titleField.setMaxWidth(maxWidth);
                titleField.setText(titleText);
            }
        }

        // In RTL the title is shifted left by its own width so it ends at curX.
        if (rtl)
            curX -= titleField.getWidth();
        titleField.setX(curX);

        if (subtitleField.isVisible()) {
            titleField.setY(gap);
            // The subtitle sits 4 scaled units below the title's bottom.
            float y = gap + titleField.getHeight() + 4 * scale;
            subtitleField.setY(y);
            subtitleField.setX(curX);

            if (this.geoLocationIcon.isVisible()) {
                float geoIconCurY = titleField.getY() + titleField.getHeight() * 0.5f - geoLocationIcon.getHeight() * 0.5f;
                geoLocationIcon.setY(geoIconCurY);
            }

        } else {
            titleField.setY(middle - titleField.getHeight() * 0.5f);
        }

        // Runs after the branches above and so replaces any Y set at 495. The icon is centered on
        // the first line: a line height of 41 gives 20 by integer division, so a 24-high icon goes
        // to the title's y plus 8.
        if (this.geoLocationIcon != null) {
            int singleLineHeight = titleField.getFont().getLineHeight();
            geoLocationIcon.setY(titleField.getY() + singleLineHeight / 2 - geoLocationIcon.getHeight() * 0.5f);
        }

        if (searchIcon != null) {
            float curRight = getWidth() - searchIcon.getWidth() - trailingMargin;
            // In RTL the search icon sits at the negative width plus the margin.
            searchIcon.setX(rtl ? -getWidth() + trailingMargin : curRight);
            searchIcon.setY(middle - searchIcon.getHeight() * 0.5f);
        }
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        // The fields are made once, on the first stage add; layout and updateColors need them to
        // exist.
        if (titleField == null) {
            WidgetFonts uiFonts = this.getStage().getUiManager().getFontStyles();
            titleField = new TextField(uiFonts.getMediumFontStyle());
            addChild(titleField);
            subtitleField = new TextField(uiFonts.getSmallFontStyle());
            addChild(subtitleField);
            subtitleField.setVisible(false);
        }
    }

    /**
     * Title and subtitle take the UI manager's "color" and "alpha" properties.
     */
    public void updateColors() {
        WidgetHost hudTheme = getStage().getUiManager();
        int color = hudTheme.getIntProperty("color");
        float alpha = hudTheme.getFloatProperty("alpha");
        titleField.setColor(color);
        titleField.setAlpha(alpha);
        subtitleField.setColor(color);
        subtitleField.setAlpha(alpha);
    }
}
