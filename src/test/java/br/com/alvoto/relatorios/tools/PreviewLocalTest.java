/*
 * Runs PreviewLocal.main end to end on the R0011 stub: --auto finds the JSON by convention,
 * --no-open skips opening a viewer and --out writes to a temporary PDF.
 */
package br.com.alvoto.relatorios.tools;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PreviewLocalTest {

    @Test
    void autoAchaOJsonPelaConvencaoEGeraOPdf(@TempDir Path pasta) throws Exception {
        Path saida = pasta.resolve("previa.pdf");
        PreviewLocal.main(new String[] {"stubs/relatorios/R0011.jrxml", "--auto", "--no-open", "--out", saida.toString()});

        byte[] pdf = Files.readAllBytes(saida);
        // Checks the PDF header and a size above 1000 bytes.
        assertTrue(new String(pdf, 0, 5).equals("%PDF-") && pdf.length > 1000);
    }
}
