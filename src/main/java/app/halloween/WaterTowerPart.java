/*
 * Shows the current location's name as a label on a tower and keeps it tinted to the landscape
 * light. The constructor adds a garland child, and doAttach creates the label and runs update.
 * update splits the name into at most two lines, picks a font size from the widest line and
 * centers the label on a fixed scaled point. Light-only context changes rerun just updateLight,
 * which tints the body, label and snow.
 */
package app.halloween;

import java.util.ArrayList;

import rs.lib.mp.color.ColorUtils;
import rs.lib.mp.pixi.DisplayObject;

import events.FontStyle;
import app.font.TextField;
import app.landscape4.LandscapeDelta;

import yo.lib.gl.stage.landscape.parts.garland.GarlandPart;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class WaterTowerPart extends LandscapePart {
    private DisplayObject body;
    private float[] lightColor = ColorUtils.createColorTransform();
    private TextField label;
    private DisplayObject snow;

    public WaterTowerPart() {
        super("waterTower");
        GarlandPart garlandPart = new GarlandPart("garland");
        garlandPart.setDistance(1200.0f);
        garlandPart.setStyle(4);
        garlandPart.frameFraction = 0.5f;
        add(garlandPart);
    }

    private void update() {
        String text = context.getEnvironmentModel().getCurrentInfo().getName();
        // A missing name shows as an empty label.
        if (text == null) {
            text = "";
        }
        this.label.setText(text);
        float fontSize = this.label.style.getFontSize();
        float vs = getVectorScale();
        // Scale that renders the style's font at size 12 * vs, e.g. font size 24 at vs = 1 gives
        // 0.5.
        float textScale100 = (12.0f * vs) / fontSize;
        this.label.setText(text);
        this.label.setScaleX(textScale100);
        this.label.setScaleY(textScale100);
        // Width of the whole name, used only to decide whether a name without a space or hyphen is
        // halved.
        int textWidth = (int) (((float) this.label.getWidth()) * textScale100);
        String s = "";
        // split the name into two lines at a space, a hyphen, or in the middle if too wide
        ArrayList<String> lines2 = new ArrayList<>();
        int spaceIndex = text.indexOf(" ");
        if (spaceIndex != -1) {
            lines2.add(text.substring(0, spaceIndex));
            lines2.add(text.substring(spaceIndex + 1));
        } else {
            int k = text.indexOf("-");
            if (k != -1) {
                // The hyphen stays at the end of the first line.
                lines2.add(text.substring(0, k + 1));
                lines2.add(text.substring(k + 1));
            } else {
                float widthOfLine = (float) textWidth;
                if (widthOfLine > 62.0f * vs) {
                    // Halves by character count, e.g. an 11-character name becomes 5 and 6
                    // characters.
                    int middle = (int) (((float) text.length()) / 2.0f);
                    lines2.add(text.substring(0, middle));
                    lines2.add(text.substring(middle));
                } else {
                    lines2.add(text);
                }
            }
        }
        int count = lines2.size();
        int lineMaxWidth = 0;
        int lineIndex = 0;
        // Each line is set on the label only to measure it; the widest scaled width picks the font
        // size, and the lines are joined with newlines into s.
        while (lineIndex < count) {
            if (lineIndex != 0) {
                s = s + "\n";
            }
            String line = lines2.get(lineIndex);
            this.label.setText(line);
            int lineWidth = (int) (((float) this.label.getWidth()) * textScale100);
            if (lineWidth > lineMaxWidth) {
                lineMaxWidth = lineWidth;
            }
            s = s + line;
            lineIndex++;
        }
        // Later checks override earlier ones, e.g. at vs = 1 a widest line of 55 goes to 12 then
        // 10, one of 70 ends at 8, and one over 120 ends at 4.
        int resultFontSize = 14;
        if (((float) lineMaxWidth) > 36.0f * vs) {
            resultFontSize = 12;
        }
        if (((float) lineMaxWidth) > 50.0f * vs) {
            resultFontSize = 10;
        }
        if (((float) lineMaxWidth) > vs * 120.0f) {
            resultFontSize = 4;
        } else if (((float) lineMaxWidth) > 60.0f * vs) {
            resultFontSize = 8;
        }
        // Shrinks the base scale in proportion to the chosen size, e.g. size 10 with base 0.5
        // gives about 0.357.
        float textScale2 = (((float) resultFontSize) * textScale100) / 14.0f;
        this.label.setScaleX(textScale2);
        this.label.setScaleY(textScale2);
        float textX2 = getVectorScale() * 40.0f;
        float textY = getVectorScale() * 43.0f;
        this.label.setText(s);
        // Centered on (40, 43) times the scale; the final multiline text is set first so width and
        // height measure it.
        this.label.setX(textX2 - ((((float) this.label.getWidth()) * textScale2) / 2.0f));
        this.label.setY(textY - ((((float) this.label.getHeight()) * textScale2) / 2.0f));
        updateLight();
    }

    private void updateLight() {
        this.context.applyColorTransform(this.lightColor, 1200.0f);
        this.body.setColorTransform(this.lightColor);
        this.context.applyColorTransform(this.lightColor, 1200.0f);
        float[] cm = this.label.requestColorTransform();
        // The label is set to black, multiplied by the light color and drawn at 40% opacity.
        ColorUtils.setColor(cm, 0);
        ColorUtils.multiply(cm, this.lightColor);
        this.label.applyColorTransform();
        this.label.setAlpha(0.4f);
        DisplayObject displayObject = this.snow;
        if (displayObject != null) {
            // Snow gets the "snow" variant at the same distance.
            this.context.applyColorTransform(this.lightColor, 1200.0f, "snow");
            displayObject.setColorTransform(this.lightColor);
        }
    }

    @Override
    protected void doAttach() {
        this.body = getContainer().getChildByNameOrNull("body");
        this.snow = getContainer().getChildByNameOrNull("snow");
        FontStyle textStyle = getContext().fontStyle;
        this.label = new TextField(textStyle);
        this.label.name = "label";
        this.label.setColor(0);
        this.label.setFiltering(2);
        getContainer().addChild(this.label);
        // update needs the label, so it runs only after the label is created and added.
        update();
    }

    @Override
    protected void doDetach() {
        getContainer().removeChild(this.label);
    }

    @Override
    protected void doLandscapeContextChange(LandscapeDelta delta) {
        // A full change also re-lays out the name; a light-only change just retints.
        if (delta.all) {
            update();
        } else if (delta.lightChanged) {
            updateLight();
        }
    }
}
