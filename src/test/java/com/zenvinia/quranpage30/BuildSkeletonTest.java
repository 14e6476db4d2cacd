/*
 * Checks two pieces of app setup under Robolectric: the decode format Glide ends up configured
 * with, and that DetachingRecyclerView lets go of its adapter when removed from the window.
 */
package com.zenvinia.quranpage30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class BuildSkeletonTest {

    @Test
    public void glideFindsTheModuleInTheManifestAndDecodesArgb8888() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Glide.get builds the singleton first; getDecodeFormat is reached through
        // getDeclaredMethod with setAccessible, so the check works whatever the method's access.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(glide));
    }

    @Test
    public void recyclerDropsItsAdapterWhenItLeavesTheWindow() {
        // setupActivity takes the activity through to resumed with a window, so adding the
        // recycler to root attaches it and removing it detaches it.
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                // ViewHolder is abstract, hence the empty anonymous subclass.
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }
            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }
            @Override
            public int getItemCount() {
                // One item so the adapter is not empty while attached.
                return 1;
            }
        };
        recycler.setAdapter(adapter);
        root.addView(recycler);
        assertSame(adapter, recycler.getAdapter());

        root.removeView(recycler);
        // Both checks are needed: the recycler must report no adapter, and the adapter must have
        // no observer still registered.
        assertNull(recycler.getAdapter());
        // the adapter no longer notifies the view: it has no observers left
        assertEquals(false, adapter.hasObservers());
    }
}
