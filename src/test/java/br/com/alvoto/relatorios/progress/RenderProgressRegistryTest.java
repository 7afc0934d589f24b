/*
 * Checks how the progress registry computes percentages and statuses, reading each state back as a
 * snapshot through obter.
 */
package br.com.alvoto.relatorios.progress;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class RenderProgressRegistryTest {

    /**
     * JUnit creates a new instance for each test, so every test gets its own GUID and registry
     * entry.
     */
    private final String guid = UUID.randomUUID().toString();

    private RenderProgressSnapshot atual() {
        return RenderProgressRegistry.obter(guid, "pdf", 1).orElseThrow();
    }

    @Test
    void percentualArredondadoELimitadoAoIntervalo() {
        // The tracker is started with "PDF" but read back with "pdf", so the registry must match
        // the format regardless of case.
        RenderProgressTracker tracker = RenderProgressRegistry.iniciar(guid, "PDF", 1);
        tracker.atualizarPaginaExportada("exportacao_pdf", "Exportacao PDF", 3, 8);
        // 3 of 8 pages is 37.5%, which rounds to 38. Then 9 of 8 is capped at 100, and a total of
        // 0 yields 0 instead of a division by zero.
        assertEquals(38, atual().percentual());
        tracker.atualizarPaginaExportada("exportacao_pdf", "Exportacao PDF", 9, 8);
        assertEquals(100, atual().percentual());
        tracker.atualizarProgresso("exportacao_xlsx", "Exportacao XLSX", "linha", 5, 0);
        assertEquals(0, atual().percentual());
    }

    @Test
    void concluirIgualaPaginaAoTotalEErroMantemOnde() {
        RenderProgressTracker tracker = RenderProgressRegistry.iniciar(guid, "pdf", 1);
        tracker.definirTotalPaginas(5);
        tracker.definirTotalPaginas(0);
        tracker.atualizarPaginaExportada("exportacao_pdf", "Exportacao PDF", 2, 5);
        tracker.erro("falhou");
        RenderProgressSnapshot comErro = atual();
        assertEquals("erro", comErro.status());
        assertTrue(comErro.erro() && !comErro.concluido());
        assertEquals(2, comErro.paginaAtual());
        // erro keeps the position reached: page 2 of 5 stays at 40%.
        assertEquals(40, comErro.percentual());

        // concluir after erro still marks completion, clears the error flag and sets the current
        // page to the total.
        tracker.concluir("ok");
        RenderProgressSnapshot concluido = atual();
        assertEquals("concluido", concluido.status());
        assertTrue(concluido.concluido());
        assertFalse(concluido.erro());
        assertEquals(5, concluido.paginaAtual());
        assertEquals(5, concluido.totalPaginas());
        assertEquals(100, concluido.percentual());
    }
}
