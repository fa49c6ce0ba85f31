/*
 * Unit tests for the native messaging framing and its service loop. Frames carry a 4-byte
 * little-endian length followed by a UTF-8 JSON body. MessageReader is fed a slow stream and must
 * rebuild requests from it, and MessageWriter must write the length and the body. GeneralService
 * must answer every queued request in order.
 */
package br.jus.trt3.controller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.jus.trt3.nativemessaging.messages.NativeException;
import br.jus.trt3.nativemessaging.messages.NativeMessageRequest;
import br.jus.trt3.nativemessaging.messages.NativeMessageResponse;
import br.jus.trt3.nativemessaging.messages.NativeOriginatedMessageResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Quadros do native messaging: tamanho little-endian e corpo lido em várias partes; o laço que responde aos pedidos. */
class EnquadramentoTest {

	/** Entrega no máximo 7 bytes por leitura, como um pipe lento. */
	static class LeituraParcial extends FilterInputStream {
		/**
		 * Caps every read at 7 bytes, so a reader that assumes one read fills the buffer fails.
		 * The 4-byte header and the body both arrive in several pieces.
		 */
		LeituraParcial(byte[] dados) {
			super(new ByteArrayInputStream(dados));
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			return super.read(b, off, Math.min(len, 7));
		}
	}

	/**
	 * Builds a frame with the length written least significant byte first. copyOf pads the 4
	 * header bytes with zeros up to the full frame size, and the body is then copied in at offset
	 * 4.
	 */
	static byte[] quadro(String json) {
		byte[] corpo = json.getBytes(StandardCharsets.UTF_8);
		byte[] quadro = Arrays.copyOf(new byte[] { (byte) corpo.length, (byte) (corpo.length >> 8),
				(byte) (corpo.length >> 16), (byte) (corpo.length >> 24) }, 4 + corpo.length);
		System.arraycopy(corpo, 0, quadro, 4, corpo.length);
		return quadro;
	}

	@Test
	void leCorpoGrandeEmVariasLeiturasESimulaShutdownNoFim() throws Exception {
		// Each 'é' takes 2 UTF-8 bytes. With its JSON wrapper the body is 18051 bytes (0x4683), so
		// the header is 0x83 0x46 0x00 0x00. Under the 7-byte cap the body needs 2579 reads.
		String texto = "é".repeat(9000); // 18000 bytes: tamanho com dois bytes e várias leituras
		String json = "{\"id\":\"7\",\"action\":\"native\",\"request\":{\"texto\":\"" + texto + "\"}}";
		BlockingQueue<NativeMessageRequest<Object>> fila = new LinkedBlockingQueue<>();
		Thread leitor = new Thread(new MessageReader(new LeituraParcial(quadro(json)), fila));
		leitor.setDaemon(true);
		leitor.start();

		NativeMessageRequest<Object> recebida = fila.poll(10, TimeUnit.SECONDS);
		assertEquals("7", recebida.getId());
		assertEquals(texto, ((Map<?, ?>) recebida.getRequest()).get("texto"));
		// getOriginalJson must return the exact received text, not a re-serialized copy.
		assertEquals(json, recebida.getOriginalJson());

		// After the stream ends, the reader must queue a shutdown request with id NATIVE.
		NativeMessageRequest<Object> fim = fila.poll(10, TimeUnit.SECONDS);
		assertEquals("shutdown", fim.getAction());
		assertEquals("NATIVE", fim.getId());
	}

	@Test
	void escreveTamanhoLittleEndianEmBytesUtf8() throws Exception {
		BlockingQueue<NativeMessageResponse<Object>> fila = new LinkedBlockingQueue<>();
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		Thread escritor = new Thread(new MessageWriter(saida, fila));
		escritor.setDaemon(true);
		escritor.start();
		fila.add(new NativeMessageResponse<Object>("1", "ç".repeat(200)));

		long limite = System.currentTimeMillis() + 10000;
		// Waits for at least the 4 header bytes. The pause that follows lets the 400-byte body
		// finish, because the writer thread signals nothing.
		while (saida.size() < 4 && System.currentTimeMillis() < limite) {
			Thread.sleep(20);
		}
		Thread.sleep(200);
		byte[] bytes = saida.toByteArray();
		// The expected text has no exception member, so the writer must leave the null field out.
		String esperado = "{\"requestId\":\"1\",\"success\":true,\"response\":\"" + "ç".repeat(200) + "\"}";
		byte[] corpo = Arrays.copyOfRange(bytes, 4, bytes.length);
		assertTrue(bytes.length > 4);
		// Only the header is compared against quadro. The body is compared as decoded text.
		assertArrayEquals(Arrays.copyOf(quadro(esperado), 4), Arrays.copyOf(bytes, 4));
		assertEquals(esperado, new String(corpo, StandardCharsets.UTF_8));
	}

	@Test
	void processaMaisDe256PedidosNaMesmaSessao() throws Exception {
		BlockingQueue<NativeMessageRequest<Object>> recebidas = new LinkedBlockingQueue<>();
		BlockingQueue<NativeMessageResponse<Object>> paraEnviar = new LinkedBlockingQueue<>();
		new GeneralService(recebidas, paraEnviar).service();
		// 300 requests go through one at a time, which is past 256. Each must be answered with its
		// own id even though the action is unknown.
		for (int i = 0; i < 300; i++) {
			recebidas.add(new NativeMessageRequest<Object>("p" + i, "desconhecida", ""));
			NativeMessageResponse<Object> resposta = paraEnviar.poll(10, TimeUnit.SECONDS);
			assertNotNull(resposta, "sem resposta ao pedido " + i);
			assertEquals("p" + i, resposta.getRequestId());
		}
	}

	@Test
	void respostaDoNativoComExcecaoNaoEhSucesso() {
		// A message built with an exception must produce a generic response whose success is
		// false.
		NativeOriginatedMessageResponse resposta = new NativeOriginatedMessageResponse(new NativeException("Falha", "ERRO"));
		assertFalse(resposta.getGenericResponse().isSuccess());
	}
}
