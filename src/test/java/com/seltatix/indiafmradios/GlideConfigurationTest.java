/*
 * Checks two pieces of set-up under Robolectric. Glide's manifest parser must find exactly one
 * module, and that module must be a GlideConfiguration. The launcher's grid on a 960dp-wide screen
 * must keep three columns after its RecyclerView is taken out of the content view and put back.
 */
package com.seltatix.indiafmradios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void glideFindsTheModuleInTheManifest() {
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
    }

    @Test
    @Config(qualifiers = "w960dp")
    public void launcherGridKeepsItsColumnsWhenAttachedAgain() {
        ViewGroup content = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(android.R.id.content);
        RecyclerView grid = (RecyclerView) content.getChildAt(0);
        // The main looper is idled first, so work posted while the activity was set up has run
        // before the span count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // Removing and re-adding the grid detaches and reattaches it. The second assertion shows
        // that this cycle leaves the span count at 3.
        content.removeView(grid);
        content.addView(grid);
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }
}
