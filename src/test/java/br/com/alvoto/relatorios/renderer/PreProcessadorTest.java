/*
 * Checks PreProcessador.removerElementosDesnecessarios, which takes a JRXML path and returns
 * rewritten JRXML text. One test uses the R0011 stub and checks that the logo, images and colour
 * attributes are removed while other layout is kept; the other builds a small report to check that
 * a logo parameter and everything depending on it are removed.
 */
package br.com.alvoto.relatorios.renderer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PreProcessadorTest {

    @Test
    void exemploPerdeLogoImagemECoresEAFilialVaiParaXZero() throws Exception {
        // The path is relative, so the test must run with the project root as working directory.
        String jrxml = PreProcessador.removerElementosDesnecessarios("stubs/relatorios/R0011.jrxml");

        assertFalse(jrxml.contains("LOGO_MU_EMPRESA"));
        assertFalse(jrxml.contains("<image"));
        assertFalse(jrxml.contains("forecolor") || jrxml.contains("backcolor"));
        // The text before the first $F{ParamFilial} ends with that field's element; the last
        // reportElement in it must now start at x="0".
        String cabecalhoFilial = jrxml.substring(0, jrxml.indexOf("$F{ParamFilial}"));
        assertTrue(cabecalhoFilial.substring(cabecalhoFilial.lastIndexOf("<reportElement")).contains("x=\"0\""));
        // Os demais campos ao lado do logo ficam onde estavam.
        assertTrue(jrxml.contains("x=\"100\" y=\"20\""));
        // Subreport dataset references must survive the cleanup.
        assertTrue(jrxml.contains("SUBREPORT_DATASET_01"));
    }

    @Test
    void variavelDoLogoEQuemAUsaSaoRemovidos(@TempDir Path pasta) throws Exception {
        Path arquivo = pasta.resolve("R9999.jrxml");
        Files.writeString(arquivo, """
                <jasperReport xmlns="http://jasperreports.sourceforge.net/jasperreports" name="R9999">
                    <parameter name="LOGO_MU_TOPO" class="java.lang.String"/>
                    <parameter name="X_LOGO_MU_TOPO" class="java.lang.String"/>
                    <variable name="TEM_LOGO" class="java.lang.Boolean">
                        <variableExpression><![CDATA[$P{LOGO_MU_TOPO} != null]]></variableExpression>
                    </variable>
                    <title><band height="40">
                        <textField><reportElement x="10" y="0" width="100" height="20"/>
                            <textFieldExpression><![CDATA[$V{TEM_LOGO} ? "com logo" : "sem logo"]]></textFieldExpression>
                        </textField>
                        <textField><reportElement x="10" y="20" width="100" height="20"/>
                            <textFieldExpression><![CDATA[$P{X_LOGO_MU_TOPO}]]></textFieldExpression>
                        </textField>
                    </band></title>
                </jasperReport>
                """);

        // Here the report also carries a variable computed from the logo parameter and a field
        // that prints that variable.
        String jrxml = PreProcessador.removerElementosDesnecessarios(arquivo.toString());

        // The quotes make this match only the declaration name="LOGO_MU_TOPO", not
        // name="X_LOGO_MU_TOPO", whose text also contains LOGO_MU_TOPO followed by a quote.
        assertFalse(jrxml.contains("\"LOGO_MU_TOPO\""));
        // Removal cascades: the variable that reads the logo parameter goes, and so does the
        // textField printing it, which is why "com logo" disappears.
        assertFalse(jrxml.contains("TEM_LOGO"));
        assertFalse(jrxml.contains("com logo"));
        // O padrao exige o nome inteiro comecando por LOGO_MU_.
        assertTrue(jrxml.contains("$P{X_LOGO_MU_TOPO}"));
    }
}
