package com.calvario.hps.pdf.reader;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the device's storage roots: the primary external storage while it is mounted, and each
 * removable volume named in SECONDARY_STORAGE that is a readable folder.
 */
public class StorageUtils {

    public static class StorageInfo {
        public final String path;
        private final String displayName;

        StorageInfo(String path, String displayName) {
            this.path = path;
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    public static List<StorageInfo> getStorageList() {
        List<StorageInfo> list = new ArrayList<StorageInfo>();
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            list.add(new StorageInfo(Environment.getExternalStorageDirectory().getPath(), "Internal Storage"));
        }

        List<String> cards = new ArrayList<String>();
        String secondary = System.getenv("SECONDARY_STORAGE");
        if (secondary != null) {
            for (String path : secondary.split(File.pathSeparator)) {
                File dir = new File(path);
                if (dir.isDirectory() && dir.canRead()) {
                    cards.add(path);
                }
            }
        }
        // Numbered only when there is more than one card: "SD Card 1", "SD Card 2".
        for (int i = 0; i < cards.size(); i++) {
            list.add(new StorageInfo(cards.get(i), cards.size() > 1 ? "SD Card " + (i + 1) : "SD Card"));
        }
        return list;
    }
}
