/*
 * Takes responses from the outgoing queue, serializes each with Gson and writes it to an output
 * stream as a frame: a 4-byte little-endian length followed by the UTF-8 body. It runs in its own
 * thread until NativeMessageApp's keepAlive flag is cleared, and a failed write is logged without
 * stopping the loop.
 */
package br.jus.trt3.controller;

import br.jus.trt3.NativeMessageApp;
import br.jus.trt3.nativemessaging.messages.NativeMessageResponse;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;

import org.tinylog.Logger;

public class MessageWriter implements Runnable {

    private OutputStream ostream;
    private BlockingQueue<NativeMessageResponse<Object>> queue;

    public MessageWriter(OutputStream ostream, BlockingQueue<NativeMessageResponse<Object>> queue) {
        this.ostream = ostream;
        this.queue = queue;
    }

    @Override
    public void run() {

        while (NativeMessageApp.getKeepAlive()) {

            NativeMessageResponse<Object> message = null;

            try {

                // Blocks until a response is queued. On interrupt, the loop sleeps one second and
                // rechecks keepAlive, with message still null.
                message = this.queue.take();
                Logger.info("Mensagem pronta para enviar {}", message);

            } catch (InterruptedException e) {

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    Logger.info(e1, "Erro ao obter mensagem para enviar.");
                }

                Logger.info(e, "Erro ao obter mensagem para enviar.");

            } catch (Exception e) {

                Logger.error(e, "Erro ao obter mensagem para enviar.");

            }

            if (message != null) {

                Gson gson = new GsonBuilder().create();

                try {

                    String mensagemResultado = gson.toJson(message);
                    sendMessage(mensagemResultado);
                    Logger.info("Mensagem enviada {}", message);
                    Logger.info("Mensagem enviada em JSON {}", mensagemResultado);

                } catch (IOException e) {

                    Logger.info(e);

                }

            }

        }

    }

    private void sendMessage(String message) throws IOException {
        // The prefix counts encoded bytes, not characters: "ação" is 4 characters but 6 bytes.
        byte[] messageInBytes = message.getBytes("UTF-8");
        ostream.write(getBytes(messageInBytes.length));
        ostream.write(messageInBytes);
        // Flushing after each frame makes the whole message available to the reading side at once,
        // rather than when a buffer fills.
        ostream.flush();
    }

    private byte[] getBytes(int length) {
        // Inverse of the reader's getInt: 300 (0x12C) becomes {0x2C, 0x01, 0x00, 0x00}.
        byte[] bytes = new byte[4];
        bytes[0] = (byte) (length & 0xFF);
        bytes[1] = (byte) ((length >> 8) & 0xFF);
        bytes[2] = (byte) ((length >> 16) & 0xFF);
        bytes[3] = (byte) ((length >> 24) & 0xFF);
        return bytes;
    }

}
