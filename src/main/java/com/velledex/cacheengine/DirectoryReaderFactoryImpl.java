package com.velledex.cacheengine;

import com.velledex.util.pair.DirectoryReaderFactory;

import javax.inject.Inject;

/**
 * The DirectoryReaderFactory the module binds: directory entries straight from the file system.
 */
public class DirectoryReaderFactoryImpl implements DirectoryReaderFactory {

    @Inject
    public DirectoryReaderFactoryImpl() {
    }
}
