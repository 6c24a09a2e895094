package com.velmetec.trackback;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.NumberPicker;

// The NumberPicker of the update-frequency dialogs; its range comes from the layout's
// minValue and maxValue attributes.
public class MyNumberPicker extends NumberPicker {

    public MyNumberPicker(Context context) {
        super(context);
    }

    public MyNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyNumberPicker);
        setMinValue(a.getInt(R.styleable.MyNumberPicker_minValue, getMinValue()));
        setMaxValue(a.getInt(R.styleable.MyNumberPicker_maxValue, getMaxValue()));
        a.recycle();
    }
}
