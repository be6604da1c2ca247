package com.zenrelia.atronhms.Class;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * Utility class for acquiring text attributes
 */
public class TextAttributes {

    private Context context;
    private AttributeSet attrs;
    private Resources res;
    private String namespace = "http://schemas.android.com/apk/res/android";

    /**
     * Constructor class to set local variables
     * @param context   Context
     * @param attrs     Attribute set to break up
     */
    public TextAttributes(Context context, AttributeSet attrs) {
        this.context = context;
        res = this.context.getResources();
        this.attrs = attrs;
    }

    /**
     * Acquiring if text of the view
     * @return  Text
     */
    public String getText() {
        String text = attrs.getAttributeValue(namespace, "text");
        if (text == null) {
            return "";
        } else {
            // A value of "@name" is looked up as a string resource of the app package; a lone "@"
            // is returned as is.
            if (text.length() > 1 && text.charAt(0) == '@') {
                int textId = res.getIdentifier(text.substring(1), "string", "com.zenrelia.atronhms");
                // An unknown name gives identifier 0, and getString then throws.
                text = res.getString(textId);
            }
        }
        return text;
    }

    /**
     * Acquiring text color of the view
     * @return  Text color
     */
    public int getTextColor() {
        String color = attrs.getAttributeValue(namespace, "textColor");
        if (color == null) {
            return Color.BLACK;
        } else {
            if (color.length() > 1 && color.charAt(0) == '@') {
                int colorId = res.getIdentifier(color.substring(1), "color", "com.zenrelia.atronhms");
                return res.getColor(colorId);
            } else {
                try {
                    // Colours such as "#FF0000" or named colours parse here; anything else falls
                    // back to black.
                    return Color.parseColor(color);
                } catch (Exception e) {
                    return Color.BLACK;
                }
            }
        }
    }

    /**
     * Acquiring text size of the view
     * @return  Text size
     */
    public int getTextSize() {
        String textSize = attrs.getAttributeValue(namespace, "textSize");
        if (textSize == null) {
            return 12;
        } else {
            try {
                // The last two characters are taken as the unit, so "14sp" gives 14; decimals such
                // as "14.5sp", or "20.0sp" from a compiled layout, give their whole part.
                return (int) Double.parseDouble(textSize.substring(0, textSize.length() - 2));
            } catch (Exception e) {
                return 12;
            }
        }
    }

    /**
     * Acquiring text size unit of the view
     * @return  Text size unit
     */
    public int getTextSizeUnit() {
        String textSize = attrs.getAttributeValue(namespace, "textSize");
        if (textSize == null) {
            // The default size of 12 above is in sp.
            return TypedValue.COMPLEX_UNIT_SP;
        } else {
            try {
                String unit = textSize.substring(textSize.length() - 2, textSize.length());
                switch (unit) {
                    case "px":
                        return TypedValue.COMPLEX_UNIT_PX;
                    case "dp":
                        return TypedValue.COMPLEX_UNIT_DIP;
                    case "sp":
                        return TypedValue.COMPLEX_UNIT_SP;
                    case "pt":
                        return TypedValue.COMPLEX_UNIT_PT;
                    case "in":
                        return TypedValue.COMPLEX_UNIT_IN;
                    case "mm":
                        return TypedValue.COMPLEX_UNIT_MM;
                }
            } catch (Exception e) {
            }
        }

        // -1 means a unit that is present but not recognised, or a value too short to hold one.
        return -1;
    }

}
