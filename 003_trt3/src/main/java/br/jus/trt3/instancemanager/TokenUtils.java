/*
 * Decides whether a token type may be taken: no row, a row marked free, or a row whose holder
 * CoordinatorUtils reports as purgeable all count as free.
 */
package br.jus.trt3.instancemanager;

import br.jus.trt3.instancemanager.dao.TokenDao;
import br.jus.trt3.instancemanager.model.Token;
import br.jus.trt3.instancemanager.model.TokenType;

import org.tinylog.Logger;

public class TokenUtils {

    public static boolean isTokenFree(TokenType type) {
	// Locking on the enum constant makes checks for the same type in this JVM run one at a time;
	// other instances are not covered by it.
	synchronized (type) {
	    TokenDao tokenDao = new TokenDao();
	    Token tokenEncontrado = tokenDao.findById(type.name());
	    Logger.debug("Token type {} encontrado {}.", type, tokenEncontrado);
	    if (tokenEncontrado == null) {
		return true;
	    } else {
		if (tokenEncontrado.isLivre()) {
		    Logger.debug("Token type {} está livre.", type);
		    return true;
		} else {
		    // A held row counts as free only when its holder is purgeable.
		    if (isTokenReleaseable(tokenEncontrado)) {
			Logger.debug("Token type {} pode ser liberado. Instância {} morta.", type,
				InstanceManager.getInstance().getInstanceID());
			return true;
		    } else {
			Logger.debug("Token type {} não pode ser liberado. Instância {} is alive.", type,
				InstanceManager.getInstance().getInstanceID());
			return false;
		    }
		}
	    }
	}
    }

    /**
     * Throws RuntimeException for a null token; otherwise the result is
     * CoordinatorUtils.isInstancePurgeable on the holder's ID.
     */
    public static boolean isTokenReleaseable(Token token) {
	if (token != null) {
	    if (CoordinatorUtils.isInstancePurgeable(token.getNativeInstanceID())) {
		Logger.debug("Token type {} pode ser liberado. Instância {} morta.", token.getId(),
			token.getNativeInstanceID());
		return true;
	    } else {
		Logger.debug("Token type {} não pode ser liberado. Instância {} is alive.", token.getId(),
			token.getNativeInstanceID());
		return false;
	    }
	} else {
	    throw new RuntimeException("Argumento token não pode ser nulo.");
	}

    }

}
