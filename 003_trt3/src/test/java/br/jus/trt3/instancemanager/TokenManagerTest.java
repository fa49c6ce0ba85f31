/*
 * Checks the SIGN token lock in H2 against a second instance record, "outra", written directly
 * through the DAOs. First the other instance has a fresh heartbeat and holds the token, so this
 * instance can neither lock nor release it. Then that heartbeat is aged past
 * CoordinatorUtils.INSTANCE_DEAD_ELAPSED_TIME, and this instance takes the token. Finally this
 * instance releases it. Each step depends on the rows left by the one before, so the order
 * matters.
 */
package br.jus.trt3.instancemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.jus.trt3.instancemanager.dao.NativeInstanceDao;
import br.jus.trt3.instancemanager.dao.TokenDao;
import br.jus.trt3.instancemanager.model.NativeInstance;
import br.jus.trt3.instancemanager.model.Token;
import br.jus.trt3.instancemanager.model.TokenType;

import java.util.Date;

import org.junit.jupiter.api.Test;

/** Trava de token no H2 entre esta instância e outra ("outra"), gravada direto no banco. */
class TokenManagerTest {

	@Test
	void tokenDeInstanciaVivaEhRecusadoLiberadoETomadoQuandoOHeartbeatEnvelhece() {
		TokenManager tokens = TokenManager.getInstance();
		// ID of this instance, compared below with the token row's owner after the takeover.
		String eu = InstanceManager.getInstance().getInstanceID();
		NativeInstanceDao instancias = new NativeInstanceDao();
		TokenDao tokenDao = new TokenDao();

		NativeInstance outra = new NativeInstance();
		outra.setId("outra");
		outra.setDataHoraCriacao(new Date());
		outra.setDataHoraLastKeepAlive(new Date());
		// The holder's instance row must exist with a current keep-alive, so the token counts as
		// held by a live instance.
		instancias.saveOrUpdate(outra);
		Token daOutra = new Token();
		daOutra.setId(TokenType.SIGN.name());
		daOutra.setLivre(false);
		daOutra.setNativeInstanceID("outra");
		daOutra.setDataHoraAlocacao(new Date());
		// The token's id is the enum name, the same key findById reads below.
		tokenDao.saveOrUpdate(daOutra);

		// viva: recusado
		assertFalse(tokens.getTokenLock(TokenType.SIGN));
		// Release is refused as well, because the token belongs to the other instance.
		assertFalse(tokens.releaseToken(TokenType.SIGN));

		// heartbeat mais velho que o limite: tomado por esta instância
		outra.setDataHoraLastKeepAlive(new Date(System.currentTimeMillis() - CoordinatorUtils.INSTANCE_DEAD_ELAPSED_TIME - 1000));
		instancias.saveOrUpdate(outra);
		assertTrue(tokens.getTokenLock(TokenType.SIGN));
		// Ownership is read back from the database, so this checks that the row itself was
		// rewritten to this instance.
		assertEquals(eu, tokenDao.findById(TokenType.SIGN.name()).getNativeInstanceID());
		assertTrue(tokens.tokenLockAtCurrentInstance(TokenType.SIGN));

		// liberado: a linha sai do banco e o token fica livre
		assertTrue(tokens.releaseToken(TokenType.SIGN));
		// Release deletes the token row rather than flagging it free, yet TokenUtils still reports
		// the token as free.
		assertNull(tokenDao.findById(TokenType.SIGN.name()));
		assertTrue(TokenUtils.isTokenFree(TokenType.SIGN));
		assertFalse(tokens.tokenLockAtCurrentInstance(TokenType.SIGN));
	}
}
