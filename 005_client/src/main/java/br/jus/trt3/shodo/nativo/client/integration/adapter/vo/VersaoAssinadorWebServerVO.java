package br.jus.trt3.shodo.nativo.client.integration.adapter.vo;

/**
 * Versão do Assinador Web informada pelo servidor (desktopApi/versao).
 */
public class VersaoAssinadorWebServerVO {

    /** Versão do servidor, ex.: "1.1.0" */
    private String versao;

    /** Versão da API desktop do servidor, ex.: "1" */
    private String versaoApi;

    public VersaoAssinadorWebServerVO(String versao, String versaoApi) {
        this.versao = versao;
        this.versaoApi = versaoApi;
    }

    @Override
    public String toString() {
        return "VersaoAssinadorWebServerVO [versao=" + versao + ", versaoApi=" + versaoApi + "]";
    }
}
