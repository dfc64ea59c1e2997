/*
 * Builds the root screen from a string array of activity class names. onCreate lays the names out
 * in a column grid, TileAdapter binds one tile per name, and each tile's click listener starts the
 * activity at its adapter position. The array is the only source of tiles, so a new screen needs
 * its class name there and a matching title string.
 */
package com.car.insurance.music.kenny.g;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Root screen (activity_000). It shows a tile for each screen named in activity_000_classes, in
 * that order, and a tap on a tile opens its screen.
 */
public class Dashboard extends AppCompatActivity {

    private static final int DEFAULT_COLUMNS = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_000);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, DEFAULT_COLUMNS));
        // The adapter keeps the array as given, so the array order is the tile order.
        recyclerView.setAdapter(new TileAdapter(getResources().getStringArray(R.array.activity_000_classes)));
    }

    private class TileAdapter extends RecyclerView.Adapter<TileAdapter.TileHolder> {

        private final String[] classNames;

        TileAdapter(String[] classNames) {
            this.classNames = classNames;
        }

        @Override
        public TileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TileHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_000_tile, parent, false));
        }

        @Override
        public void onBindViewHolder(TileHolder holder, int position) {
            String className = classNames[position];
            // Each screen's title is the string named after its class: AudioNNN_activity_title.
            String simpleName = className.substring(className.lastIndexOf('.') + 1);
            // getIdentifier returns 0 for a missing string, and setText with 0 throws, so every
            // listed class needs its title string.
            holder.title.setText(getResources().getIdentifier(simpleName + "_activity_title", "string", getPackageName()));
        }

        @Override
        public int getItemCount() {
            return classNames.length;
        }

        class TileHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            final TextView title;

            TileHolder(View itemView) {
                super(itemView);
                title = (TextView) itemView.findViewById(R.id.tile_title);
                // The holder is its own listener and reads the current position on each click, not
                // the position it was bound at.
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                int position = getAdapterPosition();
                // NO_POSITION comes while the item is being removed or the list is being laid out
                // again; such a tap is ignored.
                if (position != RecyclerView.NO_POSITION) {
                    // setClassName with a Context looks the class up in this app's package, so
                    // each entry must be the full class name of an activity the app declares.
                    startActivity(new Intent().setClassName(Dashboard.this, classNames[position]));
                }
            }
        }
    }
}
