/*
 * Keeps in memory the latest progress snapshot of each report render and pushes every change to
 * the Server-Sent Events emitters subscribed to it. Entries are keyed by guid, lower-cased format
 * and style flag. iniciar stores the opening snapshot and returns a tracker whose calls reach the
 * package-private update methods. Each update rebuilds the snapshot inside ConcurrentMap.compute,
 * keeps the original start time and then publishes the result. A new subscriber gets a "connected"
 * event and then the current snapshot, and any subscriber is completed and removed once a finished
 * or failed snapshot has been sent to it. Entries idle longer than one hour, or ten minutes once
 * finished, are dropped on the next iniciar, registrarEmitter or obter, which also completes their
 * emitters.
 */
package br.com.alvoto.relatorios.progress;

import java.io.IOException;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

import org.springframework.http.MediaType;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * Estado em memoria do progresso de geracao de relatorios.
 */
public final class RenderProgressRegistry {

    /**
     * One immutable record per key; every update replaces it rather than changing it.
     */
    private static final ConcurrentMap<String, RenderProgressSnapshot> SNAPSHOTS = new ConcurrentHashMap<>();
    /**
     * CopyOnWriteArraySet lets publicarSnapshot iterate a set while emitter callbacks remove
     * members from it.
     */
    private static final ConcurrentMap<String, Set<SseEmitter>> SSE_EMITTERS = new ConcurrentHashMap<>();
    /**
     * Also used as the SSE emitter timeout, so a subscription lasts at most as long as an idle
     * running entry.
     */
    private static final long TTL_ATIVO_MS = TimeUnit.HOURS.toMillis(1);
    private static final long TTL_FINALIZADO_MS = TimeUnit.MINUTES.toMillis(10);

    private RenderProgressRegistry() {
    }

    /**
     * Starting the same key again replaces the earlier snapshot and resets its start time;
     * subscribers already registered for that key receive the new snapshot at once.
     */
    public static RenderProgressTracker iniciar(final String guid, final String formato, final int aplicarEstilos) {
        limparExpirados();
        final long agora = System.currentTimeMillis();
        final String chave = chave(guid, formato, aplicarEstilos);
        final RenderProgressSnapshot snapshotInicial = new RenderProgressSnapshot(
                guid,
                formato,
                aplicarEstilos,
                "em_andamento",
                "iniciando",
                "Iniciando renderizacao",
                "Recebendo solicitacao do relatorio",
                null,
                null,
                null,
                false,
                false,
                agora,
                agora,
                0L);
        SNAPSHOTS.put(chave, snapshotInicial);
        publicarSnapshot(chave, snapshotInicial);
        // The tracker keeps only the three key parts, not the snapshot, so each of its calls looks
        // the entry up again.
        return new RenderProgressTracker(guid, formato, aplicarEstilos);
    }

    public static SseEmitter registrarEmitter(final String guid, final String formato, final int aplicarEstilos) {
        limparExpirados();
        final String chave = chave(guid, formato, aplicarEstilos);
        final SseEmitter emitter = new SseEmitter(TTL_ATIVO_MS);
        // The add runs inside compute, so a concurrent removerEmitter cannot drop the set under it.
        SSE_EMITTERS.compute(chave, (key, atual) -> {
            final Set<SseEmitter> emitters = atual != null ? atual : new CopyOnWriteArraySet<>();
            emitters.add(emitter);
            return emitters;
        });

        // All three callbacks remove the emitter from its set, so a closed or failed connection is
        // not sent to again.
        emitter.onCompletion(() -> removerEmitter(chave, emitter));
        emitter.onTimeout(() -> {
            removerEmitter(chave, emitter);
            emitter.complete();
        });
        emitter.onError(ex -> removerEmitter(chave, emitter));

        try {
            // If this first send fails, the emitter is unregistered and closed with the error, but
            // it is still returned to the caller.
            emitter.send(SseEmitter.event().name("connected").data("stream_ready"));
        } catch (IOException ex) {
            removerEmitter(chave, emitter);
            emitter.completeWithError(ex);
            return emitter;
        }

        // The render may not have started yet; the emitter then waits in its set for the next
        // publication.
        final RenderProgressSnapshot snapshotAtual = SNAPSHOTS.get(chave);
        if (snapshotAtual != null) {
            final RenderProgressSnapshot snapshotComTempoAtualizado =
                    calcularTempoDecorridoEmTempoReal(snapshotAtual, System.currentTimeMillis());
            final boolean enviado = enviarSnapshotParaEmitter(chave, emitter, snapshotComTempoAtualizado);
            // A render that has already finished gets its final state and is closed at once,
            // because no further update will arrive.
            if (enviado && (snapshotComTempoAtualizado.concluido() || snapshotComTempoAtualizado.erro())) {
                removerEmitter(chave, emitter);
                emitter.complete();
            }
        }

        return emitter;
    }

    /**
     * Running renders come back with the elapsed time recomputed up to now; finished ones keep
     * their frozen value.
     */
    public static Optional<RenderProgressSnapshot> obter(final String guid, final String formato, final int aplicarEstilos) {
        limparExpirados();
        final RenderProgressSnapshot snapshot = SNAPSHOTS.get(chave(guid, formato, aplicarEstilos));
        if (snapshot == null) {
            return Optional.empty();
        }
        return Optional.of(calcularTempoDecorridoEmTempoReal(snapshot, System.currentTimeMillis()));
    }

    /**
     * Keeps page, total and percent, but sets the status back to in progress and both flags to
     * false, even on an entry that had finished.
     */
    static void atualizarEtapa(
            final String guid,
            final String formato,
            final int aplicarEstilos,
            final String etapaCodigo,
            final String etapaDescricao,
            final String mensagem) {
        final String chave = chave(guid, formato, aplicarEstilos);
        // When no entry exists, for example after expiry, compute creates a new one whose start
        // time is now.
        final RenderProgressSnapshot atualizado = SNAPSHOTS.compute(chave, (key, atual) -> atualizarSnapshot(
                guid,
                formato,
                aplicarEstilos,
                atual,
                "em_andamento",
                etapaCodigo,
                etapaDescricao,
                mensagem,
                atual == null ? null : atual.paginaAtual(),
                atual == null ? null : atual.totalPaginas(),
                atual == null ? null : atual.percentual(),
                false,
                false));
        publicarSnapshot(chave, atualizado);
    }

    /**
     * Changes only the total; the other fields are copied from the current entry, or take the
     * defaults shown when there is none.
     */
    static void definirTotalPaginas(
            final String guid,
            final String formato,
            final int aplicarEstilos,
            final int totalPaginas) {
        final String chave = chave(guid, formato, aplicarEstilos);
        final RenderProgressSnapshot atualizado = SNAPSHOTS.compute(chave, (key, atual) -> atualizarSnapshot(
                guid,
                formato,
                aplicarEstilos,
                atual,
                atual == null ? "em_andamento" : atual.status(),
                atual == null ? "preenchimento" : atual.etapaCodigo(),
                atual == null ? "Preenchimento JasperPrint" : atual.etapaDescricao(),
                atual == null ? null : atual.mensagem(),
                atual == null ? null : atual.paginaAtual(),
                totalPaginas,
                atual == null ? null : atual.percentual(),
                atual != null && atual.concluido(),
                atual != null && atual.erro()));
        publicarSnapshot(chave, atualizado);
    }

    static void atualizarPaginaExportada(
            final String guid,
            final String formato,
            final int aplicarEstilos,
            final String etapaCodigo,
            final String etapaDescricao,
            final int paginaAtual,
            final int totalPaginas) {
        // Multiplying by 100.0 gives floating-point division, then the result is rounded and
        // clamped to 0..100; page 3 of 8 gives 300/8 = 37.5, rounded to 38, and a total of zero or
        // less gives 0.
        final int percentual = totalPaginas <= 0
                ? 0
                : Math.max(0, Math.min(100, (int) Math.round((paginaAtual * 100.0d) / totalPaginas)));
        final String mensagem = "Exportando pagina " + paginaAtual + " de " + totalPaginas;
        final String chave = chave(guid, formato, aplicarEstilos);
        final RenderProgressSnapshot atualizado = SNAPSHOTS.compute(chave, (key, atual) -> atualizarSnapshot(
                guid,
                formato,
                aplicarEstilos,
                atual,
                "em_andamento",
                etapaCodigo,
                etapaDescricao,
                mensagem,
                paginaAtual,
                totalPaginas,
                percentual,
                false,
                false));
        publicarSnapshot(chave, atualizado);
    }

    /**
     * Stores progressoAtual and total in the page fields, so generic progress and page export
     * share the same snapshot shape.
     */
    static void atualizarProgresso(
            final String guid,
            final String formato,
            final int aplicarEstilos,
            final String etapaCodigo,
            final String etapaDescricao,
            final String mensagem,
            final int progressoAtual,
            final int total) {
        // Same rule as for pages: 150 of 200 gives 75, and 250 of 200 is clamped to 100.
        final int percentual = total <= 0
                ? 0
                : Math.max(0, Math.min(100, (int) Math.round((progressoAtual * 100.0d) / total)));
        final String chave = chave(guid, formato, aplicarEstilos);
        final RenderProgressSnapshot atualizado = SNAPSHOTS.compute(chave, (key, atual) -> atualizarSnapshot(
                guid,
                formato,
                aplicarEstilos,
                atual,
                "em_andamento",
                etapaCodigo,
                etapaDescricao,
                mensagem,
                progressoAtual,
                total,
                percentual,
                false,
                false));
        publicarSnapshot(chave, atualizado);
    }

    /**
     * Marks the entry finished with percent 100 and publishes it, which also completes every
     * subscriber that receives it.
     */
    static void concluir(
            final String guid,
            final String formato,
            final int aplicarEstilos,
            final String mensagem) {
        final String chave = chave(guid, formato, aplicarEstilos);
        final RenderProgressSnapshot atualizado = SNAPSHOTS.compute(chave, (key, atual) -> {
            final RenderProgressSnapshot snapshotFinal = atualizarSnapshot(
                    guid,
                    formato,
                    aplicarEstilos,
                    atual,
                    "concluido",
                    "concluido",
                    "Concluido",
                    mensagem,
                    atual == null ? null : atual.paginaAtual(),
                    atual == null ? null : atual.totalPaginas(),
                    100,
                    true,
                    false);

            // When a total is known, the current page is set to that total, so a run last reported
            // at 7 of 10 ends as 10 of 10.
            if (snapshotFinal.totalPaginas() != null) {
                return new RenderProgressSnapshot(
                        snapshotFinal.guid(),
                        snapshotFinal.formato(),
                        snapshotFinal.aplicarEstilos(),
                        snapshotFinal.status(),
                        snapshotFinal.etapaCodigo(),
                        snapshotFinal.etapaDescricao(),
                        snapshotFinal.mensagem(),
                        snapshotFinal.totalPaginas(),
                        snapshotFinal.totalPaginas(),
                        snapshotFinal.percentual(),
                        snapshotFinal.concluido(),
                        snapshotFinal.erro(),
                        snapshotFinal.iniciadoEmEpochMs(),
                        snapshotFinal.atualizadoEmEpochMs(),
                        snapshotFinal.tempoDecorridoMs());
            }

            return snapshotFinal;
        });
        publicarSnapshot(chave, atualizado);
    }

    /**
     * Keeps the last page, total and percent so subscribers see how far the render got before it
     * failed.
     */
    static void erro(
            final String guid,
            final String formato,
            final int aplicarEstilos,
            final String mensagem) {
        final String chave = chave(guid, formato, aplicarEstilos);
        final RenderProgressSnapshot atualizado = SNAPSHOTS.compute(chave, (key, atual) -> atualizarSnapshot(
                guid,
                formato,
                aplicarEstilos,
                atual,
                "erro",
                "erro",
                "Erro",
                mensagem,
                atual == null ? null : atual.paginaAtual(),
                atual == null ? null : atual.totalPaginas(),
                atual == null ? null : atual.percentual(),
                false,
                true));
        publicarSnapshot(chave, atualizado);
    }

    /**
     * Builds the replacement record: the start time is inherited from the current entry, or is now
     * when there is none, and the elapsed time is floored at zero in case the clock moves
     * backwards.
     */
    private static RenderProgressSnapshot atualizarSnapshot(
            final String guid,
            final String formato,
            final int aplicarEstilos,
            final RenderProgressSnapshot atual,
            final String status,
            final String etapaCodigo,
            final String etapaDescricao,
            final String mensagem,
            final Integer paginaAtual,
            final Integer totalPaginas,
            final Integer percentual,
            final boolean concluido,
            final boolean erro) {
        final long agora = System.currentTimeMillis();
        final long inicio = atual == null ? agora : atual.iniciadoEmEpochMs();
        return new RenderProgressSnapshot(
                guid,
                formato,
                aplicarEstilos,
                status,
                etapaCodigo,
                etapaDescricao,
                mensagem,
                paginaAtual,
                totalPaginas,
                percentual,
                concluido,
                erro,
                inicio,
                agora,
                Math.max(0L, agora - inicio));
    }

    /**
     * The format is lower-cased, so "PDF" and "pdf" share one entry; a null format throws
     * NullPointerException.
     */
    private static String chave(final String guid, final String formato, final int aplicarEstilos) {
        return guid + "|" + formato.toLowerCase() + "|" + aplicarEstilos;
    }

    private static void limparExpirados() {
        final long agora = System.currentTimeMillis();
        // removeIf on the concurrent map's entry set removes each expired snapshot and closes that
        // key's emitters in the same pass.
        SNAPSHOTS.entrySet().removeIf(entry -> {
            final boolean expirado = expirado(entry.getValue(), agora);
            if (expirado) {
                fecharEmitters(entry.getKey());
            }
            return expirado;
        });
    }

    /**
     * Age is measured from the last update, not the start; a finished entry last updated 11
     * minutes ago is 660000 ms old, which is more than 600000, so it expires.
     */
    private static boolean expirado(final RenderProgressSnapshot snapshot, final long agora) {
        if (snapshot == null) {
            return true;
        }
        final long ttl = snapshot.concluido() || snapshot.erro() ? TTL_FINALIZADO_MS : TTL_ATIVO_MS;
        return (agora - snapshot.atualizadoEmEpochMs()) > ttl;
    }

    /**
     * Only running renders get a fresh elapsed time; the same instance is returned when nothing
     * changed, which avoids building a new record.
     */
    private static RenderProgressSnapshot calcularTempoDecorridoEmTempoReal(
            final RenderProgressSnapshot snapshot,
            final long agora) {
        if (snapshot.concluido() || snapshot.erro()) {
            return snapshot;
        }

        final long tempoDecorridoAtual = Math.max(0L, agora - snapshot.iniciadoEmEpochMs());
        if (tempoDecorridoAtual == snapshot.tempoDecorridoMs()) {
            return snapshot;
        }

        return new RenderProgressSnapshot(
                snapshot.guid(),
                snapshot.formato(),
                snapshot.aplicarEstilos(),
                snapshot.status(),
                snapshot.etapaCodigo(),
                snapshot.etapaDescricao(),
                snapshot.mensagem(),
                snapshot.paginaAtual(),
                snapshot.totalPaginas(),
                snapshot.percentual(),
                snapshot.concluido(),
                snapshot.erro(),
                snapshot.iniciadoEmEpochMs(),
                snapshot.atualizadoEmEpochMs(),
                tempoDecorridoAtual);
    }

    /**
     * Returns early when there is no snapshot or no subscriber, so updates without listeners cost
     * only the map write.
     */
    private static void publicarSnapshot(final String chave, final RenderProgressSnapshot snapshot) {
        if (snapshot == null) {
            return;
        }
        final Set<SseEmitter> emitters = SSE_EMITTERS.get(chave);
        if (emitters == null || emitters.isEmpty()) {
            return;
        }

        final RenderProgressSnapshot snapshotComTempoAtualizado =
                calcularTempoDecorridoEmTempoReal(snapshot, System.currentTimeMillis());
        // Every subscriber receives the same record, with its elapsed time computed once before
        // the loop.
        for (final SseEmitter emitter : emitters) {
            final boolean enviado = enviarSnapshotParaEmitter(chave, emitter, snapshotComTempoAtualizado);
            if (enviado && (snapshotComTempoAtualizado.concluido() || snapshotComTempoAtualizado.erro())) {
                removerEmitter(chave, emitter);
                emitter.complete();
            }
        }
    }

    /**
     * Returns false after a failed send, having already unregistered and closed the emitter, so
     * callers do not complete it a second time.
     */
    private static boolean enviarSnapshotParaEmitter(
            final String chave,
            final SseEmitter emitter,
            final RenderProgressSnapshot snapshot) {
        try {
            emitter.send(SseEmitter.event().data(snapshot, MediaType.APPLICATION_JSON));
            return true;
        } catch (IOException ex) {
            removerEmitter(chave, emitter);
            emitter.completeWithError(ex);
            return false;
        }
    }

    private static void removerEmitter(final String chave, final SseEmitter emitter) {
        final Set<SseEmitter> emitters = SSE_EMITTERS.get(chave);
        if (emitters == null) {
            return;
        }

        emitters.remove(emitter);
        if (emitters.isEmpty()) {
            // The mapping is dropped only if its set is still empty inside compute, so an emitter
            // added meanwhile keeps its set.
            SSE_EMITTERS.computeIfPresent(chave, (key, atual) -> atual.isEmpty() ? null : atual);
        }
    }

    private static void fecharEmitters(final String chave) {
        // The whole set is taken out of the map before completing, so completion callbacks that
        // call removerEmitter find nothing left to change.
        final Set<SseEmitter> emitters = SSE_EMITTERS.remove(chave);
        if (emitters == null) {
            return;
        }

        for (final SseEmitter emitter : emitters) {
            emitter.complete();
        }
    }
}
