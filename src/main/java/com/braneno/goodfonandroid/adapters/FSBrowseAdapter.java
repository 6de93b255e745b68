/*
 * Shows a folder's image files and subfolders as a thumbnail grid, and the path to that folder as
 * a breadcrumb list, both backed by one FileBrowser that starts in the FileCache save directory.
 * Every navigation goes through Observer.update, which refreshes both adapters and reports the new
 * depth to the OnFolderChangeListener. Thumbnails not in MemoryCache are queued to a background
 * ImageSdLoader thread, which takes the newest request first and loads from the disk cache or
 * decodes and stores the image. Results are posted back through a Handler. Both threads compare
 * each ImageView's tag with the file path, so views recycled to another file ignore stale results.
 * stop() must be called to end the loader thread.
 */
package com.braneno.goodfonandroid.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.braneno.filebrowser.FileBrowser;
import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.activities.FileViewerAcitivity;
import com.braneno.goodfonandroid.cache.FileCache;
import com.braneno.goodfonandroid.cache.MemoryCache;
import com.braneno.goodfonandroid.utils.BitmapUtils;
import com.braneno.goodfonandroid.utils.ItemLoadState;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

public final class FSBrowseAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    private final FileBrowser fileBrowser;
    private final Animation animation;
    private final LayoutInflater inflater;
    private final int thumbSize;

    private final Observer observer;
    private final FolderListAdapter folderListAdapter;
    private final ImageSdLoader imageSdLoader;

    /**
     * Each file is tried in turn; a failed delete is only logged, and the loop goes on to the rest
     * without throwing.
     */
    public static void deleteFiles(List<File> files) {
        for (File f : files) {
            if (!f.delete()) {
                Utils.log("could not delete file: " + f.getAbsolutePath());
            }
        }
    }

    public final FileBrowser getFileBrowser() {
        return fileBrowser;
    }

    public final FolderListAdapter getFolderListAdapter() {
        return folderListAdapter;
    }

    public FSBrowseAdapter(Activity activity, OnFolderChangeListener listener) {
        // The browser is rooted at / and given four image extensions; navigateTo then moves it to
        // the save directory, so the grid opens there.
        fileBrowser = new FileBrowser(new File("/"), false, new String[]{"jpg", "png", "bmp", "jpeg"});
        fileBrowser.navigateTo(FileCache.getInstance().getSaveDir());
        inflater = activity.getLayoutInflater();
        imageSdLoader = new ImageSdLoader();
        animation = AnimationUtils.loadAnimation(activity, R.animator.grid_a);

        // Both adapters are registered with the one observer, so a folder change made from either
        // list refreshes both of them.
        observer = new Observer(fileBrowser, listener);
        folderListAdapter = new FolderListAdapter(fileBrowser, observer, inflater);
        observer.add(this);
        observer.add(folderListAdapter);

        // Thumbnails are drawn at 29/33 of the configured size; for example, 330 becomes 290 after
        // truncation to int.
        thumbSize = (int) (LinksHolder.getInstance().getThumbSize() * 29.0 / 33.0);
    }

    @Override
    public final int getCount() {
        return fileBrowser.getFiles().size();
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
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File f = fileBrowser.getFile(position);
        if (f.isDirectory()) {
            // A folder tap moves the shared browser into it. observer.update then refreshes the
            // grid and the breadcrumb list and reports the new depth.
            fileBrowser.goDir(position);
            observer.update();
        } else {
            final Context context = inflater.getContext();
            final ImageView src = (ImageView) view.findViewById(R.id.image);
            final Intent intent = new Intent(context, FileViewerAcitivity.class);
            intent.putExtra("filename", f.getAbsolutePath());
            // One Animation object serves every click, so its listener is replaced here each time.
            // The viewer activity starts only when the thumbnail's animation ends.
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    context.startActivity(intent);
                }
            });
            src.startAnimation(animation);
        }
    }

    private static final class ItemHolder {
        ImageView imageView;
        String filename;
        TextView textView;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ItemHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.sd_item, parent, false);
            holder = new ItemHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.image);
            holder.textView = (TextView) convertView.findViewById(R.id.sd_item_text_view);
            holder.imageView.getLayoutParams().height = thumbSize;
            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }
        String fn = fileBrowser.getName(position);
        String path = fileBrowser.getFile(position).getAbsolutePath();
        // Alpha is re-applied on every bind, outside the path check, because the checked state can
        // change while the path stays the same. Catalog 0 is used for this browser.
        if (LinksHolder.getInstance().isGalleryItemChecked(position, 0)) {
            holder.imageView.setAlpha(32);
        } else {
            holder.imageView.setAlpha(255);
        }
        // Rebinding happens only when the path differs, so a recycled view already showing this
        // file keeps its bitmap, and a same-named file of another folder does not.
        if (!path.equals(holder.filename)) {
            holder.filename = path;
            holder.textView.setText(fn);
            // The view's tag is the absolute path. ImageSdLoader and UIHandler check it before
            // using a loaded bitmap, so a view rebound to another file drops results meant for the
            // old one.
            holder.imageView.setTag(path);
            if (fileBrowser.getFile(position).isDirectory()) {
                holder.imageView.setImageResource(R.drawable.folder);
            } else {
                // Clears the thumbnail left from the view's previous file, so it does not show
                // while this file's bitmap loads.
                holder.imageView.setImageBitmap(null);
                // The memory cache is keyed by the file's absolute path, as the disk cache is.
                Bitmap bitmap = (Bitmap) MemoryCache.getInstance().get(fileBrowser.getFile(position).getAbsolutePath());
                if (bitmap == null) {
                    // Only a weak reference is queued, so a view that is discarded before its turn
                    // can be collected, and its task is then skipped.
                    imageSdLoader.addTask(fileBrowser.getFile(position), new WeakReference<ImageView>(holder.imageView));
                } else {
                    holder.imageView.setImageBitmap(bitmap);
                }
            }
        }
        return convertView;
    }

    public final void update() {
        fileBrowser.update();
        observer.update();
    }

    public final void stop() {
        imageSdLoader.end();
        // Interrupting wakes the loader if it is blocked in wait(), and it then sees isEnded. If
        // it is decoding, this loop spins on the calling thread until the decode finishes and
        // run() returns.
        while (imageSdLoader.isAlive()) {
            try {
                imageSdLoader.interrupt();
            } catch (Exception ignored) {
            }
        }
    }

    public final File getFile(int position) {
        return fileBrowser.getFile(position);
    }

    public final boolean goUp() {
        // Passes the index of the last entry in getParentDirs to goToParent. observer.update runs
        // whatever the result, and the boolean is returned to the caller.
        boolean b = fileBrowser.goToParent(fileBrowser.getParentDirs().size() - 1);
        observer.update();
        return b;
    }

    public static final class Observer {
        private final List<BaseAdapter> adapters;
        private final OnFolderChangeListener listener;
        private final FileBrowser fileBrowser;

        public Observer(FileBrowser fileBrowser, OnFolderChangeListener listener) {
            adapters = new ArrayList<>();
            this.listener = listener;
            this.fileBrowser = fileBrowser;
        }

        public final void add(BaseAdapter adapter) {
            adapters.add(adapter);
        }

        /**
         * Adapters are notified in the order they were added, grid first, and after them the
         * listener gets the number of parent directories as the depth.
         */
        public final void update() {
            for (BaseAdapter adapter : adapters) {
                adapter.notifyDataSetChanged();
            }
            listener.update(fileBrowser.getParentDirs().size());
        }
    }

    public interface OnFolderChangeListener {
        void update(int depth);
    }

    public static final class FolderListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        private final LayoutInflater inflater;
        private final FileBrowser fileBrowser;
        private final Observer observer;

        public FolderListAdapter(FileBrowser fileBrowser, Observer observer, LayoutInflater inflater) {
            this.fileBrowser = fileBrowser;
            this.observer = observer;
            this.inflater = inflater;
        }

        private static final class Holder {
            String name;
            TextView textView;
        }

        @Override
        public int getCount() {
            // One entry per parent directory plus a final entry for the current directory. For
            // example, two parents give positions 0 and 1 for them and 2 for the current folder.
            return fileBrowser.getParentDirs().size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.folder_list_item, null);
                holder = new Holder();
                holder.textView = (TextView) convertView.findViewById(R.id.folders_item_textView);
                convertView.setTag(holder);
            }
            holder = (Holder) convertView.getTag();
            File f;
            if (position == fileBrowser.getParentDirs().size()) {
                f = fileBrowser.getCurrentDir();
            } else {
                f = fileBrowser.getParentDirs().get(position);
            }
            // Text is reset only when the name differs from the one the recycled view already
            // shows.
            if (!f.getName().equals(holder.name)) {
                holder.name = f.getName();
                holder.textView.setText(holder.name + " /");
            }
            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Tapping the last entry, the current folder, does nothing; any other entry jumps
            // straight to that ancestor.
            if (position != fileBrowser.getParentDirs().size()) {
                fileBrowser.goToParent(position);
                observer.update();
            }
        }
    }

    // Background thread that loads thumbnails of image files, newest request first.
    private static final class ImageSdLoader extends Thread {
        private final MapQueue mapQueue = new MapQueue();
        private final UIHandler uiHandler = new UIHandler();
        /**
         * isEnded stops both run() and addTask. isItemAdded is the wake-up flag set by addTask or
         * end() and cleared after each wait. isWaiting tells end() whether a notify is needed.
         */
        private boolean isEnded;
        private boolean isItemAdded;
        private boolean isWaiting;

        public ImageSdLoader() {
            // The thread starts as soon as the adapter creates the loader, before any task exists;
            // it then blocks in waitForItem until work arrives.
            start();
        }

        public final void end() {
            synchronized (this) {
                if (!isEnded) {
                    isEnded = true;
                    if (isWaiting) {
                        isItemAdded = true;
                        notify();
                    }
                }
            }
        }

        public final void addTask(File file, WeakReference<ImageView> imageView) {
            // Tasks offered after end() are dropped. The task is added and the flag set under the
            // same lock the loader waits on, so a request cannot be lost between its empty-queue
            // check and wait().
            if (!isEnded) {
                synchronized (this) {
                    mapQueue.put(file, imageView);
                    isItemAdded = true;
                    notify();
                }
            }
        }

        /**
         * Returns at once while tasks remain or the loader is ended. Otherwise it blocks until
         * addTask or end sets the flag.
         */
        private void waitForItem() {
            synchronized (this) {
                if (mapQueue.isEmpty()) {
                    isWaiting = true;
                    // The flag checks, not the notify itself, end the wait, so spurious wakeups
                    // and interrupts just loop. isEnded also ends it, since end() may have run
                    // while the loader was decoding and so not waiting.
                    while (true) {
                        if (!isItemAdded && !isEnded) {
                            try {
                                wait();
                            } catch (InterruptedException ignored) {
                            }
                        } else {
                            break;
                        }
                    }
                    isWaiting = false;
                    // A flag left true by an add made while the loader was busy makes the next
                    // wait on an empty queue return at once, giving one extra pass that finds
                    // nothing.
                    isItemAdded = false;
                }
            }
        }

        @Override
        public final void run() {
            Thread.currentThread().setName("ImageSdLoader");
            while (!isEnded) {
                ImageView currentImageView = null;
                File currentFile = null;
                synchronized (this) {
                    if (!mapQueue.isEmpty()) {
                        // The view and the file are popped together under the lock so the two
                        // deques stay paired. The view is null if its weak reference was cleared,
                        // and the task is then skipped.
                        currentImageView = mapQueue.getImageView();
                        currentFile = mapQueue.getFile();
                    }
                }
                // The task runs only if the view is still tagged with this file's path; a view
                // already rebound to another file is skipped without decoding.
                if (currentImageView != null && currentFile.getAbsolutePath().equals(currentImageView.getTag())) {
                    Bitmap b;
                    try {
                        b = getBitmap(currentFile);
                        if (b == null) {
                            Utils.log("bitmap not loaded");
                        } else {
                            // The bitmap goes into the memory cache under the path, so a later
                            // bind of the same file in getView shows it without queuing a task.
                            MemoryCache.getInstance().put(currentFile.getAbsolutePath(), b);
                            uiHandler.setImage(currentFile.getAbsolutePath(), currentImageView, b);
                        }
                    } catch (Exception e) {
                        Utils.log("bitmap not loaded " + e.getMessage());
                    }
                }
                // Exactly one task is handled per pass, and waitForItem returns at once while more
                // remain, so the queue drains one item at a time.
                waitForItem();
            }
        }

        private static Bitmap getBitmap(File file) {
            Bitmap bitmap = null;
            try {
                // The small-thumb disk cache is tried first. Only on a miss is the file decoded
                // scaled and written back to that cache. Any exception yields null.
                bitmap = FileCache.getInstance().getSmallBitmapFromFile(file.getAbsolutePath(), ItemLoadState.small_thumb);
                if (bitmap == null) {
                    bitmap = BitmapUtils.loadScaledBitmap(file);
                    FileCache.getInstance().putBitmap(bitmap, file.getAbsolutePath(), ItemLoadState.small_thumb);

                }
            } catch (Exception ignored) {
            }
            return bitmap;
        }

        /**
         * Built with no Looper argument inside the loader's constructor, so it is bound to the
         * thread that creates the adapter, and handleMessage runs there rather than on the loader
         * thread.
         */
        private static final class UIHandler extends Handler {

            private static final class Holder {
                public String tag;
                public ImageView imageView;
                public Bitmap bitmap;
            }

            private UIHandler() {
            }

            @Override
            public void handleMessage(Message msg) {
                Holder holder = (Holder) msg.obj;
                // Checked again on delivery because the view may have been rebound between the
                // decode and this message.
                if (holder.tag.equals(holder.imageView.getTag())) {
                    holder.imageView.setImageBitmap(holder.bitmap);
                }
            }

            public void setImage(String tag, ImageView imageView, Bitmap bitmap) {
                Message message = new Message();
                Holder holder = new Holder();
                holder.imageView = imageView;
                holder.bitmap = bitmap;
                holder.tag = tag;
                message.obj = holder;
                message.setTarget(this);
                message.sendToTarget();
            }
        }

        /**
         * Two parallel deques, filled at the tail and emptied from the tail, so requests come out
         * newest first. For example, after A, B and C are queued, C is loaded first. getImageView
         * and getFile must be called as a pair to keep the two deques aligned.
         */
        private static final class MapQueue {
            private final Deque<File> files = new LinkedList<>();
            private final Deque<WeakReference<ImageView>> views = new LinkedList<>();

            public MapQueue() {
            }

            public final void put(File file, WeakReference<ImageView> imageView) {
                files.add(file);
                views.add(imageView);
            }

            public final boolean isEmpty() {
                return views.isEmpty();
            }

            public final File getFile() {
                return files.pollLast();
            }

            public final ImageView getImageView() {
                return views.pollLast().get();
            }
        }
    }
}
