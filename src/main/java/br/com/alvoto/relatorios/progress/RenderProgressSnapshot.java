/*
 * Immutable progress state of one render, stored by the registry and sent as JSON to SSE
 * subscribers; times are epoch milliseconds, and page, total and percent may be null until known.
 */
package br.com.alvoto.relatorios.progress;

public record RenderProgressSnapshot(
        String guid,
        String formato,
        int aplicarEstilos,
        String status,
        String etapaCodigo,
        String etapaDescricao,
        String mensagem,
        Integer paginaAtual,
        Integer totalPaginas,
        Integer percentual,
        boolean concluido,
        boolean erro,
        long iniciadoEmEpochMs,
        long atualizadoEmEpochMs,
        long tempoDecorridoMs) {
}
