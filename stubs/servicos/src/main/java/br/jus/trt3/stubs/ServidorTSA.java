// Stand-in (stubs/): substitui a autoridade de carimbo do tempo por TCP.
package br.jus.trt3.stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;

/**
 * Substitui a ACT por TCP (porta 318) usada por Trt3Protocolizadora/BaseTSPClient: lê um quadro
 * [tamanho 4 bytes big-endian = 1 + n][0x00][TimeStampReq], responde [1 + m][0x05][TimeStampResp] e fecha.
 * Uso: ServidorTSA <porta> <pasta da PKI>. Escuta só em 127.0.0.1.
 */
public class ServidorTSA {

	public static void main(String[] args) throws Exception {
		Carimbador carimbador = new Carimbador(Path.of(args[1]));
		try (ServerSocket servidor = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
			System.err.println("ServidorTSA em " + servidor.getLocalSocketAddress());
			while (true) {
				try (Socket s = servidor.accept()) {
					s.setSoTimeout(30000);
					DataInputStream in = new DataInputStream(s.getInputStream());
					int tamanho = in.readInt();
					if (in.readByte() != 0 || tamanho < 2 || tamanho > (1 << 20)) {
						System.err.println("TSA: quadro inválido");
						continue;
					}
					byte[] pedido = new byte[tamanho - 1];
					in.readFully(pedido);
					byte[] resposta = carimbador.responder(pedido);
					DataOutputStream out = new DataOutputStream(s.getOutputStream());
					out.writeInt(resposta.length + 1);
					out.writeByte(5);
					out.write(resposta);
					out.flush();
					System.err.println("TSA: carimbo de " + resposta.length + " bytes");
				} catch (Exception e) {
					System.err.println("TSA: " + e);
				}
			}
		}
	}
}
