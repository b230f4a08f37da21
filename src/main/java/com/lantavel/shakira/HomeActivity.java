/*
 * Builds the home grid from two parallel string arrays. home_titles gives each cell's label and
 * home_classes gives the activity class started for it, matched by index. The item count comes
 * from the titles alone, so both arrays need the same length and order.
 */
package com.lantavel.shakira;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The home screen, the launcher activity: a grid of the album screens. A tap on a cell starts that album.
 */
public class HomeActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        final RecyclerView list = (RecyclerView) findViewById(R.id.home_list);
        // The grid is laid out by ColumnGridLayoutManager, given 2.
        list.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        list.setAdapter(new AlbumAdapter(getResources().getStringArray(R.array.home_titles),
                getResources().getStringArray(R.array.home_classes)));
    }


    private final class AlbumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private final String[] titles;
        private final String[] classNames;


        AlbumAdapter(String[] titles, String[] classNames)
        {
            this.titles = titles;
            this.classNames = classNames;
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            final View cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_cell, parent, false);
            // The cell needs no holder fields; the empty anonymous subclass exists only because
            // RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(cell) {};
        }


        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position)
        {
            ((TextView) holder.itemView.findViewById(R.id.home_cell_title)).setText(titles[position]);
            // The listener is replaced on each bind. It reads the holder's position at tap time
            // rather than the position it was bound with.
            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Classes are named by string within this app's package, so a name that
                    // resolves to no activity fails only when its cell is tapped, with
                    // ActivityNotFoundException.
                    startActivity(new Intent().setClassName(HomeActivity.this,
                            classNames[holder.getAdapterPosition()]));
                }
            });
        }


        @Override
        public int getItemCount()
        { return titles.length; }
    }
}
