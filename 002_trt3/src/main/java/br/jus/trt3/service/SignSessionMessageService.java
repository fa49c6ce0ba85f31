/*
 * Signs the documents of a server-side signing session. The session's configuration and documents
 * are fetched from the signing web server, signed with a certificate chosen by SHA-1 thumbprint,
 * and the signatures are posted back. processar holds the SIGN token around processarInterno and
 * releases it in a finally block. processarInterno checks that the chosen certificate's CPF
 * matches the session's CPF. It builds the CAdES format from the session's algorithm and timestamp
 * policy and turns each failure type into a specific error code. An empty string payload signals
 * success.
 */
package br.jus.trt3.service;

import br.jus.trt3.assinatura.api.AlgoritmoAssinatura;
import br.jus.trt3.assinatura.api.AplicaCarimboDeTempo;
import br.jus.trt3.assinatura.api.AssinaturaDigitalException;
import br.jus.trt3.assinatura.api.Certificado;
import br.jus.trt3.assinatura.api.FormatoAssinatura;
import br.jus.trt3.assinatura.api.ResultadoAssinatura;
import br.jus.trt3.assinatura.api.TipoServicoAssinatura;
import br.jus.trt3.instancemanager.TokenManager;
import br.jus.trt3.instancemanager.model.TokenType;
import br.jus.trt3.nativemessaging.messages.NativeException;
import br.jus.trt3.nativemessaging.messages.NativeExceptionCodes;
import br.jus.trt3.nativemessaging.messages.NativeMessageRequest;
import br.jus.trt3.nativemessaging.messages.NativeMessageResponse;
import br.jus.trt3.nativemessaging.messages.requests.SignSessionRequest;
import br.jus.trt3.service.assinatura.util.CertificateListUtil;
import br.jus.trt3.service.assinatura.util.PasswordCallbackCancelException;
import br.jus.trt3.service.util.Constantes;
import br.jus.trt3.shodo.nativo.client.integration.adapter.AssinadorWebInvoker;
import br.jus.trt3.shodo.nativo.client.integration.adapter.exception.EnviarAssinaturasException;
import br.jus.trt3.shodo.nativo.client.model.ConfiguracaoSessaoAssinatura;
import br.jus.trt3.ti.arch.assinador.web.common.business.model.Documento;
import br.jus.trt3.ti.arch.assinador.web.common.business.vo.DocumentoAssinado;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.tinylog.Logger;

public class SignSessionMessageService extends AbstractMessageService {

	public SignSessionMessageService() {
	}

	public SignSessionMessageService(NativeMessageRequest request) {
		super(request);
	}

	@Override
	public NativeMessageResponse<Object> processar() {

		NativeMessageResponse<Object> response = null;

		Logger.debug("Obtendo Token");
		TokenManager tokenManager = TokenManager.getInstance();
		TokenType tokenType = TokenType.SIGN;
		boolean tokenLock = tokenManager.getTokenLock(tokenType);

		if (tokenLock) {
			try {
				Logger.debug("Token obtido");
				response = processarInterno();
				Logger.debug("Operação concuída. Liberando Token.");
			} finally {
				tokenManager.releaseToken(tokenType);
				Logger.debug("Token liberado.");
			}
		} else {
			Logger.error("Não foi possível obter LOCK " + TokenType.SIGN);
			response = new NativeMessageResponse<>();
			response.setRequestId(request.getId());
			response.setSuccess(false);
			response.setException(new NativeException("Não foi possível obter token " + tokenType.name()
					+ ". Outra operação não finalizada.", NativeExceptionCodes.TOKEN_LOCK_ERROR));
		}

		return response;
	}

	@SuppressWarnings("unchecked")
	private NativeMessageResponse processarInterno() {
		Logger.debug("Entrando em processar");
		NativeMessageResponse<String> response = null;
		SignSessionRequest signSessionRequest = new SignSessionRequest();
		// The invoker is obtained before parsing so that both try blocks below share it.
		AssinadorWebInvoker assinadorWebInvoker = AssinadorWebInvoker.getInstance();

		try {
			Logger.debug("Obter parâmetros da requisição para SignSessionMessageService");
			// A payload that is not a map is answered as REQUEST_MALFORMADA. Missing keys become
			// null values and fail in the second try block instead.
			Map<String, String> map = (Map<String, String>) request.getRequest();
			Logger.debug("map vindo do objeto request: " + map);

			signSessionRequest.setHostServer(map.get("hostServer"));
			signSessionRequest.setSessionID(map.get("sessionID"));
			signSessionRequest.setSubjectDN(map.get("subjectDN"));
		} catch (Exception e) {
			Logger.error(e, "Erro ao obter parâmetros do request");
			response = new NativeMessageResponse<>(request.getId(),
					new NativeException("Não foi possível interpretar a requisição. Tente novamente.",
							NativeExceptionCodes.REQUEST_MALFORMADA, e));
			return response;
		}

		Logger.trace("signSessionRequest " + signSessionRequest);

		try {

			// A missing sessionID throws NullPointerException here, which ends in the generic
			// ERRO_DESCONHECIDO branch.
			String sessionId = signSessionRequest.getSessionID().toString();
			Logger.trace("SessionId: " + sessionId);

			// The configuration URL is hostServer, a slash, the assinador web context constant and
			// a trailing slash; the session id is passed separately.
			ConfiguracaoSessaoAssinatura configuracaoSessao = assinadorWebInvoker
					.obtemConfiguracao(signSessionRequest.getHostServer() + "/" + Constantes.CONTEXTO_WEB_ASSINADOR_SERVER + "/", sessionId);

			CertificateListUtil certificateListUtil = new CertificateListUtil();
			// response is still null at this point, and selecionaCertificado does not read it.
			Certificado certificadoSelecionado = selecionaCertificado(certificateListUtil, signSessionRequest, response,
					configuracaoSessao);

			if (certificadoSelecionado == null) {
				response = new NativeMessageResponse<>(request.getId(),
						new NativeException("Nenhum certificado selecionado.",
								"Nenhum certificado selecionado. Selecione um certificado e repita a operação.",
								NativeExceptionCodes.NENHUM_CERTIFICADO_SELECIONADO));
				return response;
			}

			Logger.trace("Certificado selecionado: " + certificadoSelecionado);

			// The CPF check runs before any document is fetched or signed, so a certificate
			// belonging to another person stops the operation with
			// CERTIFICADO_CPF_DIFERENTE_SESSAO.
			if (!certificadoSelecionado.getCpf().equals(configuracaoSessao.getCpf())) {
				String mensagem = "O certificado informado não pertence ao CPF esperado "
						+ configuracaoSessao.getCpf();
				Logger.info(mensagem);
				response = new NativeMessageResponse<>(request.getId(),
						new NativeException(mensagem, NativeExceptionCodes.CERTIFICADO_CPF_DIFERENTE_SESSAO));
				return response;
			}

			Logger.debug("Recuperando configuração do servidor");
			List<Documento> documentos = assinadorWebInvoker.obtemDocumentos(configuracaoSessao);

			List<DocumentoAssinado> documentosAssinados = new ArrayList<>();

			/**
			 * Default config
			 */
			FormatoAssinatura formato = FormatoAssinatura.CADES(AlgoritmoAssinatura.SHA1_RSA(true), false, true, true);
			// This replaces the default format built above. The session's algorithm name and its
			// assinaHash flag select the algorithm.
			AlgoritmoAssinatura algoritmo = AlgoritmoAssinatura.newInstance(configuracaoSessao.getAlgoritmo(),
					configuracaoSessao.isAssinaHash());
			// A timestamp is requested only when the session policy is SEMPRE or SE_DISPONIVEL.
			// The policy and the reference-date source are also passed on through
			// TipoServicoAssinatura.
			boolean isComCarimbo = configuracaoSessao.getAplicaCarimboDeTempo().equals(AplicaCarimboDeTempo.SEMPRE)
					|| configuracaoSessao.getAplicaCarimboDeTempo().equals(AplicaCarimboDeTempo.SE_DISPONIVEL);

			formato = FormatoAssinatura.CADES(algoritmo, false, true, isComCarimbo, new TipoServicoAssinatura(
					configuracaoSessao.getAplicaCarimboDeTempo(), configuracaoSessao.getFonteDataReferencia()));

			// Signing uses the session's cache URL, not the one from the local default
			// configuration.
			Map<String, ResultadoAssinatura> resultados = CertificateListUtil.getAssinaturaServiceFacade().assinaConteudo(
			                                            configuracaoSessao.getServicoCacheUrl(), formato, documentos,certificadoSelecionado);

			// Each result entry becomes a DocumentoAssinado that pairs the entry's key with its
			// signature in Base64, in the map's iteration order.
			for (Map.Entry<String, ResultadoAssinatura> entry : resultados.entrySet()) {
				documentosAssinados.add(new DocumentoAssinado(entry.getKey(),
						Base64.getEncoder().encodeToString(entry.getValue().getAssinatura())));
			}

			Logger.debug("Envia documentos assinados para o servidor");
			// A false return from enviaAssinaturas gives ERRO_DESCONHECIDO with no cause. A thrown
			// EnviarAssinaturasException is handled below with the server's message appended.
			if (assinadorWebInvoker.enviaAssinaturas(configuracaoSessao, documentosAssinados)) {
				response = new NativeMessageResponse<>(request.getId(), "");
			} else {
				String mensagem = "Erro ao assinar. Por favor repita a operação. Se o problema persistir contate o suporte.";
				response = new NativeMessageResponse<>(request.getId(),
						new NativeException(mensagem, NativeExceptionCodes.ERRO_DESCONHECIDO));
			}
		} catch (EnviarAssinaturasException e) {
			// Caught before AssinaturaDigitalException and Exception so that upload failures keep
			// their own message.
			response = new NativeMessageResponse<>(request.getId(),
					new NativeException("Erro ao assinar. " + e.getMessage(), NativeExceptionCodes.ERRO_OBJETO_ASSINATURA, e));
			Logger.error(e, "Erro na assinatura");
		} catch (AssinaturaDigitalException e) {
			response = new NativeMessageResponse<>(request.getId(),
					new NativeException(
							"Erro ao assinar. Verifique se seu token/smartcard está inserido e repita a operação.",
							NativeExceptionCodes.ERRO_OBJETO_ASSINATURA, e));
			Logger.error(e, "Erro na assinatura");
		} catch (PasswordCallbackCancelException ex) {
			response = new NativeMessageResponse<>(request.getId(),
					new NativeException("Não foi possível realizar a assinatura. O usuário cancelou a digitação do PIN.",
							NativeExceptionCodes.USUARIO_CANCELOU_DIGITACAO_PIN, ex));
			Logger.error(ex, "Usuário cancelou a digitação do PIN");
		} catch (Exception e) {
			response = new NativeMessageResponse<>(request.getId(),
					new NativeException(
							"Erro ao assinar. Por favor repita a operação e se o erro persistir contate o suporte.",
							NativeExceptionCodes.ERRO_DESCONHECIDO, e));
			Logger.error(e, "erro desconhecido");
		}

		Logger.debug("Processamento da mensagem concluído.");

		return response;
	}

	/**
	 * Returns the first certificate whose SHA-1 thumbprint equals subjectDN, ignoring case, or
	 * null when none matches. The response and configuracaoSessao parameters are not read.
	 */
	private Certificado selecionaCertificado(CertificateListUtil certificateListUtil,
			SignSessionRequest signSessionRequest, NativeMessageResponse<?> response,
			ConfiguracaoSessaoAssinatura configuracaoSessao) throws MalformedURLException, AssinaturaDigitalException {
		Certificado certificadoSelecionado = null;

		// Sem filtrar pelo CPF da sessão, que processarInterno confere (CERTIFICADO_CPF_DIFERENTE_SESSAO)
		List<Certificado> lista = certificateListUtil.lista();

		for (Certificado certificado : lista) {
			if (certificado.getHashSHA1HexEncoded()
					.equalsIgnoreCase(signSessionRequest.getSubjectDN())) {
				certificadoSelecionado = certificado;
				Logger.trace("Certificado selecionado" + certificadoSelecionado);
				// Stopping at the first match means a duplicate thumbprint later in the list is
				// ignored.
				break;
			}
		}

		return certificadoSelecionado;
	}

	@Override
	public String getSupportedAction() {
		// Action key this service answers to.
		return "SIGNSESSION";
	}

}
