package br.jus.trt3.service;

import br.jus.trt3.instancemanager.TokenManager;
import br.jus.trt3.instancemanager.model.TokenType;
import br.jus.trt3.nativemessaging.messages.NativeException;
import br.jus.trt3.nativemessaging.messages.NativeMessageRequest;
import br.jus.trt3.nativemessaging.messages.NativeMessageResponse;
import br.jus.trt3.service.nativemessaging.messages.NativeExceptionCodes;

import java.io.File;
import java.io.IOException;

import org.tinylog.Logger;

/**
 * Servico que atualiza a assinadora por uma versao mais nova
 * 
 *
 */
public class UpdateMessageService extends AbstractMessageService {

	public UpdateMessageService() {
		super();
	}

	public UpdateMessageService(NativeMessageRequest request) {
		super(request);
	}

	/**
	 * Retorna a pasta principal do usuario
	 * @return
	 */
	public File getUserHome() {
		String userHome = System.getProperty("user.home");
		return new File(userHome);
	}

	@Override
	public NativeMessageResponse processar() {

		TokenManager tokenManager = TokenManager.getInstance();
		// If the UPDATE_NATIVE token cannot be taken, an error response returns at once. The
		// updater does not run, and the token is not released on that path.
		boolean tokenLock = tokenManager.getTokenLock(TokenType.UPDATE_NATIVE);

		if (!tokenLock) {
			return new NativeMessageResponse(request.getId(), new NativeException("Erro ao atualizar", NativeExceptionCodes.ERRO_UPDATE_TOKEN_NOT_LOCKED));
		}

		// Executa o getdown para a aplicacao "native"
		boolean resultado;
		boolean interrompido = false;
		NativeMessageResponse response = null;
		// Fallback returned on success when the package version cannot be read or parsed.
		String version = "0.0.2";
		Process p = null;
		// The jar path is relative, so it resolves against the working directory set below.
		ProcessBuilder pb = new ProcessBuilder("java", "-jar", "getdown-1.7.0.jar", "native");

		// Execute getdown from the ~/assinador folder
		pb.directory(new File(getUserHome().getAbsolutePath() + File.separator + "assinador"));

		try {
			p = pb.start();
			// Polls once a second until the updater exits. Only exit code 0 counts as success.
			while (p.isAlive()) {
				Thread.sleep(1000);
			}
			Logger.info("Update com getdown terminou a execução");
			resultado = p.exitValue() == 0;
		} catch (IOException e) {
			resultado = false;
			response = new NativeMessageResponse(request.getId(), new NativeException("Erro ao atualizar", e.getMessage(), NativeExceptionCodes.ERRO_UPDATE));
			Logger.info(e);
		} catch (InterruptedException e) {
			resultado = false;
			interrompido = true;
			response = new NativeMessageResponse(request.getId(), new NativeException("Erro ao atualizar", e.getMessage(), NativeExceptionCodes.ERRO_UPDATE));
			Logger.info(e);
		}

		// Example: "build-4.5" gives "-4.5" and "1.2.3" gives "1.2.3". A null version or one with
		// no dot throws, which is caught here, and the fallback is kept.
		try {
			String textVersion = getClass().getPackage().getImplementationVersion();
			int index = textVersion.indexOf(".");
			//Retrocede uma posição devido ao ponto
			index--;
			while (Character.isDigit(textVersion.charAt(index)) && index > 0) {
				//Retrocede uma posição para todos os numeros
				index--;
			}
			//Obtém a string a partir do primeiro caractere não numérico antes do ponto
			version = textVersion.substring(index);
		} catch (Exception e) {
			Logger.info(e);
		}

		if (resultado) {
			response = new NativeMessageResponse(request.getId(), version);
		} else if (response == null) {
			response = new NativeMessageResponse(request.getId(), new NativeException("Erro ao atualizar", NativeExceptionCodes.ERRO_DESCONHECIDO));
		}
		// Reached by every path except the early return above.
		tokenManager.releaseToken(TokenType.UPDATE_NATIVE);
		// A interrupção é restaurada só depois de liberar o token no H2
		if (interrompido) {
			Thread.currentThread().interrupt();
		}
		return response;
	}

	@Override
	public String getSupportedAction() {
		return "update";
	}

}
