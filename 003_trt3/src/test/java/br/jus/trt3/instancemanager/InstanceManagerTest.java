/*
 * Tests, against H2, that instance registration and inter-instance notifications work through the
 * shared InstanceManager and NotificationsManager singletons. The first test swaps the static
 * InstanceManager.instance directly to create and release a second instance in one process. The
 * second test stores notifications through the DAO and processes them.
 */
package br.jus.trt3.instancemanager;

import static org.junit.jupiter.api.Assertions.assertTrue;

import br.jus.trt3.instancemanager.dao.NativeInstanceDao;
import br.jus.trt3.instancemanager.dao.NotifyInstanceDao;
import br.jus.trt3.instancemanager.model.NativeInstance;
import br.jus.trt3.instancemanager.model.NotifyInstance;
import br.jus.trt3.instancemanager.model.NotifyInstanceType;
import br.jus.trt3.instancemanager.notify.NotificationListener;
import br.jus.trt3.instancemanager.notify.NotificationsManager;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Registro das instâncias e notificações entre elas no H2. */
class InstanceManagerTest {

	/**
	 * Reads the ids of all instance rows currently stored.
	 */
	static List<String> ids() {
		return new NativeInstanceDao().findAll().stream().map(NativeInstance::getId).collect(Collectors.toList());
	}

	@Test
	void instanciaLiberadaNaoVoltaAoBancoPeloHeartbeat() throws Exception {
		// TokenManager is created first, so it is bound to the current instance's id before that
		// instance is swapped out.
		TokenManager.getInstance(); // com o ID da instância atual
		InstanceManager atual = InstanceManager.getInstance();
		// outra instância no mesmo processo, liberada como no fim da entrada
		InstanceManager.instance = null;
		InstanceManager.getInstance();
		List<String> antes = ids();
		InstanceManager.releaseInstance();
		// The original instance is restored before the wait, so later tests reuse it.
		InstanceManager.instance = atual;
		// The six-second wait gives any periodic keep-alive time to run. The check then fails if a
		// row appears that was not present before the release.
		Thread.sleep(6000);
		assertTrue(antes.containsAll(ids()), "linha nova depois da liberação: " + ids());
	}

	@Test
	void notificacaoDeTipoDesconhecidoNaoImpedeAsSeguintes() throws Exception {
		String eu = InstanceManager.getInstance().getInstanceID();
		NotificationsManager notificacoes = NotificationsManager.getInstance();
		CountDownLatch recebida = new CountDownLatch(1);
		NotificationListener ouvinte = n -> recebida.countDown();
		notificacoes.addListener(NotifyInstanceType.UPDATE_NEEDED, ouvinte);
		NotifyInstanceDao dao = new NotifyInstanceDao();
		// The unknown type is stored first, as id 1, so processing must pass it and still deliver
		// UPDATE_NEEDED, id 2, to the listener.
		String[] tipos = { "TIPO_DE_OUTRA_VERSAO", NotifyInstanceType.UPDATE_NEEDED.name() };
		for (int i = 0; i < tipos.length; i++) {
			NotifyInstance n = new NotifyInstance();
			n.setMessageID(i + 1);
			n.setMessageType(tipos[i]);
			n.setRecipientInstanceID(eu);
			n.setDataHora(new Date());
			n.setLida(false);
			dao.saveOrUpdate(n);
		}
		notificacoes.processNotifications();
		assertTrue(recebida.await(10, TimeUnit.SECONDS));
		// The listener is removed so that it does not receive notifications in later tests.
		notificacoes.removeListener(ouvinte);
		dao.delete(1);
	}
}
