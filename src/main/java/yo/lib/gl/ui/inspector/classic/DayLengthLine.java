/*
 * Shows the formatted day length in one text field, built from the host's font style on the first
 * attach and reused after that. update sets the text and reapplies the host's text color and
 * alpha, and a scheme change only reapplies the colors.
 */
package yo.lib.gl.ui.inspector.classic;

import app.font.TextField;
import app.moment.DayTextsKt;

import rs.lib.mp.pixi.DisplayObject;

public class DayLengthLine extends TabletInspectorLine {
    private TextField myTxt;

    private void updateColor() {
        myTxt.setColor(myHost.getTextColor());
        myTxt.setAlpha(myHost.getTextAlpha());
    }

    @Override
    public void doAttach() {
        if (myTxt != null) return;
        myTxt = new TextField(myHost.fontStyle);
        myTxt.align = 0;
    }

    @Override
    public void doDetach() {

    }

    @Override
    public DisplayObject getView() {
        return myTxt;
    }

    @Override
    public void onSchemeChange() {
        updateColor();
    }

    @Override
    public void update() {
        myTxt.setText(DayTextsKt.formatDayLength(myHost.getMomentModel()));
        updateColor();
    }

}
