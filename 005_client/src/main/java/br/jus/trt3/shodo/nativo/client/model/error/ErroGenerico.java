/*
 * Wraps any Throwable as an error of severity ERRO. Its label is the message of the deepest cause,
 * and its context holds only the session CPF.
 */
package br.jus.trt3.shodo.nativo.client.model.error;

import br.jus.trt3.shodo.nativo.client.model.ConfiguracaoSessaoAssinatura;

import java.util.HashMap;
import java.util.Map;

/**
 * Erro genérico.
 * 
 * 
 */
public class ErroGenerico implements BaseErro {

    /** Referência ao erro; substituída pela causa raiz ao montar a mensagem */
    private Throwable t;
    
    /**
     * Construtor.
     * 
     * @param t - problema detectado.
     */
    public ErroGenerico(Throwable t) {
        this.t = t;
    }
    
    @Override
    public String montaLabelMensagem(ConfiguracaoSessaoAssinatura configuracao) {
        // Follows getCause until the last link and stores it back into the field. Later calls
        // therefore start at the root and return the same message, which is null if the root had
        // none.
        while (t.getCause() != null) {
            t = t.getCause();
        }
        return t.getMessage();
    }

    @Override
    public SeveridadeErro getSeveridade() {
        return SeveridadeErro.ERRO;
    }

    @Override
    public Map<String, String> montaContexto(ConfiguracaoSessaoAssinatura configuracao) {
        Map<String, String> result = new HashMap<>();
        // Only the CPF goes into the context, not the error itself.
        result.put("cpf", configuracao.getCpf());
        return result;
    }

}
