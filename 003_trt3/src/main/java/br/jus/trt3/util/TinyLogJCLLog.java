/*
 * Adapts commons-logging's Log to tinylog: every level check and log call forwards to the matching
 * static method of tinylog's Logger. Commons-logging's fatal level has no tinylog counterpart, so
 * both its check and its calls go to error.
 */
package br.jus.trt3.util;

import org.apache.commons.logging.Log;
import org.tinylog.Logger;

/**
 * Adaptador que encaminha as chamadas de log do commons-logging para o tinylog.
 *
 */
public class TinyLogJCLLog implements Log {

	/**
	 * The name is ignored; every instance writes through the same static Logger, so output is not
	 * split by log name.
	 */
	public TinyLogJCLLog(String logName) {
		//construtor vazio
	}

	@Override
	public boolean isDebugEnabled() {
		
		return Logger.isDebugEnabled();
	}

	@Override
	public boolean isErrorEnabled() {
		
		return Logger.isErrorEnabled();
	}

	@Override
	public boolean isFatalEnabled() {
		
		return Logger.isErrorEnabled();
	}

	@Override
	public boolean isInfoEnabled() {
		
		return Logger.isInfoEnabled();
	}

	@Override
	public boolean isTraceEnabled() {
		
		return Logger.isTraceEnabled();
	}

	@Override
	public boolean isWarnEnabled() {
		
		return Logger.isWarnEnabled();
	}

	@Override
	public void trace(Object message) {
		Logger.trace(message);
	}

	@Override
	public void trace(Object message, Throwable t) {
		// The message must be a String or null for this cast; the other Throwable overloads keep
		// the same rule.
		Logger.trace(t, (String)message);
		
	}

	@Override
	public void debug(Object message) {
		Logger.debug(message);	
	}

	@Override
	public void debug(Object message, Throwable t) {
		Logger.debug(t, (String)message);		
	}

	@Override
	public void info(Object message) {
		Logger.info(message);
	}

	@Override
	public void info(Object message, Throwable t) {
		Logger.info(t, (String)message);		
	}

	@Override
	public void warn(Object message) {
		Logger.warn(message);		
	}

	@Override
	public void warn(Object message, Throwable t) {
		Logger.warn(t, (String)message);		
	}

	@Override
	public void error(Object message) {
		Logger.error(message);		
	}

	@Override
	public void error(Object message, Throwable t) {
		Logger.error(t, (String)message);	
	}

	@Override
	public void fatal(Object message) {
		// Goes through error, so fatal entries appear at error level.
		error(message);			
	}

	@Override
	public void fatal(Object message, Throwable t) {
		error(message, t);		
	}

	
}
