package br.com.alvoto.relatorios.helpers;

/**
 * Holds an optional directory path for jrxml files. It stays null until the setter is called.
 */
public class ParametrosOpcionaisParaTestes {
	private String DiretorioComArquivosJrxml;

	/**
	 * @return the diretorioComArquivosJrxml
	 */
	public String getDiretorioComArquivosJrxml() {
		return DiretorioComArquivosJrxml;
	}

	/**
	 * @param diretorioComArquivosJrxml the diretorioComArquivosJrxml to set
	 */
	public void setDiretorioComArquivosJrxml(String diretorioComArquivosJrxml) {
		DiretorioComArquivosJrxml = diretorioComArquivosJrxml;
	}
}
