package com.mimetra.rd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RDActivitiesTest {
    @Test
    public void launchShowsUnityView() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof RDApplication);
        RDMainActivity main = Robolectric.buildActivity(RDMainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(RDMainUnityActivity.class.getName(), next.getComponent().getClassName());

        RDMainUnityActivity unity = Robolectric.buildActivity(RDMainUnityActivity.class, next).setup().get();
        ViewGroup content = unity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);
    }
}
