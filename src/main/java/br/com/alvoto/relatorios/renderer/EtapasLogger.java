/*
 * Formats and emits log lines for the stages of one report's generation, prefixing every message
 * with a context tag built from the JRXML file name and the report name. Starting a stage first
 * forwards a normalized stage code to the progress tracker, if one was set, and then logs. Ending
 * a stage turns a caller-supplied System.nanoTime() start into milliseconds and sends both a log
 * line and a duration entry to BenchmarkLogger. The tracker is optional and can be set after
 * construction, so a logger without one only logs. The breakpoint methods write debug-level
 * snapshots around the fill and export steps.
 */
package br.com.alvoto.relatorios.renderer;

import br.com.alvoto.relatorios.loggers.BenchmarkLogger;
import br.com.alvoto.relatorios.progress.RenderProgressTracker;

import java.io.File;
import java.text.Normalizer;
import java.util.Locale;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JasperPrint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsavel pelo logging estruturado das etapas de geracao de relatorios.
 * Centraliza toda a formatacao de logs relacionados ao ciclo de vida das etapas.
 */
class EtapasLogger {

    private final Logger logger;
    private final String arquivoJrxml;
    private final String nomeRelatorio;
    /**
     * Not final and null until definirProgressTracker is called; registrarInicioEtapa checks for
     * null before using it.
     */
    private RenderProgressTracker progressTracker;

    EtapasLogger(String arquivoJrxml, String nomeRelatorio) {
        this.logger = LoggerFactory.getLogger(EtapasLogger.class);
        this.arquivoJrxml = arquivoJrxml;
        this.nomeRelatorio = nomeRelatorio;
    }

    void definirProgressTracker(RenderProgressTracker progressTracker) {
        this.progressTracker = progressTracker;
    }

    void registrarInicioEtapa(String etapa, String detalhes) {
        // Without a tracker the stage is still logged; only the progress update is skipped.
        if (progressTracker != null) {
            progressTracker.atualizarEtapa(normalizarCodigoEtapa(etapa), etapa, detalhes);
        }
        registrarEvento("INICIO " + etapa + formatarDetalhes(detalhes));
    }

    void registrarFimEtapa(String etapa, long inicioNanos, String detalhes) {
        // inicioNanos must come from System.nanoTime() in the same JVM; integer division
        // truncates, so 2_500_000 ns becomes 2 ms.
        long duracaoMs = (System.nanoTime() - inicioNanos) / 1_000_000;
        registrarEvento(etapa + " concluida em " + duracaoMs + " ms" + formatarDetalhes(detalhes));
        // The benchmark entry receives the raw detalhes, which may be null, not the " | "
        // formatted form used in the log line.
        BenchmarkLogger.registraDuracao(contextoLog() + " " + etapa, duracaoMs, detalhes);
    }

    void registrarEvento(String mensagem) {
        String mensagemCompleta = contextoLog() + " " + mensagem;
        logger.info(mensagemCompleta);
        // The same prefixed text goes to both SLF4J at info level and the benchmark logger.
        BenchmarkLogger.registraEvento(mensagemCompleta);
    }

    String contextoLog() {
        return "[relatorio=" + obterCodigoRelatorio() + ", nome=" + nomeRelatorio + "]";
    }

    String obterCodigoRelatorio() {
        // Drops the directory and every ".jrxml" occurrence, so "/tmp/x/vendas.jrxml" gives
        // "vendas".
        return new File(arquivoJrxml).getName().replace(".jrxml", "");
    }

    String formatarDetalhes(String detalhes) {
        // Null or blank details yield an empty string, so no dangling separator is appended.
        return detalhes == null || detalhes.isBlank() ? "" : " | " + detalhes;
    }

    String normalizarCodigoEtapa(String etapa) {
        // NFD splits accented letters into a base letter plus a mark, and \p{M} then removes the
        // marks; for example "Geração do PDF" becomes "Geracao do PDF", then "Geracao_do_PDF", and
        // finally "geracao_do_pdf". Locale.ROOT keeps the lowercasing independent of the default
        // locale.
        return Normalizer.normalize(etapa, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .replaceAll("[^a-zA-Z0-9]+", "_")
                .replaceAll("^_+|_+$", "")
                .toLowerCase(Locale.ROOT);
    }

    static int contarPaginas(JasperPrint jasperPrint) {
        // A null print counts as zero pages instead of throwing, so the debug calls work before
        // fill has produced anything.
        return jasperPrint == null ? 0 : jasperPrint.getPages().size();
    }

    static String formatarBytes(long tamanhoEmBytes) {
        // Uses 1024-based thresholds: 1536 gives "1.5 KB" and 3_145_728 gives "3.0 MB"; anything
        // larger still prints in MB. Locale.ROOT forces a dot as the decimal separator.
        if (tamanhoEmBytes < 1024L) {
            return tamanhoEmBytes + " B";
        }
        double tamanhoKb = tamanhoEmBytes / 1024.0;
        if (tamanhoKb < 1024.0) {
            return String.format(Locale.ROOT, "%.1f KB", tamanhoKb);
        }
        double tamanhoMb = tamanhoKb / 1024.0;
        return String.format(Locale.ROOT, "%.1f MB", tamanhoMb);
    }

    void breakpointAntesDoFill(String xpathPrincipal, Object formatoDeEntrada, JRDataSource dataSourcePrincipal, Map<String, Object> parametros) {
        // Only the data source's class name and the parameter keys are logged, not their values;
        // parametros must be non-null because keySet() is called on it.
        logger.debug(
                "{} DEBUG antes do fill | xpath={} formatoEntrada={} dataSource={} parametros={}",
                contextoLog(), xpathPrincipal, formatoDeEntrada, dataSourcePrincipal == null ? "null" : dataSourcePrincipal.getClass().getName(), parametros.keySet()
        );
    }

    void breakpointDepoisDoFill(JasperPrint jasperPrint) {
        logger.debug("{} DEBUG depois do fill | paginas={}", contextoLog(), contarPaginas(jasperPrint));
    }

    void breakpointAntesDaExportacao(String formato, JasperPrint jasperPrint) {
        logger.debug("{} DEBUG antes da exportacao | formato={} paginas={}", contextoLog(), formato, contarPaginas(jasperPrint));
    }
}
