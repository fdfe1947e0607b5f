package com.weldero.mobile.android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.weldero.mobile.android.R;

/**
 * TextView whose font is taken from its custom attributes or from the default font strings
 */
public class StylableTextView extends AppCompatTextView {


    /**
     * Values of the custom style attribute
     */
    public static final String CUSTOM_STYLE_BOLD = "bold";
    public static final String CUSTOM_STYLE_LIGHT = "light";


    // Subclass constructors (not really sure we need to implement AttributeSet-free constructors):
    public StylableTextView(Context context) {
        super(context);
    }

    public StylableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);


        //now need to handle my custom attributes
        handleAttributes(context, attrs);
    }

    public StylableTextView(Context context, AttributeSet attrs,
                            int style) {
        super(context, attrs, style);
        handleAttributes(context, attrs);
    }


    /**
     * The font comes from customFont if set. Otherwise customStyle picks a default font string:
     * "bold" or "light", with any other or missing style giving defaultFontRegular. The
     * one-argument constructor skips this.
     */
    protected void handleAttributes(Context context, AttributeSet attrs) {
        //pick the font from the custom attributes

        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.StylableTextView);

        attrs.getStyleAttribute();

        String fontName = typedArray.getString(R.styleable.StylableTextView_customFont);

        if (fontName == null){
            //look for style
            String customStyle = typedArray.getString(R.styleable.StylableTextView_customStyle);

            int id = R.string.defaultFontRegular;

            if (customStyle != null){
                // Matching is case-sensitive, so "Bold" gives the regular font.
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

        // Recycle only after the last read from typedArray.
        typedArray.recycle();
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


}
