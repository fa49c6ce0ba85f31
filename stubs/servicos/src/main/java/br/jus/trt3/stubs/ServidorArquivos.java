// Stand-in (stubs/): substitui os servidores de arquivos (config.json, appbase do getdown).
package br.jus.trt3.stubs;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpServer;

/**
 * Substitui os servidores de arquivos (config.json e o appbase do getdown): serve por HTTP os
 * arquivos de uma pasta. Uso: ServidorArquivos <porta> <pasta>. Escuta só em 127.0.0.1.
 */
public class ServidorArquivos {

	public static void main(String[] args) throws Exception {
		Path raiz = Path.of(args[1]).toAbsolutePath().normalize();
		HttpServer servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		servidor.createContext("/", ex -> {
			Path arquivo = raiz.resolve(ex.getRequestURI().getPath().replaceAll("^/+|/+$", "")).normalize();
			boolean existe = arquivo.startsWith(raiz) && Files.isRegularFile(arquivo);
			byte[] corpo = existe ? Files.readAllBytes(arquivo) : new byte[0];
			int status = existe ? 200 : 404;
			ex.getResponseHeaders().set("Content-Type", arquivo.toString().endsWith(".json") ? "application/json" : "application/octet-stream");
			boolean head = "HEAD".equals(ex.getRequestMethod());
			ex.sendResponseHeaders(status, head || corpo.length == 0 ? -1 : corpo.length);
			try (OutputStream out = ex.getResponseBody()) {
				if (!head) {
					out.write(corpo);
				}
			}
			System.err.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
		});
		servidor.setExecutor(Executors.newCachedThreadPool());
		servidor.start();
		System.err.println("ServidorArquivos em " + servidor.getAddress() + " servindo " + raiz);
	}
}
