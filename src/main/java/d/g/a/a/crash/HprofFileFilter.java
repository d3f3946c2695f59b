/*
 * Accepts only regular files named heapdump- plus digits plus .hprof, such as
 * heapdump-1558523439.hprof, the unsplit dumps dumpHeap writes.
 */
package d.g.a.a.crash;

import java.io.File;
import java.io.FileFilter;

class HprofFileFilter implements FileFilter {

    final HeapDumpManager manager;

    HprofFileFilter(HeapDumpManager manager) {
        this.manager = manager;
    }

    @Override
    public boolean accept(File file) {
        return file.isFile() && file.getName().matches("heapdump-[0-9]*\\.hprof");
    }
}
