/*
 * Robolectric test that, for each of the two app themes, resolves five image attributes through
 * the theme and inflates every file found in the layout directory, then checks the size of the
 * pass-phrase word list.
 */
package com.taltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    // Every layout of src/main/res inflates under both themes, and both themes set the images
    // that the screens read through theme attributes.
    @Test
    public void layoutsInflateUnderBothThemes() {
        Context app = RuntimeEnvironment.getApplication();
        // The path is relative to the working directory the tests run in; File.list returns null
        // when it is not a directory, which the next assertion turns into a failure.
        String[] files = new File("src/main/res/layout").list();
        assertNotNull(files);
        int[] attrs = {R.attr.avatarBigImage, R.attr.buttonBackImage, R.attr.buttonCloseImage,
                R.attr.securityLockedImage, R.attr.securityUnlockedImage};
        for (int theme : new int[]{R.style.AppTheme, R.style.AppThemeDark}) {
            Context ctx = new ContextThemeWrapper(app, theme);
            TypedArray ta = ctx.getTheme().obtainStyledAttributes(attrs);
            // The index in the message is the attribute's position in attrs, so a failure names
            // the missing image.
            for (int i = 0; i < attrs.length; i++)
                assertTrue("attr " + i, ta.getResourceId(i, 0) != 0);
            ta.recycle();
            LayoutInflater inflater = LayoutInflater.from(ctx);
            for (String file : files) {
                // Drops the last four characters, the ".xml" suffix: "activity_main.xml" becomes
                // "activity_main", the name getIdentifier looks up.
                String name = file.substring(0, file.length() - 4);
                int id = app.getResources().getIdentifier(name, "layout", app.getPackageName());
                assertTrue(name, id != 0);
                // The FrameLayout parent lets root layout params resolve, while false keeps the
                // inflated view unattached.
                assertNotNull(name, inflater.inflate(id, new FrameLayout(ctx), false));
            }
        }
        assertEquals(2048, app.getResources().getStringArray(R.array.pass_phrase_set).length);
    }
}
