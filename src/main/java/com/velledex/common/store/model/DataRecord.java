package com.velledex.common.store.model;

/** A record handed to a DataListener. No caller reads a member of it yet. */
public class DataRecord {
}
