/*
 * Runs one compile, fill and PDF export of a tiny built-in template entirely in memory, so the
 * Jasper engine's compiler, fill and exporter classes are loaded before real reports arrive.
 * aquecer is the only entry point, and it reports the outcome and the elapsed time as a
 * WarmupResult instead of throwing.
 */
package br.com.alvoto.relatorios.renderer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;

/**
 * Aquece a runtime Jasper no startup: compila, preenche e exporta um relatorio minimo em memoria,
 * para que a primeira requisicao nao pague a carga do compilador, das fontes e do exportador.
 */
final class JasperRuntimeWarmup {

    /**
     * The template has a single title band with one text field, and its expression concatenates a
     * new Date, so the compiled expression code really runs during the fill.
     */
    private static final String JRXML_MINIMO = """
            <jasperReport xmlns="http://jasperreports.sourceforge.net/jasperreports" name="warmup" language="java"
                pageWidth="200" pageHeight="100" columnWidth="200" leftMargin="0" rightMargin="0" topMargin="0" bottomMargin="0">
                <title><band height="20">
                    <textField><reportElement x="0" y="0" width="200" height="20"/>
                        <textFieldExpression><![CDATA["warmup " + new java.util.Date()]]></textFieldExpression>
                    </textField>
                </band></title>
            </jasperReport>
            """;

    private JasperRuntimeWarmup() {
    }

    /**
     * Nunca lanca: qualquer falha volta em {@link WarmupResult#erro()}.
     */
    static WarmupResult aquecer() {
        long inicio = System.nanoTime();
        try {
            JasperReport relatorio = JasperCompileManager.compileReport(
                    new ByteArrayInputStream(JRXML_MINIMO.getBytes(StandardCharsets.UTF_8)));
            // JREmptyDataSource(1) supplies one empty record, so the title band is filled once;
            // the empty map means the fill uses no parameters.
            JasperPrint jasperPrint = JasperFillManager.fillReport(relatorio, new HashMap<>(), new JREmptyDataSource(1));
            // The exported bytes go to a buffer that is discarded; only running the exporter
            // matters here.
            JasperExportManager.exportReportToPdfStream(jasperPrint, new ByteArrayOutputStream());
            return new WarmupResult(true, (System.nanoTime() - inicio) / 1_000_000, null);
        } catch (Throwable ex) {
            // Catching Throwable also turns Errors, such as a class that fails to load, into a
            // failed result. The elapsed time is still reported in milliseconds, e.g. 250_000_000
            // ns becomes 250 ms.
            return new WarmupResult(false, (System.nanoTime() - inicio) / 1_000_000, ex);
        }
    }

    record WarmupResult(boolean sucesso, long duracaoMs, Throwable erro) {
    }
}
