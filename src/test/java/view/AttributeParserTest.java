package view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.AttributeSet;

import br.com.torvelio.ixmefen.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AttributeParserTest {
    @Test
    public void readAttributes_takesGivenValuesAndKeepsTheRest() {
        Context context = RuntimeEnvironment.getApplication();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.motionAnchor, "@android:id/text1")
                .addAttribute(R.attr.motionPathRotate, "1.5")
                .addAttribute(R.attr.motionStagger, "0.25")
                .addAttribute(R.attr.motionTrackMode, "3")
                .addAttribute(R.attr.motionTransitionEasing, "linear")
                .build();
        AttributeParser parser = new AttributeParser();
        parser.readAttributes(context, attrs);
        assertEquals(android.R.id.text1, parser.anchorId);
        assertEquals(1.5f, parser.pathRotate, 0f);
        assertEquals(0.25f, parser.stagger, 0f);
        assertEquals(3, parser.trackMode);

        // An id given by name, and no other attribute: the other values stay "not set".
        AttributeParser named = new AttributeParser();
        named.readAttributes(context, Robolectric.buildAttributeSet().addAttribute(R.attr.motionAnchor, "android:id/text2").build());
        assertEquals(android.R.id.text2, named.anchorId);
        assertEquals(-1, named.trackMode);
        assertTrue(Float.isNaN(named.stagger));
        assertTrue(Float.isNaN(named.pathRotate));
    }
}
