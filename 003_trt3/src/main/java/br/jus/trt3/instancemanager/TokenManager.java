/*
 * Manages named locks ("tokens") kept as rows in a token table, one row per TokenType, keyed by
 * the type's name and tagged with the ID of the instance that holds it. getTokenLock asks
 * TokenUtils whether the row is missing, marked free or held by an instance CoordinatorUtils
 * reports as purgeable, then writes itself as holder and reads the row back to confirm. Confirmed
 * tokens go into the local tokens list, which releaseToken and tokenLockAtCurrentInstance consult
 * before the database. The instance ID comes from the InstanceManager singleton when this
 * singleton is first created.
 */
package br.jus.trt3.instancemanager;

import br.jus.trt3.instancemanager.dao.NativeInstanceDao;
import br.jus.trt3.instancemanager.dao.TokenDao;
import br.jus.trt3.instancemanager.model.Token;
import br.jus.trt3.instancemanager.model.TokenType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class TokenManager {
	
	

    /**
     * Instância singleton.
     */
    protected static TokenManager instance = null;

    /**
     * Acessa Banco para salvar NativeInstance.
     */
    protected NativeInstanceDao nativeInstanceDao = new NativeInstanceDao();

    protected TokenDao tokenDao = new TokenDao();

    protected String instanceID = null;

    /**
     * Tokens this instance has confirmed holding; a release only touches tokens found here.
     */
    protected List<Token> tokens = new ArrayList<Token>();

    private TokenManager(String instanceID) {
	this.instanceID = instanceID;
    }

    /**
     * Created on first call with the ID taken from InstanceManager.getInstance(), which builds
     * that manager too if it does not exist yet.
     */
    public static TokenManager getInstance() {
	if (instance == null) {
	    InstanceManager manager = InstanceManager.getInstance();
	    instance = new TokenManager(manager.getInstanceID());
	}
	return instance;
    }

    public synchronized boolean getTokenLock(TokenType tokentype) {
	synchronized (this) {
	    TokenDao tokenDao = new TokenDao();
	    boolean tokenfree = TokenUtils.isTokenFree(tokentype);
	    if (tokenfree) {
		Token token = new Token();
		token.setId(tokentype.name());
		token.setLivre(false);
		token.setNativeInstanceID(instanceID);
		token.setDataHoraAlocacao(Calendar.getInstance().getTime());
		tokenDao.saveOrUpdate(token);

		// Reading the row back after the write confirms it still names this instance; if another
		// instance wrote the row in between, the IDs differ and false is returned. findById also
		// returns null when the read fails.
		Token tokenGravado = tokenDao.findById(tokentype.name());
		if (tokenGravado == null) {
		    return false;
		}
		if (!tokenGravado.isLivre() && instanceID.equals(tokenGravado.getNativeInstanceID())) {
		    tokens.add(token);
		    return true;
		}

		return false;
	    }
	    return false;
	}
    }

    public boolean releaseToken(TokenType tokentype) {
	return releaseToken(tokentype, instanceID);
    }

    private synchronized boolean releaseToken(TokenType tokentype, String nativeInstanceId) {
	Token tokenToRelease = new Token();
	tokenToRelease.setId(tokentype.name());
	tokenToRelease.setNativeInstanceID(nativeInstanceId);
	// A token missing from the local list is left alone and false is returned.
	if (!tokens.contains(tokenToRelease)) {
	    return false;
	} else {
	    TokenDao tokenDao = new TokenDao();
	    Token tokenExistente = tokenDao.findById(tokentype.name());
	    if (tokenExistente != null) {
		// The row is deleted only while it still names the given holder; if a row exists
		// afterwards and is not free, for example after another instance took it, false is
		// returned and the token stays in the list.
		if (tokenToRelease.getNativeInstanceID().equals(tokenExistente.getNativeInstanceID())) {
		    tokenDao.delete(tokenExistente.getId());
		    tokenExistente = tokenDao.findById(tokentype.name());
		    if (tokenExistente != null && !tokenExistente.isLivre()) {
			return false;
		    }
		    tokens.remove(tokenToRelease);
		    return true;
		} else {
		    return false;
		}
	    }
	    // With no row in the table the token counts as already released and is only dropped from
	    // the list.
	    tokens.remove(tokenToRelease);
	    return true;
	}

    }

    /**
     * Tries every TokenType for the given ID; each attempt only succeeds for tokens present in
     * this manager's local list.
     */
    public boolean releaseAllTokensById(String nativeInstanceId) {
	TokenType[] values = TokenType.values();
	boolean result = true;
	for (TokenType tokenType : values) {
	    result = releaseToken(tokenType, nativeInstanceId) && result;
	}
	return true;
    }

    /**
     * Checks the local list first, then the stored row, so true also results when the row names
     * this instance even though the list lacks it.
     */
    public synchronized boolean tokenLockAtCurrentInstance(TokenType tokentype) {
	for (Iterator iterator = tokens.iterator(); iterator.hasNext();) {
	    Token token = (Token) iterator.next();
	    if (token.getId().equals(tokentype.name()) && token.getNativeInstanceID().equals(instanceID)) {
		return true;
	    }
	}
	TokenDao tokenDao = new TokenDao();
	Token tokenExistente = tokenDao.findById(tokentype.name());
	if (tokenExistente != null && instanceID.equals(tokenExistente.getNativeInstanceID())) {
	    return true;
	}
	return false;
    }
}
