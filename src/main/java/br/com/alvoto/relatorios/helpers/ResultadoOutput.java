/*
 * Immutable holder for the single Renderizador given at construction, exposed only through its
 * getter.
 */
package br.com.alvoto.relatorios.helpers;

import br.com.alvoto.relatorios.renderer.Renderizador;

public class ResultadoOutput {
	private final Renderizador renderizador;

	public ResultadoOutput(Renderizador renderizador) {
		super();
		this.renderizador = renderizador;
	}

	/**
	 * @return the renderizador
	 */
	public Renderizador getRenderizador() {
		return renderizador;
	}
}
