/*
 * Checks that repeated Diagnostics.getInstance calls return the same object.
 */
package br.jus.trt3.installer.diagnostics;

import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class DiagnosticsTest {

	@Test
	void getInstanceDaSempreOMesmoDiagnostico() {
		assertSame(Diagnostics.getInstance(), Diagnostics.getInstance());
	}
}
