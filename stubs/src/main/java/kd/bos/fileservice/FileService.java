// Stand-in for the host's file service: stores and reads files by path (see FileServiceFactory for where).
package kd.bos.fileservice;

import java.io.InputStream;

public interface FileService {
    /** Stores the item's stream under its path and returns the path actually used. */
    String upload(FileItem item);

    /** Opens the file stored under the path; fails when there is none. */
    InputStream getInputStream(String path);

    /** Whether a file is stored under the path. */
    boolean exists(String path);
}
