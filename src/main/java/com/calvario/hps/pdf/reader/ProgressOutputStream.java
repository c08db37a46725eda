/*
 * An output stream that writes to a CADFile's full path and counts the bytes passed to each write
 * overload. After every write it calls the subclass's progress method with the running total and
 * the size reported by the CADFile.
 */
package com.calvario.hps.pdf.reader;

import java.io.FileOutputStream;
import java.io.IOException;

public abstract class ProgressOutputStream extends FileOutputStream {

    private long completed;
    private long totalSize;

    public ProgressOutputStream(CADFile file) throws IOException {
        // FileOutputStream(String) creates the file or cuts an existing one to zero length before
        // any progress is reported.
        super(file.getFullPath());
        completed = 0;
        totalSize = file.getSize();
    }



    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        super.write(buffer, offset, length);

        track(length);
    }

    @Override
    public void write(byte[] buffer) throws IOException
    {
        super.write(buffer);

        track(buffer.length);
    }

    @Override
    public void write(int oneByte) throws IOException
    {
        super.write(oneByte);

        track(1);
    }

    private void track(int count)
    {
        // The total only grows and is never reset. For example, writes of 4096 and then 100 bytes
        // report 4096 and then 4196 against totalSize.
        completed += count;

        progress(completed, totalSize);
    }

    public abstract void progress(long completed, long total);
}
