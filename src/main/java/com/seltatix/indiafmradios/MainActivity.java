/*
 * Reads the app's own manifest for its declared activities, keeps every one but this screen, and
 * shows them in a two-column RecyclerView grid. Each cell is the platform's one-line list item
 * bound to the activity's manifest label. A tap starts that activity by class name through an
 * explicit Intent. The list is filled once, before the adapter is attached, and nothing changes it
 * afterwards, so the adapter's count stays fixed.
 */
package com.seltatix.indiafmradios;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: a grid of every station screen in the manifest, each shown by its label (its
 * activity title string); a tap opens it.
 */
public class MainActivity extends AndromoActivity {
    private final List<ActivityInfo> stations = new ArrayList<>();

    @Override
    protected void setContentView() {
        try {
            // GET_ACTIVITIES is needed, or the activities array comes back null; the grid keeps
            // the order PackageManager returns them in.
            for (ActivityInfo info : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                // Compares fully qualified class names so the launcher screen does not list
                // itself.
                if (!info.name.equals(getClass().getName()))
                    stations.add(info);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The package looked up is this app's own, so the checked exception is rethrown
            // unchecked instead of handled.
            throw new IllegalStateException(e);
        }

        RecyclerView grid = new DetachingRecyclerView(this);

        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        grid.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // simple_list_item_1 has a TextView as its root, which the bind step casts
                // itemView to; the empty anonymous subclass is needed because ViewHolder is
                // abstract.
                return new RecyclerView.ViewHolder(LayoutInflater.from(MainActivity.this)
                        .inflate(android.R.layout.simple_list_item_1, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                final ActivityInfo info = stations.get(position);

                ((TextView) holder.itemView).setText(info.loadLabel(getPackageManager()));
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The intent names this app's package and the stored class name, so it
                        // starts exactly that activity.
                        startActivity(new Intent().setClassName(MainActivity.this, info.name));
                    }
                });
            }

            @Override
            public int getItemCount() {
                return stations.size();
            }
        });
        setContentView(grid);
    }
}
