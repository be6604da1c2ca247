/*
 * Checks that the home screen's about button opens ActivityAtron with its title and text and that
 * back finishes it. It then tests how TextAttributes reads text, colour and size from attribute
 * sets taken from three sources: a parsed XML tag, a set built with resource references, and a tag
 * in the app's compiled home layout. Absent or unreadable values must fall back to defaults.
 */
package com.zenrelia.atronhms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.util.Xml;
import android.widget.TextView;

import com.zenrelia.atronhms.Class.TextAttributes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

@RunWith(RobolectricTestRunner.class)
public class AtronTest {

    @Test
    public void atronButtonOpensTheAboutScreenWithItsText() {
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        TestSupport.tap(home, R.id.ActHome_Atron_Btn);
        // The about screen is built from the intent that home actually started, so the test also
        // shows that the button targets it.
        Intent next = shadowOf(home).getNextStartedActivity();
        ActivityAtron atron = Robolectric.buildActivity(ActivityAtron.class, next).setup().get();
        assertEquals(atron.getString(R.string.header_atron), ((TextView) atron.findViewById(R.id.header)).getText().toString());
        TextView about = atron.findViewById(R.id.ActAtron_About_TV);
        assertEquals(atron.getString(R.string.text_atron), about.getText().toString());
        assertTrue(about.isShown());
        atron.onBackPressed();
        assertTrue(atron.isFinishing());
    }

    /**
     * Wraps the given attribute text in a single TextView tag that declares the android namespace.
     * next() moves the parser onto that start tag, which asAttributeSet needs in order to read its
     * attributes.
     */
    private TextAttributes attributes(String attributes) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader("<TextView xmlns:android=\"http://schemas.android.com/apk/res/android\" " + attributes + "/>"));
        parser.next();
        AttributeSet set = Xml.asAttributeSet(parser);
        return new TextAttributes(RuntimeEnvironment.getApplication(), set);
    }

    @Test
    public void textAttributesReadLiteralsAndTheAppsOwnReferences() throws Exception {
        // Literal values: "14dp" gives size 14 with the dip unit, and "#FF0000" gives Color.RED.
        TextAttributes literal = attributes("android:text=\"Hall\" android:textColor=\"#FF0000\" android:textSize=\"14dp\"");
        assertEquals("Hall", literal.getText());
        assertEquals(Color.RED, literal.getTextColor());
        assertEquals(14, literal.getTextSize());
        assertEquals(TypedValue.COMPLEX_UNIT_DIP, literal.getTextSizeUnit());

        // References such as @string and @color must be resolved through the app's resources, not
        // returned as text.
        AttributeSet compiled = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.text, "@string/header_home")
                .addAttribute(android.R.attr.textColor, "@color/primary")
                .build();
        TextAttributes references = new TextAttributes(RuntimeEnvironment.getApplication(), compiled);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.header_home), references.getText());
        assertEquals(RuntimeEnvironment.getApplication().getResources().getColor(R.color.primary), references.getTextColor());

        XmlPullParser layout = RuntimeEnvironment.getApplication().getResources().getLayout(R.layout.activity_home);
        // The loop does all its work in its condition: it advances the compiled layout to the
        // first start tag that has an android:textSize, and the attribute set below is read from
        // that tag.
        while (layout.next() != XmlPullParser.START_TAG || layout.getAttributeValue("http://schemas.android.com/apk/res/android", "textSize") == null) {
        }
        TextAttributes header = new TextAttributes(RuntimeEnvironment.getApplication(), Xml.asAttributeSet(layout));
        // That tag must yield a size of 20 in sp units.
        assertEquals(20, header.getTextSize());
        assertEquals(TypedValue.COMPLEX_UNIT_SP, header.getTextSizeUnit());
    }

    @Test
    public void textAttributesFallBackWhenAbsentOrUnreadable() throws Exception {
        // With no attributes, the defaults are empty text, black, size 12 and sp units.
        TextAttributes absent = attributes("");
        assertEquals("", absent.getText());
        assertEquals(Color.BLACK, absent.getTextColor());
        assertEquals(12, absent.getTextSize());
        assertEquals(TypedValue.COMPLEX_UNIT_SP, absent.getTextSizeUnit());

        // An unparsable colour falls back to black, and "14.5em" gives size 14 but reports its
        // unit as -1.
        TextAttributes unreadable = attributes("android:textColor=\"reddish\" android:textSize=\"14.5em\"");
        assertEquals(Color.BLACK, unreadable.getTextColor());
        assertEquals(14, unreadable.getTextSize());
        assertEquals(-1, unreadable.getTextSizeUnit());
    }
}
