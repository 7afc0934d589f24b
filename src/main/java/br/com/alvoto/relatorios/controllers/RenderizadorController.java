/*
 * Exposes the report HTTP API under /api/relatorios: switching benchmark logging on and off and
 * reading its status and log through the static BenchmarkLogger, querying render progress through
 * RenderProgressRegistry either once or as a Server-Sent Events stream, and downloading a report.
 * A download is validated and then dispatched by format to one of three renderer use cases that
 * write straight to the servlet response. The state shared between requests sits in the static
 * logger and registry, so a progress query only returns data for a guid, format and style flag
 * that the registry already holds.
 */
package br.com.alvoto.relatorios.controllers;

import br.com.alvoto.relatorios.loggers.BenchmarkLogger;
import br.com.alvoto.relatorios.progress.RenderProgressRegistry;
import br.com.alvoto.relatorios.progress.RenderProgressSnapshot;
import br.com.alvoto.relatorios.usecases.RenderizarRelatorioHtml;
import br.com.alvoto.relatorios.usecases.RenderizarRelatorioPdf;
import br.com.alvoto.relatorios.usecases.RenderizarRelatorioXlsx;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Set;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@RestController
@RequestMapping("/api/relatorios")
@Tag(name = "RelatÃ³rios", description = "OperaÃ§Ãµes relacionadas a relatÃ³rios e benchmarks")
public class RenderizadorController {

        /**
         * Built directly rather than injected; the controller is a Spring singleton by default, so
         * every request handled here goes through these same three renderer instances.
         */
        private final RenderizarRelatorioHtml renderizarHtml = new RenderizarRelatorioHtml();
        private final RenderizarRelatorioPdf renderizarPdf = new RenderizarRelatorioPdf();
        private final RenderizarRelatorioXlsx renderizarXlsx = new RenderizarRelatorioXlsx();

        /**
         * Endpoint para ativar ou desativar o monitoramento de benchmarking
         *
         * @param ativado true para ativar, false para desativar
         * @return ResponseEntity com status HTTP 200 (OK) ou 500 (Internal Server Error)
         */
        @PostMapping(value = "/benchmarking", produces = "text/plain")
        @Operation(summary = "Ativa ou desativa o monitoramento de benchmarking")
        public ResponseEntity<String> monitoramento(@RequestParam("ativado") boolean ativado) {
                // An IOException from either initializing or finalizing the logger is turned into
                // a 500 with its message, instead of propagating to the framework.
                try {
                        boolean monitoramentoAtivado = BenchmarkLogger.estaAtivo();

                        // Only a real transition touches the logger: asking to activate while
                        // already active, or to deactivate while inactive, does nothing but still
                        // answers 200. For example, ativado=true while active returns
                        // "Monitoramento ativado" without reopening the log file.
                        if (!monitoramentoAtivado && ativado) {
                                // The log file name is fixed, and ativado is always true on this
                                // branch.
                                BenchmarkLogger.inicializa("jsrender-benchmark.log", ativado);
                        } else if (monitoramentoAtivado && !ativado) {
                                BenchmarkLogger.finaliza();
                        }

                        // The message echoes the requested state rather than re-reading
                        // BenchmarkLogger, which matches because of the transition logic above.
                        return ResponseEntity.ok("Monitoramento " + (ativado ? "ativado" : "desativado"));
                } catch (IOException e) {
                        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                                        .body("Erro ao alterar o status do monitoramento: " + e.getMessage());
                }
        }

        /**
         * Recupera o estado atual do monitoramento
         *
         * @return ResponseEntity com o status atual do monitoramento e HTTP 200 (OK)
         */
        @GetMapping(value = "/benchmarking/status", produces = "text/plain")
        @Operation(summary = "ObtÃ©m o estado atual do monitoramento")
        public ResponseEntity<String> statusMonitoramento() {
                // Reads the same static flag that the toggle endpoint changes, so it reflects the
                // last successful transition.
                return ResponseEntity.ok("Monitoramento " + (BenchmarkLogger.estaAtivo() ? "ativado" : "desativado"));
        }

        /**
         * Obtém o log de benchmarking, se houver e se o monitoramento estiver ativado
         *
         * @return ResponseEntity com o log ou uma mensagem informando que o monitoramento não está ativo
         */
        @GetMapping(value = "/benchmarking/obterlog", produces = "text/plain")
        @Operation(summary = "ObtÃ©m o log de benchmarking, se houver e se o monitoramento estiver ativado")
        public ResponseEntity<String> obterLog() {
                // When logging is off, the answer is still 200 with a plain message rather than an
                // error status.
                if (BenchmarkLogger.estaAtivo()) {
                        return ResponseEntity.ok(BenchmarkLogger.obterLog());
                } else {
                        return ResponseEntity.ok("Monitoramento nÃ£o estÃ¡ ativo");
                }
        }

        /**
         * The format is lowercased before the lookup, so "PDF" and "pdf" query the same progress
         * entry; aplicarEstilos is part of the key as given.
         */
        @GetMapping(value = "/{guid}/progresso", produces = MediaType.APPLICATION_JSON_VALUE)
        @Operation(summary = "ObtÃ©m o progresso atual da renderizaÃ§Ã£o de um relatÃ³rio")
        public ResponseEntity<RenderProgressSnapshot> obterProgresso(
                        @PathVariable String guid,
                        @RequestParam(defaultValue = "html") String formato,
                        @RequestParam(defaultValue = "1") int aplicarEstilos) {
                // An empty Optional becomes 204 No Content, for example when the registry holds
                // nothing for that guid, format and style combination.
                return RenderProgressRegistry.obter(guid, formato.toLowerCase(), aplicarEstilos)
                                .map(ResponseEntity::ok)
                                .orElseGet(() -> ResponseEntity.noContent().build());
        }

        /**
         * Streaming counterpart of the polling endpoint above, with the same key normalization.
         */
        @GetMapping(value = "/{guid}/progresso/stream", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
        @Operation(summary = "Acompanha o progresso da renderizaÃ§Ã£o de um relatÃ³rio em tempo real via SSE")
        public SseEmitter acompanharProgresso(
                        @PathVariable String guid,
                        @RequestParam(defaultValue = "html") String formato,
                        @RequestParam(defaultValue = "1") int aplicarEstilos,
                        HttpServletResponse response) {

                // These headers are set before the emitter is returned so that browsers do not
                // cache the stream and nginx-style proxies (X-Accel-Buffering) do not buffer it,
                // since buffering would delay progress events until the response closes.
                response.setHeader(HttpHeaders.CACHE_CONTROL, "no-cache, no-store, max-age=0, must-revalidate");
                response.setHeader(HttpHeaders.PRAGMA, "no-cache");
                response.setHeader("X-Accel-Buffering", "no");

                // The registry creates the emitter and owns it, including when events are sent and
                // when it completes.
                return RenderProgressRegistry.registrarEmitter(
                                guid,
                                formato.toLowerCase(),
                                aplicarEstilos);
        }

        /**
         * Obtém o relatório em diferentes formatos a partir do GUID do relatório.
         *
         * @param guid GUID do relatório
         * @param formato Formato do relatório (html, pdf, xlsx)
         * @param aplicarEstilos Indica se deve aplicar estilos ao relatório
         * @param nomeArquivo Nome do arquivo (opcional)
         * @param response HttpServletResponse para retornar o relatório
         * @throws IOException Se um erro de I/O ocorrer
         */
        @GetMapping("/{guid}/obterRelatorio")
        @Operation(summary = "ObtÃ©m o relatÃ³rio em diferentes formatos a partir do GUID do relatÃ³rio")
        public void obterRelatorio(@PathVariable String guid,
                        @RequestParam(defaultValue = "html") String formato,
                        @RequestParam(defaultValue = "1") int aplicarEstilos,
                        @RequestParam(required = false) String nomeArquivo,
                        HttpServletResponse response) throws IOException {

                // Normalizar o formato para lowercase
                String formatoNormalizado = formato.toLowerCase();

                // Validar formato de entrada
                if (!Set.of("html", "pdf", "xlsx").contains(formatoNormalizado)) {
                        // Any format outside html, pdf and xlsx gets 400 with a plain-text
                        // message, e.g. formato=docx; because of this check, the switch below
                        // needs no default branch.
                        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                        response.setContentType("text/plain");
                        response.getWriter().write("Formato invÃ¡lido. Formatos suportados: html, pdf, xlsx");
                        return;
                }

                // Processar apenas o formato específico solicitado
                switch (formatoNormalizado) {
                        // Only the PDF and XLSX renderers receive nomeArquivo, which may be null
                        // because the parameter is optional; each renderer writes its own content
                        // to the response.
                        case "html" -> renderizarHtml.executar(guid, aplicarEstilos, response);
                        case "pdf" -> renderizarPdf.executar(guid, aplicarEstilos, nomeArquivo, response);
                        case "xlsx" -> renderizarXlsx.executar(guid, aplicarEstilos, nomeArquivo, response);
                }
        }
}
