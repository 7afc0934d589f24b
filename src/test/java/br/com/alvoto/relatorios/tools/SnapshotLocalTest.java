/*
 * Runs SnapshotLocal.main with a JRXML, its JSON data, an output folder, pages "1,last" and zoom
 * 1.5, then reads back PNG files named <report>_p<page>.png.
 */
package br.com.alvoto.relatorios.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SnapshotLocalTest {

    @Test
    void geraOPngDaPrimeiraEDaUltimaPagina(@TempDir Path pasta) throws Exception {
        SnapshotLocal.main(new String[] {"stubs/relatorios/R0011.jrxml", "stubs/relatorios/xmls-exemplo/R0011/R0011.json",
                pasta.toString(), "--paginas", "1,last", "--zoom", "1.5"});

        // "last" yields R0011_p2.png, so the example data renders two pages.
        for (String nome : new String[] {"R0011_p1.png", "R0011_p2.png"}) {
            BufferedImage pagina = ImageIO.read(pasta.resolve(nome).toFile());
            // A 595-point page at zoom 1.5 gives 892.5, and Math.round gives 893 pixels.
            assertEquals(Math.round(595 * 1.5f), pagina.getWidth());
        }
    }
}
