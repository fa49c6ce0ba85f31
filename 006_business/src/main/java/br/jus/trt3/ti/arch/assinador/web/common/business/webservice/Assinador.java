package br.jus.trt3.ti.arch.assinador.web.common.business.webservice;

import br.jus.trt3.ti.arch.assinador.web.common.business.exception.SessaoInexistenteException;
import br.jus.trt3.ti.arch.assinador.web.common.business.model.Documento;

import java.util.Collection;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlElement;

/**
 * Expõe a API para comunicação com o serviço de assinatura Jus-assinador Web.
 *
 */
@WebService
public interface Assinador {

	/**
	 * @param chaveAplicacao
	 * @param cpf
	 * @param algoritmo
	 * @param aplicarCarimboDeTempo
	 * @return
	 * @deprecated Usar versão customizável do método
	 */
	@WebMethod(operationName="inicializaSessaoCades")
	@Deprecated
	String inicializaSessaoCades(
			@WebParam(name="chaveAplicacao")
			@XmlElement(required=true)
			String chaveAplicacao,
			@WebParam(name="cpf")
			@XmlElement(required=true)
			String cpf,
			@WebParam(name="algoritmo")
			@XmlElement(required=true)
			String algoritmo,
			@WebParam(name="aplicarCarimboDeTempo")
			@XmlElement(required=true)
			Boolean aplicarCarimboDeTempo);

	/**
	 * Cria uma sessao de assinatura para a aplicação de chave passada como 
	 * parâmetro, para o usuário com o CPF passado como parâmetro.
	 * Todos os documentos adicionados a esta sessão, serão assinadas com o 
	 * algoritmo definido como parâmetro.
	 * Define se será aplicado um carimbo de tempo e a fonte da data de referência.
	 * Retorna a sessão de assinatura criada.
	 * 
	 * @param chaveAplicacao
	 * @param cpf
	 * @param algoritmo
	 * @param aplicaCarimboDeTempo
	 * @param fonteDataReferencia
	 * @return
	 */
	@WebMethod(operationName="inicializaSessaoCadesPddeCustom")
	String inicializaSessaoCades(
			@WebParam(name="chaveAplicacao")
			@XmlElement(required=true)
			String chaveAplicacao,
			@WebParam(name="cpf")
			@XmlElement(required=true)
			String cpf,
			@WebParam(name="algoritmo")
			@XmlElement(required=true)
			String algoritmo,
			@WebParam(name="aplicaCarimboDeTempo")
			@XmlElement(required=true)
			AplicaCarimboDeTempo aplicaCarimboDeTempo,
			@WebParam(name="fonteDataReferencia")
			@XmlElement(required=true)
			FonteDataReferencia fonteDataReferencia);

	/**
	 * Adiciona um documento à uma sessao de assinatura.
	 *
	 * @param sessaoAssinatura
	 * @param documento
	 * @throws SessaoInexistenteException
	 */
	void adicionaDocumento(
			@WebParam(name="sessaoAssinatura")
			@XmlElement(required=true)
			String sessaoAssinatura,
			@WebParam(name="documento")
			@XmlElement(required=true)
			Documento documento) throws SessaoInexistenteException;

	/**
	 * Remove um documento de uma sessao de assinatura.
	 *
	 * @param sessaoAssinatura
	 * @param documento
	 * @throws SessaoInexistenteException
	 */
	void removeDocumento(
			@WebParam(name="sessaoAssinatura")
			@XmlElement(required=true)
			String sessaoAssinatura,
			@WebParam(name="documento")
			@XmlElement(required=true)
			Documento documento) throws SessaoInexistenteException;

	/**
	 * Retorna uma lista de documentos com o status da assinatura para todos os 
	 * documentos adicionados a uma sessão de assinatura.
	 *
	 * @param sessaoAssinatura
	 * @return
	 * @throws SessaoInexistenteException
	 */
	Collection<Documento> obtemDocumentos(
			@WebParam(name="sessaoAssinatura")
			@XmlElement(required=true)
			String sessaoAssinatura) throws SessaoInexistenteException;

	/**
	 * Aplica o algoritmo de assinatura definido para todos os documentos da sessão,
	 * utilizando os dados da chave do usuário indicado na sessão.
	 *
	 * @param sessaoAssinatura
	 * @throws SessaoInexistenteException
	 */
	void finalizaSessao(
			@WebParam(name="sessaoAssinatura")
			@XmlElement(required=true)
			String sessaoAssinatura) throws SessaoInexistenteException;

}
