/*
 * Acts as the desktop client of a signing web server's REST API under the desktopApi path. It
 * loads a signing session's configuration, checks the server version, downloads the documents to
 * sign, posts the signed documents back, and posts a snapshot of local Java and OS properties.
 * obtemConfiguracao must run first, because the other calls take its ConfiguracaoSessaoAssinatura,
 * which supplies the base URL, session id and timeouts. Downloads go through
 * NetworkUtil.baixarArquivo with Gson parsing, while uploads and the version check use a Jersey
 * client registered with GsonJerseyProvider. Callers share one instance obtained through
 * getInstance.
 */
package br.jus.trt3.shodo.nativo.client.integration.adapter;

import br.jus.trt3.assinatura.api.AplicaCarimboDeTempo;
import br.jus.trt3.assinatura.api.FonteDataReferencia;
import br.jus.trt3.assinatura.api.NetworkException;
import br.jus.trt3.assinatura.api.util.NetworkUtil;
import br.jus.trt3.shodo.nativo.client.integration.adapter.exception.EnviarAssinaturasException;
import br.jus.trt3.shodo.nativo.client.integration.adapter.vo.ConfiguracaoSessaoVO;
import br.jus.trt3.shodo.nativo.client.integration.adapter.vo.VersaoAssinadorWebServerVO;
import br.jus.trt3.shodo.nativo.client.model.ConfiguracaoSessaoAssinatura;
import br.jus.trt3.shodo.nativo.client.provider.GsonJerseyProvider;
import br.jus.trt3.ti.arch.assinador.web.common.business.model.Documento;
import br.jus.trt3.ti.arch.assinador.web.common.business.vo.DocumentoAssinado;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation.Builder;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.tinylog.Logger;

public class AssinadorWebInvoker
{
	/**
	 * These path segments are joined to the base URL, e.g. base +
	 * "desktopApi/sessaoAssinatura/{id}/documentos" or ".../desktopInfo".
	 */
	private static final String PATH_DESKTOP_INFO = "desktopInfo"; 
	private static final String PATH_DOCUMENTOS = "documentos";
	private static final String PATH_SESSAO_ASSINATURA = "sessaoAssinatura";
	private static final String PATH_API_REST = "desktopApi";
	/**
	 * This instance is created lazily by getInstance and then reused by every later call.
	 */
	private static AssinadorWebInvoker instance;
			
	private AssinadorWebInvoker()
	{
	}
	
	public static AssinadorWebInvoker getInstance()
	{
		if (instance == null) 
		{
			Logger.debug("Inicializando AssinadorWebInvoker");
			instance = new AssinadorWebInvoker();
		}
		return instance;
	}

	
	/**
	 * Builds a new Jersey client on each call, with timeouts in milliseconds, and POSTs the list
	 * as a JSON array to url + path, e.g. ".../desktopApi" + "sessaoAssinatura/42/documentos". The
	 * Response is returned unread, so the caller must check its status and read or close it.
	 */
	@SuppressWarnings({ "rawtypes", })
	private <T> Response enviaRequestRs(String url,String path, int connectionTimeout, int readTimeout, List<T> objetos)
	{

		ClientConfig config = new ClientConfig();
		config.register(GsonJerseyProvider.class);
		Client client = ClientBuilder.newClient(config);
		client.property(ClientProperties.CONNECT_TIMEOUT, connectionTimeout);
		client.property(ClientProperties.READ_TIMEOUT, readTimeout);
		WebTarget webTarget = client.target(url); 
	
		WebTarget resourceTarget = webTarget.path(path);
		Builder invocationBuilder = resourceTarget.request(MediaType.APPLICATION_JSON);
		
		return invocationBuilder.post(Entity.entity(objetos, MediaType.APPLICATION_JSON));
	}
	
	/**
	 * Posts a raw JSON string with HttpURLConnection and does not read the response body.
	 */
	private void enviaJson(URL url, final int connectionTimeout, final int readTimeout, final String data) throws IOException
	{
		Logger.trace("Entrou em enviaJson({})", url);
		HttpURLConnection con = (HttpURLConnection)url.openConnection();
		con.setConnectTimeout(connectionTimeout);
		con.setReadTimeout(readTimeout);
		con.setDoOutput(true);
		// Only the first 100 characters are logged, or fewer when the payload is shorter.
		Logger.trace("jsonElement = " + data.substring(0, Math.min(data.length(), 100)));
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "application/json");

		con.setRequestProperty("charset", "UTF-8");
		// Content-Length comes from the UTF-8 byte count rather than the character count, because
		// "ção" is 3 characters but 5 bytes.
		byte[] bytesAEnviar = data.getBytes(Charset.forName("UTF-8"));
		con.setRequestProperty("Content-Length", Integer.toString(bytesAEnviar.length));
		try(DataOutputStream out = new DataOutputStream(con.getOutputStream())) 
		{	
			out.write(bytesAEnviar);
		}
		
		Logger.debug("Enviar a requisição");
		// getInputStream is what sends the request and waits for the reply, and it throws
		// IOException for a 4xx or 5xx status.
		con.getInputStream();
			
		Logger.trace("con.response = " + con.getResponseCode());
	}
	
	/**
	 * Serializes the element with Gson and delegates to the String overload.
	 */
	private void enviaJson(URL url, final int connectionTimeout, final int readTimeout, final JsonElement jsonElement) throws ProtocolException, IOException
	{
		Logger.trace("Entrou em enviaJson({})", url);
		Gson gson = new Gson();
		String data = gson.toJson(jsonElement);
		enviaJson(url, connectionTimeout, readTimeout, data);
	}
	
	public ConfiguracaoSessaoAssinatura obtemConfiguracao(String urlAssinadorWeb, String idSessaoAssinatura) throws MalformedURLException, NetworkException, IOException 
	{
		Logger.trace("obtemConfiguracao({}, {})", urlAssinadorWeb, idSessaoAssinatura);
		
		if (!urlAssinadorWeb.endsWith("/")) urlAssinadorWeb += "/";
		URL urlObtemConfiguracao = new URL(urlAssinadorWeb + PATH_API_REST + "/" + PATH_SESSAO_ASSINATURA + "/" + idSessaoAssinatura);

		// A null download makes the method return null instead of a configuration.
		byte[] bytesSessao = NetworkUtil.baixarArquivo(urlObtemConfiguracao);
		if (bytesSessao != null)
		{
			Gson gson = new Gson();
			ConfiguracaoSessaoVO configSessaoVo = gson.fromJson(new String(bytesSessao, Charset.forName("UTF-8")),ConfiguracaoSessaoVO.class);
			Logger.trace("configSessaoVo = " + configSessaoVo.toString()); 
			
			// These defaults stay in effect when the server's values cannot be parsed, so signing
			// can still proceed.
			AplicaCarimboDeTempo aplicaCarimboDeTempo = AplicaCarimboDeTempo.SE_DISPONIVEL;
			FonteDataReferencia fonteDataReferencia = FonteDataReferencia.MELHOR_ESFORCO;
			try
			{
				// valueOf throws on an unknown name or a null string. If the first value parses
				// and the second fails, the first parsed value is kept and only the second falls
				// back to its default.
				aplicaCarimboDeTempo = AplicaCarimboDeTempo.valueOf(configSessaoVo.getAplicaCarimboDeTempo());
				fonteDataReferencia = FonteDataReferencia.valueOf(configSessaoVo.getFonteDataReferencia());
			}
			catch (Exception e) 
			{
				Logger.error("Erro ao parsear AplicaCarimboDeTempo e/ou FonteDataReferencia. Utilizando valores default para não impedir assinatura.");
				Logger.error(e);			
			}
			
			return new ConfiguracaoSessaoAssinatura(idSessaoAssinatura, urlAssinadorWeb,
													configSessaoVo.getUrlServicoCache(),
													configSessaoVo.getNomeAplicacao(),
													configSessaoVo.getCpf(),
													configSessaoVo.getConnectionTimeout(),
													configSessaoVo.getReadTimeout(),
													configSessaoVo.getPddeRetries(),
													configSessaoVo.getAlgoritmo(),
													aplicaCarimboDeTempo,
													fonteDataReferencia,
													configSessaoVo.isAssinaHash()
													);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Sends a GET to desktopApi/versao with fixed 10-second timeouts. Any non-200 status or any
	 * exception yields the fallback VersaoAssinadorWebServerVO("1.1.0", "1"), so this method never
	 * throws.
	 */
	public VersaoAssinadorWebServerVO obtemVersao(String urlAssinadorWeb) throws MalformedURLException, NetworkException, IOException 
	{
		Logger.trace("obtemVersao({})", urlAssinadorWeb);
		
		if (!urlAssinadorWeb.endsWith("/")) urlAssinadorWeb += "/";
		String urlRest = urlAssinadorWeb + PATH_API_REST;
		String path = "versao"; 
		Client client = null;
		try
		{
			ClientConfig config = new ClientConfig();
			config.register(GsonJerseyProvider.class);
			client = ClientBuilder.newClient(config);
			client.property(ClientProperties.CONNECT_TIMEOUT, 10000);
			client.property(ClientProperties.READ_TIMEOUT, 10000);
			WebTarget webTarget = client.target(urlRest); 
			WebTarget resourceTarget = webTarget.path(path);
			Builder invocationBuilder = resourceTarget.request(MediaType.APPLICATION_JSON);
			
			Response response = invocationBuilder.get();
			if (response.getStatus() == Response.Status.OK.getStatusCode()) 
			{	
				Logger.debug("Status " + response.getStatus());
				VersaoAssinadorWebServerVO resultado = response.readEntity(VersaoAssinadorWebServerVO.class);
				Logger.debug("Versao Assinador Web  " + resultado);
				return resultado;
			}
			else 
			{
				// The response is closed before the fallback is returned, which releases the
				// connection whose body was never read.
				response.close();
				return new VersaoAssinadorWebServerVO("1.1.0", "1");
			}
		}
		catch (Exception e) 
		{
			return new VersaoAssinadorWebServerVO("1.1.0", "1");
		}
		finally
		{
			// The finally block closes the client on every path, including both early returns.
			if (client != null) client.close();
		}
	}

	
	/**
	 * Downloads the session's document list with the configured timeouts. A null download or
	 * malformed JSON gives an empty list rather than an exception.
	 */
	public List<Documento> obtemDocumentos(ConfiguracaoSessaoAssinatura configuracao) throws MalformedURLException, NetworkException 
	{
		Logger.trace("Entrou em obtemDocumentos");
		List<Documento> result = new ArrayList<>();
		
		Logger.debug("Montando url de conexão");
		// No separator is inserted after the base URL, so that URL must already end with "/", as
		// it does when it comes from obtemConfiguracao.
		URL urlObtemDocumentos = new URL(configuracao.getAssinadorWebUrl() + PATH_API_REST + "/" + PATH_SESSAO_ASSINATURA + "/" + configuracao.getIdSessaoAssinatura() + "/" + PATH_DOCUMENTOS );
		
		Logger.trace("urlObtemDocumentos: {}", urlObtemDocumentos.toString()); 
		Logger.debug("Obtem documentos");
		byte[] bytesDocumentos = NetworkUtil.baixarArquivo(urlObtemDocumentos, null, null, configuracao.getConnectionTimeout(), configuracao.getReadTimeout());  
		if (bytesDocumentos != null) 
		{  
			Logger.trace("bytesDocumentos.size = {}", bytesDocumentos.length); 
			Logger.debug("Montando parser gson");
			Gson gson = new Gson();
			Logger.debug("Fazendo o parse do resultado");
			try
			{
				// The body is decoded as UTF-8 and parsed as a JSON array of Documento.
				Documento[] docsArray = gson.fromJson(new String(bytesDocumentos, Charset.forName("UTF-8")), Documento[].class);
				result.addAll(Arrays.asList(docsArray));
			}
			catch (JsonSyntaxException ex)
			{
				Logger.error(ex, "JSON inválido: {}", ex.getMessage());
			}
		}
		
		Logger.trace("Retornando {}", result);
		return result;
	}
	/**
	 * Posts the signed documents to sessaoAssinatura/{id}/documentos. It returns true only when
	 * the server answers 200, and every other outcome becomes an EnviarAssinaturasException.
	 */
	public boolean enviaAssinaturas(ConfiguracaoSessaoAssinatura configuracao, List<DocumentoAssinado> docAssinados) throws EnviarAssinaturasException 
	{
		Logger.trace("Entrou em enviaAssinaturas({}, {})", configuracao.getIdSessaoAssinatura(), docAssinados.size());
		  	
		try
		{

			Logger.debug("Montando a url");
			String url = configuracao.getAssinadorWebUrl();
			if (url.endsWith("/")) url += PATH_API_REST;
			else url+= "/" + PATH_API_REST;
			
			String path = PATH_SESSAO_ASSINATURA + "/" + configuracao.getIdSessaoAssinatura() + "/" + PATH_DOCUMENTOS;

			Logger.debug("url = " + url);
			Logger.debug("path = " + path);  
			Logger.debug("Enviando para o servidor");
			Response response = enviaRequestRs(url, path, configuracao.getConnectionTimeout(), configuracao.getReadTimeout(), docAssinados);
			

			Logger.debug("Response REST recebido");
			if (response.getStatus() != Response.Status.OK.getStatusCode())
			{
				Logger.debug("Lançando exceção para ser enviada a extensão");
				// The server's response body becomes the exception message.
				throw new EnviarAssinaturasException(response.readEntity(String.class));
			}
			else 
			{	
				Logger.debug("Status " + response.getStatus());
				// Reading the body as a String consumes the response, and its content is only
				// logged.
				String message = response.readEntity(String.class);
				Logger.debug("Message Status " + message);
			}
	
			
		}
		catch (Throwable t)
		{
			Logger.debug("Lançando exceção para ser enviada a extensão");
			// The catch also receives the exception thrown above, which is rewrapped here with the
			// same message and kept as the cause.
			throw new EnviarAssinaturasException(t.getMessage(), t);
			
		}
		// This point is reached only after a 200 response, so the method never returns false.
		return true;
	}

		
	/**
	 * Posts selected system properties to sessaoAssinatura/{id}/desktopInfo. It returns false on a
	 * non-200 status, while failures inside the Jersey call propagate to the caller.
	 */
	public boolean enviaDesktopInfo(ConfiguracaoSessaoAssinatura configuracao) throws MalformedURLException, NetworkException, UnsupportedEncodingException, IOException 
	{
		String url = configuracao.getAssinadorWebUrl();
		if (url.endsWith("/")) url += PATH_API_REST;
		else url+= "/" + PATH_API_REST;
		String path = PATH_SESSAO_ASSINATURA + "/" + configuracao.getIdSessaoAssinatura() + "/" + PATH_DESKTOP_INFO;
		
		Logger.debug("Coletar valores das propriedades do sistema");
		JsonObject propriedadesSistemaJson = new JsonObject();
		String[] propriedades = {
				"java.class.version", "java.home", "java.runtime.version",
				"java.specification.vendor", "java.specification.version",
				"java.vm.name", "java.vm.vendor", "java.vm.version",
				"os.arch", "os.name", "os.version",
				"sun.arch.data.model", "sun.cpu.endian", "user.timezone"
		};
		// A property that the JVM does not define yields null, which Gson's addProperty stores as
		// a JSON null.
		for (String propriedade : propriedades) {
			propriedadesSistemaJson.addProperty(propriedade, System.getProperty(propriedade));
		}
		
		Logger.debug("Enviar o status para o servidor");
		// The object is wrapped in a list because enviaRequestRs takes a list, so the body is sent
		// as a one-element JSON array.
		List<JsonObject> lista = new ArrayList<JsonObject>(); 
		lista.add(propriedadesSistemaJson);
		Response response = enviaRequestRs(url, path, configuracao.getConnectionTimeout(), configuracao.getReadTimeout(), lista);
		

		Logger.debug("Response REST recebido");
		if (response.getStatus() == Response.Status.OK.getStatusCode())
		{	
			Logger.debug("Status " + response.getStatus());
			String message = response.readEntity(String.class);
			Logger.debug("Message Status " + message);
		}
		else 
		{
			// The unread response is closed to release the connection before false is returned.
			response.close();
			return false;
		}
		return true;
	}
}
