/*
 * Checks VersionUtil's version compatibility rule and that reading the native version works when
 * the classes do not come from a versioned jar.
 */
package br.jus.trt3.util.version;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionUtilTest {

	@Test
	void compatibilidadeSegueATabelaDeVersoes() {
		assertTrue(VersionUtil.isCompatibleVersion("1.2.0", "1.2.0"));
		assertTrue(VersionUtil.isCompatibleVersion("1.1.1", "1.2.0"));
		assertFalse(VersionUtil.isCompatibleVersion("1.2.0", "1.1.1"));
		assertFalse(VersionUtil.isCompatibleVersion("1.2.0.100", "1.2.0"));
		assertFalse(VersionUtil.isCompatibleVersion("9.9.9", "1.2.0"));
	}

	/**
	 * assertDoesNotThrow returns the supplier's result, so the outer assertion also requires a
	 * non-null version without a manifest Implementation-Version.
	 */
	@Test
	void versaoNativaForaDeUmJarComVersao() {
		// Aqui VersionUtil vem de target/classes: o pacote não tem Implementation-Version
		assertNotNull(assertDoesNotThrow(VersionUtil::getNativeVersion));
	}
}
