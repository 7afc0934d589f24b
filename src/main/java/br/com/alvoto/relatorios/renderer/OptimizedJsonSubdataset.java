/*
 * Holds one subdataset's name and its rows, each row mapping a column name to a value.
 */
package br.com.alvoto.relatorios.renderer;

import java.util.List;
import java.util.Map;

public record OptimizedJsonSubdataset(String nome, List<Map<String, Object>> dados) {
}
