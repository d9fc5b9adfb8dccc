/*
 * Delivers finished ECG reads in two forms, detection results and diagnosis records, each as a
 * list.
 */
package com.evmero.protocol.listener.data;

import com.evmero.protocol.model.datas.EcgDetectResult;
import com.evmero.protocol.model.datas.EcgDiagnosis;
import java.util.List;

public interface IECGReadDataListener {
    void readDataFinish(List<EcgDetectResult> data);

    void readDiagnosisDataFinish(List<EcgDiagnosis> data);
}
