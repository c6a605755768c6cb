/*
 * Lays out a header bar with three parts. A center item is stretched over the full bounds beneath
 * the other children. Two buttons are stacked from one edge. A title takes the span that the
 * buttons leave. Every placement is mirrored when Localization.isRtl is set. Setters only store
 * children and invalidate; the positions are computed in doLayout.
 */
package app.landscape.undo;

import app.main.AppBase;

import app.device.DeviceInfo;
import app.config2.Log2;

import app.i18n.Localization;

import rs.lib.gl.ui.SkinButton;
import rs.lib.gl.ui.UiControl;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectUtils;

public class HeaderContainer extends UiControl {
    public float offset = 0;
    public SkinButton leftButton;
    public int buttonSize;
    private DisplayObject centerItem;
    public SkinButton rightButton;
    public SkinButton[] buttons;
    private SkinButton trailingIcon;
    private UiControl titleItem;

    public HeaderContainer(AppBase fragment) {
        float scale = fragment.getGlHost().getStage().getUiManager().scale;
        // Button size is 48 scaled units, or 70 on tablets: at scale 2 that gives 96 or 140.
        this.buttonSize = (int) (48 * scale);
        if (DeviceInfo.isTablet) this.buttonSize = (int) (70 * scale);
        leftButton = new SkinButton();
        leftButton.name = "yo-transparent-button";
        addChild(leftButton);


        rightButton = new SkinButton();
        rightButton.name = "yo-transparent-button";
        addChild(rightButton);

        // doLayout walks this array from the last entry to the first, so rightButton is placed at
        // the edge and leftButton goes next to it.
        this.buttons = new SkinButton[]{leftButton, rightButton};
    }

    public void setCenterItem(DisplayObject item) {
        if (this.centerItem != null) {
            this.removeChild(this.centerItem);
        }
        this.centerItem = item;
        // Index 0 puts the center item beneath the buttons and the title.
        addChildAt(item, 0);
        invalidate();
    }

    public void setTitle(UiControl title) {
        // Only the first title is kept; later calls are logged and ignored.
        if (titleItem != null) {
            Log2.log("title is already added");
            return;
        }
        this.titleItem = title;
        addChild(title);
        invalidate();
    }

    @Override
    protected void doInit() {

    }

    @Override
    protected void doLayout() {
        // Layout needs the stage for its UI scale, so nothing is placed before the header is on a
        // stage.
        if (getStage() == null) return;
        boolean rtl = Localization.isRtl;
        float scale = this.getStage().getUiManager().scale;

        if (centerItem != null) {
            centerItem.setX(0);
            centerItem.setY(0);
            DisplayObjectUtils.INSTANCE.setSizedSize(centerItem, getWidth(), getHeight());
        }
        float offset = rtl ? -1 : 1;
        // The offset field sets the trailing icon's x: its value from the left edge, or width
        // minus it in RTL.
        int curRight = (int) (rtl ? (getWidth() - this.offset) : (int) Math.floor(this.offset));
        if (this.trailingIcon != null && trailingIcon.isVisible()) {
            trailingIcon.validate();
            trailingIcon.setHeight(getHeight());
            trailingIcon.setX(curRight);
            trailingIcon.setY((float) Math.floor(getHeight() / 2 - trailingIcon.getHeight() / 2));
            trailingIcon.getWidth();
        }

        // minX is where the title starts: 0, or the full width in RTL.
        int minX = (int) (rtl ? (float) getWidth() : 0);
        int maxRight = (int) (rtl ? 0 : (float) getWidth());
        // This is 0 at any scale, so the subtraction in the loop leaves maxRight unchanged.
        int padding = (int) (0 * scale);
        int n = this.buttons.length;
        // LTR trace with width 400 and 48-wide buttons: the right button goes to x 352 and the
        // left to x 304, leaving maxRight 304. In RTL, maxRight moves from 0 to 48 to 96.
        for (int i = 0; i < n; i++) {
            SkinButton button = this.buttons[n - 1 - i];
            if (button == null) continue;
            if (!button.isVisible()) continue;

            button.validate();
            button.setHeight(getHeight());
            if (!rtl) {
                maxRight -= button.getWidth();
            }
            button.setX(maxRight);
            if (rtl) {
                maxRight = (int) (maxRight + button.getWidth());
            }

            maxRight -= (padding * offset);
            button.setY(0);
        }

        if (this.titleItem != null) {
            UiControl title = this.titleItem;
            title.validate();
            // The title fills the span between minX and the last button edge, 304 in both traces
            // above.
            title.setWidth((float) Math.abs(maxRight - minX));
            title.setHeight(getHeight());
            // Validated again because the new width can change the title's measured height, which
            // the centering below uses.
            title.validate();
            title.setX(minX);
            title.setY((float) Math.floor(getHeight() / 2 - title.getHeight() / 2));
        }
    }

    @Override
    protected void doSetInteractive(boolean value) {
        super.setInteractive(value);
        if (trailingIcon != null)
            trailingIcon.setInteractive(value);

        int n = this.buttons.length;
        for (int i = 0; i < n; i++) {
            // Interactivity is applied to both header buttons along with the container.
            this.buttons[i].setInteractive(value);
        }
    }
}
