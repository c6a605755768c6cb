// Stand-in for LabelFormatter of Material Components (not served here): the ways a Slider shows
// the label with its value.
package com.google.android.material.slider;

public interface LabelFormatter {
    int LABEL_FLOATING = 0;
    int LABEL_GONE = 2;
    int LABEL_VISIBLE = 3;
}
