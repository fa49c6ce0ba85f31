package br.jus.trt3.shodo.nativo.client.model.error;

import br.jus.trt3.shodo.nativo.client.model.ConfiguracaoSessaoAssinatura;

import java.util.Map;

/**
 * Interface que define erros tratáveis pela aplicação. Visa unificar o
 * tratamento de erros e compor as mensagens originadas em exceptions.
 * 
 * 
 */
public interface BaseErro {

    /**
     * Obtém o nível de severidade do erro.
     * 
     * @return O nível de severidade.
     */
    SeveridadeErro getSeveridade();

    /**
     * Obtém a mensagem de erro (label) para exibição ao usuário.
     * 
     * @param dadosSessao - Dados da sessão do assinador.
     * @return A mensagem a ser exibida ao usuário, de forma aceitável por um
     *         JLabel (aceita código html).
     */
    String montaLabelMensagem(ConfiguracaoSessaoAssinatura dadosSessao);

    /**
     * Obtém os dados pertinentes ao contexto desse erro.
     * 
     * @param dadosSessao - Dados da sessão do assinador.
     * @return Os dados do contexto do erro, caso existam.
     */
    Map<String, String> montaContexto(ConfiguracaoSessaoAssinatura dadosSessao);

    /**
     * Enum de severidades de erro.
     * 
     * 
     */
    enum SeveridadeErro {
        /**
         * Declaration order fixes ordinal() and compareTo(), with AVISO below ERRO, so reordering
         * the constants changes any comparison or stored ordinal. ErroGenerico, ErroInicializacao
         * and ErroNenhumCertificadoValido all return ERRO.
         */
        AVISO,
        ERRO
    }

}
