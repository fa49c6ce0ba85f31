/**
 * Declares the module that exports the custom signature packages and passes its API and Bouncy
 * Castle dependencies on transitively to modules requiring it.
 */
@SuppressWarnings({ "javadoc" })
module br.jus.trt3.bibliotecas.assinaturadigital.trt3
{
	requires transitive br.jus.trt3.bibliotecas.assinaturadigital.api;
	requires transitive org.bouncycastle.pkix;
	requires transitive org.bouncycastle.provider;

	exports br.jus.trt3.assinatura.custom;
	exports br.jus.trt3.assinatura.custom.protocolizadora;
	exports br.jus.trt3.assinatura.custom.trust;
	exports br.jus.trt3.assinatura.custom.util;
}
