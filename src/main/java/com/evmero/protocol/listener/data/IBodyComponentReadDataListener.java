package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.datas.BodyComponent;
import java.util.ArrayList;
import java.util.List;

/** Body composition read results; implementors take the form they need. */
public interface IBodyComponentReadDataListener {
    default void readDataFinish(ArrayList<BodyComponent> data) {
    }

    default void readBodyComponentDataFinish(List<BodyComponent> data) {
    }

    default void readDataFail() {
    }
}
