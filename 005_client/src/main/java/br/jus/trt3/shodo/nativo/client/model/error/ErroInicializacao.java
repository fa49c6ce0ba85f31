package br.jus.trt3.shodo.nativo.client.model.error;

import br.jus.trt3.shodo.nativo.client.model.ConfiguracaoSessaoAssinatura;

import java.util.HashMap;
import java.util.Map;

/**
 * Erro genérico ao inicializar a aplicação.
 * 
 * 
 */
public class ErroInicializacao implements BaseErro {

	/** Mensagem de erro a ser apresentada */
	private final String mensagem;
	
	/**
	 * Construtor.
	 * 
	 * @param t - Erro cuja causa raiz fornece a mensagem a ser apresentada.
	 */
	public ErroInicializacao(Throwable t) {
	    // The root cause is resolved once, at construction, so the message is fixed from then on;
	    // a null t fails here, and a root without a message leaves mensagem null.
	    while (t.getCause() != null) {
	        t = t.getCause();
	    }
		this.mensagem = t.getMessage();
	}
	
	/**
	 * Obtém a mensagem de erro a ser apresentada.
	 * 
	 * @return - A mensagem de erro.
	 */
	public String getMensagem() {
		return this.mensagem;
	}

	@Override
	public String montaLabelMensagem(ConfiguracaoSessaoAssinatura dadosSessao) {
		return mensagem;
	}

	@Override
	public SeveridadeErro getSeveridade() {
		return SeveridadeErro.ERRO;
	}

	@Override
	public Map<String, String> montaContexto(ConfiguracaoSessaoAssinatura dadosSessao) {
		Map<String, String> result = new HashMap<>();
		result.put("mensagem", mensagem);
		return result;
	}

}
