/*
 * Captures a File's name, path, extension and length once, at construction. Later changes on disk
 * don't show here. value is the only field that can change afterwards.
 */
package com.taldavan.apps.pro.model;

import java.io.File;

/**
 * A large file found in storage: name, path, extension (lower case, without the dot), size in
 * bytes, and value, 1 when it is checked for deletion and 0 otherwise.
 */
public class largeFile {
    private final String name;
    private final String path;
    private final String ext;
    private final long size;
    private int value = 0;

    public largeFile(File file) {
        name = file.getName();
        path = file.getAbsolutePath();
        // With no dot, lastIndexOf gives -1 and the whole name becomes the extension. For example,
        // "README" gives "readme" and "clip.MP4" gives "mp4".
        ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        // The length is taken once here, so a file that grows or shrinks keeps the size it had
        // when found.
        size = file.length();
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getExt() {
        return ext;
    }

    public long getSize() {
        return size;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
