// Stand-in (stubs/): substitui o serviço de cache CacheAssinaturaDigital.
package br.jus.trt3.stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.util.encoders.UrlBase64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Substitui o serviço CacheAssinaturaDigital. Uso: ServicoCache <porta> <pasta da PKI>; a URL do
 * cache é http://127.0.0.1:<porta>/CacheAssinaturaDigital (qualquer prefixo serve). Escuta só em 127.0.0.1.
 * <ul>
 * <li>/proxyProtocoladora: com o parâmetro assinatura (SHA-1 em Base64 URL-safe, GET ou POST) devolve o
 * TimeStampToken DER em Base64 URL-safe; sem ele, a hora atual "yyyy/MM/dd HH:mm:ss z"; HEAD dá 200.</li>
 * <li>/cacheLCR?url=&lt;URL do ponto de distribuição&gt; (GET ou POST): Base64 do DER da LCR cujo arquivo
 * na pasta da PKI tem o nome do último segmento da URL; 404 se não houver.</li>
 * <li>/cadeiaConfiavel?sha1=&lt;hex&gt; ou ?dn=&lt;Base64 do DN&gt;: CertPath (PkiPath) do certificado de AC confiável achado até a raiz; vazio se não for confiável.</li>
 * </ul>
 * As ACs confiáveis são os certificados de AC dos arquivos *.pem da pasta da PKI.
 */
public class ServicoCache {

	private interface Rota {
		void atender(HttpExchange ex) throws Exception;
	}

	private static Path pki;
	private static Carimbador carimbador;
	private static final Map<String, X509Certificate> confiaveis = new LinkedHashMap<>();

	public static void main(String[] args) throws Exception {
		pki = Path.of(args[1]);
		carimbador = new Carimbador(pki);
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		try (DirectoryStream<Path> pems = Files.newDirectoryStream(pki, "*.pem")) {
			for (Path pem : pems) {
				try (InputStream in = Files.newInputStream(pem)) {
					for (Certificate c : cf.generateCertificates(in)) {
						X509Certificate x = (X509Certificate) c;
						if (x.getBasicConstraints() >= 0) {
							confiaveis.put(sha1(x), x);
						}
					}
				}
			}
		}
		HttpServer servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		servidor.createContext("/", ex -> {
			String caminho = ex.getRequestURI().getPath();
			Rota h = caminho.endsWith("/proxyProtocoladora") ? ServicoCache::protocoladora
					: caminho.endsWith("/cacheLCR") ? ServicoCache::lcr
					: caminho.endsWith("/cadeiaConfiavel") ? ServicoCache::cadeia : e -> responder(e, 404, "text/plain", new byte[0]);
			try {
				h.atender(ex);
			} catch (Exception e) {
				e.printStackTrace();
				responder(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			}
		});
		servidor.setExecutor(Executors.newCachedThreadPool());
		servidor.start();
		System.err.println("ServicoCache em http:/" + servidor.getAddress() + "/CacheAssinaturaDigital, ACs confiáveis: " + confiaveis.size());
	}

	private static void protocoladora(HttpExchange ex) throws Exception {
		if ("HEAD".equals(ex.getRequestMethod())) {
			responder(ex, 200, "text/plain", new byte[0]);
			return;
		}
		String assinatura = parametros(ex).get("assinatura");
		if (assinatura == null) {
			SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss z", Locale.ROOT);
			f.setTimeZone(TimeZone.getTimeZone("GMT"));
			responder(ex, 200, "text/plain", f.format(new Date()).getBytes(StandardCharsets.US_ASCII));
			return;
		}
		TimeStampRequestGenerator g = new TimeStampRequestGenerator();
		g.setCertReq(true);
		byte[] token = carimbador.carimbar(g.generate(TSPAlgorithms.SHA1, UrlBase64.decode(assinatura.trim()))).getEncoded();
		responder(ex, 200, "text/plain", UrlBase64.encode(token));
	}

	private static void lcr(HttpExchange ex) throws Exception {
		Map<String, String> p = parametros(ex);
		List<String> valores = new ArrayList<>(p.values());
		if (p.containsKey("url")) {
			valores.add(0, p.get("url"));
		}
		for (String v : valores) {
			String nome = v.substring(v.lastIndexOf('/') + 1);
			Path arquivo = pki.resolve(nome);
			if (nome.matches("[\\w.-]+\\.crl") && Files.isRegularFile(arquivo)) {
				responder(ex, 200, "text/plain", Base64.getEncoder().encode(Files.readAllBytes(arquivo)));
				return;
			}
		}
		responder(ex, 404, "text/plain", new byte[0]);
	}

	private static void cadeia(HttpExchange ex) throws Exception {
		Map<String, String> p = parametros(ex);
		X509Certificate achado = null;
		if (p.containsKey("sha1")) {
			achado = confiaveis.get(p.get("sha1").toLowerCase(Locale.ROOT));
		} else if (p.containsKey("dn")) {
			try {
				X500Principal dn = new X500Principal(new String(Base64.getMimeDecoder().decode(p.get("dn")), StandardCharsets.UTF_8));
				achado = confiaveis.values().stream().filter(c -> c.getSubjectX500Principal().equals(dn)).findFirst().orElse(null);
			} catch (IllegalArgumentException e) {
				System.err.println("dn inválido: " + e.getMessage());
			}
		}
		List<X509Certificate> caminho = new ArrayList<>();
		for (X509Certificate c = achado; c != null && !caminho.contains(c); ) {
			caminho.add(c);
			X509Certificate atual = c;
			c = atual.getIssuerX500Principal().equals(atual.getSubjectX500Principal()) ? null
					: confiaveis.values().stream().filter(e -> e.getSubjectX500Principal().equals(atual.getIssuerX500Principal())).findFirst().orElse(null);
		}
		byte[] corpo = CertificateFactory.getInstance("X.509").generateCertPath(caminho).getEncoded("PkiPath");
		responder(ex, 200, "application/octet-stream", corpo);
	}

	/** Parâmetros da query e, em POST, do corpo de formulário; "+" fica literal (Base64 sem codificar). */
	private static Map<String, String> parametros(HttpExchange ex) throws Exception {
		String texto = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
		if ("POST".equals(ex.getRequestMethod())) {
			texto += "&" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		}
		Map<String, String> p = new HashMap<>();
		for (String par : texto.split("&")) {
			int i = par.indexOf('=');
			if (i > 0) {
				p.put(par.substring(0, i), URLDecoder.decode(par.substring(i + 1).replace("+", "%2B"), StandardCharsets.UTF_8));
			}
		}
		return p;
	}

	private static String sha1(X509Certificate c) throws Exception {
		return Hex.toHexString(MessageDigest.getInstance("SHA-1").digest(c.getEncoded()));
	}

	private static void responder(HttpExchange ex, int status, String tipo, byte[] corpo) throws java.io.IOException {
		ex.getResponseHeaders().set("Content-Type", tipo);
		ex.sendResponseHeaders(status, corpo.length == 0 || "HEAD".equals(ex.getRequestMethod()) ? -1 : corpo.length);
		try (OutputStream out = ex.getResponseBody()) {
			if (!"HEAD".equals(ex.getRequestMethod())) {
				out.write(corpo);
			}
		}
		System.err.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
	}
}
