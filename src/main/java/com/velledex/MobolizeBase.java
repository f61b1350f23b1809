package com.velledex;

/**
 * The engine's base object that the component hands out (CacheEngineComponent.getMobolizeBase).
 * Nothing calls members on it yet.
 */
public class MobolizeBase {
}
