/*
 * Handles a PDF report request. It resolves the report folder from the GUID, starts a progress
 * tracker, fills the JasperPrint, exports it into a memory buffer and only then copies the bytes
 * to the response. The static helpers here (folder resolution, progress start, filename header,
 * error writing and failure logging) are also used by the XLSX use case, and the timing calls log
 * each stage under the GUID. Error replies go through escreverErro, which rewrites the response as
 * plain text unless it has already been committed.
 */
package br.com.alvoto.relatorios.usecases;

import static br.com.alvoto.relatorios.usecases.RenderizarRelatorioHtml.registrarDuracao;
import static br.com.alvoto.relatorios.usecases.RenderizarRelatorioHtml.registrarEvento;

import br.com.alvoto.relatorios.helpers.RelatorioInput;
import br.com.alvoto.relatorios.helpers.ResultadoOperacao;
import br.com.alvoto.relatorios.helpers.ResultadoOutput;
import br.com.alvoto.relatorios.helpers.StatusOperacao;
import br.com.alvoto.relatorios.progress.RenderProgressRegistry;
import br.com.alvoto.relatorios.progress.RenderProgressTracker;
import br.com.alvoto.relatorios.renderer.Renderizador;
import br.com.alvoto.relatorios.services.ObterRelatorioPorGuid;

import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import net.sf.jasperreports.engine.JasperPrint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;

public class RenderizarRelatorioPdf {

    private static final Logger logger = LoggerFactory.getLogger(RenderizarRelatorioPdf.class);

    /**
     * Gera o PDF completo em memoria e so entao o envia na resposta, de modo que uma falha no
     * preenchimento ou na exportacao vira um status de erro com a mensagem em texto.
     */
    public void executar(String guid, int aplicarEstilos, String nomeArquivo, HttpServletResponse response) {
        long inicioTotal = System.nanoTime();
        // The tracker stays null until the folder is resolved, which is why registrarFalha checks
        // it before reporting an error.
        RenderProgressTracker progressTracker = null;
        try {
            Renderizador renderizador = resolverRenderizador(guid, "pdf", aplicarEstilos, response);
            if (renderizador == null) {
                return;
            }
            progressTracker = iniciarProgresso(renderizador, guid, "pdf", aplicarEstilos);

            long inicioJasperPrint = System.nanoTime();
            // aplicarEstilos arrives as an int flag, and only the value 1 turns styles on.
            JasperPrint jasperPrint = renderizador.obterJasperPrint(aplicarEstilos == 1, progressTracker);
            registrarDuracao(
                    guid,
                    "Geracao/carregamento do JasperPrint",
                    inicioJasperPrint,
                    "paginas=" + (jasperPrint == null ? 0 : jasperPrint.getPages().size())
            );

            // A null print is answered with a 500 and a fixed message rather than an exception, so
            // the client sees "Falha ao gerar..." instead of registrarFalha's "Erro ao gerar..."
            // prefix.
            if (jasperPrint == null) {
                String mensagemErro = "Falha ao gerar o JasperPrint do relatorio.";
                progressTracker.erro(mensagemErro);
                escreverErro(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, mensagemErro);
                return;
            }

            // The headers are set before the export, but escreverErro resets the response. A later
            // failure therefore does not leave the PDF content type or filename on the error
            // reply.
            response.setContentType("application/pdf");
            definirNomeArquivo(response, "inline", nomeArquivo != null ? nomeArquivo : renderizador.obterNomeRelatorioResposta(".pdf"));
            // Buffering keeps the response uncommitted for the whole export, so an export
            // exception can still become a 500 with a text body instead of a partial PDF.
            ByteArrayOutputStream pdf = new ByteArrayOutputStream();
            renderizador.exportarParaPdf(jasperPrint, pdf, progressTracker);
            pdf.writeTo(response.getOutputStream());
            // flushBuffer commits the response. Progress is marked complete only after the bytes
            // have been handed to the container.
            response.flushBuffer();
            progressTracker.concluir("Relatorio gerado com sucesso");
            registrarDuracao(guid, "Tempo total da requisicao", inicioTotal, "status=sucesso");
        } catch (Exception e) {
            registrarFalha(guid, inicioTotal, progressTracker, response, e);
        }
    }

    /**
     * This is the shared catch path for PDF and XLSX. The tracker (if one was started), the client
     * and the timing log all receive the exception message, which appears as "null" when the
     * exception has none.
     */
    static void registrarFalha(String guid, long inicioTotal, RenderProgressTracker progressTracker, HttpServletResponse response, Exception e) {
        if (progressTracker != null) {
            progressTracker.erro("Erro ao gerar relatorio: " + e.getMessage());
        }
        escreverErro(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Erro ao gerar relatorio: " + e.getMessage());
        registrarDuracao(guid, "Tempo total da requisicao", inicioTotal, "status=erro mensagem=" + e.getMessage());
    }

    /**
     * Resolve a pasta do relatorio com a mesma regra de ambiente do HTML. Em erro responde 404 com
     * a mensagem e devolve null.
     */
    static Renderizador resolverRenderizador(String guid, String formato, int aplicarEstilos, HttpServletResponse response) {
        registrarEvento(guid, "Requisicao iniciada formato=" + formato + " aplicarEstilos=" + aplicarEstilos);
        RelatorioInput input = new RelatorioInput();
        input.setGUID(guid);
        // Any os.name that contains "win" after lowercasing, such as "Windows 11", selects
        // WINDOWS; every other system is treated as CONTAINER_LINUX.
        input.setAmbiente(System.getProperty("os.name").toLowerCase().contains("win") ? "WINDOWS" : "CONTAINER_LINUX");

        long inicioResolucao = System.nanoTime();
        ResultadoOperacao<ResultadoOutput> resultado = new ObterRelatorioPorGuid().executar(input);
        registrarDuracao(guid, "Resolucao do diretorio do relatorio", inicioResolucao, null);
        // The lookup's error message is passed to the client unchanged with status 404, and the
        // caller stops because null is returned.
        if (resultado.getStatus() == StatusOperacao.ERRO) {
            escreverErro(response, HttpServletResponse.SC_NOT_FOUND, resultado.getErro().getMensagem());
            return null;
        }
        return resultado.getResultado().getRenderizador();
    }

    static RenderProgressTracker iniciarProgresso(Renderizador renderizador, String guid, String formato, int aplicarEstilos) {
        // The tracker is registered under the GUID, format and style flag that the progress
        // endpoints query. It is then attached to the renderer, so the fill and export steps
        // report into it.
        RenderProgressTracker progressTracker = RenderProgressRegistry.iniciar(guid, formato, aplicarEstilos);
        progressTracker.atualizarEtapa(
                "resolucao_do_diretorio_do_relatorio",
                "Resolucao do diretorio do relatorio",
                "Localizando arquivos temporarios do relatorio"
        );
        renderizador.definirProgressTracker(progressTracker);
        return progressTracker;
    }

    static void definirNomeArquivo(HttpServletResponse response, String tipo, String nomeArquivo) {
        // For example, tipo "inline" with the name "entregas.pdf" produces inline;
        // filename="entregas.pdf".
        response.setHeader(HttpHeaders.CONTENT_DISPOSITION,
                ContentDisposition.builder(tipo).filename(nomeArquivo).build().toString());
    }

    /**
     * Depois que a resposta foi enviada (committed) o status nao muda mais; nesse caso o erro fica
     * so no log e no progresso.
     */
    static void escreverErro(HttpServletResponse response, int status, String mensagem) {
        if (response.isCommitted()) {
            logger.warn("Resposta ja enviada; erro nao repassado ao cliente: {}", mensagem);
            return;
        }
        try {
            // reset discards any headers and buffered body already set, such as the PDF content
            // type and Content-Disposition, before the plain text error is written.
            response.reset();
            response.setStatus(status);
            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            response.getWriter().write(mensagem);
        } catch (IOException ex) {
            // A failure to write the error is only logged; callers never receive an exception from
            // this method.
            logger.warn("Falha ao escrever o erro na resposta", ex);
        }
    }
}
