/*
 * Checks that Glide, as built for the app's context, prefers ARGB_8888 decoding, so the app's own
 * Glide configuration is applied.
 */
package com.dorsatro.qasidah.nasidaria;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void glideStartedInTheAppDecodesArgb8888() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The first get builds the singleton, applying that configuration.
        Glide glide = Glide.get(context);
        // Glide 3.7.0 keeps the format in a private field; its own default is RGB_565.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }
}
