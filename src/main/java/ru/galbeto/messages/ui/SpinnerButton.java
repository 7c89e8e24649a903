/*
 * A spinner-like compound view. It inflates spinner_button into itself, takes its placeholder from
 * android:hint and puts a drop-down icon at the text's end. Clicks anywhere on the layout are sent
 * to one stored listener, installed once during construction. The chosen text survives recreation
 * through SavedState. setError shows or hides a separate error line.
 */
package ru.galbeto.messages.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import ru.galbeto.messages.R;

public class SpinnerButton extends LinearLayout {

    private String buttonText;
    private OnClickListener customOnClickListener = null;
    private TextView textView = null;


    public SpinnerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSaveEnabled(true);
        buttonInit(context, attrs);
    }

    public SpinnerButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        buttonInit(context, attrs);
    }


    /**
     * Never returns null: an untagged button yields "".
     */
    @Override
    public Object getTag() {
        if (super.getTag() == null) return "";
        else return super.getTag();
    }

    private void buttonInit(Context context, AttributeSet attrs) {
        //создаем иконку через VectorDrawableCompat
        VectorDrawableCompat iconDrawable = VectorDrawableCompat.create(context.getResources(),R.drawable.ic_menu_down, null);

        LayoutInflater inflater = LayoutInflater.from(context);
        // With this as root, the layout's children become children of this LinearLayout, so
        // findViewById below can find them.
        inflater.inflate(R.layout.spinner_button, this);

        textView = findViewById(R.id.text);

        //устанавливаем placeholder
        String hint;
        // A value of 0 means the hint is a literal or absent. For example,
        // android:hint="@string/x" gives the id of x, while android:hint="Choose" gives 0 and is
        // read as text below.
        int attributeResourceId = attrs.getAttributeResourceValue(
                "http://schemas.android.com/apk/res/android",
                "hint",
                0
        );
        if (attributeResourceId != 0) {
            hint = getContext().getResources().getString(attributeResourceId);
        } else {
            hint = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "hint");
        }
        // A missing hint becomes "" rather than null.
        if (hint == null)
            textView.setHint("");
        else
            textView.setHint(hint);


        // The relative-drawable call needs API 17 or later. On older versions the button shows no
        // icon.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, iconDrawable, null);
        }

        if (buttonText != null) {
            setText(buttonText);
        }

        //Отрабатываем нажатие на кнопку
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("unseen", "we are clicked, hey ");
                // With no custom listener, a click is only logged.
                if (customOnClickListener != null) {
                    customOnClickListener.onClick(v);
                }
            }
        });
    }



    //Для сохранения состояния
    static class SavedState extends BaseSavedState {
        /**
         * The chosen text, or null when nothing was chosen. Parent state is written first, then
         * this string, and the parcel constructor reads them back in the same order.
         */
        String buttonText;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            buttonText = in.readString();
        }

        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeString(buttonText);
        }

        /**
         * The framework needs CREATOR to rebuild SavedState from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }




    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }


    @Override
    public void setOnClickListener(OnClickListener customOnClickListener) {
        // Null is ignored, so once set, a listener can only be replaced, never removed.
        if (customOnClickListener != null) this.customOnClickListener = customOnClickListener;
    }


    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // Wraps the parent's state so the parent can still restore its own part.
        SavedState ss = new SavedState(superState);

        ss.buttonText = buttonText;

        return ss;
    }


    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // State that is not a SavedState goes to the parent unchanged.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        // Shown again as well as kept; a null text (nothing chosen) leaves the hint.
        setText(ss.buttonText);
    }


    public void setError(String message) {
        TextView error = findViewById(R.id.error);

        if (message == null) {
            // INVISIBLE keeps the error line's space, so clearing an error does not shift the
            // layout.
            error.setVisibility(INVISIBLE);
            error.setText("");
        } else {
            error.setVisibility(VISIBLE);
            error.setText(message);
        }
    }


    public void setText(String text) {
        // Null is ignored, so the current text stays. buttonText changes only when the text view
        // exists, which keeps saved state equal to what is shown.
        if (text != null && textView != null) {
            textView.setText(text);
            buttonText = text;
        }
    }


    public String getText() {
        if (textView != null) {
            // Returns only the displayed text, never the hint, so it gives "" when nothing was
            // chosen.
            return textView.getText().toString();
        } else {
            return "";
        }
    }

}
