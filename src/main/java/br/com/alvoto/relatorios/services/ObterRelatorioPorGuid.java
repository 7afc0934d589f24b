/*
 * Finds a prepared report folder under a working directory by its GUID, reads the report code and
 * optional output name saved there, and picks the data file. It then wraps these paths in a
 * Renderizador and returns it as a success result. executar gets the base folder from
 * obterPastaDeTrabalho, builds the folder path, and checks with dentroDaPasta that it stays under
 * that base. A missing folder, JRXML or data file gives an ERRO result with a message. IO
 * failures, including a missing code file, are caught and returned the same way with the
 * exception's message.
 */
package br.com.alvoto.relatorios.services;

import br.com.alvoto.relatorios.helpers.ErroSistema;
import br.com.alvoto.relatorios.helpers.RelatorioInput;
import br.com.alvoto.relatorios.helpers.ResultadoOperacao;
import br.com.alvoto.relatorios.helpers.ResultadoOutput;
import br.com.alvoto.relatorios.helpers.StatusOperacao;
import br.com.alvoto.relatorios.helpers.Util;
import br.com.alvoto.relatorios.renderer.Renderizador;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObterRelatorioPorGuid {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ObterRelatorioPorGuid.class);

	/**
	 * Pasta de trabalho onde ficam as pastas dos relatorios: /tmp no container Linux;
	 * senao a propriedade de sistema "renderizador.pasta.trabalho"; senao C:/temp.
	 */
	static String obterPastaDeTrabalho(String ambiente) {
		if ("CONTAINER_LINUX".equals(ambiente)) {
			return "/tmp";
		}
		// Permite configurar a pasta de trabalho via propriedade de sistema
		String configurada = System.getProperty("renderizador.pasta.trabalho");
		// A blank property is treated as unset, and a set value is trimmed before use.
		if (configurada != null && !configurada.isBlank()) {
			return configurada.trim();
		}
		return "C:/temp"; // Padrao (caminho Windows)
	}

	/**
	 * Compares normalized absolute paths element by element, so base /tmp accepts /tmp/R_x but
	 * rejects /tmpx. A GUID of "/../../etc" builds /tmp/R_/../../etc, which normalizes to /etc and
	 * is rejected. The base folder itself is also rejected.
	 */
	private static boolean dentroDaPasta(String base, String caminho) {
		Path pasta = Paths.get(base).toAbsolutePath().normalize();
		Path alvo = Paths.get(caminho).toAbsolutePath().normalize();
		return alvo.startsWith(pasta) && !alvo.equals(pasta);
	}
	
	public ResultadoOperacao<ResultadoOutput> executar(RelatorioInput input) {
		ResultadoOperacao<ResultadoOutput> resultado = new ResultadoOperacao<>();
		var tempPath = obterPastaDeTrabalho(input.getAmbiente());
	    try {
	    	
	    	var diretorioDoRelatorio = tempPath + File.separator + "R_" + input.getGUID();
	        // A path outside the base and a folder that does not exist both give the same "not
	        // found" result.
	        if (!dentroDaPasta(tempPath, diretorioDoRelatorio) || !Files.exists(Paths.get(diretorioDoRelatorio))) {
	        	var erro = new ErroSistema();
	        	erro.setMensagem("RelatÃ³rio nÃ£o encontrado: " + diretorioDoRelatorio);
	        	resultado.setStatus(StatusOperacao.ERRO);
	        	resultado.setErro(erro);
	        	return resultado;
	        }
	        
	        var codigoRelatorioPath = diretorioDoRelatorio + File.separator + "codigo";
    		// The catch block below turns this exception into an ERRO result carrying its message.
    		if (!Files.exists(Paths.get(codigoRelatorioPath))) {
    			throw new FileNotFoundException("Arquivo de cÃ³digo do relatÃ³rio nÃ£o encontrado");
    		}
    		// The trimmed file content becomes the JRXML base name, so "R0001\n" selects
    		// R0001.jrxml.
    		var codigoRelatorio = new String(Files.readAllBytes(Paths.get(codigoRelatorioPath))).trim();
    		       	
	        var arquivoJrxml = diretorioDoRelatorio + File.separator + codigoRelatorio + ".jrxml";
	        
	        var nomeDoRelatorioPath = diretorioDoRelatorio + File.separator + "nomeArquivo";
	        
	        // This default is kept when the nomeArquivo file is absent.
	        var nomeDoRelatorio = "RelatorioAlvoTo";
	        if (Files.exists(Paths.get(nomeDoRelatorioPath))) {
	        	nomeDoRelatorio = new String(Files.readAllBytes(Paths.get(nomeDoRelatorioPath))).trim();
	        }
	        
	        // Usa dados.xml quando existe; senao dados.json
	        String arquivoDados;
	        // When both files exist, dados.xml wins. dados.json is chosen without an existence
	        // check because the check at the later step covers it.
	        if (Files.exists(Paths.get(diretorioDoRelatorio + File.separator + "dados.xml"))) {
	        	arquivoDados = diretorioDoRelatorio + File.separator + "dados.xml";
	        } else {
	        	arquivoDados = diretorioDoRelatorio + File.separator + "dados.json";
	        }
	        	        
	        if (!Util.arquivoExiste(arquivoJrxml)) {
	        	var erro = new ErroSistema();
	        	erro.setMensagem("Arquivo JRXML nÃ£o encontrado: " + arquivoJrxml);
	        	resultado.setStatus(StatusOperacao.ERRO);
	        	resultado.setErro(erro);
	        	return resultado;
	        }
	        
	        if (!Util.arquivoExiste(arquivoDados)) {
	        	var erro = new ErroSistema();
	        	erro.setMensagem("Arquivo de dados nÃ£o existe: " + arquivoDados);
	        	resultado.setStatus(StatusOperacao.ERRO);
	        	resultado.setErro(erro);
	        	return resultado;
	        }
	        
	        var renderizador = new Renderizador(arquivoJrxml, arquivoDados, nomeDoRelatorio);
	        return ResultadoOperacao.sucesso(new ResultadoOutput(renderizador));	        
	        
	    } catch (IOException ex) {
	    	var erro = new ErroSistema();
	    	erro.setMensagem(ex.getMessage());
	    	resultado.setStatus(StatusOperacao.ERRO);
	    	resultado.setErro(erro);
	    	return resultado;
	    }
	}

}
