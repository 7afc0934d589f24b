package br.com.alvoto.relatorios.helpers;

/**
 * Classe que representa o resultado de uma operação, contendo o status
 * da operação (sucesso ou erro), um resultado (se sucesso) ou um erro
 * (se falha).
 *
 * @param <S> o tipo de dado que será retornado em caso de sucesso
 */
public class ResultadoOperacao<S> {
	/**
	 * The factory methods keep status consistent: SUCESSO comes with a null erro, and ERRO with a
	 * null resultado. The public setters can break this, and status is null until set.
	 */
	private StatusOperacao status;
	private S resultado;
	private ErroSistema erro;

	/**
	 * Getters and setters
	 */
	public StatusOperacao getStatus() {
		return status;
	}

	public void setStatus(StatusOperacao status) {
		this.status = status;
	}

	public S getResultado() {
		return resultado;
	}

	public void setResultado(S resultado) {
		this.resultado = resultado;
	}

	public ErroSistema getErro() {
		return erro;
	}

	public void setErro(ErroSistema erro) {
		this.erro = erro;
	}

	/**
	 * Cria uma instância de {@link ResultadoOperacao} representando um sucesso com
	 * um resultado.
	 *
	 * @param <S>       o tipo do resultado
	 * @param resultado o resultado de sucesso
	 * @return um objeto {@link ResultadoOperacao} com status de sucesso e o
	 *         resultado fornecido
	 */
	public static <S> ResultadoOperacao<S> sucesso(S resultado) {
		ResultadoOperacao<S> resultadoOperacao = new ResultadoOperacao<>();
		resultadoOperacao.setErro(null);
		resultadoOperacao.setStatus(StatusOperacao.SUCESSO);
		resultadoOperacao.setResultado(resultado);
		return resultadoOperacao;
	}

	/**
	 * Cria uma instância de {@link ResultadoOperacao} representando um sucesso sem
	 * um resultado específico.
	 *
	 * @param <S> o tipo do resultado
	 * @return um objeto {@link ResultadoOperacao} com status de sucesso e sem
	 *         resultado
	 */
	public static <S> ResultadoOperacao<S> sucesso() {
		// A success can carry a null result, so a null from getResultado or rBang does not mean
		// failure.
		return sucesso(null);
	}

	/**
	 * Cria uma instância de {@link ResultadoOperacao} representando uma falha.
	 *
	 * @param <S>  o tipo do resultado
	 * @param erro o erro ocorrido
	 * @return um objeto {@link ResultadoOperacao} com status de erro e o erro
	 *         fornecido
	 */
	public static <S> ResultadoOperacao<S> falha(ErroSistema erro) {
		ResultadoOperacao<S> resultadoOperacao = new ResultadoOperacao<>();
		resultadoOperacao.setErro(erro);
		resultadoOperacao.setStatus(StatusOperacao.ERRO);
		resultadoOperacao.setResultado(null);
		return resultadoOperacao;
	}

	/**
	 * Cria uma instância de {@link ResultadoOperacao} representando um erro de
	 * validação.
	 * 
	 * Método para criar uma instância de {@link ResultadoOperacao} para erros de
	 * validação, utilizando um código de erro específico.
	 *
	 * Este método é um atalho para criar uma instância de
	 * {@link ResultadoOperacao} com um código de erro específico ("E000A").
	 *
	 * @param <S>     o tipo do resultado
	 * @param mensagem a mensagem de erro
	 * @return um objeto {@link ResultadoOperacao} com status de erro e o erro
	 *         fornecido
	 */
	public static <S> ResultadoOperacao<S> erroValidacao(String mensagem) {
		ErroSistema erro = new ErroSistema();
		// Every validation error shares code E000A; only the message tells them apart.
		erro.setCodigoErro("E000A");
		erro.setMensagem(mensagem);

		ResultadoOperacao<S> resultadoOperacao = new ResultadoOperacao<>();
		resultadoOperacao.setStatus(StatusOperacao.ERRO);
		resultadoOperacao.setResultado(null);
		resultadoOperacao.setErro(erro);
		return resultadoOperacao;
	}

	/**
	 * Retorna o resultado da operação ou lança uma exceção em caso de erro.
	 *
	 * Este método retorna o resultado (se a operação foi bem-sucedida) ou lança uma
	 * exceção com o erro (caso a operação tenha falhado). Caso a operação falhe, um
	 * {@link Exception} será lançado com a descrição do erro.
	 *
	 * @return o resultado da operação, se for bem-sucedida
	 * @throws Exception se a operação falhar, uma exceção será lançada com o erro
	 */
	public S rBang() throws Exception {
		// Only ERRO throws. A null status returns resultado unchanged, and ERRO needs erro to be
		// non-null for the message below.
		if (this.status == StatusOperacao.ERRO) {
			// This is a plain checked Exception whose message is ErroSistema.toString(), so
			// callers must catch Exception.
			throw new Exception(
					this.erro.toString());
		}
		return this.resultado;
	}
}
