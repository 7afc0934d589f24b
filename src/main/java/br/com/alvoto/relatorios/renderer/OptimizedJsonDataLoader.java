/*
 * Reads a JSON report file into three parts: the "parametros" object becomes an ordered map of
 * values, the "dados" array becomes a list of row maps, and each entry of the "subdatasets" object
 * becomes a named list of rows. Every leaf value in parameters and rows passes through the same
 * converter, so both follow one set of type rules. A missing or wrongly typed section gives an
 * empty collection rather than an error.
 */
package br.com.alvoto.relatorios.renderer;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class OptimizedJsonDataLoader {
    /**
     * One static instance serves every call, since reading trees from an already configured mapper
     * is thread-safe.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private OptimizedJsonDataLoader() {
    }

    /**
     * The whole file is parsed into memory at once, and read or syntax errors surface as
     * IOException. path() returns a missing node for an absent key, which each helper treats as an
     * empty section.
     */
    public static OptimizedJsonData carregar(File arquivoJson) throws IOException {
        JsonNode raiz = OBJECT_MAPPER.readTree(arquivoJson);
        Map<String, Object> parametros = lerMapa(raiz.path("parametros"));
        List<Map<String, Object>> registros = lerRegistros(raiz.path("dados"));
        Map<String, OptimizedJsonSubdataset> subdatasets = lerSubdatasets(raiz.path("subdatasets"));

        return new OptimizedJsonData(registros, parametros, subdatasets);
    }

    private static Map<String, Object> lerMapa(JsonNode objeto) {
        Map<String, Object> valores = new LinkedHashMap<>();
        if (!objeto.isObject()) {
            return valores;
        }

        // The LinkedHashMap keeps the JSON key order. A nested object or array under a parameter
        // is not expanded into a map or list, because nodeParaValor does not recurse.
        objeto.fields().forEachRemaining(entry -> valores.put(entry.getKey(), nodeParaValor(entry.getValue())));
        return valores;
    }

    private static Map<String, OptimizedJsonSubdataset> lerSubdatasets(JsonNode objeto) {
        Map<String, OptimizedJsonSubdataset> subdatasets = new HashMap<>();
        if (!objeto.isObject()) {
            return subdatasets;
        }

        objeto.fields().forEachRemaining(entry -> {
            JsonNode definicao = entry.getValue();
            // Falls back to an empty string when "nome" is absent or null. Callers look a
            // subdataset up by the map key, not by this name.
            String nome = definicao.path("nome").asText("");
            List<Map<String, Object>> dados = lerRegistros(definicao.path("dados"));
            subdatasets.put(entry.getKey(), new OptimizedJsonSubdataset(nome, dados));
        });

        return subdatasets;
    }

    private static List<Map<String, Object>> lerRegistros(JsonNode array) {
        List<Map<String, Object>> registros = new ArrayList<>();
        if (!array.isArray()) {
            return registros;
        }

        // An array item that is not an object has no fields, so it still adds an empty row, and
        // the row count stays equal to the array length.
        for (JsonNode item : array) {
            Map<String, Object> registro = new LinkedHashMap<>();
            item.fields().forEachRemaining(entry -> registro.put(entry.getKey(), nodeParaValor(entry.getValue())));
            registros.add(registro);
        }

        return registros;
    }

    private static Object nodeParaValor(JsonNode node) {
        if (node == null || node.isNull()) {
            return null;
        }
        if (node.isBoolean()) {
            return node.booleanValue();
        }
        // The checks run from the narrowest type to the widest: 42 becomes Integer, 5000000000
        // becomes Long and 1.5 becomes Double. An integer too large for long matches none of these
        // and falls through to its text form.
        if (node.isInt()) {
            return node.intValue();
        }
        if (node.isLong()) {
            return node.longValue();
        }
        if (node.isFloatingPointNumber()) {
            return node.doubleValue();
        }
        // Strings return their own text, and objects and arrays give their asText form instead of
        // a nested structure.
        return node.asText();
    }
}
