/*
 * Runs a coordinator election among instances through a shared COORDINATOR token. One thread calls
 * election every few seconds, claiming the token when it is missing or free, or when its holder
 * has no instance row or a stale heartbeat, and then reading it back to set the coordinator flag.
 * Two more threads check that flag each cycle. Only while it is true do they delete dead instances
 * after releasing their tokens, and delete notifications that are read, orphaned or timed out. The
 * constructor starts all three threads, so the first getInstance call starts the loops.
 */
package br.jus.trt3.instancemanager;

import br.jus.trt3.instancemanager.dao.NativeInstanceDao;
import br.jus.trt3.instancemanager.dao.NotifyInstanceDao;
import br.jus.trt3.instancemanager.dao.TokenDao;
import br.jus.trt3.instancemanager.model.NativeInstance;
import br.jus.trt3.instancemanager.model.NotifyInstance;
import br.jus.trt3.instancemanager.model.Token;
import br.jus.trt3.instancemanager.model.TokenType;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.tinylog.Logger;

/**
 * Gerenciador de eleição de coordenador das instâncias.
 *
 */
public class CoordinatorManager {

	/**
	 * Shared instance created by the first getInstance call; later calls return it and ignore
	 * their instanceID argument.
	 */
	protected static CoordinatorManager instance = null;

	protected NativeInstanceDao nativeInstanceDao = new NativeInstanceDao();

	protected TokenDao tokenDao = new TokenDao();

	/**
	 * Compared with the native-instance ID stored in the COORDINATOR token to tell whether this
	 * instance holds it.
	 */
	protected String instanceID = null;

	/**
	 * Written by election and release and read by all three threads through isCoordinator, hence
	 * atomic.
	 */
	protected AtomicBoolean coordinator = new AtomicBoolean(false);

	protected Thread threadCoordinatorElectionProcess = null;

	protected Thread threadPurgeOldInstances = null;

	protected Thread threadPurgeNotifications = null;

	/**
	 * The election thread starts first, but the purge loops do nothing until it sets the
	 * coordinator flag.
	 */
	private CoordinatorManager(String instanceID) {
		this.instanceID = instanceID;
		this.threadCoordinatorElectionProcess = new Thread(new CoordinatorElectionProcess());
		this.threadCoordinatorElectionProcess.setName("Thread Coordenador");
		this.threadCoordinatorElectionProcess.start();

		this.threadPurgeNotifications = new Thread(new PurgeNotificationsProcess());
		this.threadPurgeNotifications.setName("Thread Purge Notifications");
		this.threadPurgeNotifications.start();

		this.threadPurgeOldInstances = new Thread(new PurgeOldInstancesProcess());
		this.threadPurgeOldInstances.setName("Thread Purge Instances");
		this.threadPurgeOldInstances.start();

	}

	public boolean isCoordinator() {
		return coordinator.get();
	}

	/**
	 * Synchronized so that concurrent first calls build one manager, and therefore one set of
	 * threads.
	 */
	public static synchronized CoordinatorManager getInstance(String instanceID) {
		if (instance == null) {
			instance = new CoordinatorManager(instanceID);
		}
		return instance;
	}

	/**
	 * Returns false only when TokenManager's release throws, and then the flag is left as it was.
	 * Otherwise the stored token is deleted only if it still names this instance, so another
	 * instance's token is kept. The flag is cleared in finally even when that lookup or delete
	 * fails.
	 */
	public boolean release() {
		try {
			if (isCoordinator()) {
				TokenManager.getInstance().releaseToken(TokenType.COORDINATOR);
			}
			try {
				Token tokenCoordinatorGravado = this.tokenDao.findById(TokenType.COORDINATOR.name());
				if (tokenCoordinatorGravado != null) {
					if (this.instanceID.equals(tokenCoordinatorGravado.getNativeInstanceID())) {
						this.tokenDao.delete(tokenCoordinatorGravado.getId());
					}
				}
			} catch (Exception e) {
				// falha ao remover o token gravado não impede a liberação
			} finally {
				coordinator.set(false);
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * As coordinator, it rewrites the token when the stored one is missing, free or names another
	 * instance. Otherwise it claims the token when it is missing or free, or when its holder has
	 * no row or a heartbeat at least COORDINATOR_DEAD_ELAPSED_TIME old. If no claim is made, the
	 * flag is left unchanged.
	 */
	public void election() {
		boolean eleito = false;

		if (isCoordinator()) {
			Token tokenCoordinator = this.tokenDao.findById(TokenType.COORDINATOR.name());
			Logger.debug("Token do COORDENADOR {} ", tokenCoordinator);
			if (tokenCoordinator == null || !this.instanceID.equals(tokenCoordinator.getNativeInstanceID())
					|| tokenCoordinator.isLivre()) {
				eleito = true;
			}
		} else {
			Token tokenCoordinator = this.tokenDao.findById(TokenType.COORDINATOR.name());
			Logger.debug("Token do COORDENADOR outra instância {} ", tokenCoordinator);
			if (tokenCoordinator == null) {
				eleito = true;
			} else if (tokenCoordinator.isLivre()) {
				eleito = true;
			} else {

				NativeInstanceDao nativeInstanceDao = new NativeInstanceDao();
				NativeInstance nativeInstanceCoord = nativeInstanceDao.findById(tokenCoordinator.getNativeInstanceID());
				if (nativeInstanceCoord == null) {
					Logger.debug("Coordenador não possui instância associada.");
					eleito = true;
				} else if (CoordinatorUtils.lastHeartBeatOlderThan(nativeInstanceCoord,
						CoordinatorUtils.COORDINATOR_DEAD_ELAPSED_TIME)) {
					Logger.debug("Coordenador parou de enviar heartbeat");
					// apagar o token do coordenador
					this.tokenDao.delete(tokenCoordinator.getId());
					eleito = true;
				}
			}
		}

		// The flag follows what the store holds after the write, not the write itself: it becomes
		// true only if the token read back carries this instanceID.
		if (eleito) {
			Token tokenCoordinator = new Token();
			tokenCoordinator.setId(TokenType.COORDINATOR.name());
			tokenCoordinator.setLivre(false);
			tokenCoordinator.setNativeInstanceID(this.instanceID);
			tokenCoordinator.setDataHoraAlocacao(Calendar.getInstance().getTime());

			this.tokenDao.saveOrUpdate(tokenCoordinator);

			Logger.debug("Coordenador eleito gravado.");

			Token tokenCoordinatorGravado = this.tokenDao.findById(TokenType.COORDINATOR.name());
			if (tokenCoordinatorGravado != null
					&& this.instanceID.equals(tokenCoordinatorGravado.getNativeInstanceID())) {
				coordinator.set(true);
				Logger.debug("Coordenador eleito gravado e confirmado.");
			} else {
				coordinator.set(false);
			}
		}
	}

	/**
	 * Skips every instance whose ID equals this one. For each other instance whose heartbeat is
	 * missing or at least INSTANCE_DEAD_ELAPSED_TIME old, its tokens are released first. Its row
	 * is deleted only when that release succeeds, so a failed release leaves it for the next
	 * cycle. Any exception ends the pass with false.
	 */
	protected boolean purgeOldInstancesAndTokens() {
		if (!isCoordinator()) {
			Logger.debug("Instância " + this.instanceID + " não é coordenador. Pulando purgeOldInstancesAndTokens ");
			return false;
		}
		try {
			if (this.nativeInstanceDao == null) {
				this.nativeInstanceDao = new NativeInstanceDao();
			}

			// Anular consistentemente todas as instâncias antigas por critério de
			// elapsedtime do último heartbeat.
			// Anular os tokens associados a estas instâncias

			List<NativeInstance> listaNativeInstances = this.nativeInstanceDao.findAll();
			for (NativeInstance nativeInstance : listaNativeInstances) {

				// With the 60000 ms threshold, an instance last seen 61000 ms ago is purged and
				// one seen 59000 ms ago is kept.
				if (this.instanceID != null && !this.instanceID.equals(nativeInstance.getId())
						&& CoordinatorUtils.lastHeartBeatOlderThan(nativeInstance,
								CoordinatorUtils.INSTANCE_DEAD_ELAPSED_TIME)) {
					TokenManager tokenManager = TokenManager.getInstance();
					if (tokenManager.releaseAllTokensById(nativeInstance.getId())) {
						this.nativeInstanceDao.delete(nativeInstance.getId());
					}
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Deletes a notification when it is read, when its recipient has no row or a stale heartbeat,
	 * or when its type's timeout has passed since creation. The checks run in that order, so the
	 * later lookups are skipped once one of them applies. It does not check the coordinator flag
	 * itself, and exceptions reach the calling loop, which then stops.
	 */
	protected boolean purgeNotifications() {
		NotifyInstanceDao notifyInstanceDao = new NotifyInstanceDao();
		NativeInstanceDao nativeInstanceDao = new NativeInstanceDao();

		List<NotifyInstance> notifyInstanceList = notifyInstanceDao.findAll();
		for (NotifyInstance notifyInstance : notifyInstanceList) {

			boolean purge = notifyInstance.isLida();

			if (!purge) {
				NativeInstance nativeInstanceRecipient = nativeInstanceDao
						.findById(notifyInstance.getRecipientInstanceID());
				if (nativeInstanceRecipient == null) {
					// destinatário não existe...
					purge = true;
				} else if (CoordinatorUtils.lastHeartBeatOlderThan(nativeInstanceRecipient,
						CoordinatorUtils.INSTANCE_DEAD_ELAPSED_TIME)) {
					// destinatário morreu...
					purge = true;
				}
			}

			if (!purge) {
				if (CoordinatorUtils.notifyInstanceTimeoutExpired(notifyInstance)) {
					purge = true;
				}
			}

			if (purge) {
				notifyInstanceDao.delete(notifyInstance.getId());
			}

		}
		return true;
	}

	/**
	 * Runs the instance purge every PURGE_INSTANCE_PROCESS_INTERVAL ms while coordinator. The try
	 * encloses the whole loop, so an interrupt or exception is logged and ends the thread.
	 */
	class PurgeOldInstancesProcess implements Runnable {
		public PurgeOldInstancesProcess() {
		}

		@Override
		public void run() {
			try {
				while (true) {
					if (isCoordinator()) {
						purgeOldInstancesAndTokens();
					}
					Thread.sleep(CoordinatorUtils.PURGE_INSTANCE_PROCESS_INTERVAL);
				}
			} catch (InterruptedException e) {
				Logger.error(e, "Erro no HeartBeat da instância " + instanceID);
			} catch (Exception e) {
				Logger.error(e, "Erro no HeartBeat da instância " + instanceID);
			}
		}

	};

	/**
	 * Runs the notification purge every PURGE_NOTIFICATIONS_PROCESS_INTERVAL ms while coordinator.
	 * An interrupt or exception from purgeNotifications ends this thread.
	 */
	class PurgeNotificationsProcess implements Runnable {
		public PurgeNotificationsProcess() {
		}

		@Override
		public void run() {
			try {
				while (true) {
					if (isCoordinator()) {
						purgeNotifications();
					}
					Thread.sleep(CoordinatorUtils.PURGE_NOTIFICATIONS_PROCESS_INTERVAL);
				}
			} catch (InterruptedException e) {
				Logger.error(e, "Erro no HeartBeat da instância " + instanceID);
			} catch (Exception e) {
				Logger.error(e, "Erro no HeartBeat da instância " + instanceID);
			}
		}
	};

	/**
	 * Calls election on every cycle regardless of role: a coordinator keeps reasserting its token,
	 * and other instances keep watching for a dead holder.
	 */
	class CoordinatorElectionProcess implements Runnable {
		public CoordinatorElectionProcess() {
		}

		@Override
		public void run() {
			try {
				while (true) {
					election();
					Thread.sleep(CoordinatorUtils.COORDINATOR_ELECTION_PROCESS_INTERVAL);
				}
			} catch (InterruptedException e) {
				Logger.error(e, "Erro no HeartBeat da instância " + instanceID);
			} catch (Exception e) {
				Logger.error(e, "Erro no HeartBeat da instância " + instanceID);
			}
		}

	};

}
