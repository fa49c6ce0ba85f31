/*
 * Holds the millisecond timings for the coordinator threads and the age checks they share. An
 * instance counts as dead when it is absent, has no keep-alive time, or its last keep-alive is at
 * least a threshold old. A notification expires once the default timeout of its message type has
 * passed since it was created.
 */
package br.jus.trt3.instancemanager;

import br.jus.trt3.instancemanager.dao.NativeInstanceDao;
import br.jus.trt3.instancemanager.model.NativeInstance;
import br.jus.trt3.instancemanager.model.NotifyInstance;
import br.jus.trt3.instancemanager.model.NotifyInstanceType;

import java.util.Calendar;
import java.util.Date;

import org.tinylog.Logger;

public class CoordinatorUtils {

	public static final long COORDINATOR_ELECTION_PROCESS_INTERVAL = 5000;
	/**
	 * A coordinator is treated as dead after 30000 ms without a heartbeat, half the 60000 ms after
	 * which other instances are purged.
	 */
	public static final long COORDINATOR_DEAD_ELAPSED_TIME = 30000;

	public static final long PURGE_INSTANCE_PROCESS_INTERVAL = 5000;
	public static final long INSTANCE_DEAD_ELAPSED_TIME = 60000;

	public static final long PURGE_NOTIFICATIONS_PROCESS_INTERVAL = 5000;

	/**
	 * Applies the same dead test as the instance purge: true for an unknown ID or a heartbeat at
	 * least INSTANCE_DEAD_ELAPSED_TIME old.
	 */
	public static boolean isInstancePurgeable(String instanceID) {
		final NativeInstanceDao dao = new NativeInstanceDao();
		NativeInstance nativeInstance = dao.findById(instanceID);
		if (nativeInstance == null) {
			return true;
		} else if (lastHeartBeatOlderThan(nativeInstance, INSTANCE_DEAD_ELAPSED_TIME)) {
			return true;
		}
		return false;
	}

	/**
	 * A null instance or a null keep-alive counts as older. The test is inclusive: a keep-alive at
	 * 1000 ms and now at 31000 ms give timeDiff 30000, which meets a 30000 threshold.
	 */
	public static boolean lastHeartBeatOlderThan(NativeInstance nativeInstance, long timeInMillis) {
		Logger.debug("lastHeartBeatOlderThan " + nativeInstance + ", " + timeInMillis);
		if (nativeInstance != null) {
			Date dataHoraLastKeepAlive = nativeInstance.getDataHoraLastKeepAlive();
			if (dataHoraLastKeepAlive == null) {
				return true;
			}

			Calendar calLastKeepAlive = Calendar.getInstance();
			calLastKeepAlive.setTime(dataHoraLastKeepAlive);

			Calendar calNow = Calendar.getInstance();

			long timeDiff = calNow.getTimeInMillis() - calLastKeepAlive.getTimeInMillis();
			Logger.debug("lastHeartBeatOlderThan now " + calNow.toString() + ", lastHeartBeat " + calLastKeepAlive);

			if (timeDiff >= timeInMillis) {
				return true;
			}
			return false;
		} else {
			return true;
		}
	}

	/**
	 * A null notification never expires. valueOf needs the stored message type to match a
	 * NotifyInstanceType constant name exactly, and throws IllegalArgumentException otherwise.
	 */
	public static boolean notifyInstanceTimeoutExpired(NotifyInstance notifyInstance) {
		Logger.debug("notifyInstanceTimeoutExpired " + notifyInstance);
		if (notifyInstance != null) {
			Date dataHoraCriacao = notifyInstance.getDataHora();

			Calendar calCriacao = Calendar.getInstance();
			calCriacao.setTime(dataHoraCriacao);

			Calendar calNow = Calendar.getInstance();

			long timeDiff = calNow.getTimeInMillis() - calCriacao.getTimeInMillis();

			NotifyInstanceType type = NotifyInstanceType.valueOf(notifyInstance.getMessageType());

			long timeInMillis = type.getDefaultTimeoutInMillis();

			if (timeDiff >= timeInMillis) {
				return true;
			}
			return false;
		}
		return false;
	}

}
