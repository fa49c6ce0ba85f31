/*
 * Wires the host process together. A MessageReader decodes bytes from System.in into the received
 * queue, GeneralService turns each received request into a response on the outgoing queue, and a
 * MessageWriter frames those responses onto System.out. The single instance is built lazily by
 * getInstance, and its constructor fills the static reader, writer, thread and service fields, so
 * getInstance must run before start. A shared keepAlive flag, cleared by stopApp, ends the reader
 * and writer loops.
 */
package br.jus.trt3;

import br.jus.trt3.controller.GeneralService;
import br.jus.trt3.controller.MessageReader;
import br.jus.trt3.controller.MessageWriter;
import br.jus.trt3.nativemessaging.messages.NativeMessageRequest;
import br.jus.trt3.nativemessaging.messages.NativeMessageResponse;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.tinylog.Logger;

/**
 * 
 * Native Messaging App
 * 
 */
public class NativeMessageApp {

    protected static NativeMessageApp instance = null;

    protected static AtomicBoolean keepAlive = new AtomicBoolean(true);

    /**
     * Created without a capacity, so its bound is Integer.MAX_VALUE and add calls from the reader
     * and from sendMessageToExtension do not fail for lack of space in practice.
     */
    private static BlockingQueue<NativeMessageRequest<Object>> mensagensRecebidas = new LinkedBlockingQueue<>();

    private static BlockingQueue<NativeMessageResponse<Object>> mensagensParaEnviar = new LinkedBlockingQueue<>();

    private static GeneralService service = null;
    private static Thread readerThread = null;
    private static Thread writerThread = null;
    private static MessageReader reader = null;
    private static MessageWriter writer = null;

    /** Construtor */
    private NativeMessageApp() {

        reader = new MessageReader(System.in, mensagensRecebidas);
        writer = new MessageWriter(System.out, mensagensParaEnviar);

        readerThread = new Thread(reader);
        readerThread.setName("Thread Reader");
        writerThread = new Thread(writer);
        writerThread.setName("Thread Writer");

        service = new GeneralService(mensagensRecebidas, mensagensParaEnviar);

    }

    public static NativeMessageApp getInstance() {
        if (instance == null) {
            instance = new NativeMessageApp();
        }

        return instance;
    }

    /**
     * Inclui a mensagem na fila de mensagens recebidas como uma requisição de
     * ação "native".
     */
    public boolean sendMessageToExtension(NativeMessageResponse<Object> message) {

        boolean resultado = false;

        try {

            // The response is wrapped as a request with action "native", so it goes through the
            // same GeneralService path as requests read from standard input.
            mensagensRecebidas.add(new NativeMessageRequest<Object>(message.getRequestId(), "native", message.getResponse()));
            resultado = true;
            Logger.debug("Mensagem {} incluída para envio à extensão.", message);

        } catch (Exception e) {

            Logger.error(e, "Não foi possível incluir Request na fila de Mensagens Recebidas");
        }

        return resultado;
    }

    public void start() {

        try {

            readerThread.start();
            writerThread.start();
            // service() only starts the processing thread and returns, so start returns once all
            // three threads are running.
            service.service();

        } catch (Exception e) {

            Logger.info(e);

        }

    }

    public static boolean getKeepAlive() {
        return NativeMessageApp.keepAlive.get();
    }

    public static void stopApp() {
        // Both flags are cleared: this one ends the reader and writer loops, and GeneralService's
        // flag ends the dispatch loop. Each loop checks its flag only at the top of an iteration.
        NativeMessageApp.keepAlive.set(false);
        GeneralService.stopService();
    }

}
