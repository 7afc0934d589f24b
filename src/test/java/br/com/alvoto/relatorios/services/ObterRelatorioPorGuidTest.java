/*
 * Checks ObterRelatorioPorGuid.executar, which maps a GUID to a folder R_<guid> under a working
 * folder. The folder needs a codigo file, a JRXML named after that code and dados.json; each
 * missing piece gives status ERRO with its own message. The working folder comes from a system
 * property set before and cleared after each test.
 */
package br.com.alvoto.relatorios.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.alvoto.relatorios.helpers.RelatorioInput;
import br.com.alvoto.relatorios.helpers.ResultadoOperacao;
import br.com.alvoto.relatorios.helpers.ResultadoOutput;
import br.com.alvoto.relatorios.helpers.StatusOperacao;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ObterRelatorioPorGuidTest {

	@TempDir
	Path raiz;

	Path pastaTrabalho;

	@BeforeEach
	void apontarPastaDeTrabalho() throws Exception {
		// The work folder sits one level under the temporary root, so the test can place a folder
		// outside it.
		pastaTrabalho = Files.createDirectories(raiz.resolve("trabalho"));
		// Sem ambiente CONTAINER_LINUX a pasta vem da propriedade de sistema.
		System.setProperty("renderizador.pasta.trabalho", " " + pastaTrabalho + " ");
	}

	@AfterEach
	void limparPropriedade() {
		// Clearing the property keeps it from leaking into other tests in the same JVM.
		System.clearProperty("renderizador.pasta.trabalho");
	}

	private ResultadoOperacao<ResultadoOutput> resolver(String guid) {
		RelatorioInput input = new RelatorioInput();
		input.setGUID(guid);
		return new ObterRelatorioPorGuid().executar(input);
	}

	private void assertErro(String guid, String trechoMensagem) {
		ResultadoOperacao<ResultadoOutput> resultado = resolver(guid);
		assertEquals(StatusOperacao.ERRO, resultado.getStatus());
		// The actual message is passed as the failure text so a mismatch shows what came back.
		assertTrue(resultado.getErro().getMensagem().contains(trechoMensagem), resultado.getErro().getMensagem());
	}

	private static Path pastaCompleta(Path pasta) throws Exception {
		Files.createDirectories(pasta);
		// The trailing newline means the code must be stripped before it names R0011.jrxml.
		Files.writeString(pasta.resolve("codigo"), "R0011\n");
		Files.writeString(pasta.resolve("R0011.jrxml"), "<jasperReport/>");
		Files.writeString(pasta.resolve("dados.json"), "{}");
		return pasta;
	}

	@Test
	void cadaArquivoQueFaltaViraErroComSuaMensagem() throws Exception {
		// With no folder yet, the error names the expected folder R_g1.
		assertErro("g1", "R_g1");

		Path pasta = pastaCompleta(pastaTrabalho.resolve("R_g1"));
		assertEquals(StatusOperacao.SUCESSO, resolver("g1").getStatus());

		// Files are deleted one by one and never restored; each error still names only one file,
		// which shows the checks run codigo, then JRXML, then dados.json.
		Files.delete(pasta.resolve("dados.json"));
		assertErro("g1", pasta.resolve("dados.json").toString());

		Files.delete(pasta.resolve("R0011.jrxml"));
		assertErro("g1", "Arquivo JRXML");

		Files.delete(pasta.resolve("codigo"));
		// The substring avoids the accented letters of the message.
		assertErro("g1", "digo do relat");
	}

	@Test
	void guidQueSaiDaPastaDeTrabalhoNaoEResolvido() throws Exception {
		// R_x exists inside the work folder and a complete R_fora sits outside it, so
		// "x/../../R_fora" would reach valid files if normalised; the error must quote the path as
		// given instead.
		Files.createDirectories(pastaTrabalho.resolve("R_x"));
		pastaCompleta(raiz.resolve("R_fora"));
		assertErro("x/../../R_fora", "R_x/../../R_fora");
	}
}
