/*
 * Streams a report as HTML into an HTTP response. The page head and a loading banner are written
 * and flushed first. Then the report is resolved by GUID, a JasperPrint is filled and exported
 * into the same open writer, and each stage's duration is logged. A progress tracker is registered
 * only once the report resolves, and is marked finished or failed. Any error after the head is
 * written is appended as an escaped error box that closes the page.
 */
package br.com.alvoto.relatorios.usecases;

import br.com.alvoto.relatorios.helpers.RelatorioInput;
import br.com.alvoto.relatorios.helpers.ResultadoOperacao;
import br.com.alvoto.relatorios.helpers.ResultadoOutput;
import br.com.alvoto.relatorios.helpers.StatusOperacao;
import br.com.alvoto.relatorios.loggers.BenchmarkLogger;
import br.com.alvoto.relatorios.progress.RenderProgressRegistry;
import br.com.alvoto.relatorios.progress.RenderProgressTracker;
import br.com.alvoto.relatorios.renderer.Renderizador;
import br.com.alvoto.relatorios.services.ObterRelatorioPorGuid;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;

import net.sf.jasperreports.engine.JasperPrint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RenderizarRelatorioHtml {

    private static final Logger logger = LoggerFactory.getLogger(RenderizarRelatorioHtml.class);

    /**
     * Executa a geracao em HTML e grava a resposta em streaming progressivo.
     */
    public void executar(String guid, int aplicarEstilos, HttpServletResponse response) {
        // Taken before anything else, so the total time covers writing the head, resolving,
        // filling and exporting.
        long inicioTotal = System.nanoTime();
        // Stays null if setting up the response fails, and escreverErroHtml then writes nothing.
        PrintWriter htmlWriter = null;
        // Stays null until the report resolves, so earlier failures are never reported to a
        // tracker.
        RenderProgressTracker progressTracker = null;
        try {
            registrarEvento(guid, "Requisicao iniciada formato=html aplicarEstilos=" + aplicarEstilos);
            // The head goes out before the slow work so the browser can show the banner. All later
            // output lands inside the still-open #jr-report div.
            htmlWriter = iniciarRespostaHtmlProgressiva(response);

            RelatorioInput input = new RelatorioInput();
            input.setGUID(guid);
            // The environment is chosen from the lowercased os.name. Any name containing "win",
            // such as "windows 11", gives WINDOWS, and anything else gives CONTAINER_LINUX.
            input.setAmbiente(System.getProperty("os.name").toLowerCase().contains("win") ? "WINDOWS" : "CONTAINER_LINUX");

            ObterRelatorioPorGuid servico = new ObterRelatorioPorGuid();
            long inicioResolucao = System.nanoTime();
            ResultadoOperacao<ResultadoOutput> resultado = servico.executar(input);
            registrarDuracao(guid, "Resolucao do diretorio do relatorio", inicioResolucao, null);

            // On a resolution error no tracker is registered, and the method returns without
            // logging the total request time.
            if (resultado.getStatus() == StatusOperacao.ERRO) {
                escreverErroHtml(htmlWriter, resultado.getErro().getMensagem());
                return;
            }

            Renderizador renderizador = resultado.getResultado().getRenderizador();
            // The tracker is registered under the GUID and format, and its first stage is set
            // before the renderer receives it.
            progressTracker = RenderProgressRegistry.iniciar(guid, "html", aplicarEstilos);
            progressTracker.atualizarEtapa(
                    "resolucao_do_diretorio_do_relatorio",
                    "Resolucao do diretorio do relatorio",
                    "Localizando arquivos temporarios do relatorio"
            );
            renderizador.definirProgressTracker(progressTracker);

            long inicioJasperPrint = System.nanoTime();
            // aplicarEstilos is an int, and only the value 1 turns styles on. Values such as 0 or
            // 2 turn them off.
            JasperPrint jasperPrint = renderizador.obterJasperPrint(aplicarEstilos == 1, progressTracker);
            registrarDuracao(
                    guid,
                    "Geracao/carregamento do JasperPrint",
                    inicioJasperPrint,
                    "paginas=" + (jasperPrint == null ? 0 : jasperPrint.getPages().size())
            );

            if (jasperPrint == null) {
                String mensagemErro = "Falha ao gerar o JasperPrint do relatorio.";
                if (progressTracker != null) {
                    progressTracker.erro(mensagemErro);
                }
                escreverErroHtml(htmlWriter, mensagemErro);
                return;
            }

            // Export writes pages into the writer after the head. flushBuffer then pushes out what
            // is still buffered before the tracker is marked complete.
            renderizador.exportarParaHtml(jasperPrint, htmlWriter, true, progressTracker);
            response.flushBuffer();
            progressTracker.concluir("Relatorio gerado com sucesso");
            registrarDuracao(guid, "Tempo total da requisicao", inicioTotal, "status=sucesso");

        } catch (Exception e) {
            // A nested try keeps a failure while reporting the error, such as a closed writer,
            // from skipping the duration log below.
            try {
                if (progressTracker != null) {
                    progressTracker.erro("Erro ao gerar relatorio: " + e.getMessage());
                }
                escreverErroHtml(htmlWriter, "Erro ao gerar relatorio: " + e.getMessage());
            } catch (Exception erroSecundario) {
                // Ignora falhas ao tentar encerrar o stream de erro.
            }
            registrarDuracao(guid, "Tempo total da requisicao", inicioTotal, "status=erro mensagem=" + e.getMessage());
        }
    }

    private PrintWriter iniciarRespostaHtmlProgressiva(HttpServletResponse response) throws IOException {
        response.setContentType("text/html");
        // This must come before getWriter, because the encoding set afterwards would not apply to
        // the writer.
        response.setCharacterEncoding("UTF-8");
        // This must be set before any content is written. A 1024-byte buffer makes the container
        // send output in small chunks as it is produced.
        response.setBufferSize(1024);

        PrintWriter writer = response.getWriter();
        writer.write("<!DOCTYPE html>\n");
        writer.write("<html>\n");
        writer.write("<head>\n");
        writer.write("    <meta charset=\"UTF-8\"/>\n");
        writer.write("    <title>Gerando Relatorio</title>\n");
        writer.write("    <style>\n");
        writer.write("        body {\n");
        writer.write("            margin: 0;\n");
        writer.write("            font-family: sans-serif;\n");
        writer.write("            background: #f5f7fa;\n");
        writer.write("            color: #1b1f24;\n");
        writer.write("        }\n");
        writer.write("        #jr-loading {\n");
        writer.write("            position: sticky;\n");
        writer.write("            top: 0;\n");
        writer.write("            z-index: 10;\n");
        writer.write("            padding: 12px 16px;\n");
        writer.write("            background: #0f5f8f;\n");
        writer.write("            color: #ffffff;\n");
        writer.write("            box-shadow: 0 2px 10px rgba(0, 0, 0, 0.12);\n");
        writer.write("        }\n");
        writer.write("        #jr-report {\n");
        writer.write("            padding: 8px 0 24px;\n");
        writer.write("        }\n");
        writer.write("        .jr-error {\n");
        writer.write("            margin: 16px;\n");
        writer.write("            padding: 16px;\n");
        writer.write("            border-radius: 8px;\n");
        writer.write("            background: #fff1f1;\n");
        writer.write("            color: #8a1f1f;\n");
        writer.write("            border: 1px solid #efc2c2;\n");
        writer.write("        }\n");
        writer.write("        body.jr-ready {\n");
        writer.write("            background: #ffffff;\n");
        writer.write("        }\n");
        writer.write("    </style>\n");
        writer.write("</head>\n");
        writer.write("<body>\n");
        writer.write("    <div id=\"jr-loading\">Gerando relatorio... as primeiras paginas vao aparecer assim que o Jasper concluir o preenchimento.</div>\n");
        // The div is left open. Report content goes inside it, and escreverErroHtml closes it.
        writer.write("    <div id=\"jr-report\">\n");
        // Flushing the writer and then the response commits the headers and sends the head to the
        // client at once.
        writer.flush();
        response.flushBuffer();
        return writer;
    }

    private void escreverErroHtml(PrintWriter writer, String mensagem) {
        if (writer == null) {
            return;
        }
        // This closes the report div, body and html opened by the head, so the page ends here.
        writer.write("<div class=\"jr-error\">" + escaparHtml(mensagem) + "</div></div></body></html>");
        writer.flush();
    }

    /**
     * Only &, < and > are escaped, which is enough for text inside an element. For example, "a<b &
     * c" becomes "a&lt;b &amp; c".
     */
    private String escaparHtml(String texto) {
        // "&" is replaced first. Otherwise the "&" inside "&lt;" and "&gt;" would be escaped a
        // second time.
        return texto
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }

    /**
     * The same GUID-prefixed message is sent to both the SLF4J logger and BenchmarkLogger.
     */
    static void registrarEvento(String guid, String mensagem) {
        String mensagemCompleta = "[guid=" + guid + "] " + mensagem;
        logger.info(mensagemCompleta);
        BenchmarkLogger.registraEvento(mensagemCompleta);
    }

    static void registrarDuracao(String guid, String etapa, long inicioNanos, String detalhes) {
        // Integer division truncates, so 1,999,999 ns is logged as 1 ms.
        long duracaoMs = (System.nanoTime() - inicioNanos) / 1_000_000L;
        String mensagem = "[guid=" + guid + "] " + etapa + " em " + duracaoMs + " ms";
        // Null or blank details are left off the SLF4J line but still passed to BenchmarkLogger as
        // they are.
        if (detalhes != null && !detalhes.isBlank()) {
            mensagem += " | " + detalhes;
        }
        logger.info(mensagem);
        // BenchmarkLogger receives the stage label without the duration text, with the
        // milliseconds passed as a separate argument.
        BenchmarkLogger.registraDuracao("[guid=" + guid + "] " + etapa, duracaoMs, detalhes);
    }
}
