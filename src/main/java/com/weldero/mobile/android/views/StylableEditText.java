package com.weldero.mobile.android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.weldero.mobile.android.R;

/**
 * EditText whose font is taken from its custom attributes or from the default font strings
 */
public class StylableEditText extends AppCompatEditText {
    private TextChangeListener mTextChangeListener = null;

    /**
     * Values of the custom style attribute
     */
    public static final String CUSTOM_STYLE_BOLD = "bold";
    public static final String CUSTOM_STYLE_LIGHT = "light";


    // Subclass constructors (not really sure we need to implement AttributeSet-free constructors):
    public StylableEditText(Context context) {
        super(context);
    }

    public StylableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        //now need to handle my custom attributes
        handleAttributes(context, attrs);
    }

    public StylableEditText(Context context, AttributeSet attrs,
                            int style) {
        super(context, attrs, style);
        handleAttributes(context, attrs);
    }


    /**
     * The font comes from customEditFont if set. Otherwise customEditStyle picks a default font
     * string: "bold" or "light", with any other or missing style giving defaultFontRegular. The
     * one-argument constructor skips this, so those views keep the inherited typeface.
     */
    protected void handleAttributes(Context context, AttributeSet attrs) {
        //pick the font from the custom attributes

        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.StylableEditText);

        String fontName = typedArray.getString(R.styleable.StylableEditText_customEditFont);

        if (fontName == null){
            //look for style
            String customStyle = typedArray.getString(R.styleable.StylableEditText_customEditStyle);

            int id = R.string.defaultFontRegular;

            if (customStyle != null){
                // Matching is case-sensitive, so "Bold" falls through to the regular font.
                if (customStyle.equals(CUSTOM_STYLE_BOLD)){
                    //bold it
                    id = R.string.defaultFontBold;
                } else if (customStyle.equals(CUSTOM_STYLE_LIGHT)){
                    id = R.string.defaultFontLight;
                }
            }

            fontName = context.getString(id);
        }
        ///  END OF ATTRIBUTES PROCESSING


        setFont(context, fontName);


        // Recycle only after the last read from typedArray; the array must not be read once it is
        // recycled.
        typedArray.recycle();
    }


    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        //pass the text change on to the listener, if one is set
        super.onTextChanged(text, start, lengthBefore, lengthAfter);

        // The listener sees the change after the superclass has handled it.
        if (mTextChangeListener != null){
            mTextChangeListener.onTextChanged(text, start, lengthBefore, lengthAfter);
        }
    }

    /**
     * fontName must be a path to a font file in the app assets; Typeface.createFromAsset throws if
     * it cannot load it.
     */
    public void setFont(Context context, String fontName){

        Typeface t;//fontName is a path inside the assets
        t = Typeface.createFromAsset(context.getAssets(), fontName);
        setTypeface(t);
    }

    /**
     * Only one listener is kept: a new call replaces it, and null removes it.
     */
    public void setTextChangeListener(TextChangeListener listener){
        mTextChangeListener = listener;
    }

    public interface TextChangeListener{

        void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter);
    }

}
