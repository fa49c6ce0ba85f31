package br.jus.trt3.service.assinatura.util;

import br.jus.trt3.assinatura.api.AssinaturaDigitalException;
import br.jus.trt3.assinatura.api.Certificado;
import br.jus.trt3.assinatura.api.StatusCertificado;
import br.jus.trt3.shodo.nativo.client.model.ConfiguracaoSessaoAssinatura;
import br.jus.trt3.shodo.nativo.client.util.exception.ErroDesconhecidoException;
import br.jus.trt3.shodo.nativo.client.util.exception.NenhumCertificadoValidoEncontradoException;

import java.net.MalformedURLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.tinylog.Logger;

/**
 * Utilitário para lista de certificados
 *
 */
public class CertificateListUtil {

    private boolean onlyValid;
    private boolean validate;

    /**
     * No cache URL, so validation stays off, only valid certificates are kept, and no reload
     * happens.
     */
    public CertificateListUtil() {
        this(null, false, true, false);
    }

    /**
     * The validate argument is not read. Validation is on exactly when cacheURL is non-empty.
     */
    public CertificateListUtil(String cacheURL, boolean validate, boolean onlyValid, boolean forceReload) {

        //para evitar problemas de concorrência
        synchronized (CertificateListUtil.class) {
            // The class lock keeps two constructors from both creating and storing the shared
            // facade.
            AssinaturaServiceFacade assDigFacade = getAssinaturaServiceFacade();

            // Se foi sinalizado, força configurar novamente o serviço para recarregar os drivers e (des)logar
            if (forceReload) {
                Logger.debug("Forçando Recarregar...");
                // Se já houver uma instância, reconfigura
                if (assDigFacade != null) {
                    assDigFacade.reconfigurar();
                }
            } else {
                Logger.debug("forceReload é false.. Não Recarregar");
            }

            //se não tem definido, será null.
            // Se não tem uma instância do AssinaturaDigitalService
            if (assDigFacade == null) {
                Logger.debug("Obter serviço de assinatura digital");
                // recupera a instância padrão
                assDigFacade = AssinaturaServiceFacade.getInstance();
                // Salva a instância para não re-obter o Serviço
                setAssinaturaServiceFacade(assDigFacade);
            }

            // isEmpty is true for both null and "".
            if (StringUtils.isEmpty(cacheURL)) {
                this.validate = false;
            } else {
                this.validate = true;
                // This changes the shared facade, so the URL applies to every instance and later
                // signing.
                assDigFacade.setUrlCache(cacheURL);
            }

            this.onlyValid = onlyValid;
        }
    }

    /**
     * Shared by all instances and set once by the first constructor. Callers must construct an
     * instance before lista or montaRetorno use it.
     */
    private static AssinaturaServiceFacade staticAssinaturaService = null;

    /**
     * Obtém a lista de certificados
     *
     * @return Lista de certificados
     */
    public List<Certificado> lista() throws MalformedURLException, AssinaturaDigitalException {
        return lista(null);
    }

    /**
     * Obtém a lista de certificados
     *
     * @param configSessao
     * @return Lista de certificados
     */
    public List<Certificado> lista(ConfiguracaoSessaoAssinatura configSessao) throws MalformedURLException, AssinaturaDigitalException {
        AssinaturaServiceFacade assDigFacade = getAssinaturaServiceFacade();

        // Obtém a lista de certificados
        Logger.debug("Obter lista de certificados presentes");
        List<Certificado> certificadosEncontrados = null; 
        
        // The CPF filter applies only when both the session and its CPF are non-null. An empty CPF
        // string still filters.
        if(configSessao != null && configSessao.getCpf()!=null){
            Logger.debug("Obtendo lista de certificados presentes filtrados pelo cpf: " + configSessao.getCpf());
            certificadosEncontrados = assDigFacade.encontraCertificados(configSessao.getCpf());
        } else {
            Logger.debug("Obtendo lista de certificados presentes SEM filtro po cpf");
            certificadosEncontrados = assDigFacade.getCertificados();
        }
                
        // Se não encontrou nenhum certificado
        if (certificadosEncontrados.isEmpty()) {
            Logger.warn("Nenhum certificado encontrado");
            throw new NenhumCertificadoValidoEncontradoException(certificadosEncontrados);
        }
        
        return certificadosEncontrados;
    }

    /**
     * Monta a lista de certificados
     *
     * @param lista
     * @return
     * @throws
     * br.jus.trt3.shodo.nativo.client.util.exception.NenhumCertificadoValidoEncontradoException
     * @throws br.jus.trt3.shodo.nativo.client.util.exception.ErroDesconhecidoException
     */
    public List<br.jus.trt3.service.assinatura.util.bean.Certificado> montaRetorno(List<Certificado> lista) throws NenhumCertificadoValidoEncontradoException, ErroDesconhecidoException {
        // Expiry dates use the default locale's date format.
        DateFormat df = DateFormat.getDateInstance();

        // Lista de resultado final
        List<br.jus.trt3.service.assinatura.util.bean.Certificado> resultado = new ArrayList<>();
        // Laço para validar os certificado
        for (Certificado certificado : lista) {
            // A validation error drops only this certificate, logged at debug, and the loop goes
            // on.
            try {
                // Cria uma instância com as informações do Certificado
                br.jus.trt3.service.assinatura.util.bean.Certificado cert = new br.jus.trt3.service.assinatura.util.bean.Certificado(certificado.getNome(),
                        certificado.getEmissorDN(), df.format(certificado.getDataTerminoValidade()),
                        certificado.getHashSHA1HexEncoded());

                // Se deve validar o Certificado
                if (validate) {
                    AssinaturaServiceFacade assDigFacade = getAssinaturaServiceFacade();
                    // Valida o certificado
                    StatusCertificado statusCertificado = assDigFacade.validaCertificado(certificado);
                    // Preenche no Serviço a Mensagem de Validação
                    if (statusCertificado.isValido()) {
                        cert.setValid(br.jus.trt3.service.assinatura.util.bean.Certificado.ValidationStatus.VALID);
                    } else {
                        cert.setValid(br.jus.trt3.service.assinatura.util.bean.Certificado.ValidationStatus.INVALID);
                    }
                    cert.setValidationInfo(statusCertificado.getDescricao());

                    // Se está válido ou não está configurado para mostrar somente válidos
                    if (statusCertificado.isValido()) {
                        resultado.add(cert);
                    } else if (!onlyValid) {
                        resultado.add(cert);
                    } // Se está inválido e está configurado para mostrar somente os validos, ignora e procura próximo
                    else {
                        continue;
                    }
                } // Se não deve validar, registra o Certificado para Unknown
                else {
                    // Registra o status para Unknown
                    cert.setValid(br.jus.trt3.service.assinatura.util.bean.Certificado.ValidationStatus.UNKNOWN);
                    resultado.add(cert);
                }
            } catch (AssinaturaDigitalException e) {
                Logger.debug("Erro na validação de certificado", e);
            }
        }

        // Se não encontrou nenhum resultado
        if (resultado.size() < 1) {
            // Se deve mostrar somente válidos, dispara a exceção de não ter encontrado validos NenhumCertificadoValidoEncontradoException
            if (onlyValid) {
                throw new NenhumCertificadoValidoEncontradoException(null);
            } // Caso contrário, dispara a exception de Erro Desconhecido
            else {
                throw new ErroDesconhecidoException();
            }
        }
        return resultado;
    }

    /**
     * Retorna a instância da Interface para a aplicação do assinador Web. Mantém uma única instância.
     *
     * @return Instância da interface.
     */
    public static AssinaturaServiceFacade getAssinaturaServiceFacade() {
        return staticAssinaturaService;
    }

    /**
     * Salva a instância da interface. Mantém uma única instância.
     *
     * @param facade Instância da interface.
     */
    public static void setAssinaturaServiceFacade(AssinaturaServiceFacade facade) {
        staticAssinaturaService = facade;
    }
}
