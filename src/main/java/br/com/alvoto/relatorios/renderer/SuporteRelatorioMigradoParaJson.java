/*
 * Applies per-report rules for reports that can take their data from either XML or JSON. A report
 * code taken from the JRXML file name selects a configuration. An unknown code gets one that adds
 * no subreport sources, skips XML parameter extraction and has no converters. The same
 * configuration drives both paths. The XML methods read parameters from the first parametros
 * element and build XPath data sources, while the JSON methods copy the loaded parameters and wrap
 * the loaded subdataset rows. In both paths, the configured converters adjust named parameter
 * values.
 */
package br.com.alvoto.relatorios.renderer;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;
import net.sf.jasperreports.engine.data.JRXmlDataSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class SuporteRelatorioMigradoParaJson {
    private static final String TAG_PARAMETROS_XML = "parametros";
    /**
     * Filled in with a subdataset name; for example, _01 gives /root/subdatasets/_01/dados.
     */
    private static final String XPATH_SUBDATASET_XML = "/root/subdatasets/%s/dados";
    private static final String PREFIXO_PARAMETRO_SUBRELATORIO = "SUBREPORT_DATASET";
    private static final ConfiguracaoRelatorio SEM_SUPORTE = new ConfiguracaoRelatorio(false, List.of(), Map.of());
    /**
     * Both listed reports extract XML parameters and expose subdatasets _01 and _02. Only R0011
     * converts parameters, and each converter is keyed by the exact parameter name.
     */
    private static final Map<String, ConfiguracaoRelatorio> CONFIGURACOES = Map.of(
            "R0006", new ConfiguracaoRelatorio(true, List.of("_01", "_02"), Map.of()),
            "R0011", new ConfiguracaoRelatorio(
                    true,
                    List.of("_01", "_02"),
                    Map.of(
                            "ParamModelo", SuporteRelatorioMigradoParaJson::converterParaInteiroSePossivel,
                            "ParamTrataDatasMarcadasPrevistas", SuporteRelatorioMigradoParaJson::converterParaBooleanSePossivel,
                            "ParamImprimirResumoPorLocalDeRetirada", SuporteRelatorioMigradoParaJson::converterParaBooleanSePossivel,
                            "ParamImprimirResumoPorRoteiro", SuporteRelatorioMigradoParaJson::converterParaBooleanSePossivel))
    );

    private final ConfiguracaoRelatorio configuracao;

    static SuporteRelatorioMigradoParaJson porArquivoJrxml(String arquivoJrxml) {
        // Strips the extension from the bare file name, so /tmp/R0011.jrxml gives R0011; a code
        // not in CONFIGURACOES falls back to SEM_SUPORTE.
        String codigoRelatorio = new File(arquivoJrxml).getName().replace(".jrxml", "");
        return new SuporteRelatorioMigradoParaJson(CONFIGURACOES.getOrDefault(codigoRelatorio, SEM_SUPORTE));
    }

    private SuporteRelatorioMigradoParaJson(ConfiguracaoRelatorio configuracao) {
        this.configuracao = configuracao;
    }

    void popularParametrosXml(Map<String, Object> parametros, Document document) {
        // A null document, or a report without XML extraction, leaves the map untouched.
        if (!configuracao.extraiParametrosXml() || document == null) {
            return;
        }

        NodeList parametrosNodes = document.getElementsByTagName(TAG_PARAMETROS_XML);
        if (parametrosNodes.getLength() == 0) {
            return;
        }

        // Only the first parametros element in document order is read, wherever it sits in the
        // tree.
        Node parametrosNode = parametrosNodes.item(0);
        NodeList filhos = parametrosNode.getChildNodes();

        for (int i = 0; i < filhos.getLength(); i++) {
            Node filho = filhos.item(i);
            // Whitespace text and comments between tags are skipped. Each child element becomes a
            // parameter named after its tag, with its text content as a string before conversion,
            // and it overwrites any existing value of the same name.
            if (filho.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            Element elemento = (Element) filho;
            parametros.put(elemento.getTagName(), converterParametro(elemento.getTagName(), elemento.getTextContent()));
        }
    }

    void popularParametrosJson(Map<String, Object> parametros, Map<String, Object> parametrosOtimizados) {
        if (parametrosOtimizados == null) {
            return;
        }

        // Unlike the XML path, this runs for every report because it does not check the
        // configuration flag; without converters, values pass through unchanged.
        parametrosOtimizados.forEach((nome, valor) -> parametros.put(nome, converterParametro(nome, valor)));
    }

    void adicionarDataSourcesSubrelatoriosXml(Map<String, Object> parametros, File arquivoXml) throws JRException {
        for (String nomeSubdataset : configuracao.nomesSubdatasets()) {
            // Each entry is keyed by the prefix plus the subdataset name, for example
            // SUBREPORT_DATASET_01, and reads the same XML file through its own XPath.
            parametros.put(
                    nomeParametroSubrelatorio(nomeSubdataset),
                    new JRXmlDataSource(arquivoXml, String.format(XPATH_SUBDATASET_XML, nomeSubdataset))
            );
        }
    }

    void adicionarDataSourcesSubrelatoriosJson(Map<String, Object> parametros, OptimizedJsonData data) {
        for (String nomeSubdataset : configuracao.nomesSubdatasets()) {
            parametros.put(nomeParametroSubrelatorio(nomeSubdataset), criarDataSourceSubdataset(data, nomeSubdataset));
        }
    }

    private JRDataSource criarDataSourceSubdataset(OptimizedJsonData data, String nomeSubdataset) {
        // A missing subdataset map, entry or row list gives an empty data source instead of
        // failing, so the subreport gets zero records.
        OptimizedJsonSubdataset subdataset = data.subdatasets() == null ? null : data.subdatasets().get(nomeSubdataset);
        List<Map<String, Object>> registros = subdataset == null || subdataset.dados() == null
                ? List.of()
                : subdataset.dados();
        // The raw List cast lets the row maps fit the collection type that
        // JRMapCollectionDataSource accepts.
        return new JRMapCollectionDataSource((List) registros);
    }

    private Object converterParametro(String nomeParametro, Object valor) {
        Function<Object, Object> conversor = configuracao.conversoresParametros().get(nomeParametro);
        // A parameter without a converter is returned as is.
        return conversor == null ? valor : conversor.apply(valor);
    }

    private static Object converterParaInteiroSePossivel(Object valor) {
        if (valor instanceof Integer) {
            return valor;
        }
        // Other numbers are truncated toward zero, so 3.9 becomes 3. A string such as "12" becomes
        // 12, while "abc" or " 12" with a space fails parsing and the original string is kept.
        if (valor instanceof Number numero) {
            return numero.intValue();
        }
        if (valor instanceof String valorTexto) {
            try {
                return Integer.parseInt(valorTexto);
            } catch (NumberFormatException ignored) {
                return valorTexto;
            }
        }
        return valor;
    }

    private static Object converterParaBooleanSePossivel(Object valor) {
        if (valor instanceof Boolean) {
            return valor;
        }
        if (valor instanceof String valorTexto) {
            // Because of trimming and case-insensitive comparison, " TRUE " and "1" become true,
            // and "false" and "0" become false. Any other text such as "sim", and non-string
            // values such as the number 1, come back unchanged.
            String valorNormalizado = valorTexto.trim();
            if ("true".equalsIgnoreCase(valorNormalizado) || "1".equals(valorNormalizado)) {
                return Boolean.TRUE;
            }
            if ("false".equalsIgnoreCase(valorNormalizado) || "0".equals(valorNormalizado)) {
                return Boolean.FALSE;
            }
        }
        return valor;
    }

    private static String nomeParametroSubrelatorio(String nomeSubdataset) {
        return PREFIXO_PARAMETRO_SUBRELATORIO + nomeSubdataset;
    }

    /**
     * Per-report settings: whether to read parametros from XML, which subdataset suffixes to
     * expose, and the converters by parameter name.
     */
    private record ConfiguracaoRelatorio(
            boolean extraiParametrosXml,
            List<String> nomesSubdatasets,
            Map<String, Function<Object, Object>> conversoresParametros
    ) {
    }
}
