package br.com.alvoto.relatorios.helpers;

/**
 * Plain data holder with no validation. Every field starts null, so callers must check ambiente,
 * GUID and the optional test parameters themselves.
 */
public class RelatorioInput {
	private String Ambiente;
	/**
	 * This field has the same name as its type. Where a simple name could be either, Java resolves
	 * it to the field.
	 */
	private ParametrosOpcionaisParaTestes ParametrosOpcionaisParaTestes;
	private String GUID;


	/**
	 * @return the ambiente
	 */
	public String getAmbiente() {
		return Ambiente;
	}

	/**
	 * @param ambiente the ambiente to set
	 */
	public void setAmbiente(String ambiente) {
		Ambiente = ambiente;
	}

	/**
	 * @return the parametrosOpcionaisParaTestes
	 */
	public ParametrosOpcionaisParaTestes getParametrosOpcionaisParaTestes() {
		return ParametrosOpcionaisParaTestes;
	}

	/**
	 * @param parametrosOpcionaisParaTestes the parametrosOpcionaisParaTestes to set
	 */
	public void setParametrosOpcionaisParaTestes(ParametrosOpcionaisParaTestes parametrosOpcionaisParaTestes) {
		ParametrosOpcionaisParaTestes = parametrosOpcionaisParaTestes;
	}

	/**
	 * @return the gUID
	 */
	public String getGUID() {
		return GUID;
	}

	/**
	 * @param gUID the gUID to set
	 */
	public void setGUID(String gUID) {
		GUID = gUID;
	}

}
