/*
 * Resolves a file path that does not clash with an existing regular file by inserting a bracketed
 * index before the extension. The result is fixed at construction and returned by toString.
 * Nothing is reserved on disk, so another process can create the same name before it is used.
 */
package com.velledex.settings;

import com.velledex.settings.errors.FileNameException;

import java.io.File;

public class UniqueFileName
{
    private final String value;

    private UniqueFileName(String name) throws FileNameException {
        super();
        // Checked only when assertions are enabled.
        assert name != null;
        value = resolveUniqueFileName(name);
    }

    /**
     * The byte argument is ignored. This is the only public way to build an instance.
     */
    public UniqueFileName(String name, byte unused) throws FileNameException {
        this(name);
    }

    public String toString()
    {
        return value;
    }

    /**
     * @return {base-name, extension}
     */
    private static String[] splitBaseAndExtension(String name)
    {
        assert name != null;
        String[] x = new String[2];
        // Splits at the last dot, so "a.tar.gz" gives {"a.tar", "gz"}. With no dot in the last
        // path element the extension stays null.
        int i = name.lastIndexOf('.');
        // The dot must come after the last separator. "dir.v2/file" has no extension, while
        // ".bashrc" splits into {"", "bashrc"}.
        if (i > Math.max(name.lastIndexOf('/'), name.lastIndexOf(File.separatorChar))) {
            try {
                x[0] = name.substring(0, i);
                x[1] = name.substring(i + 1);
            }
            catch (IndexOutOfBoundsException e) {
                assert false;
                // A null result makes resolveUniqueFileName skip the indexed search.
                x = null;
            }
        } else {
            x[0] = name;
        }
        return x;
    }

    /**
     * Returns the path itself, or an indexed variant of it if a file already exists there.
     */
    private static String resolveUniqueFileName(String path) throws FileNameException
    {
        assert path != null;
        File f = new File(path);
        // Only an existing regular file triggers renaming. A missing path, or a path to a
        // directory, is returned unchanged.
        if (f.exists() && f.isFile()) {
            String[] x = splitBaseAndExtension(path);
            if (x != null) {
                // Tries indexes 1 to 999, e.g. "log.txt" then "log[1].txt", "log[2].txt", and
                // stops at the first free name.
                for (int i = 1; i < 1000; ++i) {
                    f = new File(new IndexedName(x, i).toString());
                    if (! f.exists())
                        break;
                }
            }
        }
        // Reached with an existing file only when all 999 variants are taken or the split failed.
        if (f.exists() && f.isFile()) {
            throw new FileNameException("Unable to construct unique filename for " + path);
        }
        return f.toString();
    }

    static final class IndexedName
    {
        private final String value;

        public IndexedName(String[] x, int i) {
            super();
            assert x != null;
            // For example, {"log","txt"} with 3 gives "log[3].txt", and {"log",null} gives
            // "log[3]".
            value = x[0] + "[" + String.valueOf(i) + "]" + ((x[1] == null) ? "" : "." + x[1]);
        }

        public final String toString()
        {
            return value;
        }
    }
}
