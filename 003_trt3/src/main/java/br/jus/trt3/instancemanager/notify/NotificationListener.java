/*
 * Receives one NotifyInstance addressed to this instance, once per registered listener.
 */
package br.jus.trt3.instancemanager.notify;

import br.jus.trt3.instancemanager.model.NotifyInstance;

public interface NotificationListener {
	
	public void  notify(NotifyInstance notifyInstance);
	
}
