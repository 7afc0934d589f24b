/*
 * Holds row maps, a parameter map and named subdatasets together as one value.
 */
package br.com.alvoto.relatorios.renderer;

import java.util.List;
import java.util.Map;

public record OptimizedJsonData(
        List<Map<String, Object>> registros,
        Map<String, Object> parametros,
        Map<String, OptimizedJsonSubdataset> subdatasets) {
}
