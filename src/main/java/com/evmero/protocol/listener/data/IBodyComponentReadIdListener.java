/*
 * Receives the body composition ids as an ArrayList of Integer.
 */
package com.evmero.protocol.listener.data;

import java.util.ArrayList;

public interface IBodyComponentReadIdListener {
    void readIdFinish(ArrayList<Integer> ids);
}
