/*
 * Dispatches queued requests to worker pools and routes their results to the outgoing queue. A
 * thread started by service takes each request, submits a MessageProcessor to a fixed pool of
 * MAX_POOL_SIZE threads, and hands the resulting Future to a cached pool, whose task waits on it
 * and puts the response on mensagensParaEnviar. Because each response waits in its own task,
 * responses are queued in completion order, not arrival order. The static keepAlive flag, cleared
 * by stopService, ends the dispatch loop, which then shuts both pools down.
 */
package br.jus.trt3.controller;

import br.jus.trt3.MessageProcessor;
import br.jus.trt3.nativemessaging.messages.NativeMessageRequest;
import br.jus.trt3.nativemessaging.messages.NativeMessageResponse;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.tinylog.Logger;

/**
 * Serviço geral que realiza o controle do processamento das mensagens em fila
 * 
 * 
 */
public class GeneralService {

    /**
     * Static, so stopService stops the dispatch loop of every instance at once.
     */
    protected static AtomicBoolean keepAlive = new AtomicBoolean(true);

    public static final int MAX_POOL_SIZE = 20;

    private BlockingQueue<NativeMessageRequest<Object>> mensagensRecebidas;

    private BlockingQueue<NativeMessageResponse<Object>> mensagensParaEnviar;

    /** Pool de Requests. */
    protected ExecutorService requestExecutor;

    /** Pool de Responses. */
    protected ExecutorService responseExecutor;

    /** Fila de Execuções Concluídas */
    protected BlockingQueue<Future<NativeMessageResponse<Object>>> execucoesConcluidas = new ArrayBlockingQueue<>(256,
            true);

    /**
     * Inicializa o serviço geral..
     */
    public GeneralService(BlockingQueue<NativeMessageRequest<Object>> mensagensRecebidas,
            BlockingQueue<NativeMessageResponse<Object>> mensagensParaEnviar) {

        try {

            this.mensagensRecebidas = mensagensRecebidas;
            this.mensagensParaEnviar = mensagensParaEnviar;

            this.requestExecutor = Executors.newFixedThreadPool(GeneralService.MAX_POOL_SIZE);
            // A cached pool creates threads as needed, so each pending request gets its own waiter
            // even while all 20 request threads are busy.
            this.responseExecutor = Executors.newCachedThreadPool();

        } catch (Exception e) {
            Logger.error(e, "Error");
        }

    }

    /**
     * Inicializa o serviço..
     */
    public void service() {

        try {

            Thread threadProcessMessages = new Thread(new ProcessMessages(this.requestExecutor, this.responseExecutor));
            threadProcessMessages.setName("Thread Process Messages");
            threadProcessMessages.start();

        } catch (Exception e) {
            Logger.error(e, "Error");
        }

    }

    /**
     * Processa as mensagens recebidas e encaminha as respostas para envio
     */
    class ProcessMessages implements Runnable {

        private ExecutorService requestExecutor;
        private ExecutorService responseExecutor;

        public ProcessMessages(ExecutorService requestExecutor, ExecutorService responseExecutor) {
            this.requestExecutor = requestExecutor;
            this.responseExecutor = responseExecutor;
        }

        @Override
        public void run() {

            try {

                while (keepAlive.get()) {

                    try {

                        // take blocks until a request arrives, so a cleared keepAlive is only
                        // noticed after another request has been taken.
                        NativeMessageRequest<Object> request = mensagensRecebidas.take();
                        Logger.info("Iniciando processamento da Mensagem " + request);

                        MessageProcessor processor = new MessageProcessor(request);

                        Future<NativeMessageResponse<Object>> future = this.requestExecutor.submit(processor);

                        this.responseExecutor.submit(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    // get blocks this pool thread until the MessageProcessor
                                    // finishes; put then waits if the outgoing queue has no space.
                                    NativeMessageResponse<Object> response = future.get();
                                    mensagensParaEnviar.put(response);

                                } catch (InterruptedException | ExecutionException e) {
                                    Logger.error(e, "Erro ao aguardar resposta de requisição");
                                }
                            }
                        });

                        Logger.info("Incluindo future na fila");
                        // The queue holds 256 futures, so the ones already done are dropped first;
                        // add() still throws IllegalStateException if 256 are pending at once.
                        execucoesConcluidas.removeIf(Future::isDone);
                        execucoesConcluidas.add(future);

                    } catch (InterruptedException e) {

                        // An interrupt during take is logged, and the loop rechecks keepAlive
                        // instead of exiting.
                        Logger.error(e, "Error");

                    }

                }

            } finally {

                // shutdown lets already submitted processors and waiters finish but accepts no new
                // tasks.
                this.requestExecutor.shutdown();
                this.responseExecutor.shutdown();

            }

        }

    }

    /**
     * Para todo o trabalho
     */
    public static void stopService() {
        keepAlive.set(false);
    }

}
