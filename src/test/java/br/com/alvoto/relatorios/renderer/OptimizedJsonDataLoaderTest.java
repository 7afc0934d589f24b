/*
 * Checks that OptimizedJsonDataLoader.carregar reads a JSON file into three sections: parameters,
 * records and subdatasets. Each test writes JSON text to a temporary file through the carregar
 * helper, then asserts on the returned value's accessors: Java types, key order, fallbacks for odd
 * shapes, and failure on bad JSON.
 */
package br.com.alvoto.relatorios.renderer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OptimizedJsonDataLoaderTest {

    @TempDir
    Path pasta;

    /**
     * Always writes to the same dados.json inside the per-test folder, so a second call in one
     * test overwrites the first content.
     */
    private OptimizedJsonData carregar(String json) throws IOException {
        Path arquivo = pasta.resolve("dados.json");
        Files.writeString(arquivo, json);
        return OptimizedJsonDataLoader.carregar(arquivo.toFile());
    }

    @Test
    void secoesComTiposJavaEOrdemDoArquivo() throws Exception {
        OptimizedJsonData dados = carregar("""
                {"parametros": {"b": 42, "a": 3000000000, "c": 1.5, "d": true, "e": null, "f": {"x": 1}, "g": "texto"},
                 "dados": [{"codigo": "C1", "valor": 2.5}, 7],
                 "subdatasets": {"_01": {"dados": [{"roteiro": "R1"}]}}}
                """);

        // A HashMap is used because Map.of rejects null values. The null for "e" is put
        // separately, while 42 stays Integer, 3000000000 exceeds int range and becomes Long, and
        // the nested object "f" becomes an empty string.
        Map<String, Object> esperado = new HashMap<>();
        esperado.putAll(Map.of("b", 42, "a", 3000000000L, "c", 1.5, "d", true, "f", "", "g", "texto"));
        esperado.put("e", null);
        assertEquals(esperado, dados.parametros());
        // Comparing keySet as a list checks iteration order, which must follow the file (b before
        // a), not alphabetical order.
        assertEquals(List.of("b", "a", "c", "d", "e", "f", "g"), List.copyOf(dados.parametros().keySet()));
        // The bare 7 in dados is not an object and comes out as an empty map.
        assertEquals(List.of(Map.of("codigo", "C1", "valor", 2.5), Map.of()), dados.registros());
        assertEquals(new OptimizedJsonSubdataset("", List.of(Map.of("roteiro", "R1"))), dados.subdatasets().get("_01"));
    }

    @Test
    void secaoAusenteOuDeOutroTipoViraColecaoVaziaEJsonInvalidoFalha() throws Exception {
        // parametros as an array and dados as an object are both treated like the absent
        // subdatasets: empty collections.
        OptimizedJsonData dados = carregar("{\"parametros\": [1], \"dados\": {\"a\": 1}}");
        assertTrue(dados.parametros().isEmpty() && dados.registros().isEmpty() && dados.subdatasets().isEmpty());

        assertThrows(IOException.class, () -> carregar("{ invalido"));
    }
}
