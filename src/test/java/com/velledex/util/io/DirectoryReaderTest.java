package com.velledex.util.io;

import static org.junit.Assert.assertEquals;

import com.velledex.settings.FileCopier;
import com.velledex.settings.exceptions.AgentNotFoundException;
import com.velledex.settings.storage.CacheDirectoryReader;
import com.velledex.util.pair.DirectoryReaderFactory;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DirectoryReaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File file(File dir, String name, int size) throws IOException {
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[size]);
        out.close();
        return f;
    }

    @Test
    public void scanKeepsAcceptedEntriesSkippingMetaAndStaleFiles() throws IOException {
        File dir = folder.getRoot();
        file(dir, "a.data", 1);
        file(dir, ".meta", 1);
        file(dir, "old.data", 1).setLastModified(System.currentTimeMillis() - 3600 * 1000);
        FileFilter all = new FileFilter() {
            public boolean accept(File f) {
                return true;
            }
        };
        DirectoryReaderFactory access = new DirectoryReaderFactory() {
        };
        assertEquals(3, new DirectoryReader(dir, access).scan(all).size());
        List<File> fresh = new DirectoryReader(dir, access, 60, true).scan(all);
        assertEquals(Collections.singletonList(new File(dir, "a.data")), fresh);
    }

    @Test
    public void cacheSizeCountsSubdirectoriesAndCopyTakesMatchingNames() throws Exception {
        File dir = folder.newFolder("cache");
        file(dir, "x.db", 10);
        file(folder.newFolder("cache", "sub"), "y.db", 5);
        file(dir, "x.txt", 2);
        assertEquals(17, new CacheDirectoryReader().read(dir).getSize());

        File dest = folder.newFolder("dest");
        assertEquals(1, FileCopier.copyMatching(dir.getPath(), ".*\\.db", dest.getPath()));
        assertEquals(10, new File(dest, "x.db").length());
        try {
            new CacheDirectoryReader().read(new File(dir, "none"));
            throw new AssertionError("read a missing directory");
        } catch (AgentNotFoundException expected) {
        }
    }
}
