/*
 * Accepts only directories named heapdump- plus digits, such as heapdump-1558523439, the folders
 * holding one split dump's chunks.
 */
package d.g.a.a.crash;

import java.io.File;
import java.io.FileFilter;

class HeapDumpDirFilter implements FileFilter {

    final HeapDumpManager manager;

    HeapDumpDirFilter(HeapDumpManager manager) {
        this.manager = manager;
    }

    @Override
    public boolean accept(File file) {
        return file.isDirectory() && file.getName().matches("heapdump-[0-9]*");
    }
}
