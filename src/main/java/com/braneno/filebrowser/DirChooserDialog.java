/*
 * Builds the view of a directory picker on a FileBrowser that lists directories only, and redraws
 * it through refresh() after each move. Each refresh rebuilds the breadcrumb row from
 * getParentDirs(), and each breadcrumb item jumps back by its index through goToParent. The list
 * adapter reads the browser's listing live, so notifyDataSetChanged is what brings the list up to
 * date. The tick is kept as a File in selected and matched with equals on each row, so it survives
 * moves between directories.
 */
package com.braneno.filebrowser;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

/**
 * Content of a directory picker dialog: the current path, its parents (tap one to go up) and its
 * subdirectories (tap to enter, tick to choose). getDirectory() gives the ticked directory.
 */
public final class DirChooserDialog {
    private final LayoutInflater inflater;
    private final FileBrowser fileBrowser;
    private final View view;
    private final TextView textDir;
    private final ViewGroup parentList;
    private final DirAdapter adapter = new DirAdapter();
    /**
     * Null until a box is ticked. Navigation does not clear it, so it may lie outside the
     * directory shown.
     */
    private File selected;

    public DirChooserDialog(LayoutInflater inflater, File root) {
        this.inflater = inflater;
        // The true flag keeps only directories, so the null extension list never comes into play.
        fileBrowser = new FileBrowser(root, true, null);
        // Inflated without a parent; whoever builds the dialog attaches getView().
        view = inflater.inflate(R.layout.file_list, null);
        textDir = (TextView) view.findViewById(R.id.text_dir);
        parentList = (ViewGroup) view.findViewById(R.id.parent_list);
        ListView list = (ListView) view.findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(adapter);
        refresh();
    }

    public final void navigateTo(File dir) {
        fileBrowser.navigateTo(dir);
        refresh();
    }

    public final View getView() {
        return view;
    }

    // The ticked directory's path, or null when none is ticked.
    public final String getDirectory() {
        return selected == null ? null : selected.getAbsolutePath();
    }

    private void refresh() {
        textDir.setText(fileBrowser.getCurrentDir().getAbsolutePath());
        // The old breadcrumb items are removed first, or each refresh would append another copy.
        parentList.removeAllViews();
        List<File> parents = fileBrowser.getParentDirs();
        for (int i = 0; i < parents.size(); i++) {
            View item = inflater.inflate(R.layout.parent_list_item, parentList, false);
            ((TextView) item.findViewById(R.id.textView)).setText(parents.get(i).getName() + " /");
            // Parents run from the root at index 0 down to the current directory's parent, so
            // tapping item i goes to parents.get(i) and cuts the breadcrumb there.
            final int index = i;
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fileBrowser.goToParent(index);
                    refresh();
                }
            });
            parentList.addView(item);
        }
        // getCount and getView read fileBrowser live, so this makes the list show the directory
        // just entered.
        adapter.notifyDataSetChanged();
    }

    private final class DirAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, View.OnClickListener {

        @Override
        public int getCount() {
            return fileBrowser.getFiles().size();
        }

        @Override
        public Object getItem(int position) {
            return fileBrowser.getFile(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.file_item, parent, false);
                CheckBox check = (CheckBox) convertView.findViewById(R.id.file_check);
                // A focusable check box would take the row clicks.
                check.setFocusable(false);
                check.setOnClickListener(this);
            }
            File f = fileBrowser.getFile(position);
            ((TextView) convertView.findViewById(R.id.file_text)).setText(f.getName());
            CheckBox check = (CheckBox) convertView.findViewById(R.id.file_check);
            // The tag carries the row's File, so onClick knows which directory a box belongs to,
            // even on a recycled row.
            check.setTag(f);
            // Set on every bind, so a recycled row never keeps the tick of the file it showed
            // before.
            check.setChecked(f.equals(selected));
            return convertView;
        }

        // Row tap enters the directory.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            fileBrowser.goDir(position);
            refresh();
        }

        // Ticking one directory unticks the one chosen before.
        @Override
        public void onClick(View v) {
            // Example: with A ticked, ticking B sets selected to B, and the redraw turns A's box
            // off because A no longer equals selected. Unticking B leaves null.
            selected = ((CheckBox) v).isChecked() ? (File) v.getTag() : null;
            notifyDataSetChanged();
        }
    }
}
