/*
 * Accepts only regular files whose names fit the chunk pattern, such as
 * heapdump-1558523439.hprof.0001, written when a dump is split.
 */
package d.g.a.a.crash;

import java.io.File;
import java.io.FileFilter;

class ChunkFileFilter implements FileFilter {

    final HeapDumpManager manager;

    ChunkFileFilter(HeapDumpManager manager) {
        this.manager = manager;
    }

    @Override
    public boolean accept(File file) {
        return file.isFile() && file.getName().matches("heapdump-[0-9]*\\.hprof.[0-9]*");
    }
}
