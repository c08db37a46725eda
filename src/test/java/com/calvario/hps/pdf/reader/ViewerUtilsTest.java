/*
 * Checks ViewerUtils under Robolectric, using the test application's files and cache folders as
 * scratch space. It covers how extensions are read and which files are accepted, including PDFs
 * checked after the native libraries load. It also covers how byte counts are formatted, how
 * recursive deletion treats the top folder, and which paths count as managed.
 */
package com.calvario.hps.pdf.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class ViewerUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void fileTypesAreKnownByTheirExtensionWhateverTheCase() throws IOException {
        // The extension is the lower-cased text after the last dot, so a.b.X_T gives x_t; a name
        // with no dot comes back whole, lower-cased.
        assertEquals("step", ViewerUtils.getFileExt("Part.STEP"));
        assertEquals("x_t", ViewerUtils.getFileExt("a.b.X_T"));
        assertEquals("noext", ViewerUtils.getFileExt("NoExt"));

        assertTrue(ViewerUtils.canOpenFile("a.stl", false));
        assertTrue(ViewerUtils.canOpenFile("/x/A.IGS", false));
        assertTrue(ViewerUtils.canOpenFile("cloud.xyz", false));
        assertFalse(ViewerUtils.canOpenFile("notes.txt", false));

        // A PDF counts by extension alone, or, when asked, only with a 3D stream in it.
        ViewerUtils.LoadNativeLibs();
        File flat = BrowsersTest.write(new File(context.getFilesDir(), "flat.pdf"), "%PDF-1.7 /Type /Page");
        // Both PDFs are bare text rather than full documents; only the /Type /3D dictionary
        // separates the two.
        File model = BrowsersTest.write(new File(context.getFilesDir(), "model.pdf"),
                "%PDF-1.7 << /Type /3D /Subtype /U3D /Length 4 >> stream");
        assertTrue(ViewerUtils.canOpenFile(flat.getPath(), false));
        assertFalse(ViewerUtils.canOpenFile(flat.getPath(), true));
        assertTrue(ViewerUtils.canOpenFile(model.getPath(), true));
    }

    @Test
    public void sizesReadWithTheirUnit() {
        // Zero and negative sizes both give a bare 0 with no unit.
        assertEquals("0", ViewerUtils.readableFileSize(0));
        assertEquals("0", ViewerUtils.readableFileSize(-5));
        // 1023 is below 1024, so it stays in bytes with a grouping comma; 1536 / 1024 = 1.5 KB;
        // 1024 * 1024 gives exactly 1 MB, with no decimals.
        assertEquals("1,023 B", ViewerUtils.readableFileSize(1023));
        assertEquals("1.5 KB", ViewerUtils.readableFileSize(1536));
        assertEquals("1 MB", ViewerUtils.readableFileSize(1024 * 1024));
    }

    @Test
    public void deleteFileRecursiveEmptiesAFolderAndRemovesItOnlyWhenAsked() throws IOException {
        File root = new File(context.getCacheDir(), "tree");
        File deep = BrowsersTest.write(new File(root, "a/b/c.stl"), "solid");
        BrowsersTest.write(new File(root, "d.obj"), "v");

        // With false, the nested a/b folders and both files go but root stays, now empty; true
        // then removes root itself.
        assertTrue(ViewerUtils.deleteFileRecursive(root, false));
        assertFalse(deep.exists());
        assertTrue(root.exists());
        assertEquals(0, root.list().length);

        assertTrue(ViewerUtils.deleteFileRecursive(root, true));
        assertFalse(root.exists());
    }

    @Test
    public void pathInManagedPathIsTrueOnlyOutsideTheAppsFolders() {
        // Paths under the samples and internal documents folders are not managed; one in the cache
        // folder is.
        assertFalse(ViewerUtils.pathInManagedPath(context, ViewerUtils.getSamplesDir(context) + "/cube.obj"));
        assertFalse(ViewerUtils.pathInManagedPath(context, ViewerUtils.getInternalDocumentsPath(context) + "/x/a.stl"));
        assertTrue(ViewerUtils.pathInManagedPath(context, context.getCacheDir() + "/a.stl"));
    }
}
