// Stand-in for the CustomCheckBox view of the net.igenius customcheckbox library, which no registry
// here serves: a plain CheckBox with just the members that DevicesAdapter calls.
package net.igenius.customcheckbox;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class CustomCheckBox extends CheckBox {
    private OnCheckedChangeListener mListener;

    public CustomCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mListener = listener;
    }

    /**
     * Called by a click. The listener hears only these changes, not setChecked from code.
     */
    @Override
    public void toggle() {
        super.toggle();
        if (mListener != null) {
            mListener.onCheckedChanged(this, isChecked());
        }
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(CustomCheckBox checkBox, boolean isChecked);
    }
}
