package com.pelnoNex.net;

/**
 * Started with the amber timer: stores the current fix as the coordinates that the amber signals carry.
 */
public class AmberIntentService extends UpdateCordinatesFusedApiService {
}
