package br.com.alvoto.relatorios.helpers;

/**
 * Erro devolvido por uma operacao: codigo (pode ser null) e mensagem.
 */
public class ErroSistema {
	private String codigoErro;
	private String mensagem;

	public void setCodigoErro(String codigoErro) {
		this.codigoErro = codigoErro;
	}

	public String getMensagem() {
		return mensagem;
	}

	public void setMensagem(String mensagem) {
		this.mensagem = mensagem;
	}

	@Override
	public String toString() {
		return "ErroSistema [codigoErro=" + codigoErro + ", mensagem=" + mensagem + "]";
	}
}
