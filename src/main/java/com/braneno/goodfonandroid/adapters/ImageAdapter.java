/*
 * Binds one LinksHolder catalog to a thumbnail grid, starting an ImageLoader request with a
 * progress bar for each newly bound item. While the list scrolls fast, it also averages recent
 * bind positions, estimates where the scroll is heading and preloads the item there.
 */
package com.braneno.goodfonandroid.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.utils.ImageLoader;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.Random;

public final class ImageAdapter extends BaseAdapter {
    private final static LinksHolder linksHolder = LinksHolder.getInstance();
    private final ImageLoader imageLoader;
    private final LayoutInflater inflater;
    /**
     * Ring buffer of the last 10 positions. writeIndex is the write index, dropIndex the index
     * subtracted from the running sum; it trails writeIndex by five, so the sum covers the last
     * five positions.
     */
    private final float[] recentPositions = new float[10];
    private final Random rColor = new Random();
    private final int catalog;
    private final int thumbSize;
    private long lastPosTime = 0;
    private float lastDp = 0;
    private float lastPos = 0;
    private int writeIndex = 0;
    private int dropIndex = 5;
    private int sum = 0;

    public ImageAdapter(int catalog, Activity context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoader(new WeakReference<>(context));
        this.catalog = catalog;
        // Same 29/33 scaling as the file browser grid, for example 330 becomes 290.
        thumbSize = (int) (LinksHolder.getInstance().getThumbSize() * 29. / 33.);
    }

    @Override
    public final int getCount() {
        return linksHolder.getSize(catalog);
    }

    @Override
    public final Object getItem(int position) {
        return position;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item, parent, false);
            holder = new ViewHolder();
            holder.imv = (ImageView) convertView.findViewById(R.id.image);
            holder.imv.getLayoutParams().height = thumbSize;
            holder.pgb = (ProgressBar) convertView.findViewById(R.id.progressBar1);
            // Each new view's progress bar gets a color from the shared Random.
            Utils.setProgressBarColor(holder.pgb, rColor);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ItemInfo item = linksHolder.getItemInfo(catalog, position);
        // With no item info, the view is returned as it is, still showing whatever it was last
        // bound to.
        if (item == null) return convertView;
        // Rebinding happens only when the small-image URL differs from the view's tag, so binding
        // the same item again does not start a new load; a null URL leaves the view untouched.
        if (item.url_small != null && !item.url_small.equals(holder.imv.getTag())) {
            holder.imv.setTag(item.url_small);

            if (linksHolder.isGalleryItemChecked(position, catalog))
                holder.imv.setAlpha(32);
            else
                holder.imv.setAlpha(255);
            holder.imv.setImageDrawable(null);
            holder.imv.setTag(R.id.content, System.currentTimeMillis());

            holder.pgb.setTag(item.url_small);
            holder.pgb.setVisibility(View.GONE);
            imageLoader.displayImage(holder.imv, item, holder.pgb);

            // While scrolling fast, estimate the position the list is heading to and preload that item.
            if (position != 0) {
                long timeStamp = System.currentTimeMillis();
                long dt = timeStamp - lastPosTime;

                // Two binds in the same millisecond are skipped without moving the timestamp. A
                // gap over 100 ms updates it and stops, so prediction only runs while binds come
                // in quick succession.
                if (dt > 0) {
                    lastPosTime = timeStamp;
                    if (dt > 100) return convertView;

                    recentPositions[writeIndex] = position;
                    sum += recentPositions[writeIndex];
                    sum -= recentPositions[dropIndex];
                    // Both indices move forward and wrap within 0..9.
                    writeIndex = ++writeIndex % 10;
                    dropIndex = ++dropIndex % 10;

                    // Integer arithmetic: sum * 2 / 10 truncates to the mean of the last five
                    // positions. For example, 20, 21, 22, 23, 24 sum to 110, giving 22.
                    float dpos = sum * 2 / 10;

                    float dp = dpos - lastPos;
                    lastDp = dp / dt;

                    float v0 = lastDp;
                    float t = dt * 2.0F;
                    float a = 0;
                    float sign = Math.signum(v0) * 6;

                    // With a at zero, this is dpos + v0 * t plus 6 in the direction of motion. For
                    // example, dpos 22, lastPos 21 and dt 50 give v0 0.02 and t 100, so 22 + 2 + 6
                    // = 30.
                    float expected_pos = t * (t * a) + (v0 * t + (sign + dpos));
                    int rpos = Math.round(expected_pos);
                    // The predicted item is requested with no view or progress bar only if it is
                    // inside the list, not position 0, and not the item just bound.
                    if (rpos != position && rpos > 0 && rpos < getCount()) {
                        imageLoader.displayImage(null, linksHolder.getItemInfo(catalog, rpos), null);
                    } else {
                        lastDp = 0;
                    }
                    lastPos = dpos;
                }
            }
        }
        return convertView;
    }

    public final void refresh() {
        notifyDataSetChanged();
    }

    static final class ViewHolder {
        public ImageView imv;
        public ProgressBar pgb;
    }
}
