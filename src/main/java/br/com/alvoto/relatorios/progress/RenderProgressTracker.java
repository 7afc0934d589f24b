/*
 * Handle returned by RenderProgressRegistry.iniciar that binds one render's guid, format and style
 * flag, so rendering code can report progress without repeating the key. Each method forwards to
 * the matching package-private registry method, which rebuilds the stored snapshot and publishes
 * it to subscribers. The constructor is package-private, so only code in this package, such as
 * iniciar, can create one.
 */
package br.com.alvoto.relatorios.progress;

public final class RenderProgressTracker {

    private final String guid;
    private final String formato;
    private final int aplicarEstilos;

    RenderProgressTracker(final String guid, final String formato, final int aplicarEstilos) {
        this.guid = guid;
        this.formato = formato;
        this.aplicarEstilos = aplicarEstilos;
    }

    public void atualizarEtapa(final String etapaCodigo, final String etapaDescricao, final String mensagem) {
        RenderProgressRegistry.atualizarEtapa(guid, formato, aplicarEstilos, etapaCodigo, etapaDescricao, mensagem);
    }

    public void definirTotalPaginas(final int totalPaginas) {
        // A total of zero or less is ignored, so an unknown page count leaves the snapshot
        // unchanged and nothing is published.
        if (totalPaginas > 0) {
            RenderProgressRegistry.definirTotalPaginas(guid, formato, aplicarEstilos, totalPaginas);
        }
    }

    /**
     * The registry derives the percent from these two values and builds the "page X of Y" message
     * itself.
     */
    public void atualizarPaginaExportada(
            final String etapaCodigo,
            final String etapaDescricao,
            final int paginaAtual,
            final int totalPaginas) {
        RenderProgressRegistry.atualizarPaginaExportada(
                guid,
                formato,
                aplicarEstilos,
                etapaCodigo,
                etapaDescricao,
                paginaAtual,
                totalPaginas);
    }

    public void atualizarProgresso(
            final String etapaCodigo,
            final String etapaDescricao,
            final String mensagem,
            final int progressoAtual,
            final int total) {
        RenderProgressRegistry.atualizarProgresso(
                guid,
                formato,
                aplicarEstilos,
                etapaCodigo,
                etapaDescricao,
                mensagem,
                progressoAtual,
                total);
    }

    /**
     * After this call subscribers receive the final snapshot and are closed, and the entry expires
     * ten minutes after this update.
     */
    public void concluir(final String mensagem) {
        RenderProgressRegistry.concluir(guid, formato, aplicarEstilos, mensagem);
    }

    public void erro(final String mensagem) {
        RenderProgressRegistry.erro(guid, formato, aplicarEstilos, mensagem);
    }
}
