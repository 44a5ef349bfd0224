package com.garlafen.ibo;

import java.io.File;
import java.util.Comparator;

// Orders files oldest first by last-modified time.
class FileAgeComparator implements Comparator<File> {
    @Override
    public int compare(File first, File second) {
        // Long.compare avoids subtraction overflow. Missing files report zero and sort first.
        return Long.compare(first.lastModified(), second.lastModified());
    }
}
