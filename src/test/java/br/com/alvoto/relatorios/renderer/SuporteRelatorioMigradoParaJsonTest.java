/*
 * Checks SuporteRelatorioMigradoParaJson, picked by porArquivoJrxml from the JRXML file name. It
 * converts parameter values to typed values and builds subreport data sources, from either JSON
 * data or a legacy XML file. R0011 has a configuration; R0001 stands for a report without one,
 * whose values pass through unchanged or are not added at all.
 */
package br.com.alvoto.relatorios.renderer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.util.JRXmlUtils;

import org.junit.jupiter.api.Test;

class SuporteRelatorioMigradoParaJsonTest {

    /**
     * Relative path, read both as a parsed DOM for parameters and as a File for data sources.
     */
    private static final String XML_EXEMPLO = "stubs/relatorios/xmls-exemplo/R0011/R0011.xml";

    /**
     * Returns only what popularParametrosJson put into a fresh map, so the assertions see the
     * converted values alone.
     */
    private static Map<String, Object> converter(String jrxml, Map<String, Object> valores) {
        Map<String, Object> parametros = new HashMap<>();
        SuporteRelatorioMigradoParaJson.porArquivoJrxml(jrxml).popularParametrosJson(parametros, valores);
        return parametros;
    }

    @Test
    void conversoesDoR0011SoQuandoOValorPermite() {
        Map<String, Object> valores = new LinkedHashMap<>();
        // "2" becomes Integer 2, " TRUE " is trimmed and becomes true, "0" becomes false, 1 stays
        // 1 and ParamTitulo "7" stays a string.
        valores.put("ParamModelo", "2");
        valores.put("ParamImprimirResumoPorRoteiro", " TRUE ");
        valores.put("ParamImprimirResumoPorLocalDeRetirada", "0");
        valores.put("ParamTrataDatasMarcadasPrevistas", 1);
        valores.put("ParamTitulo", "7");
        assertEquals(Map.of("ParamModelo", 2, "ParamImprimirResumoPorRoteiro", true,
                "ParamImprimirResumoPorLocalDeRetirada", false, "ParamTrataDatasMarcadasPrevistas", 1,
                "ParamTitulo", "7"), converter("/x/R0011.jrxml", valores));

        // 2.9 becomes 2, so the numeric conversion truncates; "talvez" is not a boolean and is
        // kept as given.
        assertEquals(Map.of("ParamModelo", 2, "ParamImprimirResumoPorRoteiro", "talvez"),
                converter("/x/R0011.jrxml", Map.of("ParamModelo", 2.9, "ParamImprimirResumoPorRoteiro", "talvez")));
        // Unlike " TRUE ", a number with a leading space is not converted and stays the string "
        // 7".
        assertEquals(Map.of("ParamModelo", " 7"), converter("/x/R0011.jrxml", Map.of("ParamModelo", " 7")));
        // Relatorio sem configuracao: os valores passam como vieram.
        assertEquals(Map.of("ParamModelo", "2"), converter("/x/R0001.jrxml", Map.of("ParamModelo", "2")));
    }

    @Test
    void xmlLegadoDaParametrosConvertidosEDataSourcesDosSubdatasets() throws Exception {
        Map<String, Object> parametros = new HashMap<>();
        SuporteRelatorioMigradoParaJson suporte = SuporteRelatorioMigradoParaJson.porArquivoJrxml("/x/R0011.jrxml");
        // Parameters come from the parsed document and data sources from the same file path; both
        // write into the one map.
        suporte.popularParametrosXml(parametros, JRXmlUtils.parse(new File(XML_EXEMPLO)));
        suporte.adicionarDataSourcesSubrelatoriosXml(parametros, new File(XML_EXEMPLO));

        assertEquals(2, parametros.get("ParamModelo"));
        assertEquals(Boolean.TRUE, parametros.get("ParamImprimirResumoPorRoteiro"));
        assertEquals("Entregas por cliente", parametros.get("ParamTitulo"));
        JRDataSource roteiros = (JRDataSource) parametros.get("SUBREPORT_DATASET_01");
        // A field named and described "roteiro" is built by hand so the data source can be read
        // without compiling a report.
        JRDesignField roteiro = new JRDesignField();
        roteiro.setName("roteiro");
        roteiro.setDescription("roteiro");
        roteiro.setValueClass(String.class);
        assertTrue(roteiros.next());
        assertEquals("Roteiro 1", roteiros.getFieldValue(roteiro));
        // DATASET_02 gets a data source even though it yields no rows.
        assertFalse(((JRDataSource) parametros.get("SUBREPORT_DATASET_02")).next());

        Map<String, Object> semSuporte = new HashMap<>();
        SuporteRelatorioMigradoParaJson.porArquivoJrxml("/x/R0001.jrxml")
                .popularParametrosXml(semSuporte, JRXmlUtils.parse(new File(XML_EXEMPLO)));
        // For an unconfigured report, reading parameters from XML adds nothing.
        assertTrue(semSuporte.isEmpty());
    }

    @Test
    void subdatasetJsonAusenteViraDataSourceVazio() throws Exception {
        // Only subdataset "_01" is present, so the data source for DATASET_02 must be created
        // empty rather than left out.
        OptimizedJsonData dados = new OptimizedJsonData(List.of(), Map.of(),
                Map.of("_01", new OptimizedJsonSubdataset("roteiros", List.of(Map.of("roteiro", "R1")))));
        Map<String, Object> parametros = new HashMap<>();
        SuporteRelatorioMigradoParaJson.porArquivoJrxml("/x/R0011.jrxml").adicionarDataSourcesSubrelatoriosJson(parametros, dados);

        assertTrue(((JRDataSource) parametros.get("SUBREPORT_DATASET_01")).next());
        assertFalse(((JRDataSource) parametros.get("SUBREPORT_DATASET_02")).next());
    }
}
