/*
 * Checks DropboxCADFile's remote path, full path, equality and descriptive text, and
 * ProgressOutputStream's byte counting, under Robolectric with the application context. The file
 * helper fixes the modified time and passes null as the last constructor argument, so each case
 * varies only the parent folder, name, revision, size, local copy and folder flag.
 */
package com.calvario.hps.pdf.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DropboxCADFileTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private DropboxCADFile file(String parent, String name, String rev, long size, File local, boolean dir) {
        // Arguments are context, parent folder, name, modified time, revision, size, local file,
        // folder flag and null.
        return new DropboxCADFile(context, parent, name, "01/02/2026 10:00:00", rev, size, local, dir, null);
    }

    @Test
    public void anEntryKnowsItsRemotePathEqualityAndText() {
        // A parent of "/" gives "/a.pdf" with no doubled slash, and any other parent is joined
        // with "/".
        assertEquals("/a.pdf", file("/", "a.pdf", "", 0, null, false).getFullRemotePath());
        assertEquals("/docs/x/a.pdf", file("/docs/x", "a.pdf", "", 0, null, false).getFullRemotePath());
        File local = new File(context.getFilesDir(), "a.pdf");
        assertEquals("/docs/a.pdf", file("/docs", "a.pdf", "", 0, null, false).getFullPath());
        // The full path is the remote path until a local copy is given; then it is that copy's
        // absolute path.
        assertEquals(local.getAbsolutePath(), file("/docs", "a.pdf", "", 0, local, false).getFullPath());

        // Entries with the same parent, name and revision are equal even when size and local copy
        // differ.
        assertEquals(file("/docs", "a.pdf", "r1", 5, null, false), file("/docs", "a.pdf", "r1", 9, local, false));
        assertNotEquals(file("/docs", "a.pdf", "r1", 5, null, false), file("/", "a.pdf", "r1", 5, null, false));
        assertNotEquals(file("/docs", "a.pdf", "r1", 5, null, false), file("/docs", "a.pdf", "r2", 5, null, false));
        // Equal entries, local ones too, are one entry in a hash set.
        assertEquals(1, new HashSet<CADFile>(Arrays.asList(file("/docs", "a.pdf", "r1", 5, null, false),
                file("/docs", "a.pdf", "r1", 9, local, false))).size());
        // "x/../a.pdf" and "a.pdf" in the same folder are one local file, so paths are compared
        // after ".." is resolved.
        assertEquals(1, new HashSet<CADFile>(Arrays.asList(new LocalCADFile(context, local),
                new LocalCADFile(context, new File(context.getFilesDir(), "x/../a.pdf")))).size());

        // 1536 bytes divided by 1024 gives "1.5 KB".
        assertEquals("1.5 KB", file("/", "a.pdf", "", 1536, null, false).getDescriptiveText());
        // A folder shows its modified time instead of a size.
        assertEquals("Modified 01/02/2026 10:00:00", file("/", "docs", "", 0, null, true).getDescriptiveText());
    }

    @Test
    public void progressCountsEveryByteWrittenAgainstTheEntrysSize() throws IOException {
        File local = new File(context.getFilesDir(), "part.stl");
        final List<String> reports = new ArrayList<String>();
        // The stream writes to the entry's local file and reports each write against the entry's
        // size of 10.
        ProgressOutputStream out = new ProgressOutputStream(file("/", "part.stl", "", 10, local, false)) {
            @Override
            public void progress(long completed, long total) {
                reports.add(completed + "/" + total);
            }
        };
        out.write(new byte[] {1, 2, 3});
        out.write(new byte[] {4, 5, 6, 7, 8}, 1, 3);
        out.write(9);
        out.close();
        // Three bytes give 3/10, the slice at offset 1 of length 3 adds 5, 6 and 7 for 6/10, and
        // the single byte gives 7/10; close adds no report.
        assertEquals(Arrays.asList("3/10", "6/10", "7/10"), reports);
        // Only the 7 written bytes reach the file, not the stated size of 10.
        assertEquals(7, local.length());
    }
}
