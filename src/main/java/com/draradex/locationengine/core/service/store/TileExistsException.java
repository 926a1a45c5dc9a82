package com.draradex.locationengine.core.service.store;

/**
 * Thrown when a tile to be written is stored already.
 */
public class TileExistsException extends RuntimeException {
}
