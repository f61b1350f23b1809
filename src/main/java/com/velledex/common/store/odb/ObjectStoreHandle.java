package com.velledex.common.store.odb;

/** A use of the object store, taken with getHandle and given back with putHandle. */
public final class ObjectStoreHandle {
}
