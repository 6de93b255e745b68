/*
 * Shows a grid of color swatches and, when one is tapped, turns it into a color filter search in
 * the main activity. show builds an AlertDialog from a layout, displays it and attaches one
 * ColorsAdapter that both draws the swatches and handles taps. The adapter reads the shared
 * GOODFON_COLORS table, so each grid position maps directly to a table index. A tap stores a
 * filter such as color:FFCC00 in LinksHolder, puts it into the action bar search view when one
 * exists, asks the activity to search and closes the dialog.
 */
package com.braneno.goodfonandroid.sites.goodfon;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.actionbarsherlock.widget.SearchView;
import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.activities.GoodFonActivityMain;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.Utils;

import java.lang.ref.WeakReference;

/**
 * Class provide functions for show dialog with colors.
 * Color can be selected by user
 */
public final class GoodfonColorSelectionDialog
{

    /**
     * Six-digit hex RGB values without the leading #; the grid shows them in this order, and the
     * same text follows color: in the filter.
     */
    private final static String[] GOODFON_COLORS =
            {
                    "FFFFCC", "FFFF99", "FFFF66", "FFFF33", "FFFF00",
                    "CCCC00", "FFCC66", "FFCC00", "FFCC33", "CC9900",
                    "CC9933", "996600", "FF9900", "FF9933", "CC9966",
                    "CC6600", "996633", "663300", "FFCC99", "FF9966",
                    "FF6600", "CC6633", "993300", "660000", "FF6633",
                    "CC3300", "FF3300", "FF0000", "CC0000", "990000",
                    "FFCCCC", "FF9999", "FF6666", "FF3333", "FF0033",
                    "CC0033", "CC9999", "CC6666", "CC3333", "993333",
                    "990033", "330000", "FF6699", "FF3366", "FF0066",
                    "CC3366", "996666", "663333", "FF99CC", "FF3399",
                    "FF0099", "CC0066", "993366", "660033", "FF66CC",
                    "FF00CC", "FF33CC", "CC6699", "CC0099", "990066",
                    "FFCCFF", "FF99FF", "FF66FF", "FF33FF", "FF00FF",
                    "CC3399", "CC99CC", "CC66CC", "CC00CC", "CC33CC",
                    "990099", "993399", "CC66FF", "CC33FF", "CC00FF",
                    "9900CC", "996699", "660066", "CC99FF", "9933CC",
                    "9933FF", "9900FF", "660099", "663366", "9966CC",
                    "9966FF", "6600CC", "6633CC", "663399", "330033",
                    "CCCCFF", "9999FF", "6633FF", "6600FF", "330099",
                    "330066", "9999CC", "6666FF", "6666CC", "666699",
                    "333399", "333366", "3333FF", "3300FF", "3300CC",
                    "3333CC", "000099", "000066", "6699FF", "3366FF",
                    "0000FF", "0000CC", "0033CC", "000033", "0066FF",
                    "0066CC", "3366CC", "0033FF", "003399", "003366",
                    "99CCFF", "3399FF", "0099FF", "6699CC", "336699",
                    "006699", "66CCFF", "33CCFF", "00CCFF", "3399CC",
                    "0099CC", "003333", "99CCCC", "66CCCC", "339999",
                    "669999", "006666", "336666", "CCFFFF", "99FFFF",
                    "66FFFF", "33FFFF", "00FFFF", "00CCCC", "99FFCC",
                    "66FFCC", "33FFCC", "00FFCC", "33CCCC", "009999",
                    "66CC99", "33CC99", "00CC99", "339966", "009966",
                    "006633", "66FF99", "33FF99", "00FF99", "33CC66",
                    "00CC66", "009933", "99FF99", "66FF66", "33FF66",
                    "00FF66", "339933", "006600", "CCFFCC", "99CC99",
                    "66CC66", "669966", "336633", "003300", "33FF33",
                    "00FF33", "00FF00", "00CC00", "33CC33", "00CC33",
                    "66FF00", "66FF33", "33FF00", "33CC00", "339900",
                    "009900", "CCFF99", "99FF66", "66CC00", "66CC33",
                    "669933", "336600", "99FF00", "99FF33", "99CC66",
                    "99CC00", "99CC33", "669900", "CCFF66", "CCFF00",
                    "CCFF33", "CCCC99", "666633", "333300", "CCCC66",
                    "CCCC33", "999966", "999933", "999900", "666600",
                    "FFFFFF", "CCCCCC", "999999", "666666", "333333",
                    "000000",
            };

    /**
     * The weak reference does not keep the activity alive, so show must check it for null before
     * use.
     */
    private final WeakReference<GoodFonActivityMain> activityRef;

    /**
     * Constructor. Does not create or show any dialog, just remember context.
     * The dialog is shown with {@link GoodfonColorSelectionDialog#show()}
     * method call
     *
     * @param activity for get resources and layout inflater.
     */
    public GoodfonColorSelectionDialog(GoodFonActivityMain activity)
    {
        activityRef = new WeakReference<GoodFonActivityMain>(activity);
    }

    /**
     * Show dialog content.
     * If you click on color - correspond filter will be used and dialog will be canceled.
     * Refreshing pictures list will be started
     */
    public void show()
    {
        GoodFonActivityMain activity = activityRef.get();

        // If the activity has been collected since construction, nothing is shown and only a log
        // line is written.
        if (null == activity)
        {
            Utils.log("activity context lost");
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            // Inflated with no parent, because setView makes the dialog its container.
            View colorView = activity.getLayoutInflater().inflate(R.layout.colors_layout, null);

            GridView gridView = (GridView) colorView.findViewById(R.id.colorsGridView);

            builder.setView(colorView);

            final AlertDialog dialog = builder.create();

            // The adapter is attached after show(), and it takes the created dialog so that a tap
            // can cancel it.
            dialog.show();

            final ColorsAdapter adapter = new ColorsAdapter(activity, dialog);

            // One adapter serves as both the data source and the click listener.
            gridView.setAdapter(adapter);

            gridView.setOnItemClickListener(adapter);
        }
    }

    private static final class ColorsAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
    {
        private final GoodFonActivityMain activity;
        private final AlertDialog dialog;

        public ColorsAdapter(GoodFonActivityMain activity, AlertDialog dialog)
        {
            this.activity = activity;
            this.dialog = dialog;
        }

        @Override
        public final int getCount()
        {
            // One grid cell for each table entry.
            return GOODFON_COLORS.length;
        }

        @Override
        public Object getItem(int position)
        {
            // The position itself stands for the item; getView and onItemClick both index
            // GOODFON_COLORS with it.
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A recycled cell is reused as is; only a new cell is inflated and given a Holder as
            // its tag.
            if (null == convertView)
            {
                // parent == colorsGridView
                Holder holder = new Holder();
                holder.view = (ImageView) activity.getLayoutInflater().inflate(R.layout.color_item, null);

                convertView = holder.view;
                convertView.setTag(holder);
            }

            Holder holder = (Holder) convertView.getTag();

            // "#" is needed by Color.parseColor, the color is cached in the holder
            final String cColor = GOODFON_COLORS[position];
            // A recycled cell that already shows this color keeps its background. A new holder's
            // color is null, so a new cell is always painted the first time.
            if (!cColor.equals(holder.color))
            {
                holder.color = cColor;
                holder.view.setBackgroundColor(Color.parseColor("#" + holder.color));
            }

            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // Position 7, for example, gives color:FFCC00.
            final String color = "color:" + GoodfonColorSelectionDialog.GOODFON_COLORS[position];
            LinksHolder.getInstance().setFilter(color);
            LinksHolder.getInstance().deletePage(1);
            // searchView is a static field of the activity and may be null, so each use is
            // guarded.
            SearchView searchView = GoodFonActivityMain.searchView;
            if (null != searchView)
            {
                searchView.setQueryHint(color);
                // The second argument, true, submits the query as well as filling it in.
                searchView.setQuery(color, true);
            }
            // Called whether or not a search view exists.
            activity.onSearchRequested();
            if (null != searchView)
            {
                searchView.setIconified(true);
                searchView.setIconified(true);
            }

            // The dialog closes only after the filter has been stored and the search started.
            dialog.cancel();
        }

        private static final class Holder
        {
            /**
             * The color currently painted on view; null until the first getView.
             */
            String color;
            ImageView view;
        }
    }
}
