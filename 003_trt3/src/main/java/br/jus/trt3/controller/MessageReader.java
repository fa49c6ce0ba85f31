/*
 * Reads length-prefixed JSON messages from an input stream and queues them as requests. Each frame
 * is a 4-byte little-endian length followed by that many UTF-8 bytes. readMessage returns the body
 * text, and run parses it with Gson and adds it to the shared queue until NativeMessageApp's
 * keepAlive is cleared. When the stream ends, one synthetic shutdown request is produced, so the
 * end of input reaches the services as an ordinary request.
 */
package br.jus.trt3.controller;

import br.jus.trt3.NativeMessageApp;
import br.jus.trt3.nativemessaging.messages.NativeMessageRequest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;
import org.tinylog.Logger;

public class MessageReader implements Runnable {

    private InputStream istream;
    private BlockingQueue<NativeMessageRequest<Object>> queue;
    /**
     * Ensures the synthetic shutdown request is produced only once per reader, however many times
     * end of stream is seen.
     */
    private AtomicBoolean shutdownSimulationSent = new AtomicBoolean(false);

    public MessageReader(InputStream istream, BlockingQueue<NativeMessageRequest<Object>> queue) {
        this.istream = istream;
        this.queue = queue;
    }

    @Override
    public void run() {

        while (NativeMessageApp.getKeepAlive()) {

            Logger.info("Incluindo mensagen da fila nativa");
            String requestJson = null;

            try {

                requestJson = readMessage(istream);

            } catch (IOException e) {

                // Any read failure, including the zero-length case, leaves requestJson null, so
                // this iteration only pauses 200 ms before the next attempt.
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e1) {
                    Logger.error(e1);
                }

            }

            if (!StringUtils.isEmpty(requestJson)) {

                Gson gson = new GsonBuilder().create();
                NativeMessageRequest<Object> fromJson = gson.fromJson(requestJson, NativeMessageRequest.class);
                // The raw JSON text is kept on the request alongside the parsed fields.
                fromJson.setOriginalJson(requestJson);
                queue.add(fromJson);

                Logger.info("Mensagem recebida... " + fromJson);
                Logger.info("Mensagem JSON recebida... " + requestJson);
            }
        }
    }

    private String readMessage(InputStream in) throws IOException {

        byte[] b = new byte[4];

        int read = in.read(b);

        if (read == -1) {

            if (!this.shutdownSimulationSent.get()) {

                Logger.info("Reader Stream fechado. Navegador desconectou.");
                Logger.info("Simulando mensagem de shutdown...");
                this.shutdownSimulationSent.set(true);
                // Returned without reading a length, so run parses it exactly like a received
                // frame.
                return new String("{\"id\":\"NATIVE\",\"action\":\"shutdown\",\"request\":\"shutdown\"}".getBytes(),
                        "UTF-8");

            } else {

                Logger.info("Reader Stream fechado. Navegador desconectou.");
                Logger.info("Mensagem de shutdown já enviada.. aguardando finalização...");
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    Logger.error(e);
                }

            }

        }

        // After a repeated end of stream, b is still all zeros, so size is 0. The
        // InterruptedIOException below then makes run pause and try again.
        int size = getInt(b);

        if (size == 0) {
            throw new InterruptedIOException("Blocked communication");
        }

        // A length whose top byte has the high bit set decodes as negative; for example, bytes 00
        // 00 00 80 give Integer.MIN_VALUE.
        if (size < 0) {
            throw new IOException("Tamanho de mensagem inválido: " + size);
        }

        // O corpo pode chegar em várias leituras parciais
        ByteArrayOutputStream corpo = new ByteArrayOutputStream(Math.min(size, 8192));
        // Chunks are capped at 8192 bytes, so a size of 20000 is read as 8192, 8192 and 3616, or
        // in smaller partial reads. An end of stream in the middle of the body returns the bytes
        // read so far.
        byte[] buffer = new byte[Math.min(size, 8192)];
        int offset = 0;
        while (offset < size) {
            int count = in.read(buffer, 0, Math.min(buffer.length, size - offset));
            if (count == -1) {
                break;
            }
            corpo.write(buffer, 0, count);
            offset += count;
        }
        return new String(corpo.toByteArray(), "UTF-8");
    }

    private int getInt(byte[] bytes) {
        // Little-endian: bytes {0x2C, 0x01, 0x00, 0x00} give 0x12C = 300. Masking each shifted
        // byte removes the sign extension of Java's signed byte.
        return (bytes[3] << 24) & 0xff000000 | (bytes[2] << 16) & 0x00ff0000 | (bytes[1] << 8) & 0x0000ff00
                | (bytes[0] << 0) & 0x000000ff;
    }

}
