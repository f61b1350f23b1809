package com.velledex.support.files;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The file access the proxy platform is given.
 */
@Singleton
public class FileAccessor {

    @Inject
    public FileAccessor() {
    }
}
