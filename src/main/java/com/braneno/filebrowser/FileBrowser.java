package com.braneno.filebrowser;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Lists one directory at a time below a fixed root: subdirectories first, then, unless onlyDirs,
 * the files whose extension is in the list (all files for a null list), each group by name. The
 * parents run from the root down to the current directory's parent, for a breadcrumb.
 */
public final class FileBrowser {
    private static final Comparator<File> ORDER = new Comparator<File>() {
        @Override
        public int compare(File a, File b) {
            if (a.isDirectory() != b.isDirectory()) {
                return a.isDirectory() ? -1 : 1;
            }
            return a.getName().compareToIgnoreCase(b.getName());
        }
    };

    private final File root;
    private final boolean onlyDirs;
    private final String[] extensions;
    private final List<File> files = new ArrayList<>();
    private final List<File> parentDirs = new ArrayList<>();
    private File currentDir;

    public FileBrowser(File root, boolean onlyDirs, String[] extensions) {
        this.root = root.getAbsoluteFile();
        this.onlyDirs = onlyDirs;
        this.extensions = extensions;
        navigateTo(null);
    }

    /**
     * Null, a missing directory or one outside the root leads to the root.
     */
    public final void navigateTo(File dir) {
        File d = (dir == null || !dir.isDirectory()) ? root : dir.getAbsoluteFile();
        List<File> parents = new ArrayList<>();
        File p = d;
        while (p != null && !p.equals(root)) {
            p = p.getParentFile();
            parents.add(0, p);
        }
        parentDirs.clear();
        if (p == null) {
            d = root;
        } else {
            parentDirs.addAll(parents);
        }
        currentDir = d;
        update();
    }

    // Re-reads the current directory.
    public final void update() {
        files.clear();
        File[] list = currentDir.listFiles();
        if (list != null) {
            for (File f : list) {
                if (f.isDirectory() || (!onlyDirs && hasExtension(f.getName()))) {
                    files.add(f);
                }
            }
        }
        Collections.sort(files, ORDER);
    }

    private boolean hasExtension(String name) {
        if (extensions == null) {
            return true;
        }
        String lower = name.toLowerCase(Locale.US);
        for (String ext : extensions) {
            if (lower.endsWith("." + ext)) {
                return true;
            }
        }
        return false;
    }

    public final List<File> getFiles() {
        return files;
    }

    public final File getFile(int position) {
        return files.get(position);
    }

    public final String getName(int position) {
        return files.get(position).getName();
    }

    // Enters the subdirectory at position; a plain file is ignored.
    public final void goDir(int position) {
        File f = files.get(position);
        if (f.isDirectory()) {
            parentDirs.add(currentDir);
            currentDir = f;
            update();
        }
    }

    /**
     * Goes to parents[index] and drops it and the deeper ones from the parents. An index out of
     * range, such as -1 at the root, returns false and stays.
     */
    public final boolean goToParent(int index) {
        if (index < 0 || index >= parentDirs.size()) {
            return false;
        }
        currentDir = parentDirs.get(index);
        parentDirs.subList(index, parentDirs.size()).clear();
        update();
        return true;
    }

    public final List<File> getParentDirs() {
        return parentDirs;
    }

    public final File getCurrentDir() {
        return currentDir;
    }
}
