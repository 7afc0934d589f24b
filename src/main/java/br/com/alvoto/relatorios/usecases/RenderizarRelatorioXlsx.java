/*
 * Handles an XLSX report request by reusing the PDF use case's helpers. After the folder is
 * resolved and progress has started, the renderer writes the workbook into the report folder, and
 * this class streams that file to the client as an attachment. Exceptions go through the same
 * registrarFalha path, which produces a plain text 500 while nothing has been committed.
 */
package br.com.alvoto.relatorios.usecases;

import static br.com.alvoto.relatorios.usecases.RenderizarRelatorioHtml.registrarDuracao;
import static br.com.alvoto.relatorios.usecases.RenderizarRelatorioPdf.definirNomeArquivo;
import static br.com.alvoto.relatorios.usecases.RenderizarRelatorioPdf.iniciarProgresso;
import static br.com.alvoto.relatorios.usecases.RenderizarRelatorioPdf.registrarFalha;
import static br.com.alvoto.relatorios.usecases.RenderizarRelatorioPdf.resolverRenderizador;

import br.com.alvoto.relatorios.progress.RenderProgressTracker;
import br.com.alvoto.relatorios.renderer.Renderizador;

import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.nio.file.Files;

public class RenderizarRelatorioXlsx {

    private static final String CONTENT_TYPE_XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    /**
     * Gera a planilha na pasta do relatorio (Renderizador.exportarParaXlsx) e envia esse arquivo
     * como anexo.
     */
    public void executar(String guid, int aplicarEstilos, String nomeArquivo, HttpServletResponse response) {
        long inicioTotal = System.nanoTime();
        RenderProgressTracker progressTracker = null;
        try {
            // aplicarEstilos only takes part in the lookup log and the progress key; the export
            // call below takes no style flag.
            Renderizador renderizador = resolverRenderizador(guid, "xlsx", aplicarEstilos, response);
            if (renderizador == null) {
                return;
            }
            progressTracker = iniciarProgresso(renderizador, guid, "xlsx", aplicarEstilos);

            // The renderer writes the workbook to a file, and the next line reopens it through
            // obterNomeRelatorio(".xlsx"), so both calls must agree on the path.
            renderizador.exportarParaXlsx();
            File arquivoXlsx = new File(renderizador.obterNomeRelatorio(".xlsx"));

            response.setContentType(CONTENT_TYPE_XLSX);
            definirNomeArquivo(response, "attachment", nomeArquivo != null ? nomeArquivo : renderizador.obterNomeRelatorioResposta(".xlsx"));
            // The length is taken from the finished file, so the client receives the exact size
            // before the bytes are copied.
            response.setContentLengthLong(arquivoXlsx.length());
            Files.copy(arquivoXlsx.toPath(), response.getOutputStream());
            response.flushBuffer();
            progressTracker.concluir("Relatorio gerado com sucesso");
            registrarDuracao(guid, "Tempo total da requisicao", inicioTotal, "status=sucesso");
        } catch (Exception e) {
            registrarFalha(guid, inicioTotal, progressTracker, response, e);
        }
    }
}
