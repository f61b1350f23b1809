package com.velledex.cache.filter;

import com.velledex.util.FileKeys;
import com.velledex.util.pair.DirectoryReaderFactory;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

/**
 * Accepts the cache files whose key, as a path under the cache directory, matches a pattern in
 * which '*' stands for any text.
 */
public class PatternFilter implements FileFilter {

    private final Pattern pattern;
    private final File cacheDir;

    public PatternFilter(String pattern, File cacheDir, DirectoryReaderFactory fileAccess) {
        StringBuilder regex = new StringBuilder();
        for (String part : pattern.split("\\*", -1)) {
            if (regex.length() > 0) {
                regex.append(".*");
            }
            regex.append(Pattern.quote(part));
        }
        this.pattern = Pattern.compile(regex.toString());
        this.cacheDir = cacheDir;
    }

    @Override
    public boolean accept(File file) {
        if (file.isDirectory()) {
            return false;
        }
        String key = FileKeys.getKey(file);
        String parent = file.getParent();
        if (parent != null && !parent.equals(cacheDir.getPath())
                && parent.startsWith(cacheDir.getPath() + File.separator)) {
            key = parent.substring(cacheDir.getPath().length() + 1) + File.separator + key;
        }
        return pattern.matcher(key).matches();
    }
}
