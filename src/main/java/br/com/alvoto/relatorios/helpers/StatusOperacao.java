package br.com.alvoto.relatorios.helpers;

/**
 * Enum que representa os possíveis status de uma operação.
 */
public enum StatusOperacao {
	/**
	 * rBang throws only on ERRO; any other status returns the result.
	 */
	SUCESSO, // Indica que a operação foi realizada com sucesso
    ERRO     // Indica que a operação falhou ou ocorreu um erro
}
