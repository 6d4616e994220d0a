/*
 * Checks that the track list's DetachingRecyclerView lets go of its adapter once it is removed
 * from its window.
 */
package com.dorsatro.qasidah.nasidaria;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetachingRecyclerViewTest {
    @Test
    public void detachedFromItsWindowItLetsGoOfItsAdapter() {
        // A plain Activity hosts the player layout, so only the view's own behaviour is involved,
        // not Audioplayer's.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.audioplayer);
        DetachingRecyclerView list = activity.findViewById(R.id.tracks);
        // A minimal one-item adapter; what it binds doesn't matter, only that one is set.
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        assertNotNull(list.getAdapter());

        ((ViewGroup) list.getParent()).removeView(list);

        // Removing the view from its parent detached it, and detaching cleared the adapter.
        assertNull(list.getAdapter());
    }
}
